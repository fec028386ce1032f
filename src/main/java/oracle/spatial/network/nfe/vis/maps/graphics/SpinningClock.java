package oracle.spatial.network.nfe.vis.maps.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;

/**
 * Animated clock graphic whose two hands turn at independent speeds; setTopLeftCorner must be
 * called before render, since painting reads topLeftCorner without a null check.
 */
public class SpinningClock
{
  private int       clockWidth        = 32;
  private int       clockHeight       = 32;
  
  //The coordinates of the top-left corner of this SpinningClock. Used to paint this
  //graphic. 
  private Point2D   topLeftCorner;
  
  //The speed of the hour hand in seconds to complete rotation 
  private double hourHandSpeed  = 4;
  
  //The speed of the minute hand in seconds to complete rotation
  private double minuteHandSpeed = 0.8;
  
  //The current angle of the hour hand
  private double hourAngle = 0;
  
  //The current angle of the minute hand
  private double minuteAngle = 0;
  
  private Stroke hourStroke = new BasicStroke(2);
  private Stroke minuteStroke = new BasicStroke(1);
  
  public SpinningClock()
  {
    
  }
  
  public void update(long millis)
  {
    // Degrees per millisecond for a full turn in hourHandSpeed seconds: 360 / (4 * 1000) = 0.09,
    // so a 100 ms tick advances the hour hand 9 degrees.
    double h = 360 / (hourHandSpeed * 1000);
    double m = 360 / (minuteHandSpeed * 1000);
    hourAngle += h * millis;
    // Only one turn is subtracted, so a tick longer than a full rotation (over 4000 ms here)
    // leaves the angle at or above 360; drawing still works because cos and sin are periodic.
    if (hourAngle >= 360)
      hourAngle -= 360;
    minuteAngle += m * millis;
    if (minuteAngle >= 360)
      minuteAngle -= 360;
  }
  
  /**
   * Face is painted before the hands so the hands stay on top; the return value is always 0.
   */
  public long render(Graphics2D g2d)
  {
    paintClockFace(g2d);
    paintClockHands(g2d);
    
    return 0;
  }
  
  protected void paintClockFace(Graphics2D g2d)
  {
    // Antialiasing is switched on and left on after this method returns; only the paint is
    // restored.
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    Paint oldPaint = g2d.getPaint();
    GradientPaint gp;
    
    int x = (int)topLeftCorner.getX();
    int y = (int)topLeftCorner.getY();
    
    g2d.setColor(new Color(0x7396C8));
    g2d.fillOval(x, y, clockWidth, clockHeight);

    // Dark overlay fading from 40% black at the top to transparent at the bottom, drawn over the
    // flat blue fill.
    gp = new GradientPaint(x, y, new Color(0, 0, 0, 0.40f), x, y + clockHeight, new Color(0, 0, 0, 0f));
    g2d.setPaint(gp);
    g2d.fillOval(x, y, clockWidth, clockHeight);
        
    // White overlay fading from transparent at the top to opaque at the bottom, so the lower half
    // of the face lightens.
    gp = new GradientPaint(x, y, new Color(1, 1, 1, 0f), x, y + clockHeight, new Color(1f, 1f, 1f, 1f));
    g2d.setPaint(gp);
    g2d.fillOval(x, y, clockWidth, clockHeight);
    
    g2d.setPaint(oldPaint);
  }
  protected void paintClockHands(Graphics2D g2d)
  {
    Stroke oldStroke = g2d.getStroke();
    
    g2d.setStroke(hourStroke);
    // Only the hour hand sets a color; the minute hand reuses it, and the caller's color is not
    // restored.
    g2d.setColor(new Color(0x442499));
    Point2D[] seg = computeHandSegment(hourAngle);
    g2d.drawLine((int)seg[0].getX(), (int)seg[0].getY(), (int)seg[1].getX(), (int)seg[1].getY());
    
    g2d.setStroke(minuteStroke);
    seg = computeHandSegment(minuteAngle);
    g2d.drawLine((int)seg[0].getX(), (int)seg[0].getY(), (int)seg[1].getX(), (int)seg[1].getY());
    
    
    g2d.setStroke(oldStroke);
  }
  
  /**
   * Computes the coordinates of a line segment representing a 
   * clock hand corresponding to the indicated angle
   * 
   * 
   * @param angle the angle of the clock hand 
   * @return an array of 2 Point objects, the first element represents
   * the start point of the line segment, the second represents the end point.
   */
  protected Point2D[] computeHandSegment(double angle)
  {
    //Get the coordinates of the center of the circle of this clock
    double circleCenterX = topLeftCorner.getX() + clockWidth / 2.0d;
    // The hand length uses clockWidth alone, so a non-square clock is painted as an oval whose
    // hands follow a circle of half the width.
    double circleCenterY = topLeftCorner.getY() + clockHeight / 2.0d;
    
    //Convert angle to radians
    double angleRadian = Math.toRadians(angle);
    
    //Get the start point of this clock hand
    //The hand begins at 0.40 the size of the clock's radius. (arbitrary)
    double handCenterRadius = ((double)clockWidth) / 2.0d;
    // With the default width 32 the radius is 16, so the hand starts 6.4 pixels from the centre
    // and ends at 14.5.
    double handStartRadius = handCenterRadius * 0.40d;
    
    double x = circleCenterX + (handStartRadius * Math.cos(angleRadian));
    // Angle 0 points right and, with y growing downward on screen, rising angles turn the hand
    // clockwise.
    double y = circleCenterY + (handStartRadius * Math.sin(angleRadian));
    
    Point2D s = new Point2D.Double(x, y);
    
    //Get the end point of this clock hand
    //The hand ends close to the edge of the circle, just leaving 1.5d space.
    double handEndRadius = handCenterRadius - 1.5d;
    
    x = circleCenterX + (handEndRadius * Math.cos(angleRadian));
    y = circleCenterY + (handEndRadius * Math.sin(angleRadian));
    
    Point2D e = new Point2D.Double(x, y);
    
    return new Point2D[]{s, e};
  }
  
  public void setClockSize(int width, int height)
  {
    this.clockWidth = width;
    this.clockHeight = height;
  }

  public void setMinuteHandSpeed(double minuteHandSpeed)
  {
    this.minuteHandSpeed = minuteHandSpeed;
  }

  public double getMinuteHandSpeed()
  {
    return minuteHandSpeed;
  }

  public void setHourHandSpeed(double hourHandSpeed)
  {
    this.hourHandSpeed = hourHandSpeed;
  }

  public double getHourHandSpeed()
  {
    return hourHandSpeed;
  }

  public void setTopLeftCorner(Point2D topLeftCorner)
  {
    this.topLeftCorner = topLeftCorner;
  }

  public Point2D getTopLeftCorner()
  {
    return topLeftCorner;
  }


  public int getClockHeight()
  {
    return clockHeight;
  }

  public int getClockWidth()
  {
    return clockWidth;
  }
}
