package oracle.spatial.network.nfe.model.feature;

/**
 * Represents an attribute descriptor
 *
 */
public interface NFEAttributeDescriptor
{
  /**
   * Gets the name of the attribute
   * @return the name of the attribute
   */
  public String getName();

  /**
   * Sets the name of the attribute
   * @param name the name of the attribute
   */
  public void setName( String name );

  /**
   * Gets the class type of the attribute
   * @return the class type of the attribute
   * @see NFEAttributeType#getTypeClass()
   */
  public Class<?> getTypeClass();

  /**
   * Gets the type of the attribute
   * @return the type
   */
  public NFEAttributeType getType();

  /**
   * Sets the attribute type
   * @param attributeType the type
   *
   */
  public void setType( NFEAttributeType attributeType );

  /**
   * Gets the attribute length
   * @return the length
   */
  public int getLength();

  /**
   * Sets the attribute length
   * @param length the length
   */
  public void setLength( int length );

  /**
   * A number id to identify the attribute category.
   * May have a special meaning by user convention
   * @return the attribute category
   */
  public int getCategory();

  /**
   * Sets the attribute category
   * @param category the attribute category
   */
  public void setCategory( int category );

  /**
   * The catalog that belongs to this attribute.
   */
  public NFECatalog getCatalog();

  public void setCatalog( NFECatalog catalog );

  /**
   * Creates a 'deep' instance
   * @return a new instance with same state
   */
  public NFEAttributeDescriptor createCopy();
}
