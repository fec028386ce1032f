/* Stand-in for the map server's style models (see README, "Stand-ins"): a line style with an
   optional direction marker. */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A line style: the colour and width of the line and, for a direction marker drawn along it, the
 * marker's size, its position as a fraction of the line's length and the name of its style.
 */
public class LineStyleModel extends StyleModel
{
  private Color fillColor;
  private int lineWidth = 1;
  private double markerHeight;
  private double markerWidth;
  private double markerPosition = 0.5;
  private String markerStyleName;

  /** The colour of the line. */
  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor( Color fillColor )
  {
    this.fillColor = fillColor;
  }

  /** The width of the line in pixels. */
  public int getLineWidth()
  {
    return lineWidth;
  }

  public void setLineWidth( int lineWidth )
  {
    this.lineWidth = lineWidth;
  }

  public double getMarkerHeight()
  {
    return markerHeight;
  }

  public void setMarkerHeight( double markerHeight )
  {
    this.markerHeight = markerHeight;
  }

  public double getMarkerWidth()
  {
    return markerWidth;
  }

  public void setMarkerWidth( double markerWidth )
  {
    this.markerWidth = markerWidth;
  }

  /** Where the marker sits, as a fraction of the line's length (0.5 is the middle). */
  public double getMarkerPosition()
  {
    return markerPosition;
  }

  public void setMarkerPosition( double markerPosition )
  {
    this.markerPosition = markerPosition;
  }

  public String getMarkerStyleName()
  {
    return markerStyleName;
  }

  public void setMarkerStyleName( String markerStyleName )
  {
    this.markerStyleName = markerStyleName;
  }

  @Override
  public String getTypeName()
  {
    return "LINE";
  }

  @Override
  void writeStyle( Map<String, String> style )
  {
    putColor( style, "fill", "fill-opacity", fillColor );
    style.put( "stroke-width", Integer.toString( lineWidth ) );
    if( markerStyleName != null )
      style.put( "marker-name", markerStyleName );
    style.put( "marker-position", Double.toString( markerPosition ) );
    style.put( "marker-width", Double.toString( markerWidth ) );
    style.put( "marker-height", Double.toString( markerHeight ) );
  }

  @Override
  String body()
  {
    return "<line class=\"base\"/>";
  }

  @Override
  void readStyle( Map<String, String> style, Element g )
  {
    fillColor = getColor( style, "fill", "fill-opacity" );
    lineWidth = (int) Math.round( getNumber( style, "stroke-width", 1 ) );
    markerStyleName = style.get( "marker-name" );
    markerPosition = getNumber( style, "marker-position", 0.5 );
    markerWidth = getNumber( style, "marker-width", 0 );
    markerHeight = getNumber( style, "marker-height", 0 );
  }
}
