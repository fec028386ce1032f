package oracle.spatial.network.nfe.model.feature;

/**
 * Basic implementation of the constraint a feature class puts on an attribute: default value,
 * visibility and read-only flag. A new constraint is visible and editable.
 *
 * @see NFEAttributeConstraint
 */
public class NFEBasicAttributeConstraint implements NFEAttributeConstraint
{
  /**
   * The id is 0 until one is assigned.
   */
  private long                   id           = 0;
  private NFEAttributeDescriptor descriptor   = null;
  private Object                 defaultValue = null;
  private boolean                readOnly     = false;
  /**
   * A new constraint is visible and editable.
   */
  private boolean                visible      = true;

  public NFEBasicAttributeConstraint()
  {
  }

  public long getId()
  {
    return id;
  }

  public void setId( long id )
  {
    this.id = id;
  }

  public void setAttributeDescriptor( NFEAttributeDescriptor descriptor )
  {
    this.descriptor = descriptor;
  }

  public NFEAttributeDescriptor getAttributeDescriptor()
  {
    return descriptor;
  }

  public void setDefaultValue( Object value )
  {
    this.defaultValue = value;
  }

  public Object getDefaultValue()
  {
    return defaultValue;
  }

  public void setReadOnly( boolean readOnly )
  {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Copies every property; the attribute descriptor is shared with the copy, as it belongs to
   * the feature layer.
   */
  public NFEAttributeConstraint createCopy()
  {
    // The copy keeps the same id, so it still matches the original by id.
    NFEBasicAttributeConstraint copy = new NFEBasicAttributeConstraint();
    copy.setId( this.id );
    copy.setAttributeDescriptor( this.descriptor );
    // Only the reference is copied. A mutable default value is shared, so changes made through one
    // constraint show in the other.
    copy.setDefaultValue( this.defaultValue );
    copy.setReadOnly( this.readOnly );
    copy.setVisible( this.visible );
    return copy;
  }
}
