/*
 * Feature whose spatial attribute is a JGeometry. Each spatial query, such as the MBR, dimension,
 * points, clone or drawable, casts the stored object and delegates to it. Three of them return
 * null or -1 when no geometry is set.
 */
package oracle.spatial.network.nfe.vis.maps.geoobject;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;

public class GeometryFeature extends AbstractFeature {

  @Override
  public JGeometry getSpatialAttribute() {
    return (JGeometry) spatialAttr;
  }

  public void setSpatialAttribute(Object shape) {
    // The cast makes a non-JGeometry shape fail with ClassCastException here rather than later.
    spatialAttr = (JGeometry) shape;
  }

  @Override
  public Rectangle2D getMBR() {
    if (spatialAttr == null)
      return null;
    double[] mbr = getSpatialAttribute().getMBR();
    if (mbr == null)
      return null;
    // The array is read as minX, minY, maxX, maxY: {1, 2, 4, 6} gives a rectangle at (1, 2) of
    // width 3 and height 4.
    return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0],
      mbr[3] - mbr[1]);
  }

  public int getSpatialDimension() {
    if (spatialAttr == null)
      return -1;
    return getSpatialAttribute().getDimensions();
  }

  @Override
  public JGeometry getSpatialAttributeClone() {
    return (JGeometry) getSpatialAttribute().clone();
  }

  public Point2D[] getSpatialJavaPoints() {
    if (spatialAttr == null)
      return null;
    return getSpatialAttribute().getJavaPoints();
  }

  @Override
  public Drawable getDrawable(AffineTransform transform) {
    return Drawable.createDrawable(getSpatialAttribute(), transform);
  }
  
  @Override
  public boolean isSubElementOf(GeoObject obj) {
    // Never reports being a sub-element of another object.
    return false;
  }

  @Override
  public List<GeoObject> substract(List<? extends GeoObject> objects) {
    throw new UnsupportedOperationException();
  }
}
