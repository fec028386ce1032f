package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.AbstractUndoableEdit;

import oracle.spatial.network.nfe.model.NFEModel;

/**
 * Base of the single-change edits that a block edit collects. Subclasses undo and redo their
 * change on the model after calling super.undo() / super.redo().
 */
public abstract class NFEAtomicUndoableEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    /**
     * The model that subclasses apply their undo and redo to.
     */
    protected NFEModel model = null;
    /**
     * This is 0 until setTimeStamp is called. This class has no getter for it.
     */
    private long timeStamp = 0;

    public NFEAtomicUndoableEdit(NFEModel model) {
        this.model = model;
    }

    /**
     * Sets the timestamp of the event that produced this edit.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
