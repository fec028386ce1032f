package oracle.spatial.network.nfe.vis.maps.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * One rendered element, linked through next into a chain. Bounds, containment, hit tests, draw and
 * fill all cover the whole chain from this node on.
 */
public class Drawable {

  // The default point size used to render point element
  protected static int defaultPointSize = 8;

  /**
   * Type 0, set by the no-argument constructor, and TYPE_IMAGE are not handled by the bounds,
   * contains and hitTest methods, which throw for them. draw and fill paint nothing for them but
   * still go on to next.
   */
  public static final int TYPE_AREA = 1;
  public static final int TYPE_LINESTRING = 2;
  public static final int TYPE_POINT = 3;
  public static final int TYPE_ORIENTED_POINT = 4;
  public static final int TYPE_IMAGE = 5;

  private Shape shape = null;
  private Point2D point = null;
  private Image image = null;
  private double vectorX = 0.0;
  private double vectorY = 0.0;

  // The drawable type
  private int type = 0;

  private Drawable next = null;

  public Drawable() {
  }

  public Drawable(Shape shape, int type) {
    this.setShape(shape, type);
  }

  public Drawable(Point2D point) {
    this.setPoint(point);
  }

  /**
   * Stores a point together with its direction vector.
   */
  public Drawable(Point2D point, double vectorX, double vectorY) {
    this.point = point;
    this.vectorX = vectorX;
    this.vectorY = vectorY;
    this.type = Drawable.TYPE_ORIENTED_POINT;
  }

  public Drawable(Image image) {
    this.image = image;
    this.type = Drawable.TYPE_IMAGE;
  }

  public Shape getShape() {
    return shape;
  }

  public Point2D getPoint() {
    return point;
  }

  /**
   * Sets the shape of this drawable and clears its point.
   * @param shape The shape to show.
   * @param type The drawable type of the shape.
   */
  public void setShape(Shape shape, int type) {
    this.shape = shape;
    this.type = type;
    point = null;
  }

  /**
   * Sets the point of this drawable and clears its shape.
   * @param point The point to show.
   */
  public void setPoint(Point2D point) {
    this.point = point;
    this.type = Drawable.TYPE_POINT;
    this.shape = null;
  }

  public boolean isShape() {
    return this.type == Drawable.TYPE_AREA ||
             this.type == Drawable.TYPE_LINESTRING;
  }

  public boolean isPoint() {
    return this.type == Drawable.TYPE_POINT ||
             this.type == Drawable.TYPE_ORIENTED_POINT;
  }

  public Rectangle2D getBounds2D() {

    Rectangle2D result = null;

    switch (type) {
      case TYPE_AREA:
      case TYPE_LINESTRING:
        result = shape.getBounds2D();
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        // A point gives a zero-size box at its location. Adding next widens the box to cover the
        // chain.
        result = new Rectangle2D.Double(point.getX(), point.getY(), 0, 0);
        break;

      default:
        throw new UnsupportedOperationException("Invalid drawable type.");
    }
    if (next != null) {
      result.add(next.getBounds2D());
    }
    return result;
  }

  public Rectangle getBounds() {

    Rectangle result = null;

    switch (type) {
      case TYPE_AREA:
      case TYPE_LINESTRING:
        result = shape.getBounds();
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        // The int casts truncate toward zero, so (2.7, -1.5) becomes (2, -1).
        result = new Rectangle((int) point.getX(), (int) point.getY(), 0, 0);
        break;

      default:
        throw new UnsupportedOperationException("Invalid drawable type.");
    }
    if (next != null) {
      result.add(next.getBounds());
    }
    return result;
  }

  public boolean contains(double x, double y) {
    boolean result = false;

    switch (type) {
      case TYPE_AREA:
      case TYPE_LINESTRING:
        result = shape.contains(x, y);
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        // Points match only on exact equality. Use hitTest for a tolerance.
        result = point.getX() == x && point.getY() == y;
        break;

      default:
        throw new UnsupportedOperationException("Invalid drawable type.");
    }
    if (result) {
      return result;  // true
    }
    if (next != null) {
      result = next.contains(x, y);
    }
    return result;
  }

  /**
   * Returns whether or not the specified point is inside
   * this drawable or one of the following drawables.
   * @param location A point of type <code>Point2D</code>.
   * @return true if the specified <code>location</code> is inside the
   * drawable and false otherwise.
   */
  public boolean contains(Point2D location) {
    return contains(location.getX(), location.getY());
  }

  /**
   * Returns whether or not the specified point hits this drawable
   * or one of the following drawables according to the
   * specified tolerance value.
   * @param location The point to check.
   * @param tolerance The tolerance value.
   * @return true if the specified <code>location</code> hits the
   * drawable else false.
   */
  public boolean hitTest(Point2D location, double tolerance) {
    boolean result = false;

    switch (type) {
      case TYPE_AREA:
        result = shape.contains(location.getX(), location.getY());
        break;

      case TYPE_LINESTRING:
        result = shape.contains(location.getX(), location.getY());
        if (!result) {
          // The box spans tolerance on each side of the location. For example,
          // location (10,10) with tolerance 2 covers 8..12 on both axes.
          Rectangle2D box = new Rectangle2D.Double(location.getX() - tolerance,
                                                 location.getY() - tolerance, 
                                                 2 * tolerance, 2 * tolerance);
          Rectangle2D r = shape.getBounds2D();
          double w = r.getWidth();
          double h = r.getHeight();
  
          // A line whose bounds have zero size is tested by its single center point.
          if (w == 0 && h == 0 && 
                box.contains(r.getCenterX(), r.getCenterY())) {
              result = true;
          }
          else if (box.contains(r) || ShapeUtil.intersects(shape, box)) {
            result = true;
          }
        }
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        // A point hits when it lies within tolerance on both axes, which is a square, not a
        // circle.
        result = Math.abs(point.getX() - location.getX()) <= tolerance &&
                     Math.abs(point.getY() - location.getY()) <= tolerance;
        break;

      default:
        throw new UnsupportedOperationException("Invalid drawable type.");
    }
    if (result) {
      return result;  // true
    }
    if (next != null) {
      result = next.hitTest(location, tolerance);
    }
    return result;
  }

  // Draws the outline of this drawable and of the following drawables.
  public void draw(Graphics2D g) {

    switch (type) {
      case TYPE_AREA:
      case TYPE_LINESTRING:
        g.draw(shape);
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        // Draws an oval centred on the point. Size 8 at (100,50) draws an 8x8 box from (96,46).
        // Integer division makes an odd size such as 9 offset by 4.
        g.drawOval((int) point.getX() -
                     defaultPointSize / 2, (int) point.getY() -
                     defaultPointSize / 2, defaultPointSize, defaultPointSize);
        break;
    }

    if (next != null) {
      next.draw(g);
    }
  }

  // Fills the areas and points of this drawable and of the following drawables.
  public void fill(Graphics2D g) {

    // Line strings are not filled. Only areas and points are.
    switch (type) {
      case TYPE_AREA:
        g.fill(shape);
        break;

      case TYPE_POINT:
      case TYPE_ORIENTED_POINT:
        g.fillOval((int) point.getX() -
                     defaultPointSize / 2, (int) point.getY() -
                     defaultPointSize / 2, defaultPointSize, defaultPointSize);
        break;
    }

    if (next != null) {
      next.fill(g);
    }
  }

  /**
   * Sets the next drawable object.
   * @param drawable The drawable.
   */
  public void setNext(Drawable drawable) {
    next = drawable;
  }

  /**
   * Gets the next drawable object.
   * @return The next drawable object.
   */
  public Drawable getNext() {
    return next;
  }

  public Drawable getLast() {
    // Walks the chain recursively to its tail.
    return next == null ? this: next.getLast();
  }

  /**
   * Gets the default size of point element.
   * @return the default size of point element.
   */
  public static int getDefaultPointSize() {
    return defaultPointSize;
  }

  /**
   * Sets the default size of point element.
   * @param pointSize the default size of point element.
   */
  public static void setDefaultPointSize(int pointSize) {
    // This is static, so it changes the point size for every drawable.
    defaultPointSize = pointSize;
  }

  public int getType() {
    return type;
  }

  public double getVectorX() {
    return vectorX;
  }

  public double getVectorY() {
    return vectorY;
  }

  public static Drawable createDrawable(JGeometry geometry, 
                                        AffineTransform transform) {

    if (geometry == null) {
      return null;
    }

    Drawable result = null, drawable;
    Drawable previous = null;

    Shape shape;
    Point2D point;
    double ordinate[];

    JGeometry transformed = geometry;

    // Apply map transform to geometry
    if (transform != null && !transform.isIdentity()) {
      try {
        transformed = JGeometryUtil.transformGeometry(geometry, transform);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    // Create the drawable collection
    JGeometry[] elements = transformed.getElements();
    for (int i = 0; i < elements.length; i++) {
      int kind = elements[i].getType();
      // Geometry type 1 is a point, 3 a polygon
      if (kind == 1) {
        point = elements[i].getJavaPoint();
        if (elements[i].isOrientedPoint()) {
          // The direction vector follows the point's coordinates in the ordinates array. In 2D it
          // is ordinates[2] and ordinates[3].
          ordinate = elements[i].getOrdinatesArray();
          int dims = elements[i].getDimensions();
          drawable = new Drawable(point, ordinate[dims], ordinate[dims + 1]);
        } else {
          drawable = new Drawable(point);
        }
      } else {
        shape = elements[i].createShape();
        // Every kind other than point or polygon becomes a line string.
        int type = kind == 3
                               ? Drawable.TYPE_AREA
                               : Drawable.TYPE_LINESTRING;
        drawable = new Drawable(shape, type);
      }
      // Elements are chained in their original order, and the first one is returned.
      if (previous != null) {
        previous.setNext(drawable);
      } else {
        result = drawable;
      }
      previous = drawable;
    }
    return result;
  }

  /**
   * Creates a drawable object from the 
   * element of JGeometry list.
   */
  public static Drawable createDrawable(JGeometry[] geometry, 
                                              AffineTransform transform) {

    if (geometry == null || geometry.length == 0) {
      return null;
    }

    // Reference list of the Drawable 
    Drawable first = null;
    Drawable current = null;
    Drawable drawable;

    // Create the drawable collection
    for (int i = 0; i < geometry.length; i++) {
      // Create the drawable with this geometry
      drawable = Drawable.createDrawable(geometry[i], transform);
      // Null geometries and failed transforms are skipped. current moves to the tail of each
      // appended chain, so the next chain joins at the end.
      if (drawable != null) {
        if (first == null) {
          first = drawable;
        }
        if (current != null) {
          current.next = drawable;
        }
        current = drawable.getLastDrawable();
      }
    }
    return first;
  }

  private Drawable getLastDrawable() {
    Drawable current = this;
    while (current.next != null) {
      current = current.next;
    }
    return current;
  }
}
