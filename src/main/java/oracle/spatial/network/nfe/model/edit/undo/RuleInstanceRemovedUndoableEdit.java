/*
 * Records a rule instance removed from the rules model. Undo adds the stored instance object back,
 * and redo removes it again by its id.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

public class RuleInstanceRemovedUndoableEdit extends NFEAtomicUndoableEdit
{
	private static final long serialVersionUID = 1075174444506434643L;
	private NFERuleInstance ruleInstance = null;
	
	public RuleInstanceRemovedUndoableEdit(NFEModel model, NFERuleInstance ruleInstance)
	{
		super(model);
		this.ruleInstance = ruleInstance;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		// The block undoes this edit before its relation edits, so the instance is back in the
		// rules model when they re-attach.
		model.getRulesModel().addRuleInstance(ruleInstance);
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		model.getRulesModel().removeRuleInstance(ruleInstance.getId());
	}

}
