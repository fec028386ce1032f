package oracle.spatial.network.nfe.model.edit.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;

/**
 * Undo/redo for add network elements operation
 */
public class NetworkElementsAddedUndoableEdit extends NFEAtomicUndoableEdit
{

	private static final long serialVersionUID = 1L;
	
	Collection<NFENetworkElement> netElems = null; 

	/**
	 * Creates an undo/redo
	 * @param model the model to which the network elements are added
	 * @param netElems collection of network elements which were added to the model
	 */
	public NetworkElementsAddedUndoableEdit(NFEModel model, Collection<NFENetworkElement> netElems)
	{
		super(model);
		if(netElems == null)
		{
			throw new IllegalArgumentException("null collection of network elements");
		}
		this.netElems = netElems;
	}

	/**
	 * Creates an undo/redo
	 * @param model the model to which the network element is added
	 * @param netElem network element which was added to the model
	 */
	public NetworkElementsAddedUndoableEdit(NFEModel model, NFENetworkElement netElem)
	{
		super(model);
		if(netElem == null)
		{
			throw new IllegalArgumentException("null network element");
		}
		netElems = new ArrayList<NFENetworkElement>(1);
		netElems.add(netElem);
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		// The network is looked up at undo time, not captured when the edit was made.
		NFENetwork network = model.getNetwork();
		//depending on the instance of the elements perform a *no check* operation (assume elements exists)
		for(NFENetworkElement netElem : netElems) 
		{
			// Anything that is not a node is treated as a link.
			if(netElem.isNode())
			{
				// Removal is by id, so the element must still be present under the id it had when
				// added.
				network.removeNode(netElem.getId()); //no check for existence
			}
			else
			{
				network.removeLink(netElem.getId()); //no check for existence
			}
		}
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		NFENetwork network = model.getNetwork();
		//depending on the instance of the elements perform an addition operation
		for(NFENetworkElement netElem : netElems) 
		{
			if(netElem.isNode())
			{
				// Redo re-adds the same element instances that were originally added.
				network.addNode((NFENode)netElem);
			}
			else
			{
				network.addLink((NFELink)netElem);
			}
		}
	}

}
