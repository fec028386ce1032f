/* Stand-in for the map server's style models (see README, "Stand-ins"): a point marker style. */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A point marker style. Its marker type (the model's type) says what is drawn: a polygon through
 * the vector's x,y pairs (1), a circle (3), a rectangle between the vector's two corners (4), an
 * image whose bytes are set separately (5) or a glyph of a TrueType font (6). The marker is drawn
 * at the given size in the vector fill and stroke colours.
 */
public class MarkerStyleModel extends StyleModel
{
  public static final int MARKER_POLYGON = 1;
  public static final int MARKER_CIRCLE = 3;
  public static final int MARKER_RECTANGLE = 4;
  public static final int MARKER_IMAGE = 5;
  public static final int MARKER_FONT = 6;

  private double markerWidth;
  private double markerHeight;
  private double[] vector;
  private Color vectorFillColor;
  private Color vectorStrokeColor;
  private float vectorStrokeWidth = 1f;
  private Color backgroundColor;
  private byte[] markerImageBinary;
  private String truetypeFontName;
  private TruetypeFont truetypeFont;
  private String glyph;

  public int getMarkerType()
  {
    return getType();
  }

  public void setMarkerType( int markerType )
  {
    setType( markerType );
  }

  public double getMarkerWidth()
  {
    return markerWidth;
  }

  public void setMarkerWidth( double markerWidth )
  {
    this.markerWidth = markerWidth;
  }

  public double getMarkerHeight()
  {
    return markerHeight;
  }

  public void setMarkerHeight( double markerHeight )
  {
    this.markerHeight = markerHeight;
  }

  /** The marker's outline as x,y pairs in its own units; it is scaled to the marker size. */
  public double[] getVector()
  {
    return vector;
  }

  public void setVector( double[] vector )
  {
    this.vector = vector;
  }

  public Color getVectorFillColor()
  {
    return vectorFillColor;
  }

  public void setVectorFillColor( Color vectorFillColor )
  {
    this.vectorFillColor = vectorFillColor;
  }

  public Color getVectorStrokeColor()
  {
    return vectorStrokeColor;
  }

  public void setVectorStrokeColor( Color vectorStrokeColor )
  {
    this.vectorStrokeColor = vectorStrokeColor;
  }

  public float getVectorStrokeWidth()
  {
    return vectorStrokeWidth;
  }

  public void setVectorStrokeWidth( float vectorStrokeWidth )
  {
    this.vectorStrokeWidth = vectorStrokeWidth;
  }

  public void setBackgroundColor( Color backgroundColor )
  {
    this.backgroundColor = backgroundColor;
  }

  /** The image of an image marker (type 5), as the bytes of an image file. */
  public byte[] getMarkerImageBinary()
  {
    return markerImageBinary;
  }

  public void setMarkerImageBinary( byte[] markerImageBinary )
  {
    this.markerImageBinary = markerImageBinary;
  }

  /** The name of the font of a glyph marker (type 6), under which the font is stored. */
  public String getTruetypeFontName()
  {
    return truetypeFontName;
  }

  public TruetypeFont getTruetypeFont()
  {
    return truetypeFont;
  }

  public void setTruetypeFont( TruetypeFont truetypeFont )
  {
    this.truetypeFont = truetypeFont;
  }

  /** The character drawn by a glyph marker. */
  public String getGlyph()
  {
    return glyph;
  }

  @Override
  public String getTypeName()
  {
    return "MARKER";
  }

  @Override
  void writeStyle( Map<String, String> style )
  {
    style.put( "width", Double.toString( markerWidth ) );
    style.put( "height", Double.toString( markerHeight ) );
    putColor( style, "fill", "fill-opacity", vectorFillColor );
    putColor( style, "stroke", "stroke-opacity", vectorStrokeColor );
    style.put( "stroke-width", Float.toString( vectorStrokeWidth ) );
    putColor( style, "background", "background-opacity", backgroundColor );
  }

  @Override
  String body()
  {
    double[] v = vector == null ? new double[ 0 ] : vector;
    switch( getMarkerType() )
    {
      case MARKER_POLYGON:
        StringBuilder points = new StringBuilder();
        for( int i = 0; i + 1 < v.length; i += 2 )
          points.append( i == 0 ? "" : " " ).append( v[ i ] ).append( ',' ).append( v[ i + 1 ] );
        return "<polygon points=\"" + points + "\"/>";
      case MARKER_CIRCLE:
        return v.length < 2 ? "<circle/>" : "<circle cx=\"" + v[ 0 ] + "\" cy=\"" + v[ 1 ] + "\"/>";
      case MARKER_RECTANGLE:
        return v.length < 4 ? "<rect/>" : "<rect x=\"" + v[ 0 ] + "\" y=\"" + v[ 1 ] + "\" width=\"" + ( v[ 2 ] - v[ 0 ] ) +
          "\" height=\"" + ( v[ 3 ] - v[ 1 ] ) + "\"/>";
      case MARKER_IMAGE:
        return "<image x=\"0\" y=\"0\" width=\"9999\" height=\"9999\" href=\"image\"/>";
      case MARKER_FONT:
        return "<text font-family=\"" + escape( truetypeFontName ) + "\">" + escape( glyph ) + "</text>";
      default:
        return "";
    }
  }

  @Override
  void readStyle( Map<String, String> style, Element g )
  {
    markerWidth = getNumber( style, "width", 0 );
    markerHeight = getNumber( style, "height", 0 );
    vectorFillColor = getColor( style, "fill", "fill-opacity" );
    vectorStrokeColor = getColor( style, "stroke", "stroke-opacity" );
    vectorStrokeWidth = (float) getNumber( style, "stroke-width", 1 );
    backgroundColor = getColor( style, "background", "background-opacity" );
    Node n = g.getFirstChild();
    while( n != null && n.getNodeType() != Node.ELEMENT_NODE )
      n = n.getNextSibling();
    if( n == null )
      return;
    Element e = (Element) n;
    switch( e.getTagName() )
    {
      case "polygon":
        setMarkerType( MARKER_POLYGON );
        String[] pts = e.getAttribute( "points" ).trim().split( "[\\s,]+" );
        vector = new double[ pts.length ];
        for( int i = 0; i < pts.length; i++ )
          vector[ i ] = Double.parseDouble( pts[ i ] );
        break;
      case "circle":
        setMarkerType( MARKER_CIRCLE );
        vector = new double[] { number( e, "cx" ), number( e, "cy" ) };
        break;
      case "rect":
        setMarkerType( MARKER_RECTANGLE );
        double x = number( e, "x" ), y = number( e, "y" );
        vector = new double[] { x, y, x + number( e, "width" ), y + number( e, "height" ) };
        break;
      case "image":
        setMarkerType( MARKER_IMAGE );
        break;
      case "text":
        setMarkerType( MARKER_FONT );
        truetypeFontName = e.getAttribute( "font-family" );
        glyph = e.getTextContent();
        break;
      default:
        break;
    }
  }

  private static double number( Element e, String attr )
  {
    String v = e.getAttribute( attr );
    return v.isEmpty() ? 0 : Double.parseDouble( v );
  }
}
