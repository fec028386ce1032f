/* Stand-in for the maker's drawing library (see README, "Stand-ins"): builds styles from their XML
   definitions. */
package oracle.sdovis;

import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;

/** Builds a style from its XML definition. */
public class StyleFactory
{
  /**
   * The style of a definition written by StyleModel.toXMLString (or stored in
   * USER_SDO_STYLES.definition): a StyleColor, StyleLine, StyleMarker or StyleText as the
   * definition says. Throws IllegalArgumentException when the text is not a style definition.
   */
  public static Style createStyleFromXML( String xml )
  {
    StyleModel model = StyleModel.fromXMLString( xml );
    if( model instanceof ColorStyleModel )
      return new StyleColor( (ColorStyleModel) model );
    if( model instanceof LineStyleModel )
      return new StyleLine( model );
    if( model instanceof MarkerStyleModel )
      return new StyleMarker( (MarkerStyleModel) model );
    return new StyleText( (TextStyleModel) model );
  }
}
