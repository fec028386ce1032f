package oracle.spatial.network.nfe.model.feature;

/**
 * Basic implementation of an attribute descriptor of a feature layer.
 *
 * @see NFEAttributeDescriptor
 */
public class NFEBasicAttributeDescriptor implements NFEAttributeDescriptor
{
  private String           name     = null;
  private NFEAttributeType type     = null;
  /**
   * Length and category are 0 until set.
   */
  private int              length   = 0;
  private int              category = 0;
  private NFECatalog       catalog  = null;

  public NFEBasicAttributeDescriptor()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * The java class of the attribute type, or null while no type is set.
   */
  public Class<?> getTypeClass()
  {
    // This is null-safe, so it returns null while no type is set.
    return type == null ? null : type.getTypeClass();
  }

  public NFEAttributeType getType()
  {
    return type;
  }

  public void setType( NFEAttributeType attributeType )
  {
    this.type = attributeType;
  }

  public int getLength()
  {
    return length;
  }

  public void setLength( int length )
  {
    this.length = length;
  }

  public int getCategory()
  {
    return category;
  }

  public void setCategory( int category )
  {
    this.category = category;
  }

  public NFECatalog getCatalog()
  {
    return catalog;
  }

  public void setCatalog( NFECatalog catalog )
  {
    this.catalog = catalog;
  }

  /**
   * Copies every property; the catalog is copied too.
   */
  public NFEAttributeDescriptor createCopy()
  {
    NFEBasicAttributeDescriptor copy = new NFEBasicAttributeDescriptor();
    copy.setName( this.name );
    // The type is shared by reference, while the catalog goes through its own createCopy.
    copy.setType( this.type );
    copy.setLength( this.length );
    copy.setCategory( this.category );
    // A null catalog stays null in the copy.
    copy.setCatalog( this.catalog == null ? null : this.catalog.createCopy() );
    return copy;
  }
}
