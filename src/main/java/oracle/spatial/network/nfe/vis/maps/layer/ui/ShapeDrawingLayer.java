package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * ShapeDrawingLayer is an interface between the drawing and modify tools
 * used to manipulate shape data in the MapViewer.
 * 
 * There is only one shape being rendered at a time.  If any other shape 
 * renderings exist while we are in a shape renderer's charge, they must be 
 * disassociated and taken off duty.
 */

public interface ShapeDrawingLayer {

  /**
   * Sets the shape which is being drawn into the ShapeDrawingLayer character.
   * @param shape the shape which is being modified by the drawing tool
   */
  public void setShape(Shape shape);


  /**
   * Called by the drawing tool to indicate that the shape is complete.  This 
   * allows the layer to take the necessary action to store the shape and 
   * relieve the tool of the burden of ownership and responsibility.
   * @param evt the LAST AWT event received by the drawing tool.  For example, 
   * if the user double-clicked to indicate completion, the AWT MouseEvent
   * in question is sent to this layer.
   */
  public void shapeCompleted(MouseEvent evt);
  

  /**
   * Returns a point which can act as a snap point in a drawing environment, as
   * an end point for a newly-created linear element or anything of that sort.
   * @param pt to snap to
   * @return the nearest point or null if no points in the charge are near enough
   */
  public Point2D getSnapPoint(Point2D pt);

  
}
