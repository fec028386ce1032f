/*
 * Single-object event that also names the changed property and holds its value from before the
 * change; the new value is not carried by the event.
 */
package oracle.spatial.network.nfe.model.event;

public class NFEModelObjectPropertyChangedEvent extends NFEModelObjectEvent
{
  private static final long serialVersionUID = 1L;

  private String propertyName = null;
  private Object previousValue    = null;

  public NFEModelObjectPropertyChangedEvent( Object source,
                                             Object modelObject,
                                             String propertyName,
                                             Object previousValue )
  {
    super( source, modelObject );
    this.propertyName  = propertyName;
    // Both may be null; nothing here checks them.
    this.previousValue = previousValue;
  }

  public String getPropertyName()
  {
    return this.propertyName;
  }

  public Object getPreviousValue()
  {
    return this.previousValue;
  }
}
