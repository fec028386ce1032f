/*
 * Records that a feature element was attached to a rule instance through a relation. Undo detaches
 * the element and redo attaches it again. The rule instance is reached through the stored
 * relation, not looked up in the rules model.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;

/**
 * Rule instance relation undoable edit for added operation
 */
public class RuleInstanceRelationAddedUndoableEdit extends NFEAtomicUndoableEdit
{
	private static final long serialVersionUID = 7188529939332698300L;

	private NFERuleInstanceRelation ruleInstanceRel = null;
	
	public RuleInstanceRelationAddedUndoableEdit(NFEModel model, NFERuleInstanceRelation ruleInstanceRel)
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
		// The block records these edits after the rule-instance-added edit and undoes them in
		// reverse order, so relations are detached before the rule instance itself is removed.
		ruleInstanceRel.getRuleInstance().removeFeatureElementRelation(ruleInstanceRel.getFeatureElement());
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		ruleInstanceRel.getRuleInstance().addFeatureElementRelation(ruleInstanceRel.getFeatureElement());
	}

}
