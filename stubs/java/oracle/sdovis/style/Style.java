/* Stand-in for the maker's drawing library (see README, "Stand-ins"): a style that draws shapes
   with Java2D as its model says. */
package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.Shape;

import oracle.mapviewer.share.style.StyleModel;

/**
 * A style that draws device-space shapes onto a Graphics2D as its model says. The Graphics2D is
 * left as it was found.
 */
public abstract class Style
{
  protected final StyleModel model;

  protected Style( StyleModel model )
  {
    this.model = model;
  }

  public StyleModel getModel()
  {
    return model;
  }

  /** The XML definition of the style, as stored in USER_SDO_STYLES.definition. */
  public String getDefinition()
  {
    return model.toXMLString();
  }

  /**
   * Draws a shape in device coordinates.
   *
   * @param label not used
   * @param g the graphics to draw on
   * @param shape the shape, in device coordinates
   * @param geomType the type of the geometry the shape comes from (JGeometry.getType())
   * @param secondary not used
   * @param area not used
   * @param color not used
   * @param textStyle not used
   * @param listener not used
   * @throws StyleNotApplicableException when this style cannot draw that kind of geometry
   */
  public abstract void apply( Object label, Graphics2D g, Shape shape, int geomType, Object secondary, Object area,
                              Object color, Object textStyle, Object listener ) throws StyleNotApplicableException;

  /** Turns a definition into its model, or a StyleException. */
  static StyleModel parse( String xml ) throws StyleException
  {
    try
    {
      return StyleModel.fromXMLString( xml );
    }
    catch( IllegalArgumentException ex )
    {
      throw new StyleException( ex.getMessage(), ex );
    }
  }
}
