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
 * Undo/redo for remove network elements operation
 */
public class NetworkElementsRemovedUndoableEdit extends NFEAtomicUndoableEdit
{

	private static final long serialVersionUID = 1L;
	
	Collection<NFENetworkElement> netElems = null;
	
	/**
	 * Creates an undo/redo object for a collection of network elements
	 * that were removed from the model
	 * @param model the model from where the elements are removed
	 * @param netElems collection of network elements which are removed from the model
	 */
	public NetworkElementsRemovedUndoableEdit(NFEModel model, Collection<NFENetworkElement> netElems)
	{
		super(model);
		if(netElems == null)
		{
			throw new IllegalArgumentException("null collection of network elements");
		}
		this.netElems = netElems;
	}

	/**
	 * Creates an undo/redo object for one network element 
	 * that was removed from the model
	 * @param model the model from where the elements are removed
	 * @param netElem network element which is removed from the model
	 */
	public NetworkElementsRemovedUndoableEdit(NFEModel model, NFENetworkElement netElem)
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
	public void undo() throws CannotRedoException
	{
		super.undo();
		NFENetwork network = model.getNetwork();
		for(NFENetworkElement netElem: netElems)
		{
			if(netElem.isNode())
			{
				// Collections are replayed in iteration order; nodes and links are not sorted.
				network.addNode((NFENode)netElem);
			}
			else
			{
				network.addLink((NFELink)netElem);
			}
		}
	}

	@Override
	public void redo() throws CannotUndoException
	{
		super.redo();
		NFENetwork network = model.getNetwork();
		// Elements are removed by their current id, so an id changed after removal affects which
		// element is dropped.
		for(NFENetworkElement netElem: netElems) //no checks performed
		{
			if(netElem.isNode())
			{
				network.removeNode(netElem.getId());
			}
			else
			{
				network.removeLink(netElem.getId());
			}
		}
	}

}
