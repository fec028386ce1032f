/* Stand-in for the maker's drawing library (see README, "Stand-ins"): an area colour style. */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Fills areas with the fill colour and outlines them with the stroke colour; lines get the
 * outline only. In a collection only the closed rings are filled.
 */
public class StyleColor extends Style
{
  public StyleColor( ColorStyleModel model )
  {
    super( model );
  }

  public Color getFillColor()
  {
    return ( (ColorStyleModel) model ).getFillColor();
  }

  public Color getStrokeColor()
  {
    return ( (ColorStyleModel) model ).getStrokeColor();
  }

  @Override
  public void apply( Object label, Graphics2D g, Shape shape, int geomType, Object secondary, Object area,
                     Object color, Object textStyle, Object listener ) throws StyleNotApplicableException
  {
    if( geomType == JGeometry.GTYPE_POINT || geomType == JGeometry.GTYPE_MULTIPOINT )
      throw new StyleNotApplicableException( "A colour style does not draw points" );
    Color saved = g.getColor();
    Shape fill = null;
    if( geomType == JGeometry.GTYPE_POLYGON || geomType == JGeometry.GTYPE_MULTIPOLYGON )
      fill = shape;
    else if( geomType == JGeometry.GTYPE_COLLECTION )
    {
      GeneralPath lines = new GeneralPath();
      GeneralPath rings = new GeneralPath();
      ShapeUtil.extractLinesAndRings( shape, lines, rings );
      fill = rings;
    }
    if( fill != null && getFillColor() != null )
    {
      g.setColor( getFillColor() );
      g.fill( fill );
    }
    if( getStrokeColor() != null )
    {
      g.setColor( getStrokeColor() );
      g.draw( shape );
    }
    g.setColor( saved );
  }
}
