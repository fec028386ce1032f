package oracle.spatial.network.nfe.vis.maps.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <h1>Table Metadata Class</h1>
 *
 * The class <code>TableAttributesMetadata</code> holds metadata extracted from database tables.
 */
public class TableAttributesMetadata
{
  // The table name
  private String tableName = null;
  
  // The spatial attribute
  private String spatialColumn = null;
  
  // the SRID of the table
  private long spatialSRID = 0;

  // Is the table in a geodetic coordinate system?
  private boolean isGeodeticSRID = false;
  
  // The attributes java type
  private Hashtable<String, String> attrJavaTypes = new Hashtable<String, String> ( );

  // list of all non null attributes
  private Vector<String> nonNullAttributes = new Vector<String>();
  
  /**
   * The constructor for this class
   */
  public TableAttributesMetadata ( String table )
  {
    // Only the table name is set here. The spatial column stays null, the SRID 0 and the geodetic
    // flag false until their setters are called.
    tableName = table;
  }
  
  /**
   * Returns the spatial column name
   */
  public String getSpatialColumn ()
  {
    return spatialColumn;
  }

  /**
   * Sets the spatial column name
   */
  public void setSpatialColumn ( String spatialAttribute )
  {
    this.spatialColumn = spatialAttribute;
  }

  /**
   * Returns the SRID of the table
   */
  public long getSRID ()
  {
    return spatialSRID;
  }

  /**
   * Sets the SRID of the table
   */
  public void setSRID ( long spatialSRID )
  {
    this.spatialSRID = spatialSRID;
  }

  /**
   * Does the table belongs to a geodetic coordinate system?
   */
  public boolean isGeoedeticSRID ()
  {
    return isGeodeticSRID;
  }
  
  /**
   * Declares whether the table belongs to a geodetic coordinate system
   */
  public void setGeodeticSRID( boolean isGeodeticSRID )
  {
    this.isGeodeticSRID = isGeodeticSRID;
  }

  /**
   * Returns the attributes java type
   */
  public Hashtable<String, String> getAttributesJavaType ()
  {
    // Returns the held table itself, so changes made by the caller show up in this object.
    return attrJavaTypes;
  }

  /**
   * Set the attributes java type
   */
  public void setAttributesJavaType ( Hashtable<String, String> attrJavaTypes )
  {
    // Stores the given reference without copying it; a null replaces the initial empty table.
    this.attrJavaTypes = attrJavaTypes;
  }


  /**
   * Return the non-nullable attribute list
   */
  public Vector<String> getNonNullAttributes()
  {
    // Returns the held list itself, not a copy.
    return nonNullAttributes;
  }

  /**
   * Set the non-nullable attribute list
   */
  public void setNonNullAttributes( Vector<String> nonNullAttributes )
  {
    this.nonNullAttributes = nonNullAttributes;
  }
}
