/*
 * Records a rule instance added to the rules model. Undo removes it by its id, and redo adds back
 * the same stored instance object.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

public class RuleInstanceAddedUndoableEdit extends NFEAtomicUndoableEdit
{
	private static final long serialVersionUID = 3815973576786856957L;

	private NFERuleInstance ruleInstance = null;
	
	public RuleInstanceAddedUndoableEdit(NFEModel model, NFERuleInstance ruleInstance)
	{
		super(model);
		// Rejecting null here means undo can always call getId and redo never adds a null
		// instance.
		if(ruleInstance == null)
		{
			throw new IllegalArgumentException("null rule instance");
		}
		this.ruleInstance = ruleInstance;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		model.getRulesModel().removeRuleInstance(ruleInstance.getId());
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		model.getRulesModel().addRuleInstance(ruleInstance);
	}

}
