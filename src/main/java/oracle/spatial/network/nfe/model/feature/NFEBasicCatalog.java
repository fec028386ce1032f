/*
 * Mutable catalog of allowed values for one attribute type: an id, a name, the type and an
 * insertion-ordered list of NFECatalogValue entries. Readers get a copy of the list or an array of
 * the raw values, and createCopy duplicates each entry.
 */
package oracle.spatial.network.nfe.model.feature;

import java.util.ArrayList;
import java.util.Collection;

public class NFEBasicCatalog implements NFECatalog
{
  private long                                    id;
  private String                                  name;
  private NFEAttributeType          attributeType;
  /**
   * An ArrayList, so insertion order is kept and the same value can be added more than once.
   */
  private Collection<NFECatalogValue> catalogValues;

  /**
   * The id starts at 0, and the name and type stay null until they are set.
   */
  public NFEBasicCatalog()
  {
    this.id              = 0;
    this.name            = null;
    this.attributeType   = null;
    this.catalogValues   = new ArrayList<NFECatalogValue>();
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#getId()
   */
  public long getId()
  {
    return id;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#setId(long)
   */
  public void setId( long id )
  {
    this.id = id;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#getName()
   */
  public String getName()
  {
    return name;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#setName(java.lang.String)
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#getAttributeType()
   */
  public NFEAttributeType getAttributeType()
  {
    return attributeType;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#setAttributeType(oracle.spatial.network.nfe.model.feature.NFEAttributeType)
   */
  public void setAttributeType( NFEAttributeType attributeType )
  {
    this.attributeType = attributeType;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#getCatalogValues()
   */
  public Collection<NFECatalogValue> getCatalogValues()
  {
    // A new list is built on each call, so adding to or removing from it does not change the
    // catalog, though the entries are the same objects.
    return new ArrayList<NFECatalogValue>( catalogValues );
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#addCatalogValue(oracle.spatial.network.nfe.model.feature.NFECatalogValue)
   */
  public boolean addCatalogValue( NFECatalogValue catalogValue )
  {
    if ( catalogValue == null )
    {
      throw new IllegalArgumentException( "null catalog value" );
    }
    // Always true for a list; no duplicate check is made.
    return this.catalogValues.add( catalogValue );
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#removeCatalogValue(oracle.spatial.network.nfe.model.feature.NFECatalogValue)
   */
  public boolean removeCatalogValue( NFECatalogValue catalogValue )
  {
    if ( catalogValue == null )
    {
      throw new IllegalArgumentException( "null catalog value" );
    }
    // Removes only the first entry equal to the argument, and returns false if none matches.
    return this.catalogValues.remove( catalogValue );
  }

  public Object[] getCatalogSimpleValues()
  {
    // Values come out in list order; with no entries the result is an empty array.
    Object[] tempValues = new Object[this.catalogValues.size()];
    int index = 0;
    for ( NFECatalogValue catalogValue : this.catalogValues )
    {
      tempValues[index++] = catalogValue.getValue();
    }
    return tempValues;
  }

  @Override
  public String toString()
  {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append( "[ catalog id: " );
    strBuilder.append( this.id );
    strBuilder.append( "\n" );
    strBuilder.append( "  attributes type: " );
    strBuilder.append( this.attributeType );
    strBuilder.append( "\n" );
    // Each value is followed by a comma and a space, so values 1 and 2 print as "(1, 2, ) "; the
    // name is not printed.
    strBuilder.append( "  catalog values: (" );
    for ( Object value : getCatalogSimpleValues() )
    {
      strBuilder.append( value + ", " );
    }
    strBuilder.append( ") \n] " );
    return strBuilder.toString();
  }

  /* (non-Javadoc)
   * @see oracle.spatial.network.nfe.model.feature.NFECatalog#createCopy()
   */
  public NFECatalog createCopy()
  {
    // Id, type and name are set directly, while each entry goes through its own createCopy, so the
    // copy's list holds what those calls return rather than the original entries.
    NFECatalog catalogCopy = new NFEBasicCatalog();
    catalogCopy.setId( this.id );
    catalogCopy.setAttributeType( this.attributeType );
    catalogCopy.setName( this.name );

    for ( NFECatalogValue catalogValue : this.catalogValues )
    {
      catalogCopy.addCatalogValue( catalogValue.createCopy() );
    }
    return catalogCopy;
  }
}
