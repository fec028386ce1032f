package oracle.spatial.network.nfe.vis.mapcanvas.behavior;

/**
 * Editable layer that allows to delete selection.
 */
public interface SelectionEditableLayer extends BehavioralLayer {
   
    /**
     * Deletes current selection.
     */
    public void deleteSelection();
}
