package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;
import oracle.spatial.network.nfe.vis.maps.resources.icons.Icons;
import oracle.spatial.network.nfe.vis.maps.tools.RectangleDrawer;

/**
 * A specialized map layer that provides simple navigation controls (a panning dial plus zoom box, zoom in and
 * zoom out buttons) drawn in the upper left corner of the map canvas.
 */
public class MapNavLayer extends BasicLayer implements ShapeDrawingLayer, ChangeListener, PropertyChangeListener {
    // The alpha value for the white border around the widget
    public static final float BORDER_ALPHA = 1f;

    // The alpha value for the lightly-filled background of the widget;
    public static final float BKGND_ALPHA = 0.2f;

    // The alpha value for the border around the zoom box
    public static final float ZOOMBOX_BORDER_ALPHA = 0.4f;

    // The alpha value for the filled-in zoom box...
    public static final float ZOOMBOX_BKGND_ALPHA = 0.25f;

    // dark blue color when enabled
    public static final Color ENABLED_BLUE = new Color(57, 76, 107);

    // bright blue color for when mouse is over button
    public static final Color MOUSEOVER_BLUE = new Color(24, 77, 216);

    // How much to pan, in pixels, for each step of the panning arrow.
    public static final int PAN_DELTA = 100;

    // recDrawer, if instantiated, draws the zoom box the user is dragging out; null otherwise.
    private RectangleDrawer recDrawer = null;

    // The shape outlining the actual zoom box
    private Rectangle2D zoomBox;

    // Is the 'zoom to slider' enabled?
    private boolean barEnabled = false;

    // The vertical zoom bar
    private SlidingBar slider = new SlidingBar();

    // Whether or not the vertical zoom slider is being dragged around
    private boolean sliding = false;

    // The most recent slider position.  -1 if not defined
    private int prevSliderPos = -1;

    // The list of clickable buttons on the overlay drawn in the upper left hand
    // corner of the map.
    private ArrayList<SimpleButton> buttons;

    // The background of the GUI, which is a roundly-cornered rectangle.
    private Shape guiBackground;

    // The semi-transparent drop-shadow showing behind the GUI background
    private Shape guiBackgroundShadow;

    // The internal transform used to position the GUI components
    private AffineTransform at;


    /**
     * Creates a new MapNavLayer on the given canvas.
     */
    public MapNavLayer(MapCanvas canvas){
        super(canvas);

        // Change the default name of this layer
        properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name", "Map Navigation Layer");
        at = new AffineTransform();
        // All active areas and background shapes are built through this transform. Hit tests in
        // handleEvent therefore compare directly against canvas pixel coordinates, which are
        // offset by (7, 7).
        at.translate(7, 7); // position the GUI elements away from the upper-left corner of the canvas
        buildGUI();
    }

    public void setCanvas(MapCanvas cvs){
        // The layer unregisters from the old canvas before switching. Calling this repeatedly
        // therefore never leaves it listening to two layer managers.
        if(canvas != null){
            canvas.getLayerManager().removePropertyChangeListener(
                    "oracle.spatial.network.nfe.vis.maps.core.Layer.visible", this);
            canvas.getLayerManager().removeChangeListener(this);
        }
        super.setCanvas(cvs);
        if(cvs != null){
            cvs.getLayerManager().addPropertyChangeListener("oracle.spatial.network.nfe.vis.maps.core.Layer.visible", this);
            cvs.getLayerManager().addChangeListener(this);
        }
    }

    // do nothing.
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {}

    /**
     * Any change event from the layer manager lands here, after this layer is registered in
     * setCanvas.
     */
    public void stateChanged(ChangeEvent event){
        sessionChanged();
    }

    // do nothing...
    private void sessionChanged() {
    }


    // do nothing.
    public void mapRegionChanged(MapRegionEvent mapRegionEvent) {
    }

    /**
     * If the zoom box is being drawn, delegate the event handling to its drawer.
     * Otherwise forward mouse events that hit one of the buttons or the dial to that element.
     *
     * @param object The incoming event to handle.
     * @return Whether lower layers should also handle the event.
     */
    public boolean handleEvent(EventObject object) {
       // The result defaults to letting lower layers act, and stays that way unless a button
       // consumes the event.
       boolean handleLower = true;
       if(object instanceof MouseEvent){
            MouseEvent me = (MouseEvent) object;
            final int id = me.getID();

            // While a zoom box is being dragged, the drawer sees every mouse event first. If it
            // declines the event by returning false, the buttons are skipped and lower layers are
            // not asked either.
            if(recDrawer != null) {
                // If willing, pass off the event handling duties to the recDrawer instance
                canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if(recDrawer.handleEvent(object) == false)
                    return false;
            }

            // See if this mouse events hits any of the various buttons or dial
            for(SimpleButton b : buttons) {
                if(b.getActiveArea().contains(me.getPoint())) {
                    // the location hits it, so set handleLower to false
                    canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    handleLower = false;
                    switch(id){
                        case MouseEvent.MOUSE_CLICKED:
                            b.fireMouseClicked(me);
                            break;
                        case MouseEvent.MOUSE_PRESSED:
                            b.fireMousePressed(me);
                            break;
                        case MouseEvent.MOUSE_RELEASED:
                            b.fireMouseReleased(me);
                            break;
                        case MouseEvent.MOUSE_MOVED:
                            // No separate MOUSE_ENTERED is dispatched to buttons. The first
                            // MOUSE_MOVED inside an area acts as the enter event, and later moves
                            // are ordinary moves.
                            if(!b.isMouseOver()) {
                                b.fireMouseEntered(me);
                            }else
                                b.fireMouseMoved(me);
                            break;
                        case MouseEvent.MOUSE_EXITED:
                            b.fireMouseExited(me);
                            break;
                        case MouseEvent.MOUSE_DRAGGED:
                            b.fireMouseDragged(me);
                            break;
                        default:
                            // Any other event inside a button, such as a wheel or canvas enter
                            // event, is still passed to lower layers.
                            handleLower = true; // don't consume others...
                    }
                } else if (b.isMouseOver())
                    // we were over it, record that we are not...
                    b.fireMouseExited(me);
            }
       }
       // If the event was not a mouse event, or it missed every button, lower layers handle it.
       return handleLower;
    }

    /**
     * Draw the GUI background and its shadow, the buttons and dial,
     * and the zoom box if it was defined.
     *
     * @param surface The graphics context to use when rendering.
     * @return The number of milliseconds it took to render the layer.
     */
    public long render(Graphics2D surface) {
        long startTime = System.currentTimeMillis();
        final int composite = AlphaComposite.SRC_OVER;

        // Drawing happens on a copy of the graphics context. Stroke, composite, paint and hints
        // changed here therefore do not reach layers drawn afterwards.
        surface = (Graphics2D) surface.create();
        surface.setStroke(new BasicStroke());

        // enabled anti-aliasing long enough to draw this GUI pretty...
        Object oldAnti = surface.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        surface.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        Composite oldComposite = surface.getComposite();
        // draw the gui background's shadow shape
        surface.setColor(Color.BLACK);
        surface.setComposite((AlphaComposite.getInstance(composite, 0.3f)));
        surface.fill(guiBackgroundShadow);

        // draw the gui background
        surface.setColor(Color.WHITE);
        surface.setComposite(AlphaComposite.getInstance(composite, BKGND_ALPHA));
        surface.fill(guiBackground);
        surface.setComposite((AlphaComposite.getInstance(composite, BORDER_ALPHA)));
        surface.draw(guiBackground);
        // Buttons are painted with the caller's composite. Each button sets its own alpha as
        // needed.
        surface.setComposite(oldComposite);
        for(SimpleButton b : buttons) {
            // paint each button within its own bounds
            b.paint(surface);
        }

        // If defined, draw the zoom box...
        if(zoomBox != null){
            surface.setColor(Color.BLUE);
            surface.setComposite(AlphaComposite.getInstance(composite, ZOOMBOX_BKGND_ALPHA));
            surface.fill(zoomBox);
            surface.setComposite((AlphaComposite.getInstance(composite, ZOOMBOX_BORDER_ALPHA)));
            surface.draw(zoomBox);
            surface.setComposite(oldComposite);
        }

        // set anti-aliasing back to the old setting...
        surface.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAnti);

        return (System.currentTimeMillis() - startTime);
    }

    /**
     * Define and set the zoom box
     * @param drawnShape The box to use to define the zoom region
     */
    public void setShape(Shape drawnShape) {
        // we know it is a rectangle...
        zoomBox = (Rectangle2D) drawnShape;
    }

    /** 
     * After the zoom box is drawn, zoom the map to it and clear the zoom box.
     * @param evt The terminating event that occurred.
     */
    public void shapeCompleted(MouseEvent evt) {
        // Only after the Zoom Box has been completely drawn do we bother letting the navigation service act on it...
        if(zoomBox != null){
            // zoom in on our box...
            canvas.getMapRegion().zoomBox(zoomBox);
            // clean up...
            zoomBox = null;
            recDrawer = null;
        }
    }

    /**
     * Snap points are not supported.
     * @param pt A start or end point of the drawing.
     * @return The original point, unchanged.
     */
    public Point2D getSnapPoint(Point2D pt) {
        return pt;
    }

    /**
     * Set whether or not to display the standard resolution slider.
     * @param enable Whether or not to display the standard res slider.
     */
    public void setSliderEnabled(boolean enable){
        barEnabled = enable;
    }


    /**
     * Get whether or not the map navigation layer displays the standard resolution slider.
     * @return true if the map navigation layer displays the standard resolution slider.
     */
    public boolean getSliderEnabled() {
        return barEnabled;
    }

    /**
     * Set the number of ticks on the standard resolution slider
     * @param num The number of ticks to display on the sliding bar
     */
    public void setNumTicks(int num){
        slider.setNumTicks(num);
    }

    /*
     * The following section builds the graphical elements for the map navigation overlay
     */
    private void buildGUI() {
        // Start at the upper left corner of the canvas, and align
        // everything down the left hand side...
        int top = 3, left = 3;

        // dimensions of the panning NSEW dial...
        int width = 42, height = 42;

        // size of other elements and spacing relative to the pad...
        int zoomWidth = 22, zoomHeight = 20, spacing = 3;

        // Where to begin drawing the three zoom buttons.
        int zoomBoxY = top + height + spacing, zoomBoxX = spacing, zoomInY, zoomOutY;

        buttons = new ArrayList<SimpleButton>(5);
        final int arcW = 12, arcH = 12;   // corner radius for the rounded rect looks.

        // The panning dial button   /////////////////////////////////////////////////////////////
        SimpleButton dial = new PanningDial();

        // it is a circle outlining the panning area
        dial.setActiveArea(at.createTransformedShape(new Ellipse2D.Double(left, top, width, height)));

        // Element acts upon a mouseclick...
        dial.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent evt){
                PanningDial dial = ((PanningDial) evt.getSource());
                Rectangle2D dialBounds = dial.getBounds();

                // set the angle of the panning dial...
                dial.setAngle(Math.atan2(evt.getY()-dialBounds.getCenterY(), evt.getX()-dialBounds.getCenterX()));

                // Pan the map PAN_DELTA pixels in the direction the dial points...
                canvas.getMapRegion().pan((int)(PAN_DELTA * Math.cos(dial.getAngle())),
                        (int)(-PAN_DELTA * Math.sin(dial.getAngle())));
            }

            public void mouseExited(MouseEvent evt) {
                // when the mouse exits, bring the dial back to the default state...
                ((PanningDial)evt.getSource()).setAngle(0);
                super.mouseExited(evt);
            }
        });
        dial.addMouseMotionListener(new MouseAdapter(){
            public void mouseMoved(MouseEvent evt){
                // When the mouse moves, make the panning direction track the motion...
                PanningDial dial = ((PanningDial) evt.getSource());
                Rectangle2D dialBounds = dial.getBounds();
                dial.setAngle(Math.atan2(evt.getY()-dialBounds.getCenterY(), evt.getX()-dialBounds.getCenterX()));
            }
        });

        buttons.add(dial);

        // The zoom Box ///////////////////////////////////////////////////////////////////
        SimpleButton zbox = new SimpleButton();
        zbox.setActiveArea(at.createTransformedShape(new Rectangle2D.Double(zoomBoxX,
                zoomBoxY, zoomWidth, zoomHeight)));
        // Each button is placed zoomHeight + 1 below the previous one. With these sizes, the zoom
        // box starts at y = 3+42+3 = 48, zoom in at 69 and zoom out at 90, before the (7, 7)
        // shift.
        zoomInY = zoomBoxY + (zoomHeight + 1);  // some nominal amount of space between the bottons & zoom box

        zbox.setEnabledImage(Icons.getIcon("mapnav/zoombox_ena.png").getImage());
        zbox.setMouseOverImage(Icons.getIcon("mapnav/zoombox_ovr.png").getImage());
        zbox.setMouseDownImage(Icons.getIcon("mapnav/zoombox_dwn.png").getImage());
        /*
         * Clicking this button starts a RectangleDrawer, which lets the user drag out the zoom box;
         * the zoom itself happens in shapeCompleted.
         */
        zbox.addMouseListener(new MouseAdapter(){
            // Each click replaces any drawer already in progress. handleEvent routes events to the
            // drawer as long as this field is non-null.
            public void mouseClicked(MouseEvent evt){
                recDrawer = new RectangleDrawer(MapNavLayer.this);
            }
        });
        buttons.add(zbox);

        // The Zoom in button   //////////////////////////////////////////////////////
        SimpleButton rscout = new SimpleButton();
        rscout.setActiveArea(at.createTransformedShape(new Rectangle2D.Double(zoomBoxX,
                zoomInY, zoomWidth, zoomHeight)));
        zoomOutY = zoomInY + (zoomHeight + 1);  // some nominal amount of space between the botton and zoom box

        rscout.setEnabledImage(Icons.getIcon("mapnav/zoomin_ena.png").getImage());
        rscout.setMouseOverImage(Icons.getIcon("mapnav/zoomin_ovr.png").getImage());
        rscout.setMouseDownImage(Icons.getIcon("mapnav/zoomin_dwn.png").getImage());

        rscout.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent evt){
                canvas.getMapRegion().zoomIn();
            }
        });
        buttons.add(rscout);

        // The zoomout button   //////////////////////////////////////////////////////
        rscout = new SimpleButton();
        rscout.setActiveArea(at.createTransformedShape(new Rectangle2D.Double(zoomBoxX,
                zoomOutY, zoomWidth, zoomHeight)));
        // guiBottom is 111 here, so the button panel background below spans y 0 to 113 (height
        // 111-3+6-1) before the shift.
        int guiBottom = zoomOutY + (zoomHeight + 1);

        rscout.setEnabledImage(Icons.getIcon("mapnav/zoomout_ena.png").getImage());
        rscout.setMouseOverImage(Icons.getIcon("mapnav/zoomout_ovr.png").getImage());
        rscout.setMouseDownImage(Icons.getIcon("mapnav/zoomout_dwn.png").getImage());

        rscout.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent evt){
                canvas.getMapRegion().zoomOut();
            }
        });
        buttons.add(rscout);

        Shape slide = at.createTransformedShape(new RoundRectangle2D.Double(zoomBoxX - spacing, top - spacing,
                zoomWidth + 2 * spacing, guiBottom - top + 2 * spacing - 1, arcW, arcH));
        Shape dials = at.createTransformedShape(new RoundRectangle2D.Double(left - spacing, top - spacing,
                width + 2 * spacing, height + 2 * spacing, arcW, arcH));

        // Each shadow starts at the same corner as its panel but is about 2 px wider and taller.
        // Only a sliver shows at the right and bottom edges.
        Shape slideShadow = at.createTransformedShape(new RoundRectangle2D.Double(
                zoomBoxX - spacing, top - spacing, zoomWidth + 2 * spacing + 2, (guiBottom - top) + 2 * spacing+1,
                arcW, arcH));
        Shape dialsShadow = at.createTransformedShape(new RoundRectangle2D.Double(
                left-spacing, top-spacing, width+2*spacing+2, height+2*spacing+2, arcW, arcH));

        // Merge the button panel and the dial panel into a visual unit...
        guiBackground = new Area(slide);
        ((Area)guiBackground).add(new Area(dials));

        // Merge their shadows the same way
        guiBackgroundShadow = new Area(slideShadow);
        ((Area)guiBackgroundShadow).add(new Area(dialsShadow));
    }

    /*
     * Inner class - the vertical slide bar used for activating the zoom-to-slider function.
     */
    private class SlidingBar extends SimpleButton  {
        private Rectangle2D sliderBox; // The fill movable box within the slider
        /**
         * This is the fraction from the bottom of the bar, from 0 to 1.
         */
        private double position = 0.5;      // percent position within the slider bounds...
        private int discretePosition = 0;   // the nearest resolution that is turned on...

        /**
         * The default of two ticks applies until setNumTicks is called.
         */
        private int numTicks = 2;   // how many resolution levels does this bad boy reflect?
        private double tickSpacing = 2; // How much space should we create between each tick?

        /**
         * Draw the slider.
         * @param g The graphics context to use during rendering.
         */
        public void paint(Graphics2D g){
            // first step, nominally sub-divide our space into the number of ticks desired.
            for(int i = 0; i < numTicks; i++){
                int leftEdge = (int) getBounds().getMinX()+3;
                int rightEdge = (int) getBounds().getMaxX()-3;
                // Tick i is drawn (i+1)*(tickSpacing+1) px above the bottom edge, which is 3, 6,
                // 9... px with the default spacing of 2. The extra pixel leaves room for the white
                // highlight line under each blue one.
                int y = (int) (getBounds().getMaxY() - ((i+1) * tickSpacing) - (i+1)); // we leave extra space for the sliderBox
                g.setColor(ENABLED_BLUE);
                g.drawLine(leftEdge, y , rightEdge, y);
                g.setColor(Color.WHITE);
                g.drawLine(leftEdge, y +1, rightEdge, y +1);
            }

            // The box is centred vertically on the fractional position, measured upward from the
            // bottom edge. It is tickSpacing high.
            sliderBox = new Rectangle2D.Double(getBounds().getMinX()+1,
                    getBounds().getMaxY() - (getBounds().getHeight() * position) - (tickSpacing/2),
                    getBounds().getWidth() -2, tickSpacing);

            g.setPaint(new GradientPaint(
                    (float) (sliderBox.getMinX() + sliderBox.getWidth() / 2), (float) sliderBox.getMinY(),
                            new Color(1.0f, 1.0f, 1.0f, 1f),
                            (float) (sliderBox.getMinX() + sliderBox.getWidth() / 2),
                            (float) (sliderBox.getMinY() + sliderBox.getHeight() / 2),
                            new Color(1.0f, 1.0f, 1.0f, 0f),
                            true));
            g.fill(sliderBox);
            g.setColor(Color.WHITE);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g.draw(sliderBox);
        }

        /**
         * Set number of ticks to the given "tickVal"
         * @param tickVal The number of ticks to display when this slider is rendered.
         */
        public void setNumTicks(int tickVal) { numTicks=tickVal; }

        /**
         * Get the number of ticks
         * @return The number of ticks displayed on the slider bar
         */
        public int getNumTicks() { return numTicks; }

        /**
         * Set the percentage position within the slider bar.  This value is gotten directly from the range of motion
         * of the mouse pointer along the length of the slider bar geometry.
         * @param jog The floating point percentage between zero and one inclusive.
         */
        public void setPosition(double jog){ position=jog; }

        /**
         * Get the percentage position within the slider bar of the slider bar.  This positional value is gotten
         * directly from the range of motion of the mouse pointer along the length of the slider bar geometry.
         * @return The floating point percentage between zero and one inclusive.
         */
        public double getPosition(){ return position; }

        /**
         * Get the corresponding tick position along the slider bar geometry
         * @return The discrete tick index value corresponding to the current mouse position.
         */
        public int getDiscretePosition(){ return discretePosition; }

        /**
         * Set the position of the slider bar (its percentage position) with respect to the given tick position.
         * @param position The discrete tick index value.
         */
        public void setDiscretePosition(int position){
            // establish the percentage position of the given input tick...
            setPosition(((position + 1) * tickSpacing + (position + 1)) / getBounds().getHeight());
            discretePosition = position;
        }

        /**
         * Snap the percentage bar's position to the exact position of the closest tick...
         */
        public void snap() {
            // The search starts from tick 0. It moves up only while each next tick is strictly
            // closer, and stops at the first tick that is no closer or as soon as an exact match
            // is found.
            double bestPosition = (tickSpacing + 1) / getBounds().getHeight();
            double whereAmI ,bestJog = Math.abs(bestPosition - getPosition());
            int bestPos=0;

            for(int i=1; i<numTicks && bestJog>0; i++) {
               whereAmI= ((i+1)* tickSpacing + (i+1)) / getBounds().getHeight();
               if(Math.abs(whereAmI-getPosition())<bestJog) {
                  bestPosition=whereAmI;
                  bestJog=Math.abs(whereAmI-getPosition());
                  bestPos=i;
               } else break;
            }

            // set to the percentage position corresponding to the tick...
            setPosition(bestPosition);
            // The position and the tick index are updated together, so getPosition and
            // getDiscretePosition stay consistent.
            discretePosition=bestPos;
        }
    }


    /**
     * Inner-helper class for defining and drawing the Panning dial
     */
     private class PanningDial extends MapNavLayer.SimpleButton {
        private double angle = 0; // initial panning angle...    
        private final Shape arrows; // original panning arrows...    
        private final float arrowPadding = 0.90f;
        private final double snapTol = 0.2; // radians +/- that any angle will snap to a major point...

        // Multiples of pi.   0=East, Pi/2 = North, etc.
        private final double[] snapPoints = {0, Math.PI/4, Math.PI/2,
                3*Math.PI/4, -3*Math.PI/4, -Math.PI/2, -Math.PI/4};

        /**
         * Create a panning dial
         */
        public PanningDial(){
            super();
            // original shape of the arrows...
            Shape arrow = new GeneralPath();
            ((GeneralPath) arrow).moveTo(0, 13);
            ((GeneralPath) arrow).lineTo(3, 10);
            ((GeneralPath) arrow).lineTo(3, 16);
            ((GeneralPath) arrow).lineTo(0, 13);
            ((GeneralPath) arrow).closePath();

            Area stackedArrows = new Area(arrow);
            AffineTransform at = new AffineTransform();
            // add three rotated copies of the arrow so that four arrows point N,S,E,W...
            for(int i=0; i<3; i++){
               // Each copy is rotated a further quarter turn about (13, 13), which lies 10 px to
               // the right of the arrow's tip-side bounds and at its vertical middle. Together
               // with the original, the four triangles sit around that common centre.
               at.setToRotation((i+1)*Math.PI/2, arrow.getBounds2D().getMaxX()+10,
                    arrow.getBounds2D().getMinY()+arrow.getBounds2D().getHeight()/2);
               stackedArrows.add(new Area(at.createTransformedShape(arrow)));
            }

           arrows = stackedArrows;
        }

        /**
         * Paint the panning dial as a background circle with the four arrows rotated to the current angle.
         * @param g The graphics context to use during rendering.
         */
        public void paint(Graphics2D g) {
            g.setColor(Color.WHITE);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g.draw(getActiveArea());
            // add a little internal gradient to give some sense of depth to the panning dial...
            g.setPaint(new GradientPaint(
                    (float) (getBounds().getMinX()+getBounds().getWidth()/2),
                    (float) (getBounds().getMinY()+getBounds().getHeight()*.1428),
                    new Color(1.0f, 1.0f, 1.0f, .4f),
                    (float) (getBounds().getMinX()+getBounds().getWidth()/2),
                    (float) (getBounds().getMinY()+getBounds().getHeight()/2),
                    new Color(1.0f, 1.0f, 1.0f, 0f),
                    true));
            g.fill(getActiveArea());

            AffineTransform at = new AffineTransform();

            // we need to shift the dial to its actual onscreen bounds, and scale it to match
            // we scale after we shift...
            float arrowPad = 1-arrowPadding; // padding percentage around dial and arrows

            // Offsetting by half the padding (5% of each side for a 0.90 padding) keeps the scaled
            // arrows centred within 90% of the dial's bounds.
            at.translate(getBounds().getMinX()+getBounds().getWidth()*arrowPad/2,
                    getBounds().getMinY()+getBounds().getHeight()*arrowPad/2);
            // The scale factors are computed from the unrotated arrows' bounds. Every rotation
            // therefore draws the arrows at the same size.
            at.scale((getBounds().getWidth()*arrowPadding)/arrows.getBounds2D().getWidth(),
                    (getBounds().getHeight()*arrowPadding)/arrows.getBounds2D().getHeight());
            at.rotate(angle, arrows.getBounds2D().getCenterX(), arrows.getBounds2D().getCenterY());

            if(isMouseOver()) {
                g.setColor(MOUSEOVER_BLUE);
            } else
                g.setColor(ENABLED_BLUE);
            g.fill(at.createTransformedShape(arrows));
        }

        /**
         * Set the panning angle for this implementation of the dial compass rose.
         * @param angle The angle at which to leave the arrow pointing.
         */
        public void setAngle(double angle){
            // The first snap point within snapTol (0.2 rad) wins. For example, 0.7 falls within
            // Pi/4 ≈ 0.785 ± 0.2 and is stored as Pi/4. Any angle outside every window is kept as
            // given.
            for(double d : snapPoints)
                if(angle > (d - snapTol) && angle < (d + snapTol)) {
                    this.angle = d;
                    return;
                }

            // special check for angles too near Pi, which loops around 360 degs...
            if(angle > Math.PI - snapTol || angle < -Math.PI + snapTol) {
                this.angle = Math.PI;
                return;
            }
            this.angle = angle;
        }

        /**
         * Get the angle into which the arrow is pointing
         * @return The current panning angle in radians.
         */
        public double getAngle(){ return angle; }
    }


    /**
     * Internal helper class for drawing a simple two-state button.
     */
    private class SimpleButton {
        private Shape activeArea;       // The original area for the button.
        private Rectangle2D areaBounds; // cached bounds of the active area
        private Image enabledImage;
        private Image mouseOverImage;
        private Image mouseDownImage;
        private boolean mouseOver = false;
        private boolean mouseDown = false;
        private EventListenerList listenerList = new EventListenerList();

        public void paint(Graphics2D g) { paint(g, null); }

        public void paint(Graphics2D g, AffineTransform at) {
            if(isMouseOver()) {
                // create fade from top ...
                g.setPaint(new GradientPaint(
                        (float) (getBounds().getMinX()+getBounds().getWidth()/2),
                        (float) getBounds().getMinY(),
                        new Color(1.0f, 1.0f, 1.0f, 1f),
                        (float) (getBounds().getMinX()+getBounds().getWidth()/2),
                        (float) (getBounds().getMinY()+getBounds().getHeight()/2),
                        new Color(1.0f, 1.0f, 1.0f, 0f),
                        true));
                g.fill(getBounds());
            }

            // A button with no enabled image still gets the hover gradient, but no icon.
            if(getDisplayImage() == null) return;
            // When a transform is passed in, it is modified in place by the translate and scale
            // below.
            if(at == null) at = new AffineTransform();

            at.translate(getBounds().getMinX(), getBounds().getMinY());
            // The image is stretched to fill the button's bounds, whatever the image's own size. A
            // 44x40 image in a 22x20 box is drawn at half scale.
            at.scale(getBounds().getWidth()/getDisplayImage().getWidth(null),
                    getBounds().getHeight()/getDisplayImage().getHeight(null));

            g.drawImage(getDisplayImage(), at, null);
        }

        public Image getDisplayImage() {
            // Precedence is pressed, then hover, then enabled. A missing pressed or hover image
            // falls back to the next state down.
            Image img = enabledImage;
            if(mouseOver) if(mouseOverImage != null) img = mouseOverImage;
            if(mouseDown) if(mouseDownImage != null) img = mouseDownImage;
            return img;
        }

        public void setActiveArea(Shape activeArea) {
            this.activeArea = activeArea;
            // The bounds are computed once here and reused by every paint and drag calculation.
            // The active area must be set before the button is painted or hit-tested.
            areaBounds = activeArea.getBounds2D();
        }

        public Shape getActiveArea() { return activeArea; }
        public Rectangle2D getBounds() { return areaBounds; }

        public void setEnabledImage(Image enabledImage) { this.enabledImage = enabledImage; }
        public Image getEnabledImage() { return enabledImage; }

        public void setMouseOverImage(Image mouseOverImage) { this.mouseOverImage = mouseOverImage; }
        public Image getMouseOverImage() { return mouseOverImage; }

        public void setMouseDownImage(Image mouseDownImage) { this.mouseDownImage = mouseDownImage; }
        public Image getMouseDownImage() { return mouseDownImage; }
        
        /* Mouse operations...  */

        public void addMouseWheelListener(MouseWheelListener l) {
            listenerList.add(MouseWheelListener.class, l);
        }

        public void removeMouseWheelListener(MouseWheelListener l) {
            listenerList.remove(MouseWheelListener.class, l);
        }

        public void fireMouseWheelMoved(MouseWheelEvent evt) {
            // The source is replaced with the button, so listeners can cast getSource() to the
            // button type, as the dial listeners do. Note that the caller's event object itself is
            // changed.
            evt.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            // EventListenerList stores alternating class and listener entries. Walking backward in
            // steps of two notifies the most recently added listener first.
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseWheelListener.class) {
                    ((MouseWheelListener)listeners[i+1]).mouseWheelMoved(evt);
                }
            }
        }

        public void addMouseMotionListener(MouseMotionListener l) {
            listenerList.add(MouseMotionListener.class, l);
        }

        public void removeMouseMotionListener(MouseMotionListener l) {
            listenerList.remove(MouseMotionListener.class, l);
        }

        public void fireMouseMoved(MouseEvent evt) {
            evt.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseMotionListener.class) {
                    ((MouseMotionListener)listeners[i+1]).mouseMoved(evt);
                }
            }
        }

        public void fireMouseDragged(MouseEvent evt) {
            evt.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseMotionListener.class) {
                    ((MouseMotionListener)listeners[i+1]).mouseDragged(evt);
                }
            }
        }

        public void addMouseListener(MouseListener l) {
            listenerList.add(MouseListener.class, l);
        }

        public void removeMouseListener(MouseListener l) {
            listenerList.remove(MouseListener.class, l);
        }

        public void fireMouseClicked(MouseEvent evt) {
            evt.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseClicked(evt);
                }
            }
        }

        public void fireMouseEntered(MouseEvent evt) {
            evt.setSource(this);
            // The state is updated before notifying, so listeners and the next paint already see
            // the button as hovered.
            setMouseOver(true); // update before firing...
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseEntered(evt);
                }
            }
        }

        public void fireMouseExited(MouseEvent evt) {
            evt.setSource(this);
            setMouseOver(false);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseExited(evt);
                }
            }
        }

        public void fireMousePressed(MouseEvent evt) {
            evt.setSource(this);
            // The pressed state drives getDisplayImage. It is cleared only by fireMouseReleased on
            // this same button.
            setMouseDown(true);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mousePressed(evt);
                }
            }
        }

        public void fireMouseReleased(MouseEvent evt) {
            evt.setSource(this);
            setMouseDown(false);
            Object[] listeners = listenerList.getListenerList();
            for(int i = listeners.length-2; i>=0; i-=2) {
                if(listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseReleased(evt);
                }
            }
        }

        public void setMouseOver(boolean  mouseOver) { this.mouseOver = mouseOver; }
        public boolean isMouseOver() { return mouseOver; }

        public void setMouseDown(boolean mouseDown) { this.mouseDown = mouseDown; }
        public boolean isMouseDown() { return mouseDown; }
    }
}
