package oracle.spatial.network.nfe.vis.maps.util;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.TextStyleModel;

/**
 * <h1>Style Model Utilities Class</h1>
 *
 * The <code>StyleModelUtils</code> class contains utility methods related to the styles manipulation of the 
 * {@link GeometryFeature} objects.
 *
 * @see oracle.spatial.network.nfe.vis.maps.geoobject.GeometryFeature
 */
public class StyleModelUtils
{
  // default styles
  public static String defaultColorName = "color_green_black_255";
  
  /**
   * Malformed input recurses into these default names, so each one must keep the part count its
   * kind expects. A default that fails its own count check never returns.
   */
  public static String defaultLineName  = "line_red_1_255";
  
  public static String defaultMarkerName = "marker_circle_red_black_8_255";
  
  public static String defaultTextName = "text_Dialog_red_12_false_false";
  
  /**
   * This method inputs a string describing the style model and uses it to return the associated style model 
   */
  public static StyleModel getStyleModel ( String input )
  {
    // An empty string splits into one empty part, matches no kind, and yields the default color
    // model.
    if ( input == null )
    {
      return null;
    }
    
    // standard colors
    Hashtable<String, Color> colors = new Hashtable<String, Color> ( 13 );
    // Color names are matched case-sensitively, while the style kind in the first part is matched
    // ignoring case. This table is rebuilt on every call.
    colors.put( "black", Color.black );
    colors.put( "white", Color.white );
    colors.put( "red", Color.red );
    colors.put( "green", Color.green );
    colors.put( "blue", Color.blue);
    colors.put( "yellow", Color.yellow );
    colors.put( "magenta", Color.magenta );
    colors.put( "orange", Color.orange );
    colors.put( "pink", Color.pink );
    colors.put( "cyan", Color.cyan );
    colors.put( "darkGray", Color.darkGray );
    colors.put( "gray", Color.gray );
    colors.put( "lightGray", Color.lightGray );    

    // get the name components
    String[] comps = input.split("_");
    
    // is it a color style?
    if ( comps[ 0 ].equalsIgnoreCase ( "color" ) )
    {
      // The format is color_fill_stroke_alpha. Any other part count returns the default color
      // model; for example, "color_red" gives green fill with black stroke.
      if ( comps.length != 4 )
      {
        // failed, return the default color
        return getStyleModel ( StyleModelUtils.defaultColorName );
      }

      // create a new color model
      ColorStyleModel model = new ColorStyleModel ();
      
      // decode colors from the components
      String fillName = comps[ 1 ];
      // Unknown names fall back part by part, and the model name is rebuilt from the resolved
      // values, so "color_Red_blue_x" becomes "color_green_blue_255".
      Color fillColor = colors.get ( comps[ 1 ] );
      if ( fillColor == null )
      {
        fillName = "green";
        fillColor = Color.green;
      }
      String strokeName = comps[ 2 ];
      Color strokeColor = colors.get( comps[ 2 ] );
      if ( strokeColor == null )
      {
        strokeName = "black";
        strokeColor = Color.black;
      }
      int defaultValue = 255;
      int alpha;
      try
      {
        // Alpha is not range-checked here. Values outside 0..255 make the Color constructor below
        // throw IllegalArgumentException.
        alpha = Integer.parseInt( comps[ 3 ] );
      }
      catch ( Exception ex )
      {
        alpha = defaultValue;
      }

      // build the style model name
      StringBuilder name = new StringBuilder ( "color" );
      name.append ( "_" + fillName );
      name.append ( "_" + strokeName );
      name.append ( "_" + alpha );
       
      // initialize the style model based on the decoded properties
      model.setName( name.toString ( ) );
      model.setFillColor( new Color( fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), alpha ) );
      // Fill and stroke always share the same alpha.
      model.setStrokeColor( new Color( strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), alpha ) );

      // return the generated model
      return model;
    }
    else  // is it a line style?
    if ( comps[ 0 ].equalsIgnoreCase ( "line" ) )
    {
      // The format is line_color_width_alpha. Width falls back to 1 and alpha to 255 when they are
      // not numeric.
      if ( comps.length != 4 )
      {
        // failed, return the default line
        return getStyleModel ( StyleModelUtils.defaultLineName );
      }

      // create a new line model
      LineStyleModel model = new LineStyleModel ( );

      // get its color
      String lineName = comps[ 1 ];
      Color lineColor = colors.get( comps[ 1 ] );
      if ( lineColor == null )
      {
        lineName = "red";
        lineColor = Color.red;
      }
      int defaultValue = 1;
      int lineWidth;
      try
      {
        lineWidth = Integer.parseInt( comps[ 2 ] );
      }
      catch ( Exception ex )
      {
        lineWidth = defaultValue;
      }
      defaultValue = 255;
      int alpha;
      try
      {
        alpha = Integer.parseInt( comps[ 3 ] );
      }
      catch ( Exception ex )
      {
        alpha = defaultValue;
      }
 
      // build the style model name
      StringBuilder name = new StringBuilder( "line" );
      name.append ( "_" + lineName );
      name.append ( "_" + lineWidth );
      name.append ( "_" + alpha );

      // initialize the style model based on the decoded properties
      model.setName( name.toString ( ) );           
      // The line color is stored as the fill color.
      model.setFillColor( new Color( lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), alpha ) );
      model.setLineWidth( lineWidth );

      // return the generated model
      return model;      
    }
    else 
    // is it a marker style?
    if ( comps[ 0 ].equalsIgnoreCase ( "marker" ) )
    {
      // The format is marker_shape_fill_stroke_size_alpha, and the size sets both marker width and
      // height.
      if ( comps.length != 6 )
      {
        // failed, return the default marker
        return getStyleModel ( StyleModelUtils.defaultMarkerName );
      }

      // create a new marker model
      MarkerStyleModel model = new MarkerStyleModel ( );
      // get its shape and color
      String markerType = comps[ 1 ];
      // The shape is matched ignoring case, and any unknown shape becomes circle. The built name
      // keeps the input's spelling, for example "STAR".
      if ( markerType == null ||
         ( !markerType.equalsIgnoreCase ( "circle" ) && 
           !markerType.equalsIgnoreCase ( "star" ) &&
           !markerType.equalsIgnoreCase ( "rect" ) &&
           !markerType.equalsIgnoreCase ( "arrow" ) ) )
      {
         markerType = "circle";
      }
      String fillName = comps[ 2 ];
      Color fillColor = colors.get ( comps[ 2 ] );
      if ( fillColor == null )
      {
        fillName = "red";
        fillColor = Color.red;      
      }
      String strokeName = comps[ 3 ];
      Color strokeColor = colors.get( comps[ 3 ] );
      if ( strokeColor == null )
      {
        strokeName = "black";
        strokeColor = Color.black;
      }
      
      int defaultValue = 8;
      int strokeSize;
      try
      {
        strokeSize = Integer.parseInt( comps[ 4 ] );
      }
      catch ( Exception ex )
      {
        strokeSize = defaultValue;
      }
      defaultValue = 255;
      int alpha;
      try
      {
        alpha = Integer.parseInt( comps[ 5 ] );
      }
      catch ( Exception ex )
      {
        alpha = defaultValue;
      }
 
      // build the style model name
      StringBuilder name = new StringBuilder( "marker" );
      name.append ( "_" + markerType );
      name.append ( "_" + fillName );
      name.append ( "_" + strokeName );
      name.append ( "_" + strokeSize );
      name.append ( "_" + alpha );

      // initialize the style model based on the decoded properties
      model.setName( name.toString ( ) );           
      model.setVectorFillColor( new Color( fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), alpha ) );
      model.setVectorStrokeColor( new Color( strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue(), alpha ) );

      // select a simple vector
      // draw using a star
      if ( markerType.equalsIgnoreCase ( "star" ) )
      {
        double[] vector = 
        {  
            138, 123, 161, 198, 
            100, 152, 38,   198,
            61,  123, 0,    76,  
            76,  76,  100,  0, 
            123, 76,  199,  76 
        };
        model.setMarkerType ( 1 );
        model.setVector ( vector );
      }
      else // or a simple arrow
      if ( markerType.equalsIgnoreCase ( "arrow" ) )
      {
        double[] vector = new double[]
        {  
            50, 100,
            100, 100,
            100, 120,
            130, 90,
            100, 60,
            100, 80,
            50, 80,
            50, 100
        };
        model.setMarkerType ( 1 );
        model.setVector ( vector );
      }
      else // or a simple rectangle
      if ( markerType.equalsIgnoreCase ( "rect" ) )
      {
        double[] vector = 
        {  
            // just enter the upper left and lower right corners
            // and it will generate a rectangle between them
            0, 0,
            100, 100
        };
        model.setMarkerType ( 4 );
        model.setVector ( vector );
      }
      else // or a simple circle
      {
        double[] vector = 
        {  
           // just enter the coordinates of the center
            0, 0
        };
        model.setMarkerType ( 3 );
        model.setVector ( vector );
      }
      model.setMarkerWidth ( strokeSize );
      model.setMarkerHeight ( strokeSize );
      
      // return the generated model
      return model;      
    }
    else 
    // is it a text style?
    if ( comps[ 0 ].equalsIgnoreCase ( "text" ) )
    {
      // The format is text_font_color_size_italic_bold. Only "true", in any case, turns italic or
      // bold on.
      if ( comps.length != 6 )
      {
        // failed, return the default text
        return getStyleModel ( StyleModelUtils.defaultTextName );
      }

      // create a new text model
      TextStyleModel model = new TextStyleModel ( );
      // get its font and color
      String fontName = comps[ 1 ];
      // The font must be one of these Java logical font names; anything else becomes Dialog.
      if ( fontName == null ||
         ( !fontName.equalsIgnoreCase ( "Dialog" ) && 
           !fontName.equalsIgnoreCase ( "SansSerif" ) &&
           !fontName.equalsIgnoreCase ( "Serif" ) &&
           !fontName.equalsIgnoreCase ( "Monospaced" ) &&
           !fontName.equalsIgnoreCase ( "DialogInput" ) ) )
      {
         fontName = "Dialog";
      }
      String colorName = comps[ 2 ];
      Color fontColor = colors.get ( comps[ 2 ] );
      if ( fontColor == null )
      {
        colorName = "red";
        fontColor = Color.red;      
      }
      
      int defaultValue = 12;
      int fontSize;
      try
      {
        fontSize = Integer.parseInt( comps[ 3 ] );
      }
      catch ( Exception ex )
      {
        fontSize = defaultValue;
      }

      // get the italic and bold properties
      boolean italic = false;
      if ( comps[ 4 ] != null && comps[ 4 ].equalsIgnoreCase ( "true" ) )
      {
        italic = true;
      }
      boolean bold = false;
      if ( comps[ 5 ] != null && comps[ 5 ].equalsIgnoreCase ( "true" ) )
      {
        bold = true;
      }
 
      // build the style model name
      StringBuilder name = new StringBuilder( "text" );
      name.append ( "_" + fontName );
      name.append ( "_" + colorName );
      name.append ( "_" + fontSize );
      name.append ( "_" + italic );
      name.append ( "_" + bold );
      
      // initialize the style model based on the decoded properties
      model.setName ( name.toString ( ) );           
      model.setColor ( fontColor );
      // Both flags give ITALIC | BOLD, and a single flag gives just that style.
      int fontAttrs = 0;
      if ( italic )
        fontAttrs = Font.ITALIC;
      if ( bold )
        if ( fontAttrs == Font.ITALIC )
          fontAttrs |= Font.BOLD;
        else
          fontAttrs = Font.BOLD;
      // The size is set both on the model and on the Font, which takes it as an int.
      float floatFontSize = fontSize;
      model.setFontSize ( floatFontSize, null );
      model.setFont ( new Font ( fontName, fontAttrs, (int)floatFontSize ) );
      
      // return the generated model
      return model;            
    }
    
    // failed
    return getStyleModel ( StyleModelUtils.defaultColorName );
  }
  
  // return the default render style
  public static StyleModel getDefaultRenderStyle ( )
  {
    // Returns the same model as the default color style.
    return getStyleModel ( defaultColorName );
  }
  
  // return the default color style
  public static StyleModel getDefaultColorStyle ( )
  {
    return getStyleModel ( defaultColorName );
  }

  // return the default line style
  public static StyleModel getDefaultLineStyle ( )
  {
    return getStyleModel ( defaultLineName );
  }
  
  // return the default marker style
  public static StyleModel getDefaultMarkerStyle ( )
  {
    return getStyleModel ( defaultMarkerName );
  }
  
  // return the default text style
  public static StyleModel getDefaultLabelStyle ( )
  {
    return getStyleModel ( defaultTextName );
  }  
}
