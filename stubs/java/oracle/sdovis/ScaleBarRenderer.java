/* Stand-in for the maker's drawing library (see README, "Stand-ins"): draws a plain scale bar with
   its label. */
package oracle.sdovis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.ScaleBar;

/**
 * Draws the scale bar of a map: for each unit system of the bar's mode (metric, US or both) a bar
 * of a round ground length with its label, in the corner the bar's position names. Nothing is
 * drawn when the SRS has no ground length or there is no data window.
 */
public class ScaleBarRenderer
{
  private static final int MARGIN = 10;
  private static final int BAR_HEIGHT = 4;

  private final ScaleBar bar;
  private final SRS srs;
  private final Rectangle2D dataWindow;
  private final Rectangle2D device;

  /**
   * @param bar the appearance of the bar
   * @param srs the SRS of the data window
   * @param dataWindow the data window shown
   * @param device the device rectangle it is shown in
   * @param unused not used
   */
  public ScaleBarRenderer( ScaleBar bar, SRS srs, Rectangle2D dataWindow, Rectangle2D device, Object unused )
  {
    this.bar = bar;
    this.srs = srs;
    this.dataWindow = dataWindow;
    this.device = device;
  }

  public void renderScaleBar( Graphics2D g )
  {
    if( srs == null || dataWindow == null || device.getWidth() <= 0 || device.getHeight() <= 0 )
      return;
    double metresPerUnit = srs.metresPerUnitX( dataWindow.getCenterY() );
    if( Double.isNaN( metresPerUnit ) )
      return;
    // the data window is shown at one scale on both axes, the larger of the two
    double metresPerPixel = Math.max( dataWindow.getWidth() / device.getWidth(),
                                      dataWindow.getHeight() / device.getHeight() ) * metresPerUnit;
    if( !( metresPerPixel > 0 ) )
      return;
    double maxMetres = Math.min( 150, device.getWidth() / 3 ) * metresPerPixel;
    List<String> labels = new ArrayList<String>();
    List<Double> lengths = new ArrayList<Double>();
    String mode = bar.getMode();
    if( !"US_MODE".equals( mode ) )
      addBar( maxMetres, metresPerPixel, 1, "m", 1000, "km", labels, lengths );
    if( "US_MODE".equals( mode ) || "DUAL_MODES".equals( mode ) )
      addBar( maxMetres, metresPerPixel, 0.3048, "ft", 1609.344, "mi", labels, lengths );

    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    g.setFont( new Font( Font.DIALOG, Font.PLAIN, 11 ) );
    FontMetrics fm = g.getFontMetrics();
    int rowHeight = fm.getAscent() + fm.getDescent() + BAR_HEIGHT + 4;
    double width = 0;
    for( int i = 0; i < labels.size(); i++ )
      width = Math.max( width, Math.max( lengths.get( i ), fm.stringWidth( labels.get( i ) ) ) );
    String pos = bar.getPosition() == null ? "SOUTH_EAST" : bar.getPosition();
    double x = pos.endsWith( "WEST" ) ? device.getMinX() + MARGIN : device.getMaxX() - MARGIN - width;
    double y = pos.startsWith( "NORTH" ) ? device.getMinY() + MARGIN
                                         : device.getMaxY() - MARGIN - rowHeight * labels.size();
    for( int i = 0; i < labels.size(); i++ )
    {
      double top = y + i * rowHeight;
      drawLabel( g, labels.get( i ), x, top + fm.getAscent() );
      Rectangle2D r = new Rectangle2D.Double( x, top + fm.getAscent() + fm.getDescent() + 1, lengths.get( i ), BAR_HEIGHT );
      g.setColor( Color.black );
      g.fill( r );
      g.setColor( Color.white );
      g.setStroke( new BasicStroke( 1f ) );
      g.draw( r );
    }
  }

  /** Adds a bar of the longest round length below maxMetres, in the large unit when it reaches one. */
  private static void addBar( double maxMetres, double metresPerPixel, double small, String smallName, double large,
                              String largeName, List<String> labels, List<Double> lengths )
  {
    double unit = maxMetres >= large ? large : small;
    double n = roundDown( maxMetres / unit );
    labels.add( new BigDecimal( n ).round( new MathContext( 3 ) ).stripTrailingZeros().toPlainString() + " " +
                ( unit == large ? largeName : smallName ) );
    lengths.add( n * unit / metresPerPixel );
  }

  /** The largest 1, 2 or 5 times a power of ten not above x. */
  private static double roundDown( double x )
  {
    double p = Math.pow( 10, Math.floor( Math.log10( x ) ) );
    double m = x / p;
    return ( m >= 5 ? 5 : m >= 2 ? 2 : 1 ) * p;
  }

  /** Draws the text in black, with a white halo of the bar's halo size around it. */
  private void drawLabel( Graphics2D g, String text, double x, double baseline )
  {
    Shape outline = g.getFont().createGlyphVector( g.getFontRenderContext(), text ).getOutline();
    outline = AffineTransform.getTranslateInstance( x, baseline ).createTransformedShape( outline );
    if( bar.getLabelHaloSize() > 0 )
    {
      g.setColor( Color.white );
      g.setStroke( new BasicStroke( 2 * bar.getLabelHaloSize(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
      g.draw( outline );
    }
    g.setColor( Color.black );
    g.fill( outline );
  }
}
