package oracle.spatial.network.nfe.model.edit.undo;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.event.NFEModelEvent;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;

/**
 * Model edit undoable object.
 * This aggregates all atomic edits performed on the model as a single operation.
 * 
 * The block is associated with a thread ID and a closing time. To be considered
 * for storing, an event must come from the same thread as the one associated with
 * the block. Any changes applied by other threads are not considered.
 * 
 * Only events fired while the block is open and with a timestamp earlier than
 * the closing timestamp are stored.
 *
 */
public class NFEBlockUndoableEdit extends AbstractUndoableEdit implements NFEModelListener
{

	private static final long serialVersionUID = 1L;
	
	//the model which fired this undoable edit
	private NFEModel model = null;
	
	//the presentation name to be shown in the undo/redo menu items
	private String presentationName = null;
	
	//id of the thread which originated the edits
	private long threadId = 0;
	
	//list of edits
	private List<NFEAtomicUndoableEdit> uEdits = null;
	
	//the time when this block has been closed
	private long closeTime = Long.MAX_VALUE;
	
	// this flag is true while this block is open; 
	// it starts with false and is set to true when openBlock is called
	private boolean open = false;
	
	/**
	 * Creates an instance of the block; the instance is created but it is not opened.
	 * @param presentationName the name that will be displayed in the undo/redo menu items
	 * @param model the model where all edits take place
	 */
	public NFEBlockUndoableEdit(String presentationName, NFEModel model)
	{
		this.presentationName = presentationName;
		this.model = model;
		// The creating thread is captured here; only events whose thread id equals it are
		// recorded, unless setThreadId replaces it before the block is opened.
		this.threadId = Thread.currentThread().getId();
		open = false; //it will be opened only after client call the openBlock() method
	}
	
	/**
	 * Opens this block and it also starts listening to the model for events  
	 */
	public void openBlock()
	{
		if(open)
		{
			throw new IllegalStateException("Block already opened");
		}
		// A fresh list on each open, so edits are never carried over from an earlier open; until
		// openBlock runs, uEdits is null and isBlockEmpty reports true.
		this.uEdits = new Vector<NFEAtomicUndoableEdit>();
		// Registration happens before the flag is set, but canProcessEvent also checks open, so
		// nothing is recorded until this method returns.
		model.addModelListener(this);
		open = true;
	}
	
	/**
	 * Checks if the block contains any undoable edits; use it before closing the block
	 * @return false if the block contains atomic edits and true otherwise
	 */
	public boolean isBlockEmpty()
	{
		// A null list (never opened) counts as empty, the same as an opened block with no edits.
		if(uEdits != null && uEdits.size() > 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Closes this block; after that it will no longer store
	 * atomic undoable edits.
	 * 
	 * Later anyway this instance can be used in undo/redo operations.
	 */
	public void closeBlock()
	{
		if(!open)
		{
			throw new IllegalStateException("Block not opened");
		}
		// Events stamped at or after this time are rejected even if delivered later; the listener
		// is also removed from the model, so no further events reach this block.
		closeTime = System.currentTimeMillis();
		model.removeModelListener(this);
		// Clearing the flag also makes a second closeBlock throw.
		open = false;
	}

	public long getThreadId()
	{
		return threadId;
	}

	public void setThreadId(long threadId)
	{
		this.threadId = threadId;
	}
	
	public boolean isOpen()
	{
		return open;
	}

	// NFEModelListener implementation
	public void modelObjectAdded(NFEModelObjectEvent event)
	{
		// Events from other threads, or fired outside the open window, are ignored entirely.
		if(canProcessEvent(event))
		{
		    NFEAtomicUndoableEdit edit = null;
		    Object modelObj = event.getModelObject();
		    if(modelObj instanceof NFENetworkElement)
		    {
		        edit = new NetworkElementsAddedUndoableEdit(model, (NFENetworkElement)modelObj);
		    }
		    else if(modelObj instanceof NFEFeature)
		    {
		        edit = new FeaturesAddedUndoableEdit(model, (NFEFeature)modelObj);
		    }
		    else if(modelObj instanceof NFEFeatureElement)
		    {
		        edit = new FeatureElementsAddedUndoableEdit(model, (NFEFeatureElement)modelObj);
		    }
		    else if(modelObj instanceof NFERuleInstance)
		    {
		    	// The rule instance edit goes first so that, when undone in reverse, its relations
		    	// are undone before the instance itself.
		    	addUndoableEdit(new RuleInstanceAddedUndoableEdit(model, (NFERuleInstance)modelObj), event);
		    	//also add an edit for each relation organized by the rule instance
		    	Collection<NFERuleInstanceRelation> relations = ((NFERuleInstance)modelObj).getRelations();
		    	if(relations != null && !relations.isEmpty())
		    	{
		    		for(NFERuleInstanceRelation rel : relations)
		    		{
		    			addUndoableEdit(new RuleInstanceRelationAddedUndoableEdit(model, rel), event);
		    		}
		    	}
		    	// Returning here skips the shared addUndoableEdit call below, which would
		    	// otherwise add a null edit.
		    	return;
		    }
		    else if(modelObj instanceof NFERuleInstanceRelation)
		    {
		    	edit = new RuleInstanceRelationAddedUndoableEdit(model, (NFERuleInstanceRelation)modelObj);
		    }
		    // Object types not matched above leave edit null, and addUndoableEdit drops null
		    // edits, so they are not recorded.
		    addUndoableEdit(edit, event);
		}
	}

	public void modelObjectsAdded(NFEModelObjectsEvent event)
	{
		if(canProcessEvent(event))
		{
		    NFEAtomicUndoableEdit edit = null;
			// Dispatch is on the declared element class of the event, not on each object;
			// collections of rule instances or relations produce no edit.
			Class cls = event.getModelObjectsClass();
			if(NFENetworkElement.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new NetworkElementsAddedUndoableEdit(model, modelCollection);
			}
			else if(NFEFeature.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new FeaturesAddedUndoableEdit(model, modelCollection);
			}
			else if(NFEFeatureElement.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new FeatureElementsAddedUndoableEdit(model, modelCollection);
			}
		    addUndoableEdit(edit, event);
		}
	}

	public void modelObjectRemoved(NFEModelObjectEvent event)
	{
		if(canProcessEvent(event))
		{
		    NFEAtomicUndoableEdit edit = null;
		    Object modelObj = event.getModelObject();
		    if(modelObj instanceof NFENetworkElement)
		    {
		        edit = new NetworkElementsRemovedUndoableEdit(model, (NFENetworkElement)modelObj);
		    }
		    else if(modelObj instanceof NFEFeature)
		    {
		        edit = new FeaturesRemovedUndoableEdit(model, (NFEFeature)modelObj);
		    }
		    else if(modelObj instanceof NFEFeatureElement)
		    {
		        edit = new FeatureElementsRemovedUndoableEdit(model, (NFEFeatureElement)modelObj);
		    }
		    else if(modelObj instanceof NFERuleInstance)
		    {
		    	//set an undoable edit for the rule instance relations also
		    	RuleInstanceRemovedUndoableEdit edit1 = new RuleInstanceRemovedUndoableEdit(model, 
		    			(NFERuleInstance)modelObj);
		    	Collection<NFERuleInstanceRelation> relations = ((NFERuleInstance)modelObj).getRelations();
		    	if(relations != null && !relations.isEmpty())
		    	{
		    		for(NFERuleInstanceRelation rel : relations)
		    		{
		    			addUndoableEdit(new RuleInstanceRelationRemovedUndoableEdit(model, rel), event);
		    		}
		    	}
		    	//first add relation edits and then rule instance edit
		    	addUndoableEdit(edit1, event);
		    	return;
		    }
		    else if(modelObj instanceof NFERuleInstanceRelation)
		    {
		    	edit = new RuleInstanceRelationRemovedUndoableEdit(model, (NFERuleInstanceRelation)modelObj);
		    }
		    addUndoableEdit(edit, event);
		}
	}

	public void modelObjectsRemoved(NFEModelObjectsEvent event)
	{
		if(canProcessEvent(event))
		{
		    NFEAtomicUndoableEdit edit = null;
			Class cls = event.getModelObjectsClass();
			if(NFENetworkElement.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new NetworkElementsRemovedUndoableEdit(model, modelCollection);
			}
			else if(NFEFeature.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new FeaturesRemovedUndoableEdit(model, modelCollection);
			}
			else if(NFEFeatureElement.class.isAssignableFrom(cls))
			{
				Collection modelCollection = event.getModelObjects();
				edit = new FeatureElementsRemovedUndoableEdit(model, modelCollection);
			}
		    addUndoableEdit(edit, event);
		}
	}

	public void modelObjectPropertyChanged(NFEModelObjectPropertyChangedEvent event)
	{
		if(!canProcessEvent(event))
		{
			return;
		}
		
		if(event.getModelObject() == null)
		{
			//no model object to record the change for; skip this event
			return;
		}
		NFEAtomicUndoableEdit edit = null;
		// NFEFeatureElement is tested before NFEFeature; the first matching branch wins, so the
		// order decides which edit type an object matching both gets.
		if(event.getModelObject() instanceof NFENetworkElement)
		{
			edit = new NetworkElementPropertyChangedUndoableEdit(model, 
					(NFENetworkElement)event.getModelObject(), 
					event.getPropertyName(),
					event.getPreviousValue());
		}
		else if(event.getModelObject() instanceof NFEFeatureElement)
		{
			edit = new FeatureElementPropertyChangedUndoableEdit(model, 
					(NFEFeatureElement)event.getModelObject(), 
					event.getPropertyName(),
					event.getPreviousValue());
		}
		else if(event.getModelObject() instanceof NFEFeature)
		{
			edit = new FeaturePropertyChangedUndoableEdit(model, 
					(NFEFeature)event.getModelObject(), 
					event.getPropertyName(),
					event.getPreviousValue());
		}
		addUndoableEdit(edit, event);
	}
	
	private boolean canProcessEvent(NFEModelEvent event)
	{
		// The comparison is strict: an event stamped exactly at closeTime is rejected. Before
		// closeBlock, closeTime is Long.MAX_VALUE, so the time test never rejects.
		if(open && event.getThreadId() == threadId && event.getTimestamp() < closeTime)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void addUndoableEdit(NFEAtomicUndoableEdit edit, NFEModelEvent event)
	{
		if(edit != null)
		{
			// Each atomic edit carries the timestamp of the event that produced it.
			edit.setTimeStamp(event.getTimestamp());
			uEdits.add(edit);
		}
	}
	
	@Override
	public String getPresentationName()
	{
		return presentationName;
	}

    
	@Override
	public void undo() throws CannotUndoException
	{
		// super.undo throws CannotUndoException if the block cannot be undone, before any atomic
		// edit is touched.
		super.undo();
		//put existing undo edits in a vector in reverse order and then
		//call undo for each of them
		List<NFEAtomicUndoableEdit> tmpUedits = new Vector<NFEAtomicUndoableEdit>();
		// Undo runs newest first, so each edit sees the model state that existed right after it
		// was recorded; for example, edits A, B, C are undone as C, B, A.
		for(int i = uEdits.size() - 1; i >= 0; i--)
		{
			tmpUedits.add(uEdits.get(i));
		}
		for(NFEAtomicUndoableEdit edit : tmpUedits)
		{
			edit.undo();
		}
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		// Redo replays the edits in recorded order, the reverse of undo.
		for(NFEAtomicUndoableEdit edit : uEdits)
		{
			edit.redo();
		}
	}

}
