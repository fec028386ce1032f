package oracle.spatial.network.nfe.vis.maps.graphics;

import java.awt.image.BufferedImage;

/**
 * Makes the drop shadow of an image: an image of the same size, black where the source is opaque,
 * at half its opacity and blurred.
 */
public class ShadowRenderer
{
  /** Blur radius in pixels. */
  private static final int RADIUS = 4;

  private static final float OPACITY = 0.5f;

  public ShadowRenderer()
  {
  }

  public BufferedImage createShadow(BufferedImage image)
  {
    int w = image.getWidth();
    int h = image.getHeight();
    float[] alpha = new float[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        alpha[y * w + x] = (image.getRGB(x, y) >>> 24) * OPACITY;
    // a box blur across, then down; pixels outside the image count as transparent
    alpha = blur(alpha, w, h, 1, w);
    alpha = blur(alpha, h, w, w, 1);
    BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        shadow.setRGB(x, y, Math.round(alpha[y * w + x]) << 24);
    return shadow;
  }

  /**
   * Averages each pixel with its RADIUS neighbours on both sides along lines of the given length;
   * step is the index distance between neighbours on a line, lineStep between lines.
   */
  private static float[] blur(float[] in, int length, int lines, int step, int lineStep)
  {
    float[] out = new float[in.length];
    for (int l = 0; l < lines; l++)
    {
      int base = l * lineStep;
      float sum = 0;
      // Primes the window with samples 0 to RADIUS-1. The loop adds sample i+RADIUS before writing
      // i, so i averages i-4 to i+4.
      for (int i = 0; i < Math.min(RADIUS, length); i++)
        sum += in[base + i * step];
      for (int i = 0; i < length; i++)
      {
        if (i + RADIUS < length)
          sum += in[base + (i + RADIUS) * step];
        if (i - RADIUS - 1 >= 0)
          sum -= in[base + (i - RADIUS - 1) * step];
        // Always divided by 9, even where the window runs off the line, so shadows fade at the
        // edges. A lone opaque pixel ends at 127.5 / 81, about 1.6.
        out[base + i * step] = sum / (2 * RADIUS + 1);
      }
    }
    return out;
  }
}
