/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): a theme, with its name and SRID. */
package oracle.mapviewer.share;

/** A theme: its name and the SRID of its data. */
public class MVThemeMetadata
{
  private final String name;
  private final int srid;

  public MVThemeMetadata( String name, int srid )
  {
    this.name = name;
    this.srid = srid;
  }

  public String getName()
  {
    return name;
  }

  public int getSRID()
  {
    return srid;
  }
}
