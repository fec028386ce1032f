/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): a database sequence, named. */
package oracle.mapviewer.share;

/** A database sequence, by name. */
public class Sequence
{
  private final String name;

  public Sequence( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
