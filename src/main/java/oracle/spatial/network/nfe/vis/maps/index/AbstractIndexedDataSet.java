/*
 * Keeps a feature data set and a spatial index in step, so that adding, appending, removing,
 * changing geometry, undoing and redoing touch both, while spatial queries are answered from the
 * index alone. Add and append insert into the index first and take the entry back out if the data
 * set throws. Remove runs the other way, data set first and index second. The point, rectangle,
 * area and attribute queries all go through searchEntries and turn a null result into an empty
 * collection. The index is given through setSpatialIndex, while dataSet is only reachable as a
 * protected field.
 */
package oracle.spatial.network.nfe.vis.maps.index;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.layer.AbstractDataSetLayer;
import oracle.spatial.network.nfe.vis.maps.model.AbstractDataSet;
import oracle.spatial.network.nfe.vis.maps.model.EditChangeEvent;
import oracle.spatial.network.nfe.vis.maps.util.TransformUtils;

public abstract class AbstractIndexedDataSet
{
  protected AbstractDataSetLayer              dataSetLayer = null;
  protected AbstractDataSet              dataSet   = null;
  protected AbstractSpatialIndex              sptIndex     = null;

  public AbstractDataSet getDataSet() {
    return dataSet;
  }

  public AbstractSpatialIndex getSpatialindex() {
    return sptIndex;
  }
  
  public void setSpatialIndex(AbstractSpatialIndex index)
  {
    sptIndex = index;
  }

  /**
   * Rejects a null data set or index before anything changes, and returns true or rethrows the
   * data set's exception once the index insert has been undone.
   */
  public boolean addFeature(AbstractFeature feat) throws Exception {
    if (dataSet == null)
      throw new Exception("dataset is null");
    if (sptIndex == null)
      throw new Exception("spatial index is null");

    // The index is changed before the data set, so a feature the index refuses never reaches the
    // data set; if the data set refuses it, it is taken out of the index again.
    sptIndex.addEntry(feat);

    try
    {
      dataSet.addFeature(feat);
    }
    catch (Exception ex)
    {
      sptIndex.removeEntry(feat);
      throw ex;
    }

    return true;
  }

  /**
   * Uses the same index-first order and rollback as addFeature, but also rejects a null feature up
   * front and calls the data set's appendFeature instead.
   */
  public boolean appendFeature(AbstractFeature feature) throws Exception {
    if (feature == null || dataSet == null)
      throw new Exception("feature or dataset is null");
    if (sptIndex == null) {
      throw new Exception("spatial index is null");
    }

    sptIndex.addEntry(feature);

    try
    {
      dataSet.appendFeature(feature);
    }
    catch (Exception ex)
    {
      sptIndex.removeEntry(feature);
      throw ex;
    }
    return true;
  }

  /**
   * Returns true or throws; a null feature, data set or index, or a missing key, throws before
   * either store is touched.
   */
  public boolean removeFeature(AbstractFeature feature) throws Exception {
    if (feature == null || dataSet == null) {
      throw new Exception("feature or dataset null");
    }

    if (sptIndex == null) {
      throw new Exception("spatial index is null");
    }

    // The key is the feature's value in the data set's key column, passed to the data set as its
    // toString form.
    Field key = feature.getAttribute(dataSet.getKeyColumn());
    if (key == null || key.getValue() == null) {
      throw new Exception("undefined key for this feature");
    }

    // The data set is changed before the index, so an exception from the index removal reaches the
    // caller after the feature has already left the data set.
    dataSet.removeFeature(key.getValue().toString());

    try {
      sptIndex.removeEntry(feature);
    } catch (Exception ex) {
      throw ex;
    }

    return true;
  }

  /**
   * The index entry is removed while the feature still has its old geometry, because RTreeIndex
   * finds an entry by its MBR. The finally block re-adds the feature with whatever geometry it
   * holds afterwards, even when the update throws.
   */
  public boolean updateSpatialAttribute(Object key, Object newSpatial) throws Exception
  {
    // get the feature
    AbstractFeature feat = getDataSet().getFeature(key.toString());
    sptIndex.removeEntry(feat);
    boolean retStatus = false;
    try
    {
      retStatus = getDataSet().updateFeatureGeometry(key.toString(), newSpatial);
    }
    catch (Exception ex)
    {
      throw ex;
    }
    finally
    {
      // re-insert the feature into the index
      sptIndex.addEntry(feat);
    }

    return retStatus;
  }

  abstract public AbstractFeature identify(Point2D point, double tolerance, int maxEntities);

  /**
   * Builds a square of side 2 * tolerance centred on the point; point (10, 5) with tolerance 2
   * gives x 8, y 3, width 4, height 4. A null point or a tolerance of zero or less leaves mbr
   * null, which RTreeIndex answers with null, so the result is then an empty Vector.
   */
  public List<GeoObject> getFeatures(Point2D point, double tolerance) {
    Rectangle2D.Double mbr = null;
    if (point != null && tolerance > 0) {
      mbr = new Rectangle2D.Double(point.getX() - tolerance,
          point.getY() - tolerance, tolerance * 2, tolerance * 2);
    }

    return getFeatures(mbr);
  }

  public List<GeoObject> getFeatures(Rectangle2D mbr) {
    List<GeoObject> retVect = sptIndex.searchEntries(mbr);
    if (retVect == null)
      return new Vector<GeoObject>();
    return retVect;
  }

  /**
   * The area is split into rectangles, and each one is searched. The HashSet merges objects found
   * in more than one rectangle, so each appears once as judged by equals and hashCode.
   */
  public Set<GeoObject> getFeatures(Area area)
  {
    Set<GeoObject> set = new HashSet<GeoObject>();
    List<Rectangle2D> rList = TransformUtils.areaToRectangles(area);
    for (Rectangle2D mbr : rList)
    {
      List<GeoObject> retVect = sptIndex.searchEntries(mbr);
      if (retVect != null)
        set.addAll(retVect);
    }
    
    return set;
  }
  

  public AbstractFeature getAbstractFeature(String key) {
    if (key == null || dataSet == null)
      return null;

    return dataSet.getFeature(key);
  }

  public void setDataSetLayer(AbstractDataSetLayer aDataSetLayer)
  {
    dataSetLayer = aDataSetLayer;
  }
  
  public AbstractDataSetLayer getDataSetLayer() 
  {
    return dataSetLayer;
  }

  /**
   * Returns the features inside mbr whose attribute named like byKey compares equal to byKey
   * through Field.compareTo. An incomplete byKey or a null search result gives an empty Vector.
   */
  public List<GeoObject> getFeaturesByAttribute(Rectangle2D mbr, Field byKey) {
    Vector<GeoObject> retVect = new Vector<GeoObject>();

    if (byKey == null || byKey.getName() == null || byKey.getValue() == null)
    {
      return retVect;
    }

    List<GeoObject> inRectangle = sptIndex.searchEntries(mbr);
    if (inRectangle == null)
    {
      return retVect;
    }

    String keyName = byKey.getName();
    
    for (int i = 0; i < inRectangle.size(); i++)
    {
      // Every index entry is cast to AbstractFeature, so any other GeoObject in the index throws
      // ClassCastException here.
      AbstractFeature fet = (AbstractFeature)(inRectangle.get(i));
      Field localKey = fet.getAttribute(keyName);
      if (localKey != null && localKey.compareTo(byKey) == 0)
        retVect.add(inRectangle.get(i));
    }

    return retVect;
  }

  /**
   * The data set is undone first, and then the index mirrors it. Undoing NEW drops the created
   * feature, and undoing REMOVE re-inserts the old one. Undoing a spatial UPDATE moves the entry
   * back to the old geometry. When sptIndex is null, only the data set changes.
   */
  public void undo(EditChangeEvent change) throws Exception
  {
    dataSet.undo(change);
    if (change.getEventType() == EditChangeEvent.NEW_EVENT)
    {
      AbstractFeature feature = (AbstractFeature)change.getCurrentObject();
      if (sptIndex != null && !sptIndex.removeEntry(feature))
        throw new Exception("Unable to remove feature from index tree.");
    }
    else if (change.getEventType() ==  EditChangeEvent.REMOVE_EVENT)
    {
      AbstractFeature oldFeature = (AbstractFeature)change.getOldObject(); // get old value
      if (sptIndex != null && !sptIndex.addEntry(oldFeature))
        throw new Exception("Unable to insert tree entry.");
    }
    else if (change.getEventType() ==  EditChangeEvent.UPDATE_EVENT)
    {
      if (change.getUpdateType() == EditChangeEvent.SPATIAL_UPDATE)
      {
        Object oldValue = change.getOldObject(); // get the old value
        Object currentValue = change.getCurrentObject();
        String key = change.getKey();
        AbstractFeature feature = dataSet.getFeature(key);
        // The entry is indexed under the changed geometry, so the feature gets currentValue back
        // for the removal and oldValue for the reinsert. If the removal fails, oldValue is
        // restored before the exception.
        if (sptIndex != null)
        {
          feature.setSpatialAttribute(currentValue);
          if (!sptIndex.removeEntry(feature))
          {
            feature.setSpatialAttribute(oldValue); // put old one back
            throw new Exception("Unable to remove tree entry.");
          }
          feature.setSpatialAttribute(oldValue);
          if (!sptIndex.addEntry(feature))
            throw new Exception("Unable to insert tree entry.");
        }
      }
    }
  }
  
  /**
   * Mirrors undo after the data set redo. Redoing NEW inserts the feature, and redoing REMOVE
   * drops the old one. Redoing a spatial UPDATE removes the entry under oldValue and re-inserts it
   * under currentValue.
   */
  public void redo(EditChangeEvent change) throws Exception
  {
    dataSet.redo(change);
    if (change.getEventType() == EditChangeEvent.NEW_EVENT)
    {
      AbstractFeature feat = (AbstractFeature)change.getCurrentObject();
      if (sptIndex != null && !sptIndex.addEntry(feat))
        throw new Exception("Unable to remove feature from index tree.");
    }
    else if (change.getEventType() ==  EditChangeEvent.REMOVE_EVENT)
    {
      AbstractFeature feat = (AbstractFeature)change.getOldObject(); // get old value
      if (sptIndex != null && !sptIndex.removeEntry(feat))
        throw new Exception("Unable to remove tree entry.");
    }
    else if (change.getEventType() ==  EditChangeEvent.UPDATE_EVENT)
    {
      if (change.getUpdateType() == EditChangeEvent.SPATIAL_UPDATE)
      {
        Object oldValue = change.getOldObject(); // get the old value
        Object currentValue = change.getCurrentObject();
        String key = change.getKey();
        AbstractFeature feature = dataSet.getFeature(key);
        if (sptIndex != null)
        {
          feature.setSpatialAttribute(oldValue);
          if (!sptIndex.removeEntry(feature))
          {
            feature.setSpatialAttribute(currentValue); // put current one back
            throw new Exception("Unable to remove tree entry.");
          }
          feature.setSpatialAttribute(currentValue);
          if (!sptIndex.addEntry(feature))
            throw new Exception("Unable to insert tree entry.");
        }
      }
    }
  }
}
