/*
 * Undoable edit for features added to feature layers: undo removes each feature from the layer
 * returned by its getFeatureLayer, using the feature's id, and redo adds the same feature object
 * back to that layer. Both call the superclass before changing any layer. A null collection or
 * feature is rejected, and a single feature is wrapped in a one-item list.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;

public class FeaturesAddedUndoableEdit extends NFEAtomicUndoableEdit {

    private static final long serialVersionUID = 1L;
    Collection<NFEFeature> featuresList = null;

    public FeaturesAddedUndoableEdit(NFEModel model, Collection<NFEFeature> features) { 
        super(model);
        if (features == null)
            throw new IllegalArgumentException("null collection of features");
        // The collection is held by reference, so later changes by the caller alter what undo and
        // redo touch.
        this.featuresList = features;
    }
    
    public FeaturesAddedUndoableEdit(NFEModel model, NFEFeature feature) { 
        super(model);
        if (feature == null)
            throw new IllegalArgumentException("null feature");
        this.featuresList = new ArrayList<NFEFeature>(1);
        this.featuresList.add(feature);
    }
    
    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        for (NFEFeature feature : this.featuresList) {
            // Removal goes by id, so the feature must keep the same id and layer between the add
            // and this undo.
            feature.getFeatureLayer().removeFeature(feature.getId());
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        for (NFEFeature feature : this.featuresList) {
            feature.getFeatureLayer().addFeature(feature);
        }
    }
}
