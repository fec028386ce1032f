/*
 * Records a single property change on one network element so it can be reversed and replayed. The
 * caller supplies the value before the change, and the constructor reads the value after it from
 * the element itself. Undo and redo both pass one of these two values to setValue, which chooses
 * the setter by matching the property name string. The element is updated in place and the model
 * is not searched.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;

/**
 * Model property changed undo/redo. This undoable class
 * stores the network object whose property is changed
 * and the value of this property prior to the change occurring 
 */
public class NetworkElementPropertyChangedUndoableEdit extends NFEAtomicUndoableEdit
{
	/**
	 * previousValue comes from the caller, while newValue is read from the element when the edit
	 * is constructed.
	 */
	Object previousValue = null;
	Object newValue = null;
	
	private static final long serialVersionUID = 1L;
	
	NFENetworkElement netElem = null;
	String propertyName = null;
	
	public NetworkElementPropertyChangedUndoableEdit(NFEModel model,
			NFENetworkElement netElem,
			String propertyName,
			Object previousValue)
	{
		super(model);
		if(netElem == null)
		{
			throw new IllegalArgumentException("null network element");
		}
		if(propertyName == null)
		{
			throw new IllegalArgumentException("null property name");
		}
		this.propertyName = propertyName;
		this.netElem = netElem;
		this.previousValue = previousValue;
		// The value is read here, so the edit must be built after the property already holds its
		// new value; built earlier, redo would write back the old value.
		this.newValue = getCurrentValue();
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		setValue(previousValue);
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		setValue(newValue);
	}

	private Object getCurrentValue()
	{
	    // Names are matched exactly and are case-sensitive. A link-only name on a node, a
	    // node-only name on a link, or an unknown name returns null, so newValue becomes null and
	    // redo then passes null to setValue.
	    if(propertyName.equals("NAME"))
	    {
	        return netElem.getName();
	    }
	    else if(propertyName.equals("ID"))
	    {
	        return netElem.getId();
	    }
	    else if(propertyName.equals("ACTIVE"))
	    {
	        return netElem.isActive();
	    }
	    else if(propertyName.equals("GEOMETRY"))
	    {
	        return netElem.getGeometry();
	    }
	    else if(propertyName.equals("COST"))
	    {
	        return netElem.getCost();
	    }
	    else if(propertyName.equals("END_NODE") && netElem instanceof NFELink)
	    {
	        return ((NFELink)netElem).getEndNode();
	    }
	    else if(propertyName.equals("START_NODE") && netElem instanceof NFELink)
	    {
	        return ((NFELink)netElem).getStartNode();
	    }
	    else if(propertyName.equals("LEVEL") && netElem instanceof NFELink)
	    {
	        return ((NFELink)netElem).getLevel();
	    }
	    else if(propertyName.equals("BIDIRECTED") && netElem instanceof NFELink)
	    {
	        return ((NFELink)netElem).isBidirected();
	    }
	    else if(propertyName.equals("PARENT_LINK_ID") && netElem instanceof NFELink)
	    {
	        return ((NFELink)netElem).getParentLinkId();
	    }
	    else if(propertyName.equals("HIERARCHY_LEVEL") && netElem instanceof NFENode)
	    {
	        return ((NFENode)netElem).getHierarchyLevel();
	    }
	    else if(propertyName.equals("PARENT_NODE_ID") && netElem instanceof NFENode)
	    {
	        return ((NFENode)netElem).getParentNodeId();
	    }
	    
	    return null;
	}
	
	private void setValue(Object obj)
	{
	    
	    if(propertyName.equals("NAME"))
	    {
	        if(obj == null)
	        {
	            netElem.setName(null);
	        }
	        else
	        {
	            netElem.setName(obj.toString());
	        }
	    }
	    else if(propertyName.equals("ID"))
	    {
	        if(obj == null)
	        {
	            // A null value writes a default rather than null: ID becomes 0, ACTIVE becomes
	            // true and COST becomes 0.0. For example, undoing a COST change whose previous
	            // value was null sets the cost to 0.0.
	            netElem.setId(0);
	        }
	        else
	        {
	            // The value is cast to the boxed type, so a stored value of another type, such as
	            // an Integer for ID, throws ClassCastException.
	            netElem.setId((Long)obj);
	        }
	    }
	    else if(propertyName.equals("ACTIVE"))
	    {
	        if(obj == null)
	        {
	            netElem.setActive(true);
	        }
	        else
	        {
	            netElem.setActive((Boolean)obj);
	        }
	    }
	    else if(propertyName.equals("GEOMETRY"))
	    {
	        if(obj == null)
	        {
	            netElem.setGeometry(null);
	        }
	        else
	        {
	            netElem.setGeometry((JGeometry)obj);
	        }
	    }
	    else if(propertyName.equals("COST"))
	    {
	        if(obj == null)
	        {
	            netElem.setCost(0d);
	        }
	        else
	        {
	            netElem.setCost((Double)obj);
	        }
	    }
	    else 
	    {
	    	// The start and end nodes of a link are changed through the network by element ids
	    	// rather than on the link object. If the value is not an NFENode, null included, no
	    	// change is made.
	    	if(netElem.isLink())
	    	{
	    		if("START_NODE".equals(propertyName) && obj instanceof NFENode)
	    		{
	    			netElem.getNetwork().changeLinkStartNode(netElem.getId(), ((NFENode)obj).getId());
	    		}
	    		else if("END_NODE".equals(propertyName) && obj instanceof NFENode)
	    		{
	    			netElem.getNetwork().changeLinkEndNode(netElem.getId(), ((NFENode)obj).getId());
	    		}
	    		else if("LEVEL".equals(propertyName))
	    		{
	    			((NFELink)netElem).setLevel((Integer)obj);
	    		}
	    		else if("BIDIRECTED".equals(propertyName))
	    		{
	    			((NFELink)netElem).setBidirected((Boolean)obj);
	    		}
	    		else if("PARENT_LINK_ID".equals(propertyName))
	    		{
	    			((NFELink)netElem).setParentLinkId((Long)obj);
	    		}
	    	}
	    	else if(netElem.isNode())
	    	{
	    		// Only these two names change a node. Any other name on a node, or on an element
	    		// that is neither a link nor a node, leaves the element unchanged.
	    		if("HIERARCHY_LEVEL".equals(propertyName))
	    		{
	    			((NFENode)netElem).setHierarchyLevel((Integer)obj);
	    		}
	    		else if("PARENT_NODE_ID".equals(propertyName))
	    		{
	    			((NFENode)netElem).setParentNodeId((Long)obj);
	    		}
	    	}
	    }
	}
}
