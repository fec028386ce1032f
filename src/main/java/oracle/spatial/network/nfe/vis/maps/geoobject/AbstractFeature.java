package oracle.spatial.network.nfe.vis.maps.geoobject;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.mapviewer.share.Field;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.layer.AbstractDataSetLayer;

/**
 * Attribute keys are stored upper-cased, so lookups ignore case while each Field keeps its given
 * name.
 */
public abstract class AbstractFeature implements GeoObject {
    /**
     * Stores the layer the feature belongs to
     */
    protected Layer layer;

    /**
     * Stores the attributes.
     */
    protected HashMap<String, Field> attributes = new HashMap<String, Field>();

    /**
     * Stores the spatial attribute
     */
    protected Object spatialAttr;

    @Override
    public AbstractFeature clone() {
        try {
            // This is a shallow copy, so the clone shares the attribute map and the spatial object
            // with this feature.
            return (AbstractFeature) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
    
    public AbstractFeature deepClone() {
        AbstractFeature fea = clone();
        if (fea != null) {
            // The spatial object and each Field are cloned, so edits to the copy do not reach the
            // original.
            fea.spatialAttr = getSpatialAttributeClone();
            fea.attributes = new HashMap<String,Field>();
            for (Map.Entry<String, Field> entry : attributes.entrySet())
                fea.attributes.put(entry.getKey()+"", (Field)  entry.getValue().clone() );
        }
        return fea;
    }

    /**
     * Compares if the specified feature is equal to this feature, regarding structure
     * and all objects Equals() method. The 'type' of the feature has to be the same.
     * @param obj the specified feature.
     * @return true if features are equal
     */
    @Override
    public boolean equals(Object obj) {
        // A null obj is never equal. The layer and the spatial attribute may be null.
        if (obj == null || !getClass().equals(obj.getClass()))
            return false;
        AbstractFeature fea = (AbstractFeature) obj;
        if (!Objects.equals(layer, fea.layer))
            return false;
        if (!attributes.equals(fea.attributes))
            return false;

        if (!Objects.equals(spatialAttr, fea.spatialAttr))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the class and the attributes, which equal features always share.
        return Objects.hash(getClass(), attributes);
    }

    public Field getAttribute(String attName) {
        if (attName==null)
            return null;
        // Upper-casing mirrors setAttribute, so "name" and "NAME" find the same entry.
        return attributes.get(attName.toUpperCase());
    }

    public Set<String> getAttributeNames() {
        // This returns the live key set, so the names are upper-cased.
        return attributes.keySet();
    }
 
    public boolean setAttribute(String attName, Field attValue) {
        if (attName==null)
            return false;
        if (attValue==null) {
            // its a removal of an attribute.
            return removeAttribute(attName);
        }

        // The Field is renamed to the given spelling, while its map key is upper-cased.
        attValue.setName(attName);
        attributes.put(attName.toUpperCase(), attValue);
        return true;
    }

    public boolean removeAttribute(String attName) {
        if (attName==null)
            return false;
        // Returns true even when no such attribute existed.
        attName = attName.toUpperCase();
        attributes.remove(attName);
        return true;
    }

    public Object getKey() {
        // Short cut
        if (layer == null)
            return null;
        // The key is whichever attribute the layer property names. It is null if that property or
        // attribute is absent.
        Field keyField = getAttribute(layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn"));
        if (keyField != null)
            return keyField.getValue();
        else
            return null;
    }

  public Object setKey(Object key) {
    // The previous key is read before any change so that it can be returned.
    Object oldValue = getKey();
    // Keys change only for data-set layers; for any other layer only the old key is returned.
    if (layer instanceof AbstractDataSetLayer) {
      String keyColumn = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
      if (key == null) {
        removeAttribute(keyColumn);
      } else {
        String javaType = ((AbstractDataSetLayer) layer).getDataSet().getAttributeJavaType(
            keyColumn);
        // The key is converted through its string form into the data set's declared Java type for
        // that column.
        setAttribute(keyColumn, Field.createField(key.toString(), javaType));
      }
    }

    return oldValue;
  }
    public Field[] getAttributes() {
        // Returns null, not an empty array, when there are no attributes.
        if (attributes.isEmpty())
            return null;
        return attributes.values().toArray(new Field[attributes.size()]);
    }

    public Field[] getAttributes(String[] attNames) {
        if ((attNames == null) || (attNames.length == 0))
            return null;

        Field[] res = new Field[attNames.length];
        for (int i = 0; i < attNames.length; i++) {
            // Missing names leave null entries, so the result stays aligned with attNames.
            res[i] = getAttribute(attNames[i]);
        }

        return res;
    }

    public void setAttributes(Field[] attValues) {
        if ((attValues==null)||(attValues.length==0))
            return;
        for (int i=0; i<attValues.length; i++) {
            // Null entries are skipped. Existing attributes with the same upper-cased name are
            // replaced.
            if (attValues[i] != null)
                attributes.put(attValues[i].getName().toUpperCase(), attValues[i]);
        }
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Object getSpatialAttribute() {
        return spatialAttr;
    }

    public void setSpatialAttribute(Object shape) {
        spatialAttr = shape;
    }

    public abstract Rectangle2D getMBR();

    /**
     * Get the spatial dimension of this feature.
     * @return the spatial dimension of this feature. e.g. 2 or 3.
     */
    public abstract int getSpatialDimension();

    public abstract Object getSpatialAttributeClone();

    public abstract Point2D[] getSpatialJavaPoints();
}
