/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): a tile layer, named. */
package oracle.mapviewer.share;

/** A tile layer, by name. */
public class MVTileLayerMetadata
{
  private final String name;

  public MVTileLayerMetadata( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
