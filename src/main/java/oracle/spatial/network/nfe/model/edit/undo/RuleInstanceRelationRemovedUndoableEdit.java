/*
 * Records that a feature element was detached from a rule instance. Undo re-attaches the element
 * to the relation's rule instance and redo detaches it again, which mirrors the added-relation
 * edit.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;

/**
 * Rule instance relation undoable edit for removed operation
 */
public class RuleInstanceRelationRemovedUndoableEdit extends NFEAtomicUndoableEdit
{
	private static final long serialVersionUID = -953596146347239254L;
	private NFERuleInstanceRelation ruleInstanceRel = null;
	
	public RuleInstanceRelationRemovedUndoableEdit(NFEModel model, NFERuleInstanceRelation ruleInstanceRel)
	{
		super(model);
		if(ruleInstanceRel == null)
		{
			throw new IllegalArgumentException("null rule instance relation");
		}
		this.ruleInstanceRel = ruleInstanceRel;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		// The block records these edits before the rule-instance-removed edit. Undo runs in
		// reverse order, so the rule instance is restored first and its relations are then
		// re-attached; redo detaches them before the instance is removed.
		ruleInstanceRel.getRuleInstance().addFeatureElementRelation(ruleInstanceRel.getFeatureElement());
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		ruleInstanceRel.getRuleInstance().removeFeatureElementRelation(ruleInstanceRel.getFeatureElement());
	}

}
