package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;

/**
 * Represents a set of values that can be assigned
 * to an attribute of a given feature.
 * 
 * @see NFEAttributeDescriptor
 */
public interface NFECatalog {
  
  /**
   * Returns the id
   */
  public long getId();
  
  /**
   * Sets the id
   */
  public void setId(long id);
  
  /**
   * Returns the catalog name
   */
  public String getName();
  
  /**
   * Sets the catalog name
   */
  public void setName(String name);
  
  /**
   * The attribute's data type
   */
  public NFEAttributeType getAttributeType();
  
  /**
   * Sets the attribute's data type
   */
  public void setAttributeType(NFEAttributeType attrType);
  
  /**
   * Returns a collection containing the catalog values
   */
  public Collection<NFECatalogValue> getCatalogValues();
  
  /**
   * Adds a catalog value to the catalog.
   * Returns true if the value was added successfully.
   */
  public boolean addCatalogValue(NFECatalogValue value);
  
  /**
   * Removes a catalog value
   */
  public boolean removeCatalogValue(NFECatalogValue value);
  
  /**
   * Returns the catalog values as an array of Objects.
   */
  public Object[] getCatalogSimpleValues();
  
  /**
   * Creates a copy of the catalog
   */
  public NFECatalog createCopy();
  
}
