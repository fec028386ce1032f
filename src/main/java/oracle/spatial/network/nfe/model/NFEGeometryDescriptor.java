/*
 * Validates a geometry's dimension list whenever it is set and derives the combined tolerance from
 * it, keeping the two in step. Descriptors compare equal by SRID and by element-by-element
 * dimension equality. The SRS object plays no part in equality or in the printed form.
 */
package oracle.spatial.network.nfe.model;

import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.SRS;

/*
 * Holds the SRID and the two dimension elements describing an Oracle Spatial
 * geometry, along with the combined tolerance of those dimensions.
 */
public class NFEGeometryDescriptor
{
  private int srid  = 0;
  /**
   * Carried alongside the SRID but not compared in equals or printed by toString.
   */
  private SRS srs = null;
  private List<SDODimElement > dimensions = null;
  /**
   * Derived only in setDimensions; there is no setter for it.
   */
  private double tolerance = 0;
  
  public NFEGeometryDescriptor( int srid, List<SDODimElement> dimensions )
  {
    super();
    this.srid = srid;
    setDimensions( dimensions );
  }

  public int getSrid()
  {
    return srid;
  }

  public void setSrid( int srid )
  {
    this.srid = srid;
  }

  public List<SDODimElement> getDimensions()
  {
    return dimensions;
  }

  public void setDimensions( List<SDODimElement> dimensions )
  {
    // A null list is accepted and yields a tolerance of 0.
    if( dimensions != null )
    {
      if( dimensions.size() != 2 )
      {
        throw new IllegalArgumentException( "dimensions must contain two elements" );
      }
      SDODimElement xDim = dimensions.get( 0 );
      SDODimElement yDim = dimensions.get( 1 );      
      if( xDim == null || yDim == null )
      {
        throw new IllegalArgumentException( "dimensions list contains null elements" );
      }
    
      // Root of the sum of squared axis tolerances: x 0.03 and y 0.04 give sqrt(0.0009 + 0.0016) =
      // 0.05.
      tolerance = Math.sqrt( Math.pow( xDim.getTolerance(),2 ) +  Math.pow( yDim.getTolerance(), 2 ) );    
    }
    else
    {
        tolerance = 0;
    }
    // The caller's list is kept by reference, so later changes to it are seen here, but the
    // tolerance is not recomputed.
    this.dimensions = dimensions;
  }


  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "GeometryDescriptor \n" );
    sb.append( "[ \n" );
    sb.append( "  srid: " );
    sb.append( srid );
    sb.append( "\n" );
    sb.append( "  dimensions: " );
    sb.append( getDimensionsStr() );
    sb.append( "\n" );
    sb.append( "]\n" );
    return sb.toString();
  }
  
  
  private String getDimensionsStr()
  {
    StringBuilder sb = new StringBuilder();
    
    if( dimensions != null ) 
    {
      for( int i = 0; i < dimensions.size(); i++ )
      {
        sb.append( "\n  >> dimension " );
        sb.append( i );
        sb.append( ": \n" );
        // Each element is printed with its own toString under a numbered header.
        sb.append( dimensions.get( i ) );
      }
    }  
    else
    {
      sb.append( "null" );  
    }
  
    return sb.toString();
  }

  public SRS getSrs() 
  {
    return srs;
  }

  public void setSrs( SRS srs ) 
  {
    this.srs = srs;
  }
  
  
  public NFEGeometryDescriptor createCopy()
  {
    NFEGeometryDescriptor copy =  new NFEGeometryDescriptor( srid, new ArrayList<SDODimElement>() );
    for( SDODimElement dim : dimensions )
    {
      copy.getDimensions().add( dim.createCopy() ); 
    }
    
    return copy;
  }  
  
  public boolean equals( Object obj )
  {
    if( obj instanceof NFEGeometryDescriptor )
    {
      NFEGeometryDescriptor otherGeomDesc = (NFEGeometryDescriptor) obj;
      if( getSrid() != otherGeomDesc.getSrid() )
      {
        return false;
      }
      
      // The same list object, or both lists null, ends the comparison as equal without inspecting
      // elements.
      if( getDimensions() == otherGeomDesc.getDimensions() )
      {
        return true;
      }
      
      if( getDimensions().size() != otherGeomDesc.getDimensions().size() )
      {
        return false;
      }
      
      for( int i = 0; i < getDimensions().size(); i++ )
      {
        SDODimElement dim = getDimensions().get( i );
        SDODimElement otherDim = otherGeomDesc.getDimensions().get( i );   

        // Elements are compared in order, so the same dimensions in swapped order are unequal.
        if( !dim.equals( otherDim ) )
        {
          return false;
        }
      }
      
      return true;
    }
    
    return false;
  }

  public double getTolerance()
  {
    return tolerance;
  }
}
