/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): one spatial table and column. */
package oracle.mapviewer.share;

/** One spatial table and column: table name, geometry column, geometry type and SRID. */
public class SpatialTableMetadata
{
  private final String name;
  private final String spatialColumn;
  private final String type;
  private final int srid;

  public SpatialTableMetadata( String name, String spatialColumn, String type, int srid )
  {
    this.name = name;
    this.spatialColumn = spatialColumn;
    this.type = type;
    this.srid = srid;
  }

  public String getName()
  {
    return name;
  }

  public String getSpatialColumn()
  {
    return spatialColumn;
  }

  /** The geometry type, e.g. "POINT" or "LINE". */
  public String getType()
  {
    return type;
  }

  public int getSRID()
  {
    return srid;
  }
}
