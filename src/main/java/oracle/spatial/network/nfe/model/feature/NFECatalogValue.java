package oracle.spatial.network.nfe.model.feature;

/**
 * One value of an attribute catalog.
 *
 * @see NFECatalog
 */
public class NFECatalogValue
{
  private long   id;
  private Object value;

  public NFECatalogValue()
  {
    // A new value has id 0 and a null value.
    this.id    = 0;
    this.value = null;
  }

  public long getId()
  {
    return id;
  }

  public void setId( long id )
  {
    this.id = id;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue( Object value )
  {
    this.value = value;
  }

  /**
   * Creates a copy with the same id and value (the value object is shared).
   */
  public NFECatalogValue createCopy()
  {
    NFECatalogValue copy = new NFECatalogValue();
    copy.setId( this.id );
    // The value object is shared, not cloned.
    copy.setValue( this.value );
    return copy;
  }
}
