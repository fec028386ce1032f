/* Stand-in for the map server's style models (see README, "Stand-ins"): an area colour style. */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.util.Map;

import org.w3c.dom.Element;

/** An area style: the colour inside a shape and the colour of its outline. */
public class ColorStyleModel extends StyleModel
{
  private Color fillColor;
  private Color strokeColor;

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor( Color fillColor )
  {
    this.fillColor = fillColor;
  }

  public Color getStrokeColor()
  {
    return strokeColor;
  }

  public void setStrokeColor( Color strokeColor )
  {
    this.strokeColor = strokeColor;
  }

  @Override
  public String getTypeName()
  {
    return "COLOR";
  }

  @Override
  void writeStyle( Map<String, String> style )
  {
    putColor( style, "fill", "fill-opacity", fillColor );
    putColor( style, "stroke", "stroke-opacity", strokeColor );
  }

  @Override
  String body()
  {
    return "<rect width=\"50\" height=\"50\"/>";
  }

  @Override
  void readStyle( Map<String, String> style, Element g )
  {
    fillColor = getColor( style, "fill", "fill-opacity" );
    strokeColor = getColor( style, "stroke", "stroke-opacity" );
  }
}
