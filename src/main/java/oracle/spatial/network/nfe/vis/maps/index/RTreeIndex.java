/*
 * Wraps an RTree with two dimensions as a spatial index of GeoObjects keyed by their MBRs. create
 * reads the node size and minimum fill from Properties, applies defaults, records the values used
 * and builds an empty tree. The two-argument create then bulk-loads entries with packTree. Every
 * rectangle is laid out per dimension as {min, max}, x first and y second. addEntry and
 * removeEntry throw until a tree exists, while searchEntries returns null instead.
 */
package oracle.spatial.network.nfe.vis.maps.index;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.util.RTree;

/*
 * R-tree spatial index over the MBRs of GeoObjects.
 */

public class RTreeIndex extends AbstractSpatialIndex implements Serializable
{
  static final long serialVersionUID = 65468421;
  private RTree           tree = null;
  public RTree getTree()
  {
   return tree;
  }

  /**
   * Unparsable or sub-1 values fall back to the defaults: nodeSize "0" or "abc" gives 8, "16"
   * gives 16, and a fill below 1 gives 1. Every path returns true.
   */
  public boolean create( Properties params )
  {
    int dimension = 2;
    int nodeSize = 8;
    int minNodes = 1;

    // check all parameters
    if( params != null ) {
      String strNodeSize = params.getProperty( "nodeSize" );
      if( strNodeSize != null ) {
        try {
          nodeSize = Integer.valueOf( strNodeSize );
          if( nodeSize < 1 ) {
            nodeSize = 8;
          }
        }
        catch( Exception exc ) {
          nodeSize = 8;
        }
      }

      // The fill is read from the key spelled "minimuFill", while the stored property uses
      // "minimumFill", so callers must pass the first spelling for their value to be used.
      String strMinNodes = params.getProperty( "minimuFill" );
      if( strMinNodes != null ) {
        try {
          minNodes = Integer.valueOf( strMinNodes );
          if( minNodes < 1 ) {
            minNodes = 1;
          }
        }
        catch( Exception exc ) {
          minNodes = 1;
        }
      }
    }

    // A new Properties object records the values actually used after the defaults, not the
    // caller's params.
    properties = new Properties();

    properties.put( "dimension", String.valueOf( dimension ) );
    properties.put( "nodeSize", String.valueOf( nodeSize ) );
    properties.put( "minimumFill", String.valueOf( minNodes ) );

    tree = new RTree( dimension, nodeSize, minNodes );

    return true;
  }

  public boolean  create( Properties params, List<GeoObject> entries )
  {
    if( create( params ) == false ) {
      return false;
    }

    // A null or empty list leaves the freshly created empty tree and returns true.
    if( ( entries == null ) || ( entries.size() == 0 ) ) {
      // nothing needs to be added.
      return true;
    }

    int n = entries.size();
    // check how many objects have a null MBR
 
    int count = 0;
    for( int i = 0; i < n; i++ ) {
      Rectangle2D mbr = entries.get(i).getMBR();
      if( mbr == null ) {
        count++;
      }
    }

    // Objects with a null MBR are only reported on standard output and then skipped. The first
    // pass counts them so the arrays fit exactly; 5 entries with 2 null MBRs give arrays of length
    // 3.
    if( count > 0 ) {  // we have some inappropriate obj
      System.out.println( "RTreeIndex.create: " + count
        + " features with null MBR." );
    }

    Object[] storedObjects = new Object[ n - count ];
    double[][][] rectangles = new double[ n - count ][ 2 ][ 2 ];

    int index = 0;
    for( int i = 0; i < n; i++ ) {
      GeoObject anObject = entries.get(i);
      Rectangle2D mbr = anObject.getMBR();
      if(mbr == null) {
        continue;   // from this loop
      }

      storedObjects[index] = anObject;
      rectangles[ index ][0][0] = (mbr.getMinX());
      rectangles[ index ][0][1] = (mbr.getMaxX());
      rectangles[ index ][1][0] = (mbr.getMinY());
      rectangles[ index ][1][1] = (mbr.getMaxY());
      index++;
    }

    try {
      tree.packTree( rectangles, storedObjects );
      return true;
    } catch( Exception exc ) {
      // A failed bulk load drops the tree, so later addEntry and removeEntry calls throw "Create
      // tree first." and searchEntries returns null.
      tree = null;
      return false;
    }
  }

  /**
   * Returns true or throws, and copies the MBR into the per-dimension layout that packTree and
   * search also use.
   */
  public boolean addEntry( GeoObject anEntry ) throws Exception
  {
    if( tree == null ) {
      throw new Exception( "Create tree first." );
    }
    if( anEntry == null ) {
      throw new Exception( "Feature is null" );
    }

    Rectangle2D mbr = anEntry.getMBR();
    if( mbr == null ) {
      throw new Exception( "Feature spatial representation has null mbr." );
    }

    double[][] rectangle = new double[2][];
    rectangle[0] = new double[2];
    rectangle[1] = new double[2];
    rectangle[0][0] = mbr.getMinX();
    rectangle[0][1] = mbr.getMaxX();
    rectangle[1][0] = mbr.getMinY();
    rectangle[1][1] = mbr.getMaxY();

    tree.addEntry( rectangle, anEntry );

    return true;
  }



  /**
   * The tree is searched with the entry's current MBR, so its geometry must match the one it was
   * inserted with. A false from the tree becomes an exception, so this method never returns false.
   */
  public boolean removeEntry( GeoObject anEntry ) throws Exception
  {
    if( tree == null ) {
      throw new Exception( "Create tree first" );
    }

    if( anEntry == null) {
      throw new Exception( "Feature is null" );
    }
    Rectangle2D mbr = anEntry.getMBR();
    if( mbr == null ) {
      throw new Exception( "Feature spatial representation has null mbr." );
    }

    double[][] rectangle = new double[2][];
    rectangle[0] = new double[2];
    rectangle[1] = new double[2];
    rectangle[0][0] = mbr.getMinX();
    rectangle[0][1] = mbr.getMaxX();
    rectangle[1][0] = mbr.getMinY();
    rectangle[1][1] = mbr.getMaxY();
    if( tree.removeEntry( rectangle, anEntry ) == false ) {
      throw new Exception( "Unable ro remove feature from tree." );
    }

    return true;
  }

  /**
   * Returns null for a null window, a missing tree, a false from tree.search or any exception;
   * otherwise it returns a Vector, which may be empty. Window x 8, y 3, width 4, height 4 becomes
   * {8, 12} and {3, 7}.
   */
  public List<GeoObject> searchEntries( Rectangle2D winRect )
  {
    if( ( winRect == null ) || ( tree == null ) ) {
      return null;
    }

    Vector<GeoObject> out = new Vector<GeoObject>();
    double x = winRect.getX();
    double y = winRect.getY();
    double width = winRect.getWidth();
    double height = winRect.getHeight();

    try {
      int dimension = 0;
      double[][] rectangle = new double[2][];
      rectangle[0] = new double[2];
      rectangle[1] = new double[2];

      // the search window is given per dimension as {min, max}:
      // rectangle[0] = {minX, maxX}, rectangle[1] = {minY, maxY}
      rectangle[0][0] = x;
      rectangle[0][1] = x + width;
      rectangle[1][0] = y;
      rectangle[1][1] = y + height;

      ArrayList<Object> tmpOut = new ArrayList<Object>( 500 );
      tmpOut.clear();
      if( tree.search( rectangle, tmpOut ) == false ) {
        return null;
      }
      // Results arrive as Objects and are cast back to GeoObject, since this class inserts only
      // GeoObjects.
      for( int i = 0; i < tmpOut.size(); i++) {
        out.add( (GeoObject) tmpOut.get(i) );
      }
    } catch( Exception anyExc ) {
      return null;
    }

    return out;
  }
}
