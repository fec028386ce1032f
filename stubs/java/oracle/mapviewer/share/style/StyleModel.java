/* Stand-in for the map server's style models (see README, "Stand-ins"): the editable description of
   a rendering style and its XML form, which is what USER_SDO_STYLES.definition holds. */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The description of a rendering style: a name, a numeric type and the settings of its kind.
 * Its XML form is an SVG document whose g element names the kind in its class attribute ("color",
 * "line", "marker", "text") and gives the settings as CSS-like properties in its style attribute,
 * e.g. {@code <g class="line" style="fill:#FF0000;stroke-width:2"><line class="base"/></g>};
 * toXMLString writes it and fromXMLString reads it back.
 */
public abstract class StyleModel
{
  private String name;
  private int type;

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public int getType()
  {
    return type;
  }

  public void setType( int type )
  {
    this.type = type;
  }

  /** The kind of style as stored in USER_SDO_STYLES.type: "COLOR", "LINE", "MARKER" or "TEXT". */
  public abstract String getTypeName();

  /** The XML definition of this style. */
  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" standalone=\"yes\"?>" );
    sb.append( "<svg width=\"1in\" height=\"1in\"><desc>" ).append( escape( name ) ).append( "</desc>" );
    sb.append( "<g class=\"" ).append( getTypeName().toLowerCase() ).append( "\" style=\"" );
    StringBuilder props = new StringBuilder();
    Map<String, String> style = new LinkedHashMap<String, String>();
    writeStyle( style );
    for( Map.Entry<String, String> e : style.entrySet() )
      props.append( props.length() == 0 ? "" : ";" ).append( e.getKey() ).append( ':' ).append( e.getValue() );
    sb.append( escape( props.toString() ) ).append( "\">" ).append( body() ).append( "</g></svg>" );
    return sb.toString();
  }

  /**
   * Reads a style definition written by toXMLString (or in the same form) into the model of its
   * kind. Throws IllegalArgumentException when the text is not such a definition.
   */
  public static StyleModel fromXMLString( String xml )
  {
    Element g;
    String desc = null;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      Element root = f.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
      NodeList gs = root.getElementsByTagName( "g" );
      g = gs.getLength() > 0 ? (Element) gs.item( 0 ) : null;
      NodeList ds = root.getElementsByTagName( "desc" );
      if( ds.getLength() > 0 && !ds.item( 0 ).getTextContent().isEmpty() )
        desc = ds.item( 0 ).getTextContent();
    }
    catch( Exception ex )
    {
      throw new IllegalArgumentException( "Not a style definition: " + ex.getMessage(), ex );
    }
    if( g == null )
      throw new IllegalArgumentException( "Not a style definition: no g element" );
    Map<String, String> style = new LinkedHashMap<String, String>();
    for( String prop : g.getAttribute( "style" ).split( ";" ) )
    {
      int i = prop.indexOf( ':' );
      if( i > 0 )
        style.put( prop.substring( 0, i ).trim().toLowerCase(), prop.substring( i + 1 ).trim() );
    }
    StyleModel model;
    switch( g.getAttribute( "class" ).toLowerCase() )
    {
      case "color":
        model = new ColorStyleModel();
        break;
      case "line":
        model = new LineStyleModel();
        break;
      case "marker":
        model = new MarkerStyleModel();
        break;
      case "text":
        model = new TextStyleModel();
        break;
      default:
        throw new IllegalArgumentException( "Unknown style class: " + g.getAttribute( "class" ) );
    }
    model.setName( desc );
    model.readStyle( style, g );
    return model;
  }

  /** Puts this model's settings, as style properties, into the map. */
  abstract void writeStyle( Map<String, String> style );

  /** The content of the g element. */
  abstract String body();

  /** Takes this model's settings from the style properties and the content of the g element. */
  abstract void readStyle( Map<String, String> style, Element g );

  /** Puts a colour and its opacity (0-255) under the given property names, when it is set. */
  static void putColor( Map<String, String> style, String key, String opacityKey, Color c )
  {
    if( c == null )
      return;
    style.put( key, StyleUtils.getHexidecimalString( c ) );
    if( c.getAlpha() != 255 )
      style.put( opacityKey, Integer.toString( c.getAlpha() ) );
  }

  /** Reads a colour written by putColor, or null when absent. */
  static Color getColor( Map<String, String> style, String key, String opacityKey )
  {
    String hex = style.get( key );
    if( hex == null || hex.isEmpty() || hex.equalsIgnoreCase( "none" ) )
      return null;
    Color c = Color.decode( hex );
    String a = style.get( opacityKey );
    return a == null ? c : new Color( c.getRed(), c.getGreen(), c.getBlue(), Integer.parseInt( a ) );
  }

  /** Reads a number property, or the default when absent; a unit suffix such as "pt" is ignored. */
  static double getNumber( Map<String, String> style, String key, double dflt )
  {
    String v = style.get( key );
    return v == null ? dflt : Double.parseDouble( v.replaceAll( "[^0-9.eE+-]+$", "" ) );
  }

  static String escape( String s )
  {
    if( s == null )
      return "";
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
  }
}
