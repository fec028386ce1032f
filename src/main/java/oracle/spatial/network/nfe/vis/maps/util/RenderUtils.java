package oracle.spatial.network.nfe.vis.maps.util;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.geoobject.GeometryFeature;

/**
 * <h1>Render Utilities Class</h1>
 *
 * The <code>RenderUtils</code> class contains utility methods related to {@link GeometryFeature} rendering.
 */
public class RenderUtils
{
  /**
   * Renders a given geographical object
   * 
   * @param g2d the given graphics
   * @param at the given affine transformation
   * @param geofea the given specific geographical object
   * @param style the given style to use in the rendering
   */
  public static void renderGeometryObject ( Graphics2D g2d, AffineTransform at, GeometryFeature geofea, Style style )
  {
    // return when any of the given parameters is null
    if ( geofea == null || style == null || at == null || g2d == null )
    {
      return;
    }

    // get the object drawables
    Drawable draw = geofea.getDrawable ( at );
    // return if drawables are null
    if ( draw == null )
    {
      return;
    }
    
    // get the object geometry attributes
    JGeometry geom = geofea.getSpatialAttribute ();

    // loop on all drawables
    while ( draw != null )
    {
      // is the drawable as a shape?
      if ( draw.isShape () )
      {
        // A style that cannot render this shape is reported and skipped, and the remaining
        // drawables are still drawn.
        try
        {
          // as a shape, just use the style to apply it
          style.apply ( null, g2d, draw.getShape (), geom.getType (), null, null, null, null, null );
        }
        catch ( StyleNotApplicableException ex )
        {
          ex.printStackTrace ();
        }
      }
      else
      {
        // as a point
        double angle = 0.0;
        
        // does it points to a direction? (drawable type 4)
        if ( draw.getType () == Drawable.TYPE_ORIENTED_POINT )
        {
          // just compute the angle
          angle = Math.atan2( -draw.getVectorY (), draw.getVectorX () ); 
        }
        
        // render the marker to the location
        renderStyledPoint ( g2d, style, draw.getPoint (), angle );
      }
      
      // move to the next one
      draw = draw.getNext ();
    }
  }

  /**
   * Renders a point using a given marker at a given location
   * 
   * @param g2d the given graphics
   * @param style the specific style to use
   * @param pt the given location
   * @param angle the direction of the render
   */
  public static void renderStyledPoint ( Graphics2D g2d, Style style, Point2D pt, double angle )
  {
    // return when any of the given parameters is null
    if ( g2d == null || style == null || pt == null )
    {
      return;
    }

    // as a marker?
    try
    {
      // A style that is not a marker throws ClassCastException here and falls through to the color
      // branch. A marker that cannot be applied does the same.
      StyleMarker styleMarker = ( StyleMarker ) style;
      
      // set the angle of the point
      double prevAngle = styleMarker.getOrientation ();
      // An angle of exactly 0 keeps the marker's own orientation instead of forcing it to 0.
      if ( angle != 0.0 )
        styleMarker.setOrientation ( angle );

      // draw inside a rectangle of the desired size centered at the point
      int width  = styleMarker.getDesiredWidth ();
      // The halves use integer division: width 9 at x 100 gives a left edge of 96 and a right edge
      // of 105.
      int height = styleMarker.getDesiredHeight ();
      // The marker is drawn with the temporary orientation and then reset, so later uses of this
      // style object keep their own angle.
      styleMarker.apply 
      (
        null, 
        g2d, 
        new Rectangle2D.Float
        ( 
         (float)( pt.getX () - width / 2 ), 
         (float)( pt.getY () - height / 2 ), 
         width, 
         height 
        ),
        null
      );      
      
      // set the old angle of the point
      styleMarker.setOrientation ( prevAngle );      
      return;
    }
    catch ( ClassCastException ex )
    {
    }
    catch ( StyleNotApplicableException sna )
    {
    }

    // as color
    try
    {
      boolean doRender = false;
      StyleColor styleColor = ( StyleColor ) style;
      
      // do not draw anything when style alpha is full transparent.
      if ( styleColor.getFillColor() != null 
        && styleColor.getFillColor().getAlpha() != 0 )
      {
        doRender = true;
      }
      if ( styleColor.getStrokeColor() != null 
        && styleColor.getStrokeColor().getAlpha() != 0 )
      {
        doRender = true;
      }

      // Nothing is drawn when both colors are missing or fully transparent.
      if ( doRender )
      {
        // draw small X at point
        int px = ( int ) pt.getX ();
        int py = ( int ) pt.getY ();

        // we are not able to specify both colors, so just use one
        if ( styleColor.getFillColor () != null )
        {
          g2d.setColor ( styleColor.getFillColor () );
        }
        if ( styleColor.getStrokeColor () != null )
        {
          // When both colors exist, the stroke color wins because it is set last.
          g2d.setColor ( styleColor.getStrokeColor () );
        }

        // Draws a 7 by 7 pixel X around the truncated point: (10.8, 4.2) becomes (10, 4), and the
        // lines span x 7..13 and y 1..7.
        g2d.drawLine ( px - 3, py - 3, px + 3, py + 3 );
        g2d.drawLine ( px - 3, py + 3, px + 3, py - 3 );
      }
      return;
    }
    catch ( ClassCastException ex )
    {
    }

    // Any other style type draws nothing.
    return; // FAILED
  }
}
