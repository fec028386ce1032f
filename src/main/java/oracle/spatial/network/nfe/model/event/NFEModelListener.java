/*
 * Callback contract for model changes. Each constant holds one method name, to pass as the
 * listener method name to a reflective dispatcher, which also requires the event's class to match
 * that method's parameter type exactly.
 */
package oracle.spatial.network.nfe.model.event;

import java.util.EventListener;

public interface NFEModelListener extends EventListener
{
  public static final String METHOD_MODEL_OBJECT_ADDED   = "modelObjectAdded";
  public static final String METHOD_MODEL_OBJECT_REMOVED = "modelObjectRemoved";
  public static final String METHOD_PROPERTY_CHANGED     = "modelObjectPropertyChanged";
  public static final String METHOD_MODEL_OBJECTS_REMOVED= "modelObjectsRemoved";
  public static final String METHOD_MODEL_OBJECTS_ADDED  = "modelObjectsAdded";


  public void modelObjectAdded( NFEModelObjectEvent event );

  public void modelObjectsAdded( NFEModelObjectsEvent event );

  public void modelObjectRemoved( NFEModelObjectEvent event );

  public void modelObjectsRemoved( NFEModelObjectsEvent event );

  public void modelObjectPropertyChanged( NFEModelObjectPropertyChangedEvent event );
}
