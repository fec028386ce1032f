/* Stand-in for the maker's drawing library (see README, "Stand-ins"): a spatial reference system
   read from its WKT text, for scale conversions. */
package oracle.sdovis;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A spatial reference system: its SRID and the ground length of one of its units, read from its WKT
 * text. A projected system (PROJCS) gives the metres of its linear UNIT; a geographic one (GEOGCS)
 * gives the length of its angular UNIT along a meridian of its SPHEROID. A local system, or no WKT,
 * has no ground length, and then no scale can be computed (-1).
 */
public class SRS
{
  /** Metres in one inch. */
  private static final double METRES_PER_INCH = 0.0254;

  private final int srid;
  /** Metres of one unit (along a meridian for a geographic system), or NaN when unknown. */
  private final double metresPerUnit;
  /** Radians of one unit of a geographic system, 0 for a projected one. */
  private final double radiansPerUnit;

  /** Reads the system of an SRID from its WKT text (null when the SRID has none). */
  public SRS( int srid, String wkt )
  {
    this.srid = srid;
    Node root = wkt == null || wkt.trim().isEmpty() ? null : new Parser( wkt ).node();
    double m = Double.NaN, r = 0;
    if( root != null && root.name.equals( "PROJCS" ) )
    {
      Node unit = root.child( "UNIT" );
      if( unit != null )
        m = unit.number( 1 );
    }
    else if( root != null && root.name.equals( "GEOGCS" ) )
    {
      Node unit = root.child( "UNIT" );
      Node datum = root.child( "DATUM" );
      Node spheroid = datum == null ? null : datum.child( "SPHEROID" );
      r = unit == null ? Math.PI / 180 : unit.number( 1 );
      m = ( spheroid == null ? 6378137.0 : spheroid.number( 1 ) ) * r;
    }
    metresPerUnit = m;
    radiansPerUnit = r;
  }

  public int getSRID()
  {
    return srid;
  }

  /** The screen resolution the scales are computed at, in pixels per inch. */
  public static double getDPI()
  {
    return 96;
  }

  /**
   * The ground length, in units of this system, that one screen inch shows at the ratio scale
   * 1:ratioScale; -1 when this system has no ground length. The centre is not needed: heights are
   * measured, and a unit of latitude has the same length everywhere.
   */
  public double getScreenInchScale( double ratioScale, Point2D centre )
  {
    if( Double.isNaN( metresPerUnit ) )
      return -1;
    return ratioScale * METRES_PER_INCH / metresPerUnit;
  }

  /**
   * The ratio scale (the n of 1:n) at which one screen inch shows the given ground length in units
   * of this system; -1 when this system has no ground length.
   */
  public double getRatioScale( double unitsPerInch, Point2D centre )
  {
    if( Double.isNaN( metresPerUnit ) )
      return -1;
    return unitsPerInch * metresPerUnit / METRES_PER_INCH;
  }

  /**
   * The metres of one unit along the x axis at the given y; for a geographic system a unit of
   * longitude shrinks with the cosine of the latitude. NaN when unknown.
   */
  double metresPerUnitX( double y )
  {
    return radiansPerUnit == 0 ? metresPerUnit : metresPerUnit * Math.cos( y * radiansPerUnit );
  }

  /** A WKT node: KEYWORD[ arguments ], each argument a quoted text, a number or a node. */
  private static class Node
  {
    final String name;
    final List<Object> args = new ArrayList<Object>();

    Node( String name )
    {
      this.name = name;
    }

    Node child( String childName )
    {
      for( Object a : args )
        if( a instanceof Node && ( (Node) a ).name.equals( childName ) )
          return (Node) a;
      return null;
    }

    double number( int i )
    {
      if( i >= args.size() || !( args.get( i ) instanceof Double ) )
        throw new IllegalArgumentException( "WKT: " + name + " needs a number at position " + i );
      return (Double) args.get( i );
    }
  }

  /** Reads WKT text into nodes; brackets may be [ ] or ( ). */
  private static class Parser
  {
    private final String s;
    private int p;

    Parser( String s )
    {
      this.s = s;
    }

    Node node()
    {
      skip();
      int start = p;
      while( p < s.length() && ( Character.isLetterOrDigit( s.charAt( p ) ) || s.charAt( p ) == '_' ) )
        p++;
      Node n = new Node( s.substring( start, p ).toUpperCase() );
      skip();
      if( p >= s.length() || ( s.charAt( p ) != '[' && s.charAt( p ) != '(' ) )
        throw new IllegalArgumentException( "WKT: [ expected after " + n.name + " at " + p );
      p++;
      while( true )
      {
        skip();
        if( p >= s.length() )
          throw new IllegalArgumentException( "WKT: unclosed " + n.name );
        char c = s.charAt( p );
        if( c == '"' )
        {
          int end = s.indexOf( '"', p + 1 );
          if( end < 0 )
            throw new IllegalArgumentException( "WKT: unclosed text at " + p );
          n.args.add( s.substring( p + 1, end ) );
          p = end + 1;
        }
        else if( Character.isLetter( c ) )
          n.args.add( node() );
        else
        {
          int start2 = p;
          while( p < s.length() && "+-.0123456789eE".indexOf( s.charAt( p ) ) >= 0 )
            p++;
          if( start2 == p )
            throw new IllegalArgumentException( "WKT: unexpected '" + c + "' at " + p );
          n.args.add( Double.valueOf( s.substring( start2, p ) ) );
        }
        skip();
        if( p < s.length() && s.charAt( p ) == ',' )
          p++;
        else if( p < s.length() && ( s.charAt( p ) == ']' || s.charAt( p ) == ')' ) )
        {
          p++;
          return n;
        }
        else
          throw new IllegalArgumentException( "WKT: , or ] expected in " + n.name + " at " + p );
      }
    }

    private void skip()
    {
      while( p < s.length() && Character.isWhitespace( s.charAt( p ) ) )
        p++;
    }
  }
}
