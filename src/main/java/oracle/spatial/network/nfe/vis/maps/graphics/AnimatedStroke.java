/*
 * A Stroke whose dash phase shifts with elapsed time, so dashed lines appear to move. Callers pass
 * elapsed milliseconds to update, which moves the phase by deltaTime times speed. Each
 * createStrokedShape call builds a BasicStroke from the current settings and phase. One-way mode
 * cycles the phase around the dash period, while two-way mode bounces it between 0 and the first
 * dash length, flipping backwardFlag at each end.
 */
package oracle.spatial.network.nfe.vis.maps.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

public class AnimatedStroke implements Stroke {

  public static final int MODE_ONEWAY = 0;
  public static final int MODE_TWOWAY = 1;

  private static final int DEFAULT_MODE = 0;
  private static final float[] DEFAULT_DASH = {5, 3};
  /**
   * Stored per millisecond: constructors and setSpeed divide their argument by 1000, so
   * setSpeed(9) gives this default, and getSpeed returns the divided value.
   */
  private static final float DEFAULT_SPEED = .009f;
  private static final float DEFAULT_WIDTH = 1.0f;
  private static final Color DEFAULT_COLOR = Color.black;

  //default values in case the caller doesn't specify the values for them
  private float width;
  private int cap;
  private int join;
  private float miterLimit;
  private float[] dash;
  private float speed; //specify in pixels/sec
  private float dashSum; //no need to recalculate this each time

  //the current value of the dash phase
  private float phase = 0.0f;

  private Color color;
  private int mode = MODE_ONEWAY;
  private boolean backwardFlag = false;

  public AnimatedStroke() {
    initDefaults();
  }

  public AnimatedStroke(Color c) {
    initDefaults();
    this.color = c;
  }

  public AnimatedStroke(Color color, float speed) {
    initDefaults();
    this.color = color;
    this.speed = speed / 1000;
  }

  private void initDefaults() {
    color = DEFAULT_COLOR;
    dash = DEFAULT_DASH;
    speed = DEFAULT_SPEED;
    width = DEFAULT_WIDTH;
    cap = BasicStroke.CAP_BUTT;
    join = BasicStroke.JOIN_BEVEL;
    miterLimit = 1.0f;
    // Only the first two entries are summed, which covers the two-entry default dash, giving a
    // period of 8.
    dashSum = dash[0] + dash[1];
  }

  public int getCap() {
    return cap;
  }

  public void setCap(int cap) {
    this.cap = cap;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public float[] getDash() {
    return dash;
  }

  public void setDash(float[] dash) {
    this.dash = dash;
    dashSum = 0f;
    // The period is recomputed here because update wraps the phase by it.
    for (int i = 0; i < dash.length; i++) {
      dashSum += dash[i];
    }
  }

  public int getJoin() {
    return join;
  }

  public void setJoin(int join) {
    this.join = join;
  }

  public float getMiterLimit() {
    return miterLimit;
  }

  public void setMiterLimit(float miterLimit) {
    this.miterLimit = miterLimit;
  }

  public float getSpeed() {
    return speed;
  }

  public void setSpeed(float speed) {
    this.speed = speed / 1000;
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * For example, at speed 0.009 a 100 ms delta moves the phase by 0.9. Forward one-way motion
   * snaps to dashSum once the phase falls below 0, while backward motion wraps by remainder.
   */
  public void update(long deltaTime) {
    if (mode == MODE_ONEWAY) {
      if(backwardFlag){
        phase = (phase + deltaTime * speed) % dashSum;
      }else {
        phase -= (deltaTime * speed);
        if (phase < 0.0f) {
          phase = dashSum;
        }
      }
    } else if(mode == MODE_TWOWAY) {
      // With the default dash the bounce range is 0 to 5: a phase of 4.5 moving backward becomes
      // 5.4, is clamped to 5, and reverses.
      float max = dash[0];
      if (backwardFlag) {
        phase += deltaTime * speed;
      }
      else {
        phase -= deltaTime * speed;
      }
      if (phase > max) {
        phase = max;
        backwardFlag = false;
      }
      else if (phase < 0) {
        phase = 0;
        backwardFlag = true;
      }
    }
  }

  public float getPhase() {
    return phase;
  }

  public Stroke getStroke() {
    // BasicStroke is immutable, so a new one is needed to carry the current phase.
    return new BasicStroke(width, cap, join, miterLimit, dash, phase);
  }

  @Override
  public Shape createStrokedShape(Shape shape) {
    return getStroke().createStrokedShape(shape);
  }

  public void setBackwardFlag(boolean backwardFlag) {
    this.backwardFlag = backwardFlag;
  }

  public boolean isBackwardFlag() {
    return backwardFlag;
  }
}
