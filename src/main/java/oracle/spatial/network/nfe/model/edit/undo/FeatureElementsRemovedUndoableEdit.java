/*
 * Undoable edit for feature elements removed from their features, the mirror of
 * FeatureElementsAddedUndoableEdit: undo re-attaches each element to the feature returned by its
 * getFeature, and redo detaches it again. Both calls go through the superclass first, so if it
 * throws, no element is moved. A null collection or element is rejected in the constructor, and a
 * single element is wrapped in a one-item list.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

public class FeatureElementsRemovedUndoableEdit extends NFEAtomicUndoableEdit {

    private static final long serialVersionUID = 1L;
    Collection<NFEFeatureElement> featureElementsList = null;

    public FeatureElementsRemovedUndoableEdit(NFEModel model, Collection<NFEFeatureElement> featureElements) { 
        super(model);
        if (featureElements == null)
            throw new IllegalArgumentException("null collection of features");
        // Stored by reference, not copied; the caller must not reuse the collection for other
        // elements after building this edit.
        this.featureElementsList = featureElements;
    }  
    
    public FeatureElementsRemovedUndoableEdit(NFEModel model, NFEFeatureElement featureElement) { 
        super(model);
        if (featureElement == null)
            throw new IllegalArgumentException("null feature");
        this.featureElementsList = new ArrayList<NFEFeatureElement>(1);
        this.featureElementsList.add(featureElement);
    }  
    
    @Override
    public void undo() throws CannotRedoException {
        super.undo();
        for (NFEFeatureElement featureElement : this.featureElementsList) {
            // Relies on each removed element still pointing at its former feature, since that
            // feature is the only route back.
            featureElement.getFeature().addFeatureElement(featureElement);
        }
    }

    @Override
    public void redo() throws CannotUndoException {
        super.redo();
        for (NFEFeatureElement featureElement : this.featureElementsList) {
            featureElement.getFeature().removeFeatureElement(featureElement);
        }
    }
}
