package oracle.spatial.network.nfe.model.feature;

/**
 * Interface to model attribute constraints
 *
 */
public interface NFEAttributeConstraint
{
  /**
   * Gets the id of this attribute constraint
   * @return the id
   */
  public long getId();

  /**
   * Sets the id of this attribute constraint
   * @param id the id
   */
  public void setId( long id );

  /**
   * Sets the constrained attribute descriptor
   * @see NFEAttributeDescriptor
   * @param descriptor the descriptor
   */
  public void setAttributeDescriptor( NFEAttributeDescriptor descriptor );

  /**
   * Gets the constrained attribute descriptor
   * @see NFEAttributeDescriptor
   * @return the descriptor
   */
  public NFEAttributeDescriptor getAttributeDescriptor();

  /**
   * Sets the default value
   * @param value the default value
   */
  public void setDefaultValue( Object value );

  /**
   * Gets the default value
   * @return the default value
   */
  public Object getDefaultValue();

  /**
   * Sets this attribute as readonly. In some cases, may represent meta data correpondent to an EDITABLE column from an external table
   * @param readOnly true if it's readonly
   */
  public void setReadOnly( boolean readOnly );

  /**
   * true if it is readonly
   * @return true if it is readonly
   */
  public boolean isReadOnly();

  /**
   * Sets this attribute as visible
   * @param visible true if it is to be displayed
   */
  public void setVisible( boolean visible );

  /**
   * Gets if it is visible
   * @return true if it is visible
   */
  public boolean isVisible();

  /**
   * Creates a 'deep' copy of this instance
   * @return a new instance with same state
   */
  public NFEAttributeConstraint createCopy();
}
