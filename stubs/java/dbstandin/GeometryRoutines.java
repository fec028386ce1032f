/* Stand-in for the spatial database's geometry functions (see README, "Stand-ins"): the SDO_GEOMETRY
   constructor with its element-info and ordinate arrays, the SDO_FILTER operator, the SDO_AGGR_MBR
   aggregate and the sdo_geom functions the SQL of the program calls. Registered in
   dbstandin/sdo_geom.sql; they run inside the H2 server on the stored oracle.sql.STRUCT values. */
package dbstandin;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.h2.api.AggregateFunction;

/**
 * The geometry functions. Interaction is judged on minimum bounding rectangles, as the database's
 * primary filter does.
 */
public final class GeometryRoutines
{
  /** Mean radius of the earth in metres, for lengths in geographic (GEOGCS) coordinate systems. */
  private static final double EARTH_RADIUS = 6371008.8;

  private GeometryRoutines()
  {
  }

  /** SDO_ELEM_INFO_ARRAY(n, ...): the element info triplets. */
  public static Integer[] elemInfoArray( Integer... values )
  {
    return values;
  }

  /** SDO_ORDINATE_ARRAY(x, y, ...): the ordinates. */
  public static Double[] ordinateArray( Double... values )
  {
    return values;
  }

  /** SDO_GEOMETRY(gtype, srid, point, elem info, ordinates): the stored geometry value. */
  public static STRUCT geometry( int gtype, Integer srid, Double[] point, Integer[] elemInfo, Double[] ordinates )
  {
    int[] info = null;
    if( elemInfo != null )
    {
      info = new int[ elemInfo.length ];
      for( int i = 0; i < info.length; i++ )
      {
        info[ i ] = elemInfo[ i ];
      }
    }
    return new STRUCT( gtype, srid, doubles( point ), info, doubles( ordinates ) );
  }

  /** SDO_FILTER(geometry, window): 'TRUE' when their bounding rectangles interact, else 'FALSE'. */
  public static String filter( STRUCT geometry, STRUCT window ) throws SQLException
  {
    double[] a = mbr( geometry );
    double[] b = mbr( window );
    boolean interact = a != null && b != null && a[ 0 ] <= b[ 2 ] && b[ 0 ] <= a[ 2 ] && a[ 1 ] <= b[ 3 ]
        && b[ 1 ] <= a[ 3 ];
    return interact ? "TRUE" : "FALSE";
  }

  /** SDO_GEOM.SDO_MIN_MBR_ORDINATE(geometry, dimension 1 or 2): the least x or y; null for null. */
  public static Double minMbrOrdinate( STRUCT geometry, int dimension ) throws SQLException
  {
    double[] mbr = mbr( geometry );
    return mbr == null ? null : mbr[ dimension - 1 ];
  }

  /** SDO_GEOM.SDO_MAX_MBR_ORDINATE(geometry, dimension 1 or 2): the greatest x or y; null for null. */
  public static Double maxMbrOrdinate( STRUCT geometry, int dimension ) throws SQLException
  {
    double[] mbr = mbr( geometry );
    return mbr == null ? null : mbr[ dimension + 1 ];
  }

  /**
   * SDO_GEOM.SDO_LENGTH(geometry, tolerance): the length of the straight segments of a line, in
   * metres (along great circles) when its coordinate system is geographic, else in its own units.
   */
  public static Double length( Connection conn, STRUCT geometry, double tolerance ) throws SQLException
  {
    JGeometry g = JGeometry.load( geometry );
    if( g == null )
    {
      return null;
    }
    double[] ords = g.getOrdinatesArray();
    if( ords == null )
    {
      return 0.0;
    }
    Object wkt = g.getSRID() == 0 ? null
        : Sql.value( conn, "SELECT WKTEXT FROM CS_SRS WHERE SRID = ?", g.getSRID() );
    boolean geographic = wkt != null && wkt.toString().trim().startsWith( "GEOGCS" );
    int dim = g.getDimensions();
    double length = 0;
    for( int o = dim; o + 1 < ords.length; o += dim )
    {
      double x1 = ords[ o - dim ], y1 = ords[ o - dim + 1 ], x2 = ords[ o ], y2 = ords[ o + 1 ];
      // Arcs count as straight segments here, and geographic lengths are taken on a sphere; the
      // database follows arcs and the ellipsoid of the coordinate system, so its lengths differ
      // slightly.
      if( geographic )
      {
        double p1 = Math.toRadians( y1 ), p2 = Math.toRadians( y2 );
        double h = Math.pow( Math.sin( ( p2 - p1 ) / 2 ), 2 )
            + Math.cos( p1 ) * Math.cos( p2 ) * Math.pow( Math.sin( Math.toRadians( x2 - x1 ) / 2 ), 2 );
        length += 2 * EARTH_RADIUS * Math.asin( Math.min( 1, Math.sqrt( h ) ) );
      }
      else
      {
        length += Math.hypot( x2 - x1, y2 - y1 );
      }
    }
    return length;
  }

  /** {minX, minY, maxX, maxY} of a stored geometry, null for null. */
  private static double[] mbr( STRUCT geometry ) throws SQLException
  {
    JGeometry g = JGeometry.load( geometry );
    return g == null ? null : g.getMBR();
  }

  private static double[] doubles( Double[] values )
  {
    if( values == null )
    {
      return null;
    }
    double[] result = new double[ values.length ];
    for( int i = 0; i < result.length; i++ )
    {
      result[ i ] = values[ i ];
    }
    return result;
  }

  /**
   * SDO_AGGR_MBR(geometry): the rectangle bounding all the geometries (a point when they are one
   * point), null when there are none. H2 hands the values over serialized.
   */
  public static final class AggregateMbr implements AggregateFunction
  {
    private double[] mbr = null;
    private int srid = 0;

    @Override
    public void init( Connection conn )
    {
    }

    @Override
    public int getType( int[] inputTypes )
    {
      return Types.JAVA_OBJECT;
    }

    @Override
    public void add( Object value ) throws SQLException
    {
      if( value instanceof byte[] )
      {
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( (byte[]) value ) ) )
        {
          value = in.readObject();
        }
        catch( Exception e )
        {
          throw new SQLException( "not a geometry", e );
        }
      }
      double[] m = mbr( (STRUCT) value );
      if( m == null )
      {
        return;
      }
      if( mbr == null )
      {
        mbr = m;
        srid = JGeometry.load( (STRUCT) value ).getSRID();
      }
      else
      {
        mbr = new double[] { Math.min( mbr[ 0 ], m[ 0 ] ), Math.min( mbr[ 1 ], m[ 1 ] ), Math.max( mbr[ 2 ], m[ 2 ] ),
            Math.max( mbr[ 3 ], m[ 3 ] ) };
      }
    }

    @Override
    public Object getResult()
    {
      if( mbr == null )
      {
        return null;
      }
      Integer s = srid == 0 ? null : srid;
      if( mbr[ 0 ] == mbr[ 2 ] && mbr[ 1 ] == mbr[ 3 ] )
      {
        return new STRUCT( 2001, s, new double[] { mbr[ 0 ], mbr[ 1 ] }, null, null );
      }
      return new STRUCT( 2003, s, null, new int[] { 1, 1003, 3 }, mbr );
    }
  }
}
