package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.spatial.NFEGeoObject;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.NFEMapCanvasConstants;
import oracle.spatial.network.nfe.vis.maps.core.DefaultSelectionManager;
import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.HoverableLayer;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.core.SelectableLayer;
import oracle.spatial.network.nfe.vis.maps.core.SelectionListener;
import oracle.spatial.network.nfe.vis.maps.graphics.AnimatedStroke;
import oracle.spatial.network.nfe.vis.maps.graphics.ShadowRenderer;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;
import oracle.spatial.network.nfe.vis.maps.util.RenderUtils;
import oracle.spatial.util.Logger;

/** 
 * 
 * This class contains the methods that all renderer classes 
 * should implement
 *
 */

public abstract class NFERenderer<V extends NFEGeoObject> extends BasicLayer
		implements SelectableLayer, HoverableLayer, ChangeListener {

	private static Logger logger = Logger.getLogger(NFERenderer.class.getName());
	private final static Rectangle2D EMPTY_RECT = new Rectangle2D.Double();

	protected class Tier {

		private int zOrder = 0;
		private String name = null;
		private BufferedImage image = null;
		private Thread renderingThread = null;

		public Tier(String tierName, int order) {
			this.name = tierName;
			this.zOrder = order;
		}

		public int getzOrder() {
			return zOrder;
		}

		public void setzOrder(int zOrder) {
			this.zOrder = zOrder;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the image
		 */
		public BufferedImage getImage() {
			return image;
		}

		/**
		 * @param image
		 *            the image to set
		 */
		public void setImage(BufferedImage image) {
			this.image = image;
		}
	}

	private double tolerance = Double.NaN;
	protected Map<String, V> geoObjects = null;
	protected List<Tier> tiers = null;
	protected AffineTransform lastViewportTransform = null;
	protected Rectangle2D lastDataWindow = null;
	protected Color hoverColor = null;
	protected Color hoverBorderColor = null;
	protected Stroke simpleStroke = null;
	protected Stroke hoverStroke = null;
	protected Color boundaryColor = null;
	protected AnimatedStroke animatedStroke = null;
	protected AnimatedStroke nontargetAnimatedStroke = null;
	protected Font textDefaultFont = null;
	protected Color textDefaultColor = null;
	protected DefaultSelectionManager<GeoObject> selectionManager = null;
	protected DefaultSelectionManager<GeoObject> hoverManager = null;
	protected boolean editable = false;
	protected float imageOpacityAlpha = 1.0f;
	protected List<ContextualMenuHandler> contextualMenuHandlerList = new ArrayList<ContextualMenuHandler>();
	protected PriorityBlockingQueue<Rectangle2D> refreshRegionQueue = null;

	protected class TierRenderingThread extends Thread {

		private Area area = null;
		private AffineTransform transform = null;
		private Graphics2D graphics = null;
		private NFERenderer<V> renderer = null;
		private NFERenderer<V>.Tier tier = null;

		public TierRenderingThread(NFERenderer<V> renderer, NFERenderer<V>.Tier tier,
				Area area, Graphics2D g, AffineTransform at) {

			this.renderer = renderer;
			this.area = area;
			this.graphics = g;
			this.transform = at;
			this.tier = tier;
		}

		public void run() {
			renderer.renderGeoObjects(tier, area, graphics, transform);
		}
	}

	/**
	 * Runs while the renderer is on a canvas, taking one region at a time from refreshRegionQueue and
	 * refreshing it on this thread. It stops once the renderer is taken off its canvas (see removed)
	 * or refreshRegionQueue becomes null; otherwise an interrupt just makes it wait again. It is a
	 * daemon thread, so it does not keep the program running.
	 */
	private Thread refreshRegionThread = new Thread() {
		public void run() {
			while (refreshRegionQueue != null && canvas != null) {
				try {

					Rectangle2D region = refreshRegionQueue.take();

					// An empty rectangle is the full-refresh marker that refreshAsync() enqueues;
					// any pending regions are dropped because the full refresh repaints the whole
					// data window anyway.
					if (region.isEmpty() == true) {
						// an empty region requests a full refresh
						refreshRegionQueue.clear();

						refresh();
					} else {
						refresh(region);
					}
				} catch (InterruptedException ie) {

					// do nothing, just loop again
				}
			}
		}
	};

	/**
	 * Creates the renderer and starts the thread that processes queued
	 * refresh regions
	 * 
	 * @param canvas
	 *           The canvas with the location the renderer will draw the spatial
	 *           data
	 */
	public NFERenderer(MapCanvas canvas) {
		super(canvas);

		hoverColor = new Color(255, 255, 0, 200);
		hoverBorderColor = Color.darkGray; // always just darkgray
		boundaryColor = Color.magenta; // always magenta
		simpleStroke = new BasicStroke(1f);
		hoverStroke = new BasicStroke(2f);
		animatedStroke = new AnimatedStroke(Color.magenta);
		animatedStroke.setDash(new float[] { 4.0f, 4.0f });
		animatedStroke.setWidth(2.0f);
		nontargetAnimatedStroke = new AnimatedStroke(Color.yellow);
		nontargetAnimatedStroke.setDash(new float[] { 4.0f, 4.0f });
		nontargetAnimatedStroke.setWidth(2.0f);
		textDefaultColor = Color.blue;
		textDefaultFont = new Font("Serif", Font.PLAIN, 12);
		geoObjects = new Hashtable<String, V>();
		selectionManager = new DefaultSelectionManager<GeoObject>(this);
		hoverManager = new DefaultSelectionManager<GeoObject>(this);
		tiers = new ArrayList<NFERenderer<V>.Tier>();

		// The queue orders regions by area, so the smallest pending region is taken first and a
		// full-refresh marker, with zero area, comes out ahead of every non-empty region. The area
		// difference is floored to an int, so for example areas of 10.4 and 10.0 give floor(0.4) =
		// 0 and count as equal.
		refreshRegionQueue = new PriorityBlockingQueue<Rectangle2D>(20,
				new Comparator<Rectangle2D>() {
					public int compare(Rectangle2D o1, Rectangle2D o2) {
						return (int) Math.floor(o1.getHeight() * o1.getWidth()
								- o2.getHeight() * o2.getWidth());
					}
				});

		// The thread is started here, after the queue it reads from has been created; starting it
		// earlier would let it see a null queue and exit at once.
		refreshRegionThread.setDaemon(true);
		refreshRegionThread.start();
	}

	/**
	 * Taken off its canvas, the renderer ends its refresh thread, so that the thread does not keep it.
	 */
	public void removed(Object parent) {
		super.removed(parent);
		if (canvas == null) {
			refreshRegionThread.interrupt();
			try {
				refreshRegionThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Put on a canvas again, the renderer starts its refresh thread again.
	 */
	public void added(Object parent) {
		super.added(parent);
		if (canvas != null && refreshRegionThread.isAlive() == false) {
			// a thread runs only once, so a new one runs the same loop
			refreshRegionThread = new Thread(refreshRegionThread);
			refreshRegionThread.setDaemon(true);
			refreshRegionThread.start();
		}
	}

	/**
	 * Get the screen tolerance
	 * 
	 */
	protected double getScreenTolerance() {
		return 3.0;
	}

	/**
	 * The data tolerance is worked out from a 5-pixel screen distance at the current zoom, and the
	 * result is also stored in the tolerance field. If the transform cannot be inverted it returns
	 * 0.
	 */
	public double getTolerance() {
		double result = 0.0;

		try {
			result = SpatialUtils.getDataSRSTolerance(canvas
					.getViewportTransform(), NFEMapCanvasConstants.DEFAULT_SCREEN_TOLERANCE);
			tolerance = result;
		} catch (NoninvertibleTransformException e) {
			logger
					.warn("Problem calculating tolerance relative to screen SRS");
			logger.warn(e);
			result = 0.0;
		}
		return result;
	}

	/**
	 * Utility method to find a named tier in the current tiers list
	 * 
	 * @return The tier or null if it was not found
	 */
	protected NFERenderer<V>.Tier findTier(String name) {
		Tier result = null;

		// Returns the first tier whose name matches; a null name or an empty tier list gives null.
		if (name != null && tiers != null && tiers.isEmpty() == false) {
			Iterator<Tier> it = tiers.iterator();

			while (result == null && it.hasNext()) {
				Tier currentTier = it.next();

				if (name.equals(currentTier.getName())) {
					result = currentTier;
				}
			}
		}
		return result;
	}

	/**
	 * Sorts tiers according to their zOrder. Used to figure out rendering
	 * order.
	 * 
	 */
	protected void sortTiers() {
		Comparator<Tier> comp = new Comparator<NFERenderer<V>.Tier>() {

			public int compare(Tier o1, Tier o2) {
				// Tiers are sorted in ascending zOrder; after sorting, the tier with the lowest
				// zOrder is drawn first and ends up underneath the others.
				return o1.getzOrder() - o2.getzOrder();
			}
		};

		Collections.sort(tiers, comp);
	}

	public void refresh() {
		Rectangle2D dataWindow = canvas.getMapRegion().getDataWindow();

		if (dataWindow != null && dataWindow.isEmpty() == false) {
			refresh(dataWindow);
		}
	}

	// Synchronized: after one region change the network renderer's loader thread and the refresh
	// thread both refresh, and two unsynchronized calls would shift the old tier images twice.
	public synchronized void refresh(Rectangle2D dataWindow) {
		Area refreshArea = new Area(dataWindow);
		BufferedImage bi = null;
		// A tier thread stopped part way leaves its area undrawn, so the whole window is drawn again.
		boolean prevImageUsed = !stopRenderingThreads();
		boolean rerenderExposedArea = true;
		boolean rerenderContainedToo = true;

		// Only the part of the new window not covered by the previous one is re-rendered, and the
		// old tier images are shifted into place for the rest. With both flags true, a window that
		// adds nothing new or fully contains the old one is re-rendered whole and the previous
		// images are discarded.
		if (prevImageUsed && lastDataWindow != null) {
			refreshArea.subtract(new Area(lastDataWindow));

			if ((refreshArea.isEmpty() && rerenderExposedArea)
					|| (dataWindow.contains(lastDataWindow) && rerenderContainedToo)) {
				// re-render the entire thing
				refreshArea = new Area(dataWindow);
				prevImageUsed = false;
			}
		}
		// Stored before the tiers are drawn, so the next call compares against this window even
		// while the tier threads are still running.
		lastDataWindow = dataWindow;

		AffineTransform viewportTransform = canvas.getViewportTransform();
		// The previous viewport transform is captured before it is replaced; it is needed to move
		// the old tier pixels from where they were drawn to where they belong now.
		AffineTransform preTransformFromCurrent = lastViewportTransform;
		lastViewportTransform = new AffineTransform(viewportTransform);

		for (NFERenderer<V>.Tier t : tiers) {
			Raster prevRasterSnapshot = null;

			bi = t.getImage();

			if (prevImageUsed && bi != null) {
				// A snapshot of the old pixels is taken before the image is cleared below, since
				// clearing would otherwise erase what is about to be reused.
				prevRasterSnapshot = bi.getData();
			}
			// The tier image is recreated whenever the canvas size changed, so a tier image always
			// matches the canvas size after this point.
			if (bi == null || canvas.getWidth() != bi.getWidth()
					|| canvas.getHeight() != bi.getHeight()) {
				bi = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
						BufferedImage.TYPE_INT_ARGB);
				t.setImage(bi);
			}

			Graphics2D g = bi.createGraphics();
			g.setBackground(new Color(0, 0, 0, 0));
			g.clearRect(0, 0, bi.getWidth(), bi.getHeight());
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					imageOpacityAlpha));

			if (prevImageUsed && prevRasterSnapshot != null) {
				AffineTransform preTransform = null;
				// The old pixels are mapped by inverse(old transform) followed by the new
				// transform, taking old screen positions back to data coordinates and then to new
				// screen positions. When the transform is unchanged or cannot be inverted, the old
				// image is only centred on the canvas; for example a 400-wide snapshot on a
				// 600-wide canvas shifts by (600 - 400) / 2 = 100 pixels.
				if (preTransformFromCurrent != null
						&& viewportTransform.equals(preTransformFromCurrent) == false) {
					try {
						preTransform = new AffineTransform(
								preTransformFromCurrent.createInverse());
						preTransform.preConcatenate(viewportTransform);
					} catch (NoninvertibleTransformException e) {
						// swallow
						preTransform = null;
					}
				}
				if (preTransform == null) {
					preTransform = AffineTransform.getTranslateInstance(
							(canvas.getWidth() - prevRasterSnapshot.getWidth()) / 2,
							(canvas.getHeight() - prevRasterSnapshot.getHeight()) / 2);
				}
				AffineTransformOp xformOp = new AffineTransformOp(
						preTransform, AffineTransformOp.TYPE_BILINEAR);
				xformOp.filter(prevRasterSnapshot, bi.getRaster());
			}

			// Each tier is drawn on its own thread into its own image using the Graphics2D created
			// above; refresh() returns without waiting, so render() may show a tier that is only
			// partly drawn.
			TierRenderingThread tierRenderingThread = new TierRenderingThread(
					this, t, refreshArea, g, viewportTransform);
			t.renderingThread = tierRenderingThread;
			tierRenderingThread.start();
		}
	}

	/**
	 * Interrupts the tier threads that are still drawing and waits for them to end.
	 * 
	 * @return true if any tier thread was still drawing
	 */
	private boolean stopRenderingThreads() {
		boolean stopped = false;
		for (Tier t : tiers) {
			Thread previous = t.renderingThread;
			if (previous != null && previous.isAlive()) {
				stopped = true;
				previous.interrupt();
				try {
					previous.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return stopped;
	}

	protected void renderTiers(Graphics2D g, AffineTransform preTransform) {
		AffineTransform originalCurrentTransform, preTransformFromCurrent = null;

		// The tier images were drawn with lastViewportTransform; when the current transform
		// differs, they are warped by inverse(last) then current so they line up with the map
		// until the next refresh finishes.
		if (lastViewportTransform != null
				&& preTransform.equals(lastViewportTransform) == false) {
			try {
				originalCurrentTransform = new AffineTransform(
						lastViewportTransform.createInverse());
				originalCurrentTransform.preConcatenate(preTransform);
				preTransformFromCurrent = originalCurrentTransform;
			} catch (NoninvertibleTransformException e) {
				// swallow
				preTransformFromCurrent = null;
			}
		}
		for (NFERenderer<V>.Tier t : tiers) {
			BufferedImage bi = t.getImage();

			if (bi != null) {
				// The fallback is computed from the first tier image found and then reused for
				// every tier, since the variable is no longer null after that.
				if (preTransformFromCurrent == null) {
					preTransformFromCurrent = AffineTransform
							.getTranslateInstance((canvas.getWidth() - bi
									.getWidth()) / 2,
									(canvas.getHeight() - bi.getHeight()) / 2);
				}
				g.drawImage(bi, preTransformFromCurrent, null);
			}
		}
	}

	protected void renderTier(NFERenderer<V>.Tier tier, Graphics2D g,
			AffineTransform preTransform) {

		BufferedImage bi = tier.getImage();
		MapCanvas layerCav = getCanvas();
		if (bi != null) {
			AffineTransform preTransformFromCurrent = null;

			// Same warp as renderTiers, but computed for a single tier and with its own centring
			// fallback based on this tier's image size.
			if (lastViewportTransform != null
					&& preTransform.equals(lastViewportTransform) == false) {
				try {
					preTransformFromCurrent = new AffineTransform(
							lastViewportTransform.createInverse());
					preTransformFromCurrent.preConcatenate(preTransform);
				} catch (NoninvertibleTransformException e) {
					// swallow
					preTransformFromCurrent = null;
				}
			}
			if (preTransformFromCurrent == null) {
				preTransformFromCurrent = AffineTransform
						.getTranslateInstance((layerCav.getWidth() - bi
								.getWidth()) / 2,
								(layerCav.getHeight() - bi.getHeight()) / 2);
			}
			g.drawImage(bi, preTransformFromCurrent, null);
		}
	}

	protected void renderHoveredObjects(Graphics2D g, AffineTransform at) {
		List<GeoObject> hoveredObjects = getHover();
		for (GeoObject obj : hoveredObjects) {
			renderHoveredObject((V) obj, g, at);
		}
	}

	protected void renderHoveredObject(V obj, Graphics2D g, AffineTransform at) {
		// Selected objects are skipped because they get the animated selection outline instead of
		// the hover highlight.
		if (obj.getLayer() == this && isSelected(obj) == false
				&& isVisible(obj) == true) {
			Drawable tmp = obj.getDrawable(at);
			while (tmp != null) {
				Shape shape = tmp.getShape();
				Point2D point = tmp.getPoint();

				if (shape != null) {
					renderHoveredShape(obj, shape, g, at);
				} else if (point != null) {
					renderHoveredPoint(point, g);
				}
				tmp = tmp.getNext();
			}
		}
	}

	protected void renderSelectedObjects(Graphics2D g, AffineTransform at) {
		// The animated stroke colour depends on whether this layer currently holds the
		// "targetLayer" tag, which setSelection adds and removes.
		boolean isTargetLayer = containsTag("targetLayer");
		List<GeoObject> selectedObjs = getSelection();
		for (GeoObject geoObj : selectedObjs) {
			V oracleObject = geoObjects.get(geoObj.getKey());
			if (oracleObject != null && isVisible(oracleObject) == true) {
				if (isTargetLayer) {
					g.setColor(boundaryColor);
					g.setStroke(animatedStroke.getStroke());
				} else {
					g.setColor(nontargetAnimatedStroke.getColor());
					g.setStroke(nontargetAnimatedStroke.getStroke());
				}
				Drawable tmp = oracleObject.getDrawable(at);
				if (tmp != null)
					tmp.draw(g);
			}
		}
	}

	/**
	 * Helper method to render the object being hovered on
	 * 
	 * @param shape
	 *            The shape used to draw the boundary
	 * @param g
	 *            The Graphic2D that holds the context for this operation
	 * @param at
	 *            The transform used to render this object
	 */
	@SuppressWarnings("unchecked")
	protected void renderHoveredShape(V geoObj, Shape shape, Graphics2D g,
			AffineTransform at) {

		MapCanvas layerCanvas = getCanvas();
		Rectangle2D shapeBounds = shape.getBounds2D();
		int shapeMinX = (int) shapeBounds.getMinX();
		int shapeMinY = (int) shapeBounds.getMinY();
		int shapeWidth = (int) shapeBounds.getWidth() + 1;
		int shapeHeight = (int) shapeBounds.getHeight() + 1;

		JGeometry geom = geoObj.getGeometry();
		int type = geom.getType();

		// figure out if the geometry fits within the canvas bounds
		int shiftAmountX = 0;
		// When the shape is wider than the canvas, the image is limited to canvas width and the
		// drawing is shifted by the overflow so the part that fits is kept. For example a
		// 1000-wide shape on an 800-wide canvas first gets shiftAmountX = 200.
		if (layerCanvas.getWidth() < (int) shapeBounds.getWidth())
			shiftAmountX = (int) shapeBounds.getWidth()
					- layerCanvas.getWidth();
		// A shape that runs past the right edge is pulled back by how far it overflows, so the
		// image position and the translation below stay in step.
		if (shapeMinX + shapeWidth > layerCanvas.getWidth())
			shiftAmountX -= shapeMinX + shapeWidth - layerCanvas.getWidth();

		int shiftAmountY = 0;
		if (layerCanvas.getHeight() < (int) shapeBounds.getHeight())
			shiftAmountY = (int) shapeBounds.getHeight()
					- layerCanvas.getHeight();
		if (shapeMinY + shapeHeight > layerCanvas.getHeight())
			shiftAmountY -= shapeMinY + shapeHeight - layerCanvas.getHeight();

		// determine what the dimensions of the bufferedImage should be. Don't
		// allow negative dimensions.
		int bufferedImageWidth = Math.min((int) shapeBounds.getWidth(),
				layerCanvas.getWidth());
		int bufferedImageHeight = Math.min((int) shapeBounds.getHeight(),
				layerCanvas.getHeight());
		// BufferedImage rejects zero or negative sizes, so a flat shape, such as a horizontal line
		// with height 0, still gets a 1-pixel image.
		if (bufferedImageWidth <= 0)
			bufferedImageWidth = 1;
		if (bufferedImageHeight <= 0)
			bufferedImageHeight = 1;

		// create the image we will render to initially, and the matching
		// graphics
		BufferedImage image = new BufferedImage(bufferedImageWidth,
				bufferedImageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D imageGraphic = image.createGraphics();

		// set the transform on the image graphic to translate the shape onto it
		imageGraphic.translate(-shapeMinX - shiftAmountX, -shapeMinY
				- shiftAmountY);

		if (type == JGeometry.GTYPE_POLYGON || type == JGeometry.GTYPE_MULTIPOLYGON) {
			imageGraphic.setColor(hoverColor);
			imageGraphic.fill(shape);

			imageGraphic.setColor(hoverBorderColor);
			imageGraphic.setStroke(hoverStroke);
			imageGraphic.draw(shape);
		} else if (type == JGeometry.GTYPE_CURVE || type == JGeometry.GTYPE_MULTICURVE) {
			// in case of a line, just paint a border.
			imageGraphic.setColor(hoverBorderColor);
			imageGraphic.setStroke(hoverStroke);
			imageGraphic.draw(shape);
		} else if (type == JGeometry.GTYPE_COLLECTION) {

			// need to separate points and lines or rings to get the coordinates
			// needed for rendering.
			GeneralPath linesPath = new GeneralPath();
			GeneralPath ringsPath = new GeneralPath();
			// A collection may mix lines and rings; lines are only outlined, while rings are
			// filled and then outlined so the border shows on top of the fill.
			ShapeUtil.extractLinesAndRings(shape, linesPath, ringsPath);

			// first fill, then draw, line straddles both, and we want it to
			// appear as boundary
			imageGraphic.setColor(hoverColor);
			imageGraphic.fill(ringsPath);

			imageGraphic.setColor(hoverBorderColor);
			imageGraphic.setStroke(hoverStroke);
			imageGraphic.draw(ringsPath);

			imageGraphic.setColor(hoverBorderColor);
			imageGraphic.setStroke(hoverStroke);
			imageGraphic.draw(linesPath);

			// extract the points from the shape in the collection
			JGeometry[] comps = geom.getElements();
			if (comps != null && comps.length > 0) {
				for (int comp = 0; comp < comps.length; ++comp) {
					if (comps[comp].getType() == JGeometry.GTYPE_POINT) {
						// find the new point position and render it.
						Point2D p = comps[comp].getJavaPoint();
						Point2D newP = (Point2D) p.clone();
						// The point is transformed into a copy, so the element's own point is not
						// changed.
						at.transform(p, newP);
						renderHoveredPoint(newP, imageGraphic);
					}
				}// for
			}

		} else if (type == JGeometry.GTYPE_MULTIPOINT) {

			// currentSegment can write up to six coordinates, so the buffer needs room for all of
			// them even though only the first pair is used.
			float[] tmpPoint = new float[6];
			PathIterator pi = shape.getPathIterator(null);
			while (!pi.isDone()) {
				int segType = pi.currentSegment(tmpPoint);

				switch (segType) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					Point2D point = new Point2D.Double(tmpPoint[0],
							tmpPoint[1]);
					renderHoveredPoint(point, imageGraphic);
					break;
				default:
					break;
				}
				pi.next();
			}
		}
		// get rid of the image graphics, we now have the image with our shape.
		// image graphic cannot be reused when rendering to other graphic
		// contexts (throws exception)
		imageGraphic.dispose();
		imageGraphic = null;
		// create the shadow for the images
		BufferedImage shadow = new ShadowRenderer().createShadow(image);
		// render them
		g.drawImage(shadow, (int) shapeBounds.getMinX() + shiftAmountX,
				(int) shapeBounds.getMinY() + shiftAmountY, null);
		g.drawImage(image, (int) shapeBounds.getMinX() + shiftAmountX,
				(int) shapeBounds.getMinY() + shiftAmountY, null);

		shadow = null;
		image = null;

	}

	/**
	 * Helper method to render the object being hovered on
	 * 
	 * @param point
	 *            Position of the point to draw
	 * @param g
	 *            The Graphics2D used to draw the point
	 */
	protected void renderHoveredPoint(Point2D point, Graphics2D g) {
		Color saveColor = g.getColor();
		// boundary
		g.setColor(hoverColor);
		// A 13-pixel circle centred on the point; 6.5 is half its diameter.
		g.fillOval((int) (point.getX() - 6.5), (int) (point.getY() - 6.5), 13,
				13);
		g.setColor(saveColor);
	}

	/**
	 * Renders the objects of a certain tier that lie within the given area
	 * 
	 * @param tier
	 *            The tier whose objects should be rendered
	 * @param area
	 *            The area in DataSRS to render
	 * @param g
	 *            The Graphics2D to be used during rendering
	 * @param preTransform
	 *            The transform used to translate between DataSRS and
	 *            ScreenSRS(mouse coordinates)
	 */
	protected void renderGeoObjects(Tier tier, Area area, Graphics2D g,
			AffineTransform preTransform) {

		if (g == null)
			throw new NullPointerException("graphics cannot be null");

		if (preTransform == null)
			throw new NullPointerException("transform cannot be null");

		if (area == null)
			throw new NullPointerException("area cannot be null");

		Collection<V> renderables = getGeoObjects(area);

		if (renderables == null || renderables.isEmpty() == true) {
			return;
		}

		// The area is in data coordinates, so it is turned into screen coordinates before being
		// used as the clip.
		Shape clipShape = preTransform.createTransformedShape(area);
		int percentage = 0;
		int complete = 0;
		int size = renderables.size();
		// Filling with a fully transparent colour under SRC_OVER leaves the pixels as they are;
		// the clearing of the image is done by clearRect in refresh().
		g.setColor(new Color(0, 0, 0, 0));
		g.fill(clipShape);
		Shape prevClip = g.getClip();
		// The clip keeps objects that only partly overlap the area from drawing over pixels that
		// were reused from the previous image.
		g.setClip(clipShape);

		// Checking for interruption lets a caller stop a tier thread part way through; the clip
		// set above is still restored after the loop ends.
		for (V renderableObject : renderables) {
			// Check if the thread has been interrupted
			if (Thread.interrupted() == true)
				break;

			// getGeoObjects returns objects for every tier, so each one is filtered here by tier
			// name before drawing.
			if (belongsToTier(renderableObject, tier.getName()) == true) {
				renderGeoObject(renderableObject, g, preTransform);
			}
			// The progress percentage is computed for each object; size is at least 1 here because
			// an empty collection returned early, so the division cannot be by zero.
			complete++;
			percentage = (100 * complete) / size;
		}
		g.setClip(prevClip);
	}

	/**
	 * Renders a GeoObject
	 * 
	 * @param geoObj
	 *            The GeoObject
	 * @param graphics
	 *            The Graphic2D to use
	 * @param preTransform
	 *            The transform to go from DataSRS to ScreenSRS(mouse
	 *            coordinates)
	 */
	protected void renderGeoObject(V geoObj, Graphics2D graphics,
			AffineTransform preTransform) {
		if (geoObj == null)
			throw new NullPointerException("geoObj cannot be null");

		if (geoObj.getLayer() == this) {
			Style style = getGeoObjectStyle(geoObj);

			if (style != null) {
				renderGeoObject(geoObj, style, graphics, preTransform);
			} else {
				logger.warn("Could not get a style for geoObj " + geoObj);
			}
		}
	}

	/**
	 * Renders a GeoObject
	 * 
	 * @param geoObj
	 *            The geoObject
	 * @param style
	 *            The style whose model is either of simple or multi-marker
	 *            marker style
	 * @param graphics
	 *            The Graphics2D used to render
	 * @param preTransform
	 *            The transform to go from DataSRS to ScreenSRS(mouse
	 *            coordinates)
	 */
	protected void renderGeoObject(V geoObj, Style style, Graphics2D graphics,
			AffineTransform preTransform) {

		if (geoObj == null)
			throw new NullPointerException("geoObj cannot be null");

		if (style == null)
			throw new NullPointerException("style cannot be null");

		if (graphics == null)
			throw new NullPointerException(
					"The Graphics2D instance cannot be null");

		if (preTransform == null)
			throw new NullPointerException(
					"The AffineTransform instance cannot be null");

		if (isVisible(geoObj) == false)
			return;

		Drawable tmp = geoObj.getDrawable(preTransform);
		JGeometry geom = geoObj.getGeometry();

		while (tmp != null) {
			if (tmp.isShape() == true) {
				try {
					style.apply(null, // label
							graphics, // graphics
							tmp.getShape(), // primary shape
							geom.getType(),
							null, // secondary geometry
							null, // area
							null, // color
							null, // textStyle
							null); // listener
				} catch (StyleNotApplicableException e) {
					logger.error(e);
				}
			} else {
				double rotationAngle = 0.0;
				// For an oriented point the orientation vector follows the point's own ordinates,
				// so with 2 dimensions the vector is at indexes 2 and 3. The y part is negated
				// because screen y grows downward, so a vector (1, 1) gives atan2(-1, 1), which is
				// -45 degrees.
				if (geom.isOrientedPoint() || geom.isOrientedMultiPoint()) {
					double[] origCoord = geom.getOrdinatesArray();
					int ordSize = geom.getDimensions();

					if (origCoord != null) {
						// The point orientation vector is found as the next
						// ordinates after the point's coordinates
						rotationAngle = Math.atan2(-origCoord[ordSize + 1],
								origCoord[ordSize]);
					}
				}

				RenderUtils.renderStyledPoint(graphics, style, tmp.getPoint(),
						rotationAngle);
			}
			tmp = tmp.getNext();
		}
	}

	protected boolean containsTag(String tag) {
		return containsTag(this, tag);
	}

	@SuppressWarnings("unchecked")
	protected boolean containsTag(Layer layer, String tag) {
		Collection tags = getCanvas().getLayerManager()
				.getTags(layer);
		return (tags != null && tags.contains(tag));
	}

	public float getImageOpacityAlpha() {
		return imageOpacityAlpha;
	}

	public void setImageOpacityAlpha(float imageOpacityAlpha) {
		this.imageOpacityAlpha = imageOpacityAlpha;
	}

	/* Contextual menu item methods */

	public void addContextualMenuHandler(ContextualMenuHandler listener) {
		contextualMenuHandlerList.add(listener);
	}

	public void removeContextualMenuHandler(ContextualMenuHandler listener) {
		contextualMenuHandlerList.remove(listener);
	}

	/**
	 * Renders a label for a GeoObject. This method can either be used for
	 * non-linestring geometry or linestring geometry depending on whether it is
	 * a simple point giving the rotation angle (which is unused for non
	 * linestring objects)
	 * 
	 * @param g
	 *            The Graphics
	 * @param labelVal
	 *            The label value
	 * @param labelFont
	 *            The label font
	 * @param labelColor
	 *            The label color
	 */
	protected void renderGeoObjLabel(Graphics2D g, AffineTransform transform,
			V geoObj, String labelVal, Font labelFont, Color labelColor) {
		if (labelVal != null && labelVal.isEmpty() == false) {

			// use the default values if none were set.
			if (labelFont == null)
				labelFont = textDefaultFont;
			if (labelColor == null)
				labelColor = textDefaultColor;

			Drawable label = geoObj.getDrawable(transform);
			StyleText labelStyle = new StyleText(labelFont, labelColor);

			double textPointX, textPointY, labelRotationAngle;
			textPointX = textPointY = -1;
			labelRotationAngle = 0.0;

			if (label.isShape() == true) {
				Shape labelShape = label.getShape();

				// The label anchor is placed 10 pixels up and left of the shape's bounding-box
				// centre.
				textPointX = labelShape.getBounds2D().getCenterX() - 10;
				textPointY = labelShape.getBounds2D().getCenterY() - 10;

				JGeometry geom = geoObj.getGeometry();
				double[] firstPt, lastPt;
				firstPt = geom.getFirstPoint();
				lastPt = geom.getLastPoint();
				double firstPtX, firstPtY, lastPtX, lastPtY, slopeX, slopeY;

				firstPtX = firstPt[0];
				firstPtY = firstPt[1];
				lastPtX = lastPt[0];
				lastPtY = lastPt[1];
				slopeX = slopeY = -1.0;

				// labels are rendered upside down with right end point first
				// othewise will be upright and left end point first
				if (firstPt[0] > lastPt[0]) {
					slopeX = firstPtX - lastPtX;
					slopeY = firstPtY - lastPtY;
				} else {
					slopeX = lastPtX - firstPtX;
					slopeY = lastPtY - firstPtY;
				}

				// negation of slopeY helps in correcting the direction in which
				// atan2 should consider its angle (cartesian vs screen
				// vertical)
				labelRotationAngle = Math.atan2(-1 * slopeY, slopeX);
			} else {
				Style geoObjStyle = getGeoObjectStyle(geoObj);
				if (geoObjStyle != null && geoObjStyle.getModel() instanceof MarkerStyleModel) {
					MarkerStyleModel markerStyleModel = (MarkerStyleModel) geoObjStyle
							.getModel();
					double markerHeight = 0.0;

					// The label is raised above the marker: by a fixed 20 pixels for this marker
					// type, otherwise by half the marker height.
					if (markerStyleModel.getMarkerType() == MarkerStyleModel.MARKER_IMAGE) {
						markerHeight = 20.0;
					} else {
						markerHeight = markerStyleModel.getMarkerHeight() / 2.0;
					}

					textPointX = label.getPoint().getX() - 10;
					textPointY = label.getPoint().getY() - markerHeight - 10;
				}
			}

			try {
				labelStyle.apply(g, (float) textPointX, (float) textPointY,
						LabelingHints.VALUE_LINE_VALIGN_BOTTOM,
						labelRotationAngle, 0, labelVal, null);
			} catch (StyleNotApplicableException e) {
				logger
						.warn("Problem rendering label for GeoObject "
								+ geoObj.getKey());
				logger.warn(e);
			}
		}
	}

	/* Abstract Rendering Methods */

	public V getGeoObject(String id) {
		return geoObjects.get(id);
	}

	/**
	 * Looks up the candidate geo objects near a given position.
	 * 
	 * @param viewPtSRS
	 *            The position expressed in DataSRS
	 * @param tolerance
	 *            Used for returning a hit test at specified threshold distance
	 * @return Collection of the given geo objects within the range
	 */
	protected abstract Collection<V> getGeoObjects(Point2D viewPtSRS,
			int tolerance);

	/**
	 * Looks up the geo objects within a given bounding box.
	 * 
	 * @param bboxSRS
	 *            The bounding box expressed in DataSRS
	 * @return Collection of the geo objects within the bounding box
	 */
	protected abstract Collection<V> getGeoObjects(Rectangle2D bboxSRS);

	/**
	 * Looks up the geo objects within a given area.
	 * 
	 * @param area
	 *            The area expressed in DataSRS
	 * @return Collection of the geo objects within the area
	 */
	protected abstract Collection<V> getGeoObjects(Area area);

	/**
	 * Obtains the style information (e.g. color/linestyle/etc.) for a
	 * geo object
	 * 
	 * @param geoObj
	 *            The geo object in question
	 * @return The geo object style to use to render this object (can be null)
	 */
	protected abstract Style getGeoObjectStyle(V geoObj);

	/**
	 * Determines whether an object belongs to a tier. Tiers determine the
	 * rendering order of their objects.
	 * 
	 * @param o
	 *            The object in question
	 * @param tierName
	 *            The tier name that will be checked
	 * @return flag determining whether the object belongs to the respective
	 *         tier
	 */
	protected abstract boolean belongsToTier(V o, String tierName);

	/**
	 * Determines whether a geo object should be rendered
	 * 
	 * @param geoObj
	 *            The geo object in question
	 * @return Returns a boolean value to represent the visibility status
	 */
	protected abstract boolean isVisible(V geoObj);

	/* Select/Hover Methods */

	/**
	 * Returns true if the specified spatial feature has been selected on the
	 * current map view's canvas
	 * 
	 * @param obj
	 *            the spatial feature who's selection status is being tested
	 * @return the selection status of the spatial feature
	 */

	public boolean isSelected(GeoObject obj) {
		return selectionManager.isSelected(obj);
	}

	/**
	 * Clears the current selection set and removes the target layer tag from
	 * this layer
	 * 
	 * @return true if the selection set has changed false if no change was made
	 */
	@SuppressWarnings("unchecked")
	public boolean clearSelection() {
		// Assumes this is single target layer.
		canvas.getLayerManager().untag(this,
				"targetLayer");
		return selectionManager.clear();
	}

	/**
	 * Returns the size of the current selection set for this map view's canvas
	 * 
	 * @return the size of the current selection set
	 */

	public int numSelected() {
		return selectionManager.size();
	}

	/**
	 * Returns a list of the spatial features currently selected for this map
	 * canvas
	 * 
	 * @return the list of the spatial features currently selected on this image
	 *         map
	 */

	public List<GeoObject> getSelection() {
		return selectionManager.getSelection();
	}

	/**
	 * Returns a list of the spatial features excluding the given object,
	 * currently selected for this map canvas
	 * 
	 * @param obj
	 *            the GeoObject being excluded
	 * @return the list of the spatial features currently selected on this image
	 *         map (except the given object)
	 */
	public List<GeoObject> getSelection(GeoObject obj) {
		return selectionManager.getSelection(obj);
	}

	/**
	 * Sets the current selection set to be the (non-null) list of
	 * GeoObjects.
	 * 
	 * @param selection
	 *            the non-null list of spatial features which will become
	 *            the new selection set
	 * @return true if the selection set has changed false if no change was made
	 */
	@SuppressWarnings("unchecked")
	public boolean setSelection(List<GeoObject> selection) {
		boolean result = false;

		result = selectionManager.setSelection(selection);

		// Assumes this is single target layer.
		if (result == true && selection.isEmpty() == false) {
			canvas.getLayerManager().tag(this,
					"targetLayer");
		} else if (this.numSelected() == 0) {
			canvas.getLayerManager().untag(this,
					"targetLayer");
		}

		return result;
	}

	/**
	 * Adds all the spatial features on the specified ArrayList to current
	 * selection set for this map view's canvas
	 * 
	 * @param selection
	 *            the non-null list of spatial features which will be added to
	 *            the selection set
	 * @return true if the selection set has changed false if no change was made
	 */

	public boolean select(List<GeoObject> selection) {
		return selectionManager.select(selection);
	}

	/**
	 * Removes the specified spatial features from the current selection set, if
	 * they exist on the current map view's canvas
	 * 
	 * @param selection
	 *            the list of spatial features to be removed from the selection
	 *            set
	 * @return true if the feature has been removed false if no change was made
	 */

	public boolean unselect(List<GeoObject> selection) {
		return selectionManager.unselect(selection);
	}

	/**
	 * Adds a new selection listener to this layer
	 * 
	 * @param l
	 *            the listener to be added
	 */
	public void addSelectionListener(SelectionListener l) {
		selectionManager.addSelectionListener(l);
	}

	/**
	 * Removes an existing selection listener from this layer
	 * 
	 * @param l
	 *            the listener to be removed
	 */
	public void removeSelectionListener(SelectionListener l) {
		selectionManager.removeSelectionListener(l);
	}

	public void stateChanged(ChangeEvent arg0) {
		mapRegionChanged(null);
	}

	/******************************** Hover Methods ********************************/

	public boolean setHover(List<GeoObject> hover) {
		return hoverManager.setSelection(hover);
	}

	public boolean clearHover() {
		return hoverManager.clear();
	}

	public List<GeoObject> getHover() {
		return hoverManager.getSelection();
	}

	public boolean isHover(GeoObject obj) {
		return hoverManager.isSelected(obj);
	}

	public int numHovered() {
		return hoverManager.size();
	}

	/**
	 * Returns the point on a given line segment closest to a specified point
	 * 
	 * @param geoObjKey
	 *            the key of the GeoObject
	 * @param refPoint
	 *            a reference point
	 * @param tolerance
	 *            tolerance value that defines the distance range inclusive for
	 *            GeoObject inclusion
	 * @return a JGeometrySegmentPoint instance representing the location along
	 *         a segment that is closest to the refPoint
	 */
	public JGeometrySegmentPoint getSnapPoint(Object geoObjKey,
			Point2D refPoint, double tolerance) {
		V geoObj = geoObjects.get(geoObjKey);
		JGeometrySegmentPoint result = null;

		if (geoObj != null) {
			JGeometry geom = geoObj.getGeometry();

			if (geom.getType() == JGeometry.GTYPE_POINT) {
				JGeometrySegment segPtnt = new JGeometrySegment();
				segPtnt.setElementIndex(0);
				segPtnt.setSegmentIndex(0);
				segPtnt.setSubElementIndex(0);
				segPtnt.setSegmentType(JGeometrySegment.POINT_TYPE);
				result = new JGeometrySegmentPoint();
				result.setSegment(segPtnt);
				result.setPoint(geom.getJavaPoint());
			} else {
				result = SpatialUtils.getLineSegmentPoint(geoObj.getGeometry(),
						refPoint, tolerance);
			}
		}
		return result;
	}

	/* Layer Methods */

	public Rectangle2D getFullExtent() {
		return getDataMBR();
	}

	public void clear() {
		geoObjects.clear();
		mapRegionChanged(null);
	}

	/**
	 * Invoked when something happens on the rendering canvas.
	 * 
	 * @param event
	 *            The event that occured
	 */

	public boolean handleEvent(EventObject event) {
		boolean result = true;

		// The hover is cleared when the mouse leaves the canvas, so a highlight is not left
		// behind.
		if (isVisible() == true
				&& // clear hover when the mouse leaves the canvas
				event instanceof MouseEvent && ((MouseEvent) event).getID() == MouseEvent.MOUSE_EXITED) {
			clearHover();
		}

		JPopupMenu pMenu = canvas.getPopupMenu();

		// Without a popup menu there is nothing for the handlers to fill in, so the event is
		// reported as handled.
		if (pMenu == null)
			return true;

		if ((event instanceof MouseEvent) == true
				&& (event instanceof MouseWheelEvent) == false) {
			MouseEvent mEvent = (MouseEvent) event;
			// Wheel events are left out; for other mouse events the objects exactly under the
			// cursor are passed to each handler, and this may be null when nothing is hit.
			List<GeoObject> objects = this.hitTest(mEvent.getX(), mEvent.getY(),
					0);

			for (ContextualMenuHandler menuHandler : contextualMenuHandlerList) {
				menuHandler.handleMenu(pMenu, objects);
			}
		}

		return result;
	}

	/**
	 * Advances both animated strokes so the dashed selection outlines move between frames.
	 */
	public void update(long millis) {
		animatedStroke.update(millis);
		nontargetAnimatedStroke.update(millis);
	}

	/* HitTest Methods Below */

	public Rectangle2D getDataMBR() {
		Rectangle2D result = null;

		// The result starts from the first object's MBR and every other object's MBR is added to
		// it; with no objects an empty rectangle at (0, 0) is returned.
		for (NFEGeoObject geoObj : geoObjects.values()) {
			if (result == null) {
				result = new Rectangle2D.Double();
				result.setRect(geoObj.getMBR());
			} else {
				result.add(geoObj.getMBR());
			}
		}
		return result == null ? new Rectangle2D.Double() : result;
	}

	public GeoObject[] getObjects() {
		GeoObject objects[] = new GeoObject[geoObjects.size()];

		return geoObjects.values().toArray(objects);
	}

	public V getObject(Object key) {
		return geoObjects.get(key);
	}

	/**
	 * Returns null rather than an empty list when nothing is hit or the viewport transform cannot
	 * be inverted.
	 */
	public List<GeoObject> hitTest(int view_x, int view_y, int distance) {
		ArrayList<GeoObject> result = null;
		AffineTransform transform = null;

		try {
			transform = getCanvas().getViewportTransform().createInverse();

			Point2D.Double dataSRSPosition = new Point2D.Double();

			// This transformation gives us the actual coordinate in the data
			// SRS
			transform.transform(new Point2D.Double(view_x, view_y),
					dataSRSPosition);

			Collection<V> collection = getGeoObjects(dataSRSPosition, distance);

			if (collection != null && collection.isEmpty() == false) {
				result = new ArrayList<GeoObject>(collection);
			}
		} catch (NoninvertibleTransformException e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Returns the GeoObjects within the data SRS bounds of the given
	 * rectangle
	 * 
	 * @param rect
	 *            Provides the bounding box (in screen coordinates)
	 * @return the list of GeoObjects.
	 */
	public List<GeoObject> hitTest(Rectangle2D rect, int distance) {
		ArrayList<GeoObject> result = null;
		AffineTransform transform = null;

		try {
			transform = getCanvas().getViewportTransform().createInverse();

			// The screen rectangle is mapped into data coordinates and its bounding box is
			// queried, so a rotated viewport can return objects slightly outside the rectangle.
			Shape dataSRSRect = transform.createTransformedShape(rect);
			Rectangle2D dataSRSRectBounds = dataSRSRect.getBounds2D();
			Collection<V> collection = getGeoObjects(dataSRSRectBounds);

			if (collection != null && collection.isEmpty() == false) {
				result = new ArrayList<GeoObject>(collection);
			}
		} catch (NoninvertibleTransformException e) {
			logger.error(e);
		}
		return result;
	}

	public void mapRegionChanged(MapRegionEvent event) {
		// Refreshes are queued only when the canvas is showing, has a non-zero size and this layer
		// is visible; a zero-size canvas would otherwise lead to images that cannot be created.
		if (canvas != null && canvas.isVisible() && canvas.getWidth() > 0
				&& canvas.getHeight() > 0 && isVisible()) {
			Rectangle2D dataWindow = canvas.getMapRegion().getDataWindow();

			if (dataWindow != null && dataWindow.isEmpty() == false) {
				// Async refresh
				refreshAsync(dataWindow);
			}
		}
	}

	public long render(Graphics2D dc) {

		long start = System.currentTimeMillis();
		// The same viewport transform is used for the tiers, hover and selection, so all three
		// line up within a single frame.
		AffineTransform viewportTransform = getCanvas().getViewportTransform();
		renderTiers(dc, viewportTransform);

		// render hovered object
		if (numHovered() > 0) {
			renderHoveredObjects(dc, viewportTransform);
		}

		// render selected objects with animated stroke
		if (numSelected() > 0) {
			renderSelectedObjects(dc, viewportTransform);
		}

		return (System.currentTimeMillis() - start);
	}

	protected void refreshAsync() {
		// EMPTY_RECT is shared; it must never be changed, because the refresh thread treats any
		// empty rectangle as a request for a full refresh.
		refreshRegionQueue.add(EMPTY_RECT);
	}

	protected void refreshAsync(Rectangle2D region) {

		// A region with zero width and height (a single point) would draw nothing, so it is grown
		// to a square of twice the data tolerance centred on the point. The region passed in is
		// changed in place.
		if (region.getWidth() == 0.0 && region.getHeight() == 0.0) {
			double tolerance = 0.0D;

			// a zero-sized region is grown by the data SRS tolerance
			try {
				tolerance = SpatialUtils.getDataSRSTolerance(canvas
						.getViewportTransform(), NFEMapCanvasConstants.DEFAULT_SCREEN_TOLERANCE);
			} catch (NoninvertibleTransformException e) {
			}
			region.setRect(new Rectangle2D.Double(region.getX() - tolerance,
					region.getY() - tolerance, tolerance * 2.0D,
					tolerance * 2.0D));
		}
		refreshRegionQueue.add(region);
	}

}
