/*
 * Undoable edit for features removed from feature layers, the mirror of FeaturesAddedUndoableEdit:
 * undo adds each stored feature object back to the layer returned by its getFeatureLayer, and redo
 * removes it again by id. Each method calls the superclass first, so a refused undo or redo leaves
 * every layer untouched. A null collection or feature is rejected, and a single feature is wrapped
 * in a one-item list.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;

public class FeaturesRemovedUndoableEdit extends NFEAtomicUndoableEdit {

    private static final long serialVersionUID = 1L;
    Collection<NFEFeature> featuresList = null;

    public FeaturesRemovedUndoableEdit(NFEModel model, Collection<NFEFeature> features) { 
        super(model);
        if (features == null)
            throw new IllegalArgumentException("null collection of features");
        // Kept by reference rather than copied, so the caller's collection must stay unchanged for
        // the life of this edit.
        this.featuresList = features;
    }   
    
    public FeaturesRemovedUndoableEdit(NFEModel model, NFEFeature feature) { 
        super(model);
        if (feature == null)
            throw new IllegalArgumentException("null feature");
        this.featuresList = new ArrayList<NFEFeature>(1);
        this.featuresList.add(feature);
    }
    
    @Override
    public void undo() throws CannotRedoException {
        super.undo();
        for (NFEFeature feature : this.featuresList) {
            // Requires each removed feature to still report its former layer, because that is
            // where it is re-added.
            feature.getFeatureLayer().addFeature(feature);
        }
    }

    @Override
    public void redo() throws CannotUndoException {
        super.redo();
        for (NFEFeature feature : this.featuresList) {
            feature.getFeatureLayer().removeFeature(feature.getId());
        }
    }
}
