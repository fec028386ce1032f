package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import oracle.spatial.network.nfe.NFEExample;
import oracle.spatial.network.nfe.io.jdbc.StandInDatabase;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEFeatureLayerRenderer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFENetworkRenderer;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;

/**
 * The README's steps, headless: the database stand-in, the example's model, and the editor opened on
 * it, its canvas 800x600 pixels and drawn. Mouse and key events go to the canvas on the event thread.
 */
public class ExampleEditor implements AutoCloseable {

	static {
		// Headless mode has to be set before the AWT toolkit is first used, so it is set in the
		// static initializer of the class every test goes through.
		System.setProperty("java.awt.headless", "true");
	}

	public final StandInDatabase db;
	public final NFEModel model;
	public final NFEEditor editor;
	public final MapCanvas canvas;
	/**
	 * Only the instance that started the database closes it. Editors made with open share it.
	 */
	private final boolean ownsDatabase;

	/** Starts the database stand-in, runs the example and opens the editor on its model. */
	public ExampleEditor() throws Exception {
		this(new StandInDatabase(), true, "EXAMPLE");
	}

	private ExampleEditor(StandInDatabase db, boolean runExample, String modelName) throws Exception {
		this.db = db;
		this.ownsDatabase = runExample;
		if (runExample) {
			// The example builds its model in the database on the port it is given.
			NFEExample.main(new String[] {"localhost", db.getDataSource().getConnectionData().getPort(), "NFE", "nfe", "nfe"});
		}
		model = NFEEditor.load(db.getProvider(), modelName);
		NFEEditor[] opened = new NFEEditor[1];
		// The editor is created and sized on the event thread. invokeAndWait returns only after
		// that, and the array carries the editor out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new NFEEditor(model);
			opened[0].getCanvas().setSize(800, 600);
		});
		editor = opened[0];
		canvas = editor.getCanvas();
		// the network is drawn once the window fits the canvas and the renderers have refreshed
		waitFor(() -> drawn(10.005, 50.002, Color.red));
	}

	/** Opens the editor again on a model of the same database, loading it anew. */
	public ExampleEditor open(String modelName) throws Exception {
		return new ExampleEditor(db, false, modelName);
	}

	/** The renderer of the feature layer of that name. */
	public NFEFeatureLayerRenderer renderer(String layer) {
		// Feature layer renderers are found by their tag; the result is null when no layer has
		// that name.
		for (Layer l : canvas.getLayerManager().filterSetByTags(new String[] {NFEMapCanvasConstants.TAG_FEATURE_LAYER})) {
			if (((NFEFeatureLayerRenderer)l).getFeatureLayer().getName().equals(layer)) {
				return (NFEFeatureLayerRenderer)l;
			}
		}
		return null;
	}

	public NFENetworkRenderer network() {
		return (NFENetworkRenderer)canvas.getLayerManager().getLayerByTag(NFEMapCanvasConstants.TAG_NETWORK_LAYER);
	}

	/** The features of the layer of that name with an element at the point of the map. */
	public Set<NFEFeature> featuresAt(String layer, double x, double y) {
		Set<NFEFeature> features = new HashSet<NFEFeature>();
		// Searches within 0.00001 map units of the point, in that layer only; a null result counts
		// as no features.
		Collection<NFEFeatureElement> elements = model.getSpatialModel().getFeatureElements(new Point2D.Double(x, y), 0.00001,
				model.getFeatureLayer(layer).getId());
		for (NFEFeatureElement element : elements == null ? new HashSet<NFEFeatureElement>() : elements) {
			features.add(element.getFeature());
		}
		return features;
	}

	/** The model's nodes, links and features, each on a line, in a fixed order. */
	public String state() {
		// The TreeSet sorts the lines, so the same model gives the same string whatever order its
		// collections come in.
		Set<String> lines = new TreeSet<String>();
		for (NFENetworkElement element : model.getNetwork().getNodes()) {
			lines.add(element.getKey() + " " + Arrays.toString(element.getGeometry().getPoint()));
		}
		for (NFENetworkElement element : model.getNetwork().getLinks()) {
			lines.add(element.getKey() + " " + Arrays.toString(element.getGeometry().getOrdinatesArray()));
		}
		for (NFEFeatureLayer layer : model.getFeatureLayers()) {
			for (NFEFeature feature : layer.getFeatures()) {
				for (NFEFeatureElement element : feature.getFeatureElements()) {
					lines.add(layer.getName() + " " + feature.getId() + " " + element.getType() + " "
							+ element.getNetworkElement().getKey() + " " + element.getStartPercentage() + " " + element.getEndPercentage());
				}
			}
		}
		return String.join("\n", lines);
	}

	/** The screen point of a point of the map. */
	public Point at(double x, double y) {
		Point2D p = canvas.getViewportTransform().transform(new Point2D.Double(x, y), null);
		// Rounded to the nearest pixel, so a point mapped back can be off by up to half a pixel.
		return new Point((int)Math.round(p.getX()), (int)Math.round(p.getY()));
	}

	/** Presses the tool bar button of that name. */
	public void press(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : editor.toolBar.getComponents()) {
				// Every button with that text is clicked, and nothing happens if none has it.
				if (c instanceof AbstractButton && button.equals(((AbstractButton)c).getText())) {
					((AbstractButton)c).doClick();
				}
			}
		});
	}

	/** Chooses the feature class of that name for the add tools. */
	public void choose(String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < editor.featureClasses.getItemCount(); i++) {
				if (editor.featureClasses.getItemAt(i).getName().equals(name)) {
					editor.featureClasses.setSelectedIndex(i);
				}
			}
		});
	}

	public void move(Point p) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, p, 0, MouseEvent.NOBUTTON, 0);
	}

	/** Moves onto the point and clicks it with the left button. */
	public void click(Point p) throws Exception {
		// The move comes first so the tools see the pointer over the point, as they would with a
		// real mouse.
		move(p);
		// Only the press carries the button-down mask; release and click don't.
		mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1);
		mouse(MouseEvent.MOUSE_RELEASED, p, 0, MouseEvent.BUTTON1, 1);
		mouse(MouseEvent.MOUSE_CLICKED, p, 0, MouseEvent.BUTTON1, 1);
	}

	/** Presses the left button on one point and drags to the other, releasing there unless told not to. */
	public void drag(Point from, Point to, boolean release) throws Exception {
		move(from);
		mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1);
		// Five drag events at i/5 of the way. The last lands exactly on the end: from x 100 to 160
		// they are 112, 124, 136, 148, 160.
		for (int i = 1; i <= 5; i++) {
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5),
					InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, 0);
		}
		// Without a release the drag stays open, so a key can be sent before it ends.
		if (release) {
			mouse(MouseEvent.MOUSE_RELEASED, to, 0, MouseEvent.BUTTON1, 1);
		}
	}

	public void release(Point p) throws Exception {
		mouse(MouseEvent.MOUSE_RELEASED, p, 0, MouseEvent.BUTTON1, 1);
	}

	/** Turns the wheel over the point; a negative rotation is away from the user. */
	public void wheel(Point p, int rotation) throws Exception {
		// Unit scrolling, three units a notch.
		dispatch(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x, p.y, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
	}

	/**
	 * Presses and releases a key. Without a window the canvas never has the focus, so the key events
	 * go straight to its key listeners, as AWT hands them on to the focused canvas.
	 */
	public void key(int code) throws Exception {
		KeyEvent pressed = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		KeyEvent released = new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		// Waits until the progress layer would pass the key press on.
		waitFor(() -> canvas.getProgressIndicator().handleEvent(pressed));
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener listener : canvas.getKeyListeners()) {
				listener.keyPressed(pressed);
				listener.keyReleased(released);
			}
		});
	}

	private void mouse(int id, Point p, int modifiers, int button, int clicks) throws Exception {
		dispatch(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, button));
	}

	/**
	 * Dispatches an event once the map has loaded what it shows: while it loads, the progress layer
	 * keeps events from the tools (it passes on an event only then).
	 */
	private void dispatch(java.awt.AWTEvent event) throws Exception {
		waitFor(() -> canvas.getProgressIndicator().handleEvent(event));
		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(event));
	}

	/** The canvas painted as the window would show it. */
	public BufferedImage paint() throws Exception {
		// The image is the canvas's size, so screen points from at index it directly.
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			canvas.paint(g);
			g.dispose();
		});
		return image;
	}

	/** True if a pixel of about that colour is painted within two pixels of the point of the map. */
	public boolean drawn(double x, double y, Color color) {
		try {
			BufferedImage image = paint();
			Point p = at(x, y);
			// A 5x5 square centred on the point, two pixels each way.
			return drawn(image, p.x - 2, p.y - 2, 5, 5, color);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True if a pixel of about that colour is in the rectangle of the image. */
	public static boolean drawn(BufferedImage image, int x, int y, int w, int h, Color color) {
		// The square is clipped to the image, so one lying partly off the canvas is searched only
		// where it overlaps.
		for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + w); i++) {
			for (int j = Math.max(0, y); j < Math.min(image.getHeight(), y + h); j++) {
				Color c = new Color(image.getRGB(i, j));
				// The summed channel difference must stay below 60: (200, 10, 10) against pure red
				// differs by 55 + 10 + 10 = 75 and does not count.
				if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
						+ Math.abs(c.getBlue() - color.getBlue()) < 60) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits up to ten seconds for the condition (the map refreshes on its own threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms; after 10000 ms the condition fails as an assertion.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	@Override
	public void close() {
		if (ownsDatabase) {
			db.close();
		}
	}
}
