/*
 * Shows a spinning clock near the centre of the canvas and holds a wait cursor while blocking
 * tasks are pending. taskStarted and taskCompleted keep a counter and a newest-first list of
 * caller descriptions, under the instance lock. render draws the clock only while the counter is
 * positive, mapRegionChanged re-centres it after the canvas changes, and handleEvent returns false
 * while any task is pending.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.logging.Logger;

import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.graphics.SpinningClock;
import oracle.spatial.network.nfe.vis.maps.layer.ui.ProgressIndicatorLayer;

public class NFEProgressIndicatorLayer extends ProgressIndicatorLayer {
    private static final Logger log = Logger.getLogger(NFEProgressIndicatorLayer.class.getName());
    private int taskCount = 0;
    private Point2D topLeftCorner;
    SpinningClock clock = new SpinningClock();
    ArrayList<String> active = new ArrayList<String>();

    
    public NFEProgressIndicatorLayer(MapCanvas canvas) {
        super(canvas);
        properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name", "Progress Indicator Layer");
        topLeftCorner = new Point2D.Float(0, 0);
        clock.setTopLeftCorner(topLeftCorner);
    }

    /** Called to indicate that another blocking task was requested. */
    @Override
    public synchronized void taskStarted() {
        taskCount++;
        // Element 0 is this method's own frame, so element 1 describes the code that called
        // taskStarted.
        StackTraceElement[] stack = new Exception().getStackTrace();
        // Inserting at index 0 keeps the list newest-first; taskCompleted removes that same front
        // entry.
        active.add(0, stack[1].toString());
    }

    
    /** Called to indicate that a blocking task has completed. */
    @Override
    public synchronized void taskCompleted() {
        taskCount--;
        // Calling this more often than taskStarted empties the list, and remove(0) then throws
        // IndexOutOfBoundsException.
        active.remove(0);
        // this turns off WAIT_CURSOR
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        canvas.actuallySetCursor();
    }

    /** Advances the clock animation. */
    @Override
    public void update(long nanoTime) {
        clock.update(nanoTime);
    }

    
    @Override
    public void mapRegionChanged(MapRegionEvent ev) {
       int width = canvas.getWidth();
       int height = canvas.getHeight();
       // Centres the clock on the canvas and lifts it 30 pixels; for an 800x600 canvas and a 40x40
       // clock the corner is (380, 250).
       topLeftCorner.setLocation(width/2.0 - clock.getClockWidth()/2.0,
                                 height/2.0 - clock.getClockHeight()/2.0 - 30);
       clock.setTopLeftCorner(topLeftCorner); 
    }


    @Override
    public long render(Graphics2D g) {
        // When no task is pending nothing is drawn and zero render time is reported.
        if (taskCount <= 0)
            return 0;

        AffineTransform xform = g.getTransform();
        // With the identity transform the clock is drawn in screen pixels whatever the map view;
        // the saved transform is put back afterwards.
        g.setTransform(new AffineTransform()); // identity
        long renderTime = clock.render(g);
        g.setTransform(xform);
        return renderTime;
    }

  
    @Override
    public synchronized void reset() {
        taskCount = 0;
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        // While progress updates pending, force WAIT cursor into canvas
        if (taskCount > 0) {
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        if (taskCount > 0)
            return false; // don't pass event to tool (which will override cursor)

        return true;
    }
}
