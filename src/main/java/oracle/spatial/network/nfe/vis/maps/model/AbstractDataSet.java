/*
 * Holds an in-memory set of map features, each keyed by the string form of its key-column value,
 * which is loaded from a base table through an AbstractDataAccessObject and edited through
 * changeCache. setSpatialInfo names the table, key and geometry columns. loadMetaData or loadData
 * then read the SRID, the attribute Java types and the non-null columns, and loadData also fills
 * the features table for an area. Tracked edits (add, remove, update, undo, redo) go through
 * changeCache, which is built over the same features table, while put, appendFeature and
 * deleteFeature change the table directly. Incoming keys pass through getRealKeyValue before
 * lookup, and save hands pending changes to the data access object.
 */
package oracle.spatial.network.nfe.vis.maps.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.geoobject.WorkSpace;
import oracle.spatial.network.nfe.vis.maps.index.AbstractIndexedDataSet;
import oracle.spatial.network.nfe.vis.maps.util.TableAttributesMetadata;

public abstract class AbstractDataSet
{
  /**
   * Values for mode: only READ_WRITE_SET makes isInEditMode true, which the tracked edit methods
   * and save require.
   */
  public static int READ_ONLY_SET = 1;
  public static int READ_WRITE_SET = 2;
  /**
   * Values for type; loadData fetches no features when type equals TOPOLOGY_FEATURE_SET (ignoring
   * case), and type is passed to the metadata and load calls.
   */
  public static String GEOMETRY_SET = "geometry";
  public static String TOPOLOGY_FEATURE_SET = "topofeature";
  public static String ANNOTATION_TEXT_SET = "annotation";

  /**
   * Only stored and returned through setIndexedSet and getIndexedSet.
   */
  protected AbstractIndexedDataSet indexedSet = null;

  // Name of the layer
  protected String datasetName = null;

  // layer define info, base table
  protected String baseTable = null; 
  protected String geometryColumn = null;
  /**
   * adjustColumnNames may rewrite keyColumn and geometryColumn to the spelling found in the loaded
   * attribute metadata.
   */
  protected String keyColumn = null;
  
  // workspace of this dataset.
  protected String workspace = null;
      
  // If they have, based on sequence to generate new keyvalues
  protected String sequenceName = null;

  // all current features
  protected Hashtable<String, AbstractFeature> features = new Hashtable<String, AbstractFeature>();

  // cached changes
  protected EditChangeManager changeCache = new EditChangeManager(features, this);
  
  // dimension of the geometries in this layer.
  protected int geomDimension = -1;
  
  // SRID of the geometries in this set.
  protected long geomSRID = 0;
  /**
   * Set from the table metadata together with geomSRID, and passed to dao.loadData.
   */
  protected boolean hasGeodeticSRID = false;
 

  // READ_ONLY or EDIT mode
  protected int mode = READ_WRITE_SET;
  
  // geometry data set or topology feature data set?
  protected String type = null;

  protected AbstractDataModel dataModel = null;

  // working area
  protected Rectangle2D workingArea = null;
  
  // attribute java types
  protected Hashtable<String, String> attrJavaTypes = new Hashtable<String, String>();
  
  // non-null constraint attributes
  protected Vector<String> nonNullAttributes = new Vector<String>();  
      
  /**
   * Optional SQL filter that getQueryForLoading appends as a WHERE clause; null means no filter.
   */
  protected String queryCondition = null;      
  
  public AbstractDataSet()
  {
  }

  public String getName()
  {
    return datasetName;
  }

  public void setName(String name)
  {
    datasetName = name;
  }

  /**
   * Re-keys features already held under the new key column: the table is copied, cleared, and each
   * feature is put back under its new key value's string. Features lacking that attribute or
   * holding a null value are dropped, and if two share a key only the last one iterated remains.
   */
  public void setSpatialInfo(String sourceTable, String keyColumn, String geometryColumn)
  {
    this.baseTable = sourceTable;
    this.keyColumn = keyColumn;
    this.geometryColumn = geometryColumn;
    // adjust keys
    if ( features.size() > 0 )
    {
      // The copy is iterated because the live table is cleared and refilled in the loop.
      Hashtable<String, AbstractFeature> fs = new Hashtable<String, AbstractFeature>(features);
      features.clear();
      for ( AbstractFeature feature : fs.values() )
      {
        Field attr = feature.getAttribute( this.keyColumn );
        if ( attr != null && attr.getValue() != null )
          features.put( attr.getValue().toString(), feature );
      }
    }
  }

  public String getBaseTable()
  {
    return baseTable;
  }

  public String getGeometryColumn()
  {
    return geometryColumn;
  }

  public String getKeyColumn()
  {
    return keyColumn;
  }

  public void setSequenceName( String seqName )
  {
    this.sequenceName = seqName;
  }
  
  public String getSequenceName()
  {
    return this.sequenceName;
  }
  
  /**
   * Precondition: setSpatialInfo has named the table and columns. Reads only metadata, no
   * features, and closes the connection in finally even when reading fails; errors while closing
   * are printed, not thrown.
   */
  public boolean loadMetaData(AbstractDataAccessObject dao) throws Exception,
      MDSException
  {
    if (dao == null)
      throw new Exception("Data access object is null.");
    if (baseTable == null)
      throw new Exception("Data set base table is null.");
    if (geometryColumn == null)
      throw new Exception("Data set spatial column is null.");
    if (keyColumn == null)
      throw new Exception("Data set key column is null.");

    try
    {
      dao.openConnection();
    
      TableAttributesMetadata tableMetadata = dao.getTableAttributesMetadata(baseTable,
                                                                       geometryColumn, type);
      geomSRID = tableMetadata.getSRID();
      hasGeodeticSRID = tableMetadata.isGeoedeticSRID();
      attrJavaTypes = tableMetadata.getAttributesJavaType();
      Vector nonNulls = tableMetadata.getNonNullAttributes();
      // Runs after attrJavaTypes is replaced, so the rowid checks and the Java type lookups below
      // use the metadata's spelling of the key and geometry columns.
      this.adjustColumnNames();
    
      // A rowid key is typed as String, so getRealKeyValue returns its values unconverted; any
      // other key column is added to the non-null list instead.
      if ( keyColumn != null && keyColumn.equalsIgnoreCase("rowid") && attrJavaTypes != null )
        attrJavaTypes.put(keyColumn, "String");
              
      if ( keyColumn != null && !keyColumn.equalsIgnoreCase("rowid") )
        addToNonNullAttributes(keyColumn);
      // nonNullAttributes is not cleared first, so entries from earlier loads stay;
      // addToNonNullAttributes only skips duplicates.
      if ( nonNulls != null )
      {
        for ( int i = 0; i < nonNulls.size(); i++ )
          this.addToNonNullAttributes((String)nonNulls.get(i));
      }
    }
    catch (MDSException e)
    {
      e.printStackTrace();
      throw e;
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
      throw e;
    }
    finally
    {
      try
      {
        dao.closeConnection();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    return true;
  }

  /**
   * Replaces the whole contents: clearFeatures drops features and pending changes before the
   * connection opens, so a failure leaves the set empty. Metadata is reloaded as in loadMetaData,
   * then the features in area are fetched with getQueryForLoading. mode and workingArea change
   * only when the load succeeds.
   */
  public boolean loadData(AbstractDataAccessObject dao, Rectangle2D area,
      WorkSpace wspace, int mode) throws Exception, MDSException
  {
    if (dao == null)
      throw new Exception("Data access object is null.");
    if (baseTable == null)
      throw new Exception("Data set base table is null.");
    if (geometryColumn == null)
      throw new Exception("Data set spatial column is null.");
    if (keyColumn == null)
      throw new Exception("Data set key column is null.");
    if (area == null)
      throw new Exception ("Edit area to load is null.");

    this.clearFeatures();
    dao.setProperty("layerName", datasetName);
    
    try
    {
      dao.openConnection();

      TableAttributesMetadata tableMetadata = dao.getTableAttributesMetadata(baseTable,
                                                                       geometryColumn, type);
      geomSRID = tableMetadata.getSRID();
      hasGeodeticSRID = tableMetadata.isGeoedeticSRID();
      attrJavaTypes = tableMetadata.getAttributesJavaType();
      Vector nonNulls = tableMetadata.getNonNullAttributes();
      this.adjustColumnNames();
    
      if ( keyColumn != null && keyColumn.equalsIgnoreCase("rowid") && attrJavaTypes != null )
        attrJavaTypes.put(keyColumn, "String");
              
      if ( keyColumn != null && !keyColumn.equalsIgnoreCase("rowid") )
        addToNonNullAttributes(keyColumn);
      if ( nonNulls != null )
      {
        for ( int i = 0; i < nonNulls.size(); i++ )
          this.addToNonNullAttributes((String)nonNulls.get(i));
      }
    
      // Reset so that a topology-feature set, or a load returning nothing, leaves the dimension
      // unknown until addFeature or appendFeature sets it.
      geomDimension = -1;
      if ( (type == null ) || !type.equalsIgnoreCase(TOPOLOGY_FEATURE_SET) )
      {
        // This local Vector shadows the features field, so the table is reached as this.features
        // below.
        Vector features = dao.loadData(area, wspace, type, getQueryForLoading(), baseTable, geometryColumn, geomSRID, hasGeodeticSRID);

        if (features != null)
        {
          for (int i = 0; i < features.size(); i++)
          {
            AbstractFeature f = (AbstractFeature) features.get(i);

            // get the key of the feature
            Field keyFld = f.getAttribute(keyColumn);
            // Features without a key attribute are skipped; a later feature with the same key
            // string replaces an earlier one.
            if (keyFld != null )
            {
              String value = keyFld.getValue().toString();

              // save current feature
              this.features.put(value, f);
            }
          }

          // Once anything was stored, the set's dimension is read from element 0 of the loaded
          // vector.
          if (this.features.size() > 0)
          {
            geomDimension = ((AbstractFeature) features.get(0))
                .getSpatialDimension();
          }
        }
      }

      this.mode = mode;

      // save the working area.
      workingArea = area;
    }
    catch (MDSException e)
    {
      e.printStackTrace();
      throw e;
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
      throw e;
    }
    finally
    {
      try
      {
        dao.closeConnection();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return true;

  }

  // commit all pending changes to database.
  public boolean save(AbstractDataAccessObject dao) throws Exception,
      MDSException
  {
    // Returns true at once when changeCache reports no changes. Pending changes are cleared only
    // after dao.saveDataSet returns true, so a false result leaves them pending.
    if (this.mode != READ_WRITE_SET)
      throw new Exception("Data set is read only.");

    if (dao == null)
      throw new Exception("Data access object is null.");

    // if no changes, return.
    if (!isModified())
      return true;
    
    dao.openConnection();

    if (!dao.saveDataSet(this))
    {
      return false;
    }    
    
    clearChanges();
    
    return true;

  }

  public String getType()
  {
    return type;
  }

  public int getMode()
  {
    return mode;
  }

  public boolean isInEditMode()
  {
    if (mode == READ_WRITE_SET)
      return true;

    return false;
  }

  public void setDataModel(AbstractDataModel model)
  {
    this.dataModel = model;
  }

  public AbstractDataModel getDataModel()
  {
    return this.dataModel;
  }

  public Rectangle2D getWorkingArea()
  {
    return workingArea;
  }
  
  /**
   * Exact-case lookup, unlike the case-insensitive non-null checks; unknown names give null.
   */
  public String getAttributeJavaType(String attrName)
  {
    if ( attrName == null || attrJavaTypes == null )
      return null;
    
    return attrJavaTypes.get(attrName);
  }

  /**
   * Returns null for a blank name or type without storing; otherwise returns the type previously
   * held for that name, or null. The table is recreated if a metadata load left it null.
   */
  public String setAttributeJavaType(String attrName, String javatype)
  {
    if ( attrName == null || attrName.trim().isEmpty() || javatype == null || javatype.trim().isEmpty() )
      return null;

    if ( attrJavaTypes == null )
      attrJavaTypes = new Hashtable<String, String>() ;
    
    return attrJavaTypes.put(attrName, javatype);
  }
  
  /**
   * Order follows Hashtable key enumeration, not column order; with no type table the array is
   * empty.
   */
  public String[] getAttributeNames ()
  {
    String[] names = new String[attrJavaTypes == null ? 0 : attrJavaTypes.size()];

    if ( attrJavaTypes != null )
    {
      int i = 0;
      Enumeration<String> s = attrJavaTypes.keys();
      while(s.hasMoreElements())
      {
        names[i] = s.nextElement();
        i++;
      }
    }
    
    return names;
  }

  // get real key value for database
  public String getRealKeyValue( String key, String value )
  {
    // Blank key or value, a missing or String column type, or a null created value return value
    // unchanged.
    if ( key == null || key.trim().isEmpty() || value == null || value.trim().isEmpty() )
      return value;

    // Otherwise value is rebuilt through Field.createField with the lower-cased column type and
    // its toString is used, so the result matches the form used as the features key.
    String realvalue = value;
    String javatype = getAttributeJavaType(key);
    if ( javatype != null && !javatype.trim().isEmpty() && !javatype.equalsIgnoreCase("String") )
    {
      Field fld = Field.createField(value, javatype.toLowerCase());
      
      if ( fld != null && fld.getValue() != null )
      {
        realvalue = fld.getValue().toString();
      }
    }
    
    return realvalue;
    
  }


  public Vector<String> getNonNullAttributes ()
  {
    return nonNullAttributes;
  }
  
  /**
   * The case-insensitive check keeps one entry per column whatever its spelling, and the first
   * spelling added is kept.
   */
  public void addToNonNullAttributes(String attrName)
  {
    if ( attrName == null )
      return;
    
    for ( int i = 0; i < nonNullAttributes.size(); i++ )
    {
      if ( attrName.equalsIgnoreCase(nonNullAttributes.get(i)) )
        return;
    }
    
    nonNullAttributes.add(attrName);

  }

  /**
   * Matches ignoring case, so NAME and name are the same column here.
   */
  public boolean isNonNullAttribute( String attrName )
  {
    if ( attrName == null )
      return false;
    
    for ( int i = 0; i < nonNullAttributes.size(); i++ )
    {
      if ( attrName.equalsIgnoreCase(nonNullAttributes.get(i)) )
        return true;
    }
    
    return false;
    
  }
  /**
   * Both feature lookups go through getFeature, so the key is converted before use; an unknown key
   * gives null.
   */
  public Object getFeatureSpatialAttribute(String featureKey)
  {
    if (featureKey == null)
      return null;

    AbstractFeature s = getFeature(featureKey);
    if (s == null)
      return null;

    return s.getSpatialAttribute();
    
  }

  public Field getFeatureAttribute(String featureKey, String attrName)
  {
    if (featureKey == null || attrName == null)
      return null;

    AbstractFeature s = getFeature(featureKey);
    if (s == null)
      return null;

    return s.getAttribute(attrName);
  }

  /**
   * -1 while no feature has set the dimension yet.
   */
  public int getGeometryDimensions()
  {
    return geomDimension;
  }

  public long getGeometrySrid()
  {
    return geomSRID;
  }
  
  /**
   * These three return the key lists kept by changeCache.
   */
  public String[] getModifiedFeatures()
  {
    return changeCache.getModifiedFeatures();
  }
  public String[] getNewFeatures()
  {
    return changeCache.getNewFeatures();
  }
  public String[] getRemovedFeatures()
  {
    return changeCache.getRemovedFeatures();
  }
  
  public int size()
  {
    return features.size();
  }

  /**
   * Stores straight into the features table with no edit-mode check and without changeCache, and
   * unlike appendFeature leaves geomDimension alone. Refuses a null feature, an undefined key
   * column, a missing key attribute or a key already present, printing a message for the last and
   * for an undefined key column.
   */
  public boolean put( AbstractFeature feature )
  {
    if ( feature == null )
      return false;

    if ( this.keyColumn == null )
    {
      System.out.println("Data set key column is undefined.");
      return false;
    }
    Field attr = feature.getAttribute(this.keyColumn);
    if ( attr == null )
      return false;

    String key = attr.getValue().toString();
    // check if this one already exists in the data set
    if ( getFeature(key) != null )
    {
      System.out.println("Unable to put feature [" + key + "], as it already exists.");
      
      return false;
    }
    
    this.features.put( key, feature );

    return true;
  }

  // add a new feature 
  public boolean addFeature(AbstractFeature feature) throws Exception
  {    
    // Tracked insert: the key attribute must be set and not yet used.
    if (!isInEditMode())
      throw new Exception ("Data set is READ-ONLY");

    if ( keyColumn == null || feature == null )
      throw new Exception ("keycolumn or feature is null");
    
    Field attr = feature.getAttribute(this.keyColumn);
    if ( attr == null || attr.getValue() == null )
      throw new Exception("Feature must have a key value defined.");
    
    // if this key exists, throw a error
    AbstractFeature f = getFeature(attr.getValue().toString());
    if ( f != null )
      throw new Exception("Unable to add feature: key value [" + attr.getValue().toString() + "] already exists.");
    
    // Saved so a failure in changeCache can undo the dimension change below.
    int orgdim = this.geomDimension;
    // check the dimension of geometry of current data set
    if (feature != null)
    {
      // The first feature fixes the dimension, e.g. -1 becomes 2 for a 2-D feature, after which a
      // 3-D feature is refused.
      if (this.geomDimension == -1)
      {
        this.geomDimension = feature.getSpatialDimension();
      }
      else if (geomDimension != feature.getSpatialDimension())
        throw new Exception ("Spatial attribute must have same dimension of current set."); 

    }
    
    String key = attr.getValue().toString();
    
    try
    {
      changeCache.addFeature(key, feature);
    }
    catch (Exception e)
    {
      // Restores the dimension to its value before the call when changeCache.addFeature throws.
      this.geomDimension = orgdim;
      throw e;
    }
  
    return true;
  }   
 
  /**
   * Same key and dimension checks as addFeature, but with no edit-mode check and stored directly
   * in the features table, bypassing changeCache; a failed dimension check throws before anything
   * is stored.
   */
  public boolean appendFeature(AbstractFeature feature) throws Exception
  {
    if ( keyColumn == null || feature == null )
      throw new Exception ("keycolumn or feature is null");
    
    Field attr = feature.getAttribute(this.keyColumn);
    if ( attr == null || attr.getValue() == null )
      throw new Exception("Feature must have a key value defined.");
    
    // if this key exists, throw a error
    AbstractFeature f = getFeature(attr.getValue().toString());
    if ( f != null )
      throw new Exception("Unable to append feature: key value [" + attr.getValue().toString() + "] already exists.");
    
    // check the dimension of geometry of current data set
    if (feature != null)
    {
      if (geomDimension == -1)
      {
        geomDimension = feature.getSpatialDimension();
      }
      else if (geomDimension != feature.getSpatialDimension())
        throw new Exception ("Spatial attribute must have same dimension of current set."); 
    }
    
    String key = attr.getValue().toString();
    
    // save current feature
    features.put(key, feature);
    
    return true;

  }
   
  
  /**
   * Removes straight from the features table with no edit-mode check and without changeCache;
   * returns whether the converted key was present.
   */
  public boolean deleteFeature( String featureKey ) throws Exception
  {
    if ( featureKey == null )
      throw new Exception ("key is null");
    
    String keyvalue = this.getRealKeyValue(this.keyColumn, featureKey);
    
    return features.remove(keyvalue) != null;
  }
  

  /**
   * Tracked removal: the converted key goes to changeCache, whose result is returned.
   */
  public boolean removeFeature(String featureKey) throws Exception
  {
    if ( !this.isInEditMode() )
      throw new Exception ("dataset is READ-ONLY");
    
    if ( featureKey == null )
      throw new Exception ("key is null");
    
    String key = getRealKeyValue(this.keyColumn, featureKey);
    
    return changeCache.removeFeature(key);
  }
    
  /**
   * The three is-checks convert the key and ask changeCache; a null key gives false.
   */
  public boolean isRemovedFeature( String featureKey )
  {
    if ( featureKey == null )
      return false;

    featureKey = getRealKeyValue(this.keyColumn, featureKey);
    return changeCache.isRemovedFeature(featureKey);
  }

  public boolean isModifiedFeature( String featureKey )
  {
    if ( featureKey == null )
      return false;
    
    featureKey = getRealKeyValue(this.keyColumn, featureKey);
    return changeCache.isModifiedFeature(featureKey);
  }

  public boolean isNewFeature( String featureKey )
  {
    if ( featureKey == null )
      return false;

    featureKey = getRealKeyValue(this.keyColumn, featureKey);
    return changeCache.isNewFeature(featureKey);
  }
  
  public boolean updateFeatureAttribute(String keyid, Field field) throws Exception
  {
    return updateFeatureAttributes(keyid, new Field[]{field});
  } 
  
  /**
   * Sends changeCache only the attributes that really change. The key column is skipped, so keys
   * cannot change here; null values are skipped, so an attribute cannot be cleared this way. A
   * field is kept when the old attribute is missing or null or its string differs, e.g. old NAME=A
   * and POP=null with new NAME=A and POP=5 sends only POP.
   */
  public boolean updateFeatureAttributes(String keyid, Field[] fields) throws Exception
  {
    if ( !this.isInEditMode() )
      throw new Exception ("dataset is READ-ONLY");
    
    if ( fields == null || fields.length == 0 )
      throw new Exception ("no fields to update");

    AbstractFeature feature = getFeature(keyid);
    if ( feature == null )
      throw new Exception("There are no feature to be updated for key: " + keyid);
    

    ArrayList<Field> newFields = new ArrayList<Field>();
    for ( int i = 0; i < fields.length; i++ )
    {
      String fieldName = fields[i].getName();
      // A field with a null name throws and reports its index, even if earlier fields were
      // accepted.
      if ( fieldName == null )
        throw new Exception ("Attribute field name must not be null. [" + i +"]");

      if ( fieldName.equalsIgnoreCase(this.keyColumn) )
        continue;
      
      // check if attribute really changed
      Field oldField = feature.getAttribute(fieldName);
      if ( fields[i].getValue() == null || fields[i].getValue().toString() == null )
                continue;
      
      if ( oldField == null || oldField.getValue() == null || 
          !fields[i].getValue().toString().equals(oldField.getValue().toString()) )
        newFields.add(fields[i]);                  
    }
    
    // Nothing changed: reports success without recording an update.
    if ( newFields.size() == 0 )
      return true;
    
    // get right key value
    String key = getRealKeyValue(this.keyColumn, keyid);
    
    Field[] updatefields = newFields.toArray(new Field[newFields.size()]);
    return changeCache.updateFeature(key, updatefields, EditChangeEvent.ATTRIBUTE_UPDATE);
  }
  

  /**
   * Passes the converted key and new geometry to changeCache as a spatial update; nothing here
   * checks that the feature exists or that the dimension matches, so the cache's result is
   * returned.
   */
  public boolean updateFeatureGeometry( String featureKey, Object geometry ) throws Exception 
  {
    if ( !this.isInEditMode() )
      throw new Exception ("dataset is READ-ONLY");
    
    if ( featureKey == null || geometry == null )
      throw new Exception ("key or newgeometry is null");

    // get real key value
    String key = getRealKeyValue(this.keyColumn, featureKey);
        
    return changeCache.updateFeature(key, geometry, EditChangeEvent.SPATIAL_UPDATE);

  }
  
  /**
   * save skips the database when this is false.
   */
  public boolean isModified()
  {
    return changeCache.hasChanges();
  }
  
  public void undo( EditChangeEvent event )
  {
    changeCache.undo(event);
  }
  
  public void redo(EditChangeEvent event )
  {
    changeCache.redo(event);
  }
  
  // clear all loaded features and all pending changes
  public void clearFeatures()
  {
    // Pending changes are cleared together with the features, so no change remains for a feature
    // that is gone.
    features.clear();
    
    clearChanges();
  }
  
  public void clearChanges()
  {
    changeCache.clearChanges();
  }
  
  /**
   * Returns a new Vector, so adding to or removing from it leaves the set unchanged, though its
   * elements are the stored feature objects.
   */
  public List<GeoObject> getFeatures()
  {
    Vector<GeoObject> list = new Vector<GeoObject>();
    
    Enumeration<AbstractFeature> fs = features.elements();
    while ( fs.hasMoreElements())
      list.add(fs.nextElement());
    
    return list;
  }

  /**
   * Keys are converted first, so a caller may pass any spelling that the key column's type
   * accepts.
   */
  public AbstractFeature getFeature(String featureKey)
  {
    if ( featureKey == null )
      return null;
    
    // convert to internal key value
    featureKey = getRealKeyValue(this.keyColumn, featureKey);
    return features.get(featureKey);
  }
  
  /**
   * Returns the raw toString of the key attribute, without getRealKeyValue; null when the
   * attribute or its value is missing.
   */
  public String getFeatureKeyValue(AbstractFeature feature)
  {
    if ( feature == null )
      return null;
    
    Field keyFld = feature.getAttribute(keyColumn);
    if ( keyFld == null || keyFld.getValue() == null )
      return null;
    
    return keyFld.getValue().toString();
    
  }
  
  /**
   * Builds the SELECT passed to dao.loadData. For a rowid key the table is aliased abs_set_edt and
   * its rowid is selected ahead of all columns, e.g. table ROADS with condition TYPE=1 gives
   * select abs_set_edt.rowid, abs_set_edt.* from ROADS abs_set_edt where TYPE=1. Otherwise it is
   * select * from the table. Table and condition are inserted as given.
   */
  public String getQueryForLoading()
  {
    if ( baseTable == null )
      return null;
    
    String rowaliasquery = null;   
    
    String query;
      if ( keyColumn != null && ((keyColumn == null || keyColumn.equalsIgnoreCase("rowid"))) )
        query = "select abs_set_edt.rowid, abs_set_edt.* from " + baseTable + " abs_set_edt"; 
      else
        query = "select * from " + baseTable;
    
    if ( queryCondition != null )
      query = query + " where " + queryCondition;
    
    return query;
  }
  
  public boolean hasSpatialAttributeChanged( String key )
  {
    
    // get right key 
    key = getRealKeyValue(keyColumn, key);
    // The key is converted first, as with the other changeCache queries.
    return changeCache.hasSpatialAttributeChanged(key);
    
  }

  public String[] getChangedAttributesOfModifiedFeature(String keyValue)
  {
    keyValue = getRealKeyValue(keyColumn,keyValue);
    return changeCache.getChangedAttributesOfModifiedFeature(keyValue);
  }
  
  // if we need to hold layer update
  public void setHoldLayerUpdate(boolean flag)
  {
    changeCache.setHoldLayerUpdate(flag);
  }
  
  /**
   * Exact-case lookup, which relies on adjustColumnNames having aligned keyColumn with the
   * metadata.
   */
  public String getKeyColumnJavaType()
  {
    if ( this.keyColumn == null || this.attrJavaTypes == null )
      return null;
    
    return attrJavaTypes.get(this.keyColumn);
  } 
  
  /**
   * Matches each column ignoring case and takes the first matching attribute name's spelling, so
   * later exact-case lookups in attrJavaTypes succeed; unmatched names stay as given.
   */
  protected void adjustColumnNames()
  {
    String[] names = getAttributeNames();
    
    if ( keyColumn != null )
    {
      for ( int i = 0; i < names.length; i++ )
      {
        if ( keyColumn.equalsIgnoreCase(names[i]) )
        {
          keyColumn = names[i];
          break;
        }
      }
    } 
    if ( geometryColumn != null )
    {
      for ( int i = 0; i < names.length; i++ )
      {
        if ( geometryColumn.equalsIgnoreCase(names[i]) )
        {
          geometryColumn = names[i];
          break;
        }
      }
    }
    
  }
  
  public boolean hasGeodeticSRID ()
  {
    return this.hasGeodeticSRID;
  }
  
  public String getQueryCondition ()
  {
    return this.queryCondition;
  }
  
  public void setQueryCondition( String condition )
  {
    this.queryCondition = condition ;
  }

  public void setIndexedSet ( AbstractIndexedDataSet aset )
  {
    this.indexedSet = aset;
  }
  
  public AbstractIndexedDataSet getIndexedSet ()
  {
    return this.indexedSet;
  }
  
  public void setWorkspace ( String wrk )
  {
    this.workspace = wrk;
  }

  public String getWorkspace ()
  {
    return this.workspace;
  }

}
