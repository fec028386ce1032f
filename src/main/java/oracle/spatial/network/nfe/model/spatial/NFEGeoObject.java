package oracle.spatial.network.nfe.model.spatial;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;

/**
 * GeoObject implementation used by the Network Feature Editor.
 * <br>It provides a set of functionalities to manage the geometric data.
 *
 */
public abstract class NFEGeoObject implements GeoObject {

    private Layer layer = null;
    private Object key = null;
    private JGeometry geom = null;

    /**
     * The order matters only in that setGeometry may throw, in which case the object is never
     * built; a null geometry is therefore rejected at construction.
     */
    public NFEGeoObject(Object key, JGeometry geom, Layer theLayer) {
        setKey(key);
        setGeometry(geom);
        setLayer(theLayer);
    }

    /**
     * Get the key for the object
     * @return Object representing the key
     */
    public Object getKey() {
        return key;
    }

    /**
     * Set the key to the object
     * @param arg Object representing the key
     * @return {@code true} if the key has been set; {@code false} otherwise.
     */
    public Object setKey(Object arg) {
        // Always returns true; the declared Object return type carries a Boolean.
        key = arg;
        return true;
    }


    /**
     * Getter for the Layer
     * @return the Layer who renders this geo object
     */
    public Layer getLayer() {
        return layer;
    }

    /**
     * Setter for the Layer
     * @param lay the Layer.
     */
    public void setLayer(Layer lay) {
        layer = lay;
    }

    /**
     * Get a {@code Drawable} object suitable to be rendered by the {@code
     * Layer} which manages this {@code NFEGeoObject}.
     * @param trans AffineTransform of the view port of the Layer.
     *
     * @return {@code Drawable} object representation of this GeoObject.
     */
    public Drawable getDrawable(AffineTransform trans) {
        JGeometry geom;
        Drawable drawable = null;

        // Read through the getter so that a subclass overriding getGeometry is honoured.
        geom = getGeometry();
        if (geom != null) {
            // Returns null when there is no geometry, so callers must handle a null Drawable.
            drawable = Drawable.createDrawable(geom, trans);
        }
        return drawable;
    }

    /**
     * Getter for the minimum bounding rectangle containing this geo object.
     *
     * @return {@code java.awt.geom.Rectangle2D} Rectangle2D object representing
     *               the MBR of the geometry.
     */
    public Rectangle2D getMBR() {
        JGeometry geom;
        double[] mbr = null;
        Rectangle2D.Double rect = null;

        geom = getGeometry();
        if (geom != null) {
            // The MBR array is read as minX, minY, maxX, maxY; for a point MBR {3, 4, 3, 4} this
            // yields a zero-size rectangle at (3, 4).
            mbr = geom.getMBR();
            if (mbr != null) {
                rect = new Rectangle2D.Double(mbr[0], mbr[1], (mbr[2] - mbr[0]), (mbr[3] -
                    mbr[1]));
            }
        }
        // Null when the geometry or its MBR is absent.
        return rect;
    }


    /**
     * Check whether or not the NFEGeoObject is a sub element of the given
     * GeoObject. Sub elements are not supported, so this always returns false.
     * @param gObj The geo object candidate to contain this object.
     * @return {@code false} always.
     */
    public boolean isSubElementOf(GeoObject gObj) {
        return false;
    }

    /**
     * Remove the positions of the objects in the given list from this GeoObject
     * general geometry. Not supported.
     * @param list of geo objects to substract
     * @return never returns normally.
     * @throws UnsupportedOperationException always.
     */
    public List<GeoObject> substract(List<? extends GeoObject> list) {
        throw new UnsupportedOperationException();
    }

    /**
     * Setter for the Geometry
     * @param geom the geometry; must not be null
     */
    public void setGeometry(JGeometry geom) {
        // A null geometry is never stored, so getGeometry only returns null if the field was never
        // set.
        if (geom != null) {
            this.geom = geom;
        } else {
            throw new IllegalArgumentException("null geometry");
        }
    }

    /**
     * Getter for the Geometry
     * @return the geometry
     */
    public JGeometry getGeometry() {
        return geom;
    }

    /**
     * Recalculates the geometry of the GeoObject from the data model element
     * it encapsulates.
     */
    public abstract void refreshGeometry();

}
