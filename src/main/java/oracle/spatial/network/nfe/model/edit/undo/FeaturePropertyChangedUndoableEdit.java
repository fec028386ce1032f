/*
 * Undoable edit for one feature property: the parent feature id, the parent feature layer id, or
 * any other name, which is treated as an attribute key. The caller supplies the old value and the
 * constructor reads the new value from the feature, so the edit must be built after the change is
 * applied. undo and redo call the superclass first, then write the stored value back through
 * setValue.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;

public class FeaturePropertyChangedUndoableEdit extends NFEAtomicUndoableEdit {

    Object previousValue = null;
    Object newValue = null;
    private static final long serialVersionUID = 1L;
    NFEFeature feature = null;
    String propertyName = null;

    public FeaturePropertyChangedUndoableEdit(NFEModel model, NFEFeature feature, String property, Object oldValue) { 
        super(model);
        if (feature == null)
            throw new IllegalArgumentException("null feature");
        
          if (property == null)
            throw new IllegalArgumentException("null property name");
        
        // initialize
        this.propertyName = property;
        this.feature = feature;
        this.previousValue = oldValue;
        // Any name other than the two parent keys is looked up with getAttribute, so every
        // property name yields some redo value here.
        this.newValue = getCurrentValue();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        setValue(this.previousValue);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        setValue(this.newValue);
    }
    
    private Object getCurrentValue(){
        if(propertyName.equals("PARENT_FEATURE_ID"))
            return feature.getParentFeatureId();
        
        if(propertyName.equals("PARENT_FEATURE_LAYER_ID"))
            return feature.getParentFeatureLayerId();
        
        return feature.getAttribute(propertyName);
    }

    /**
     * For the two parent ids, null becomes 0L and other values must be Long or the cast throws
     * ClassCastException; for attributes the value, null included, is passed to setAttribute
     * unchanged.
     */
    private void setValue(Object value) {
        if(propertyName.equals("PARENT_FEATURE_ID")){
            if(null == value)
                this.feature.setParentFeatureId(0L);
            else
                this.feature.setParentFeatureId((Long)value);
        }
        else if(propertyName.equals("PARENT_FEATURE_LAYER_ID")){
            if(null == value)
                this.feature.setParentFeatureLayerId(0L);
            else
                this.feature.setParentFeatureLayerId((Long)value);
        }else{
            this.feature.setAttribute(this.propertyName, value);
        }
    }
}
