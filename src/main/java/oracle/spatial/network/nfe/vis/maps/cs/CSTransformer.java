package oracle.spatial.network.nfe.vis.maps.cs;

import java.awt.geom.Rectangle2D;

import oracle.spatial.geometry.JGeometry;

public class CSTransformer {

  /**
   * Transforms ordinates between the source and target coordinate systems.
   * @param ordinatesIn source ordinates
   * @param len number of ordinates per point
   * @param coordSys source and target SRIDs
   * @param ordinatesOut If the array is null, performs transformation in-place
   * @return true if the transformation is supported
   */
  public static boolean transform(double[] ordinatesIn, int len, int[] coordSys, double[] ordinatesOut) {
    
    // Only the 8307 and 54004 pair is handled; other SRID pairs return false.
    return CS8307_54004.transform(ordinatesIn, len, coordSys, ordinatesOut);
  }
  
  /**
   * Always returns null, whatever the geometry or SRIDs.
   */
  public static JGeometry transform(JGeometry geometry, int[] coordSys) {
    return null;
  }
  
  /**
   * Transforms a rectangle by transforming its minimum and maximum corners.
   * @param rect the rectangle to transform
   * @param coordSys source and target SRIDs
   * @return the transformed rectangle, or null if the transformation is not supported
   */
  public static Rectangle2D transform(Rectangle2D rect, int[] coordSys) {
    // Both corners are transformed in place with stride 2. The result stays axis-aligned because
    // each axis of the Mercator projection depends on only one input ordinate.
    double[] data = new double[] { rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY()};
    if(!transform(data, 2, coordSys, null))
        return null;

    // The corner order is kept, because both transforms increase monotonically along each axis.
    return new Rectangle2D.Double(data[0], data[1], data[2] - data[0], data[3] - data[1]);
  }
}
