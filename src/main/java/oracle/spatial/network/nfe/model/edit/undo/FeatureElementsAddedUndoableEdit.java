/*
 * Undoable edit for feature elements added to their features: undo detaches each element from the
 * feature it reports through getFeature, and redo attaches the same element objects again. Both
 * methods call the superclass before touching the model and walk the stored collection in its
 * iteration order. Either constructor rejects null, and the single-element form wraps its argument
 * in a one-item list.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

public class FeatureElementsAddedUndoableEdit extends NFEAtomicUndoableEdit {

    private static final long serialVersionUID = 1L;
    Collection<NFEFeatureElement> featureElementsList = null;

    public FeatureElementsAddedUndoableEdit(NFEModel model, Collection<NFEFeatureElement> featureElements) { 
        super(model);
        if (featureElements == null)
            throw new IllegalArgumentException("null collection of features");
        // The caller's collection is kept by reference, so changing it later changes what undo and
        // redo act on.
        this.featureElementsList = featureElements;
    }
    
    public FeatureElementsAddedUndoableEdit(NFEModel model, NFEFeatureElement featureElement) { 
        super(model);
        if (featureElement == null)
            throw new IllegalArgumentException("null feature");
        this.featureElementsList = new ArrayList<NFEFeatureElement>(1);
        this.featureElementsList.add(featureElement);
    }
    
    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        for (NFEFeatureElement featureElement : this.featureElementsList) {
            // Each element must still report its owning feature, because removal is routed through
            // that feature.
            featureElement.getFeature().removeFeatureElement(featureElement);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        for (NFEFeatureElement featureElement : this.featureElementsList) {
            featureElement.getFeature().addFeatureElement(featureElement);
        }
    }
}
