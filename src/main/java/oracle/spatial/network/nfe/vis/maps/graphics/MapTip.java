package oracle.spatial.network.nfe.vis.maps.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * MapTip is a shape with text, optionally with a shadow. The shape and its text
 * are rendered onto an off-screen image, which is then drawn at a given position.
 */
public class MapTip {

  /**
   * padding is added on both sides of the measured text when sizing the shape image.
   */
  protected int padding = 15;
  protected int minimumWidth = 120;
  protected int minimumHeight = 13;
  protected int preferredWidth = 140;
  protected int preferredHeight = 25;
  /**
   * Largest width created so far; with neverShrink it keeps a narrower text from shrinking the
   * image.
   */
  private int maxWidth = minimumWidth;

  //text attributes
  private Font font = new Font("Tahoma", Font.PLAIN, 11);
  private FontMetrics fontMetrics = null;
  private String text;

  //temporary image used to calculate the space needed to render the tip
  private static Image dummyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  //text and border colors
  private Color textColor = new Color(56, 58, 71);
  private Color borderColor = new Color(155, 162, 176);

  //shape image and its shadow
  private Image shapeImage;
  private Image shadowImage;

  private boolean rounded = false;
  private boolean draggable = false;
  private boolean shadow = true;
  private boolean borderless = false;
  private boolean neverShrink = false;

  protected double calculateTextLength(Graphics2D g2d) {
    // Metrics are cached and tied to the font; setFont clears them so the next measurement uses
    // the new font.
    if (fontMetrics == null) {
      fontMetrics = g2d.getFontMetrics(font);
    }
    return SwingUtilities.computeStringWidth(fontMetrics, text);
  }

  /**
   * Returns the elapsed rendering time in milliseconds. The tip's top-left corner, not its centre,
   * is placed at centerPixel.
   */
  public long render(Graphics2D g2d, Point2D centerPixel) {
    long startTime = System.currentTimeMillis();
    //now draw the map tip and its shadow
    //render the tip shape, gradient, and the text string onto an image
    renderTipShapeAndText();

    //apply a shadow to the tip
    if (shadow) {
      renderTipShadow();
    }

    //draw the components onto graphics context
    //draw the shadow image
    if (shadow) {
      // The shadow is drawn first so the shape image lies on top of it.
      g2d.drawImage(shadowImage, (int) centerPixel.getX(), (int) centerPixel.getY(), null);
    }
    //draw the shape image
    g2d.drawImage(shapeImage, (int) centerPixel.getX(), (int) centerPixel.getY(), null);

    long endTime = System.currentTimeMillis();
    return endTime - startTime;
  }

  /**
   * Renders the tip shape and its text into the off-screen image. The image is
   * cleared with transparency before the shape is rendered.
   */
  protected void renderTipShapeAndText() {
    // With no text set, shapeImage has never been created, so returning here avoids using it.
    if (text == null) {
      return;
    }

    //get the shape's graphics context and set the smoothing hint
    Graphics2D shapeG2d = (Graphics2D) shapeImage.getGraphics();
    shapeG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    //clear the image first
    shapeG2d.setColor(new Color(0, 0, 0, 0));
    int width = shapeImage.getWidth(null);
    int height = shapeImage.getHeight(null);
    //save old composite
    Composite oldComp = shapeG2d.getComposite();
    //clear the image with transparency
    shapeG2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
    shapeG2d.fillRect(0, 0, width, height);
    //restore composite
    shapeG2d.setComposite(oldComp);

    //set the gradient for the map tip
    shapeG2d.setPaint(new GradientPaint
        (width / 2, 1, new Color(193, 204, 215, 200),
            width / 2, height - 1, new Color(255, 255, 255, 200)));

    //fill the shape with gradient
    if (rounded) {
      shapeG2d.fillRoundRect(0, 0, width, height, 20, 20);
    }
    else {
      shapeG2d.fillRect(0, 0, width, height);
    }

    //draw the border
    if (!borderless) {
      shapeG2d.setColor(borderColor);
      if (rounded) {
        // width - 1 and height - 1 keep the one-pixel outline inside the image bounds.
        shapeG2d.drawRoundRect(0, 0, width - 1, height - 1, 20, 20);
      }
      else {
        shapeG2d.drawRect(0, 0, width - 1, height - 1);
      }
    }

    //draw the text onto the shape image
    int x = 10;
    // Baseline sits 5 pixels below the middle, e.g. y = 17 for the 25-pixel default height.
    int y = height / 2 + 5;
    shapeG2d.setColor(textColor);

    shapeG2d.drawString(text, x, y);

    shapeG2d.dispose();
  }

  /**
   * Renders the shadow image for the map tip shape. Assumes that the shape image has
   * been initialized and its text and shape has been rendered.
   */
  protected void renderTipShadow() {
    shadowImage = null;
    // The cast requires shapeImage to be a BufferedImage, which setText always creates.
    shadowImage = new ShadowRenderer().createShadow((BufferedImage) shapeImage);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    // Measuring needs text already assigned, so the field is set before calculateTextLength.
    double textLength = calculateTextLength((Graphics2D) dummyImage.getGraphics());
    //shape width should be either the preferred width or the padded text length
    int shapeWidth = (int) Math.max(preferredWidth, textLength + padding * 2);

    //if we already have an image that's the right size, then we don't have to create it again
    if (shapeImage != null) {
      // The image is reused when the width is unchanged, or when neverShrink is set and the new
      // width is below maxWidth.
      if (shapeImage.getWidth(null) == shapeWidth ||
          (neverShrink && shapeWidth < maxWidth)) {
        return;
      }
    }

    if (maxWidth < shapeWidth) {
      maxWidth = shapeWidth;
    }

    //nullify the previous shape image so that the vm can reclaim the memory
    shapeImage = null;

    //now create a buffered image with a transparent background
    shapeImage = new BufferedImage(shapeWidth, preferredHeight, BufferedImage.TYPE_INT_ARGB);
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
    //metrics belong to the previous font
    fontMetrics = null;
  }

  public boolean isRounded() {
    return rounded;
  }

  public void setRounded(boolean rounded) {
    this.rounded = rounded;
  }

  public boolean isDraggable() {
    return draggable;
  }

  public void setDraggable(boolean draggable) {
    this.draggable = draggable;
  }

  public boolean isShadow() {
    return shadow;
  }

  public void setShadow(boolean shadow) {
    this.shadow = shadow;
  }

  public boolean isBorderless() {
    return borderless;
  }

  public void setBorderless(boolean borderless) {
    this.borderless = borderless;
  }

  public boolean isNeverShrink() {
    return neverShrink;
  }

  public void setNeverShrink(boolean neverShrink) {
    this.neverShrink = neverShrink;
  }

  public int getWidth() {
    return shapeImage != null ? shapeImage.getWidth(null) : 0;
  }

  public int getHeight() {
    return shapeImage != null ? shapeImage.getHeight(null) : 0;
  }
}
