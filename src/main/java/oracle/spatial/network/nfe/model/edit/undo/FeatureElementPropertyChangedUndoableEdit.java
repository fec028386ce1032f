/*
 * Undoable edit for one property of a feature element, limited to the start percentage, end
 * percentage and sequence. The constructor takes the old value from the caller and reads the new
 * value from the element itself, so it must be built after the element already holds the new
 * value. undo and redo call the superclass first and then write back the stored value through
 * setValue; for any other property name both stored values are null and undo and redo change
 * nothing. Example: START_PERCENTAGE moved from 0.25 to 0.4 stores 0.25 and 0.4, and undo writes
 * 0.25 back.
 */
package oracle.spatial.network.nfe.model.edit.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

public class FeatureElementPropertyChangedUndoableEdit extends NFEAtomicUndoableEdit {

    Object previousValue = null;
    Object newValue = null;
    private static final long serialVersionUID = 1L;
    NFEFeatureElement featureElement = null;
    String propertyName = null;

    public FeatureElementPropertyChangedUndoableEdit(NFEModel model, NFEFeatureElement element, String property, Object oldValue) { 
        super(model);
        if (element == null)
            throw new IllegalArgumentException("null feature element"); 
        if (property == null)
            throw new IllegalArgumentException("null property name");
        
        // initialize
        propertyName = property;
        featureElement = element;
        previousValue = oldValue;
        // Captures the value now on the element as the redo value; an unrecognised property name
        // yields null here.
        newValue = getCurrentValue();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // Runs only if super.undo() did not throw, so a refused undo leaves the element unchanged.
        setValue(previousValue);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        setValue(newValue);
    }
    
    private Object getCurrentValue(){
        if(propertyName.equals("START_PERCENTAGE"))
            return featureElement.getStartPercentage();
        
        if(propertyName.equals("END_PERCENTAGE"))
            return featureElement.getEndPercentage();
        
        if(propertyName.equals("SEQUENCE"))
            return featureElement.getSequence();
        
        return null;
    }

    /**
     * Property names are compared case-sensitively; a null value resets the property to zero (0.0
     * or 0L), and a non-null value must be a Double for percentages or a Long for sequence, or the
     * cast throws ClassCastException.
     */
    private void setValue(Object value) {
        if(propertyName.equals("START_PERCENTAGE")){
            if(null == value)
                featureElement.setStartPercentage(0.0);
            else
                featureElement.setStartPercentage((Double)value);
        }
        else if(propertyName.equals("END_PERCENTAGE")){
            if(null == value)
                featureElement.setEndPercentage(0.0);
            else
                featureElement.setEndPercentage((Double)value);
        }
        else if(propertyName.equals("SEQUENCE")){
            if(null == value)
                featureElement.setSequence(0L);
            else
                featureElement.setSequence((Long)value);
        }
    }
}
