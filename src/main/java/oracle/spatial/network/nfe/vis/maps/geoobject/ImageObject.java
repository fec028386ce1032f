/*
 * GeoObject that holds a raster image under a caller-chosen key, together with the layer it
 * belongs to. It carries no geometry. getDrawable wraps the image without using the transform, and
 * getMBR and substract throw UnsupportedOperationException. getDrawables returns null and
 * isSubElementOf always returns false.
 */
package oracle.spatial.network.nfe.vis.maps.geoobject;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.Layer;

public class ImageObject implements GeoObject {

    Image image = null;

    Object key = null;

    Layer layer = null;

    public ImageObject(Object key, Image image) {
        this.key = key;
        this.image = image;
    }

    @Override
    public ImageObject clone() {
        try {
            // super.clone copies field references, so the clone shares the same image, key and
            // layer objects.
            return (ImageObject) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean isSubElementOf(GeoObject obj) {
      return false;
    }

    @Override
    public List<GeoObject> substract(List<? extends GeoObject> objects) {
      throw new UnsupportedOperationException();
    }

    public Object getKey() {
        return key;
    }

    /**
     * Replaces the key and returns the previous one, which is null if the constructor was given
     * null.
     */
    public Object setKey(Object newKey) {
        Object oldKey = key;
        key = newKey;

        return oldKey;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public Drawable getDrawable(AffineTransform transform) {
      return new Drawable(image);
    }
    
    public Drawable[] getDrawables(AffineTransform transform) {
      return null;
    }

    public Rectangle2D getMBR() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
