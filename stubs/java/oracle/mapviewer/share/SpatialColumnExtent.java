/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): the extent of a spatial column. */
package oracle.mapviewer.share;

/** The extent of a spatial column: {minX, minY, maxX, maxY}. */
public class SpatialColumnExtent
{
  private final double[] extent;

  public SpatialColumnExtent( double minX, double minY, double maxX, double maxY )
  {
    this.extent = new double[] { minX, minY, maxX, maxY };
  }

  /** The extent as {minX, minY, maxX, maxY}. */
  public double[] getExtent()
  {
    return extent.clone();
  }
}
