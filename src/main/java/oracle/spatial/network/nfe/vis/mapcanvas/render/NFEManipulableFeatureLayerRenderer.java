/*
 * Lets the user drag one selected feature element on the map, either moving it (possibly onto
 * another network element) or pulling one end of a line along its host link. The ManipulableLayer
 * methods work as a sequence. getManipulableGeoObjects, getHandlePoints, getSnapPoint and
 * getApplicableTransformation pick the target and the kind of drag. startManipulation then opens a
 * session under a fresh id, and manipulate and finishManipulation can only act on an id that is
 * still in the session map. Each manipulate call updates the session's positions, destination
 * element and changed geometry, which the session's preview draws. finishManipulation writes the
 * positions into the feature element inside one undo block, and cancelManipulation drops the
 * session.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.Manipulation;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulationPreview;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.util.RenderUtils;

public class NFEManipulableFeatureLayerRenderer 
             extends NFEFeatureLayerRenderer 
             implements ManipulableLayer {
  /**
   * Last issued session id. startManipulation pre-increments it, so the first id is 1 and -1 can
   * signal that no session was started.
   */
  private long manIdCount = 0L;
  /**
   * Open sessions by id. Entries are removed only by cancelManipulation, so a session stays here
   * after finishManipulation.
   */
  private Map<Long, ManipulateSession> manSessionMap = null;
   
  /**
   * Mutable state of one drag: the element being moved, the proposed start and end percentages
   * along the destination network element, the chosen transformation, the snap point where the
   * drag began, and the preview. manipulate updates this state and finishManipulation reads it
   * back into the model.
   */
  private class ManipulateSession {
  	private long id = 0L;
  	private Manipulation<NFEFeatureElement> manipulation = null;
  	/**
  	 * Start percentage along destNetElem. It is seeded from the element and overwritten by pulling
  	 * the start or by dropping a point onto a link.
  	 */
  	private double startPos = 0;
  	private double endPos = 0;
  	private int transformation = 0;
  	private NFENetworkElement destNetElem = null;
  	
  	private ManipulationPreview preview = null;  	
  	/**
  	 * Where the drag began. performTranslation measures the offset from this fixed point, not from
  	 * the previous cursor position.
  	 */
  	private JGeometrySegmentPoint snapPoint = null;
  	
  	public ManipulateSession(long id) {
      this.id = id;
  	}

		public long getId() { return id; }

		public Manipulation<NFEFeatureElement> getManipulation() {
    	return manipulation;
    }

		public void setManipulation(Manipulation<NFEFeatureElement> manipulation) {
    	this.manipulation = manipulation;
    }

		public double getStartPos() {
    	return startPos;
    }

		public void setStartPos(double startPos) {
    	this.startPos = startPos;
    }
		
		public double getEndPos() {
    	return endPos;
    }

		public void setEndPos(double endPos) {
    	this.endPos = endPos;
    }

		public int getTransformation() {
    	return transformation;
    }

		public void setTransformation(int transformation) {
    	this.transformation = transformation;
    }

		public NFENetworkElement getDestNetElem() {
    	return destNetElem;
    }

		public void setDestNetElem(NFENetworkElement destNetElem) {
    	this.destNetElem = destNetElem;
    }

		public ManipulationPreview getPreview() {
    	return preview;
    }

		public void setPreview(ManipulationPreview preview) {
    	this.preview = preview;
    }

		public JGeometrySegmentPoint getSnapPoint() {
    	return snapPoint;
    }

		public void setSnapPoint(JGeometrySegmentPoint snapPoint) {
    	this.snapPoint = snapPoint;
    }  	
  }
  
  public NFEManipulableFeatureLayerRenderer(MapCanvas canvas, NFEModel model, long featureLayerId) {
  	super(canvas, model, featureLayerId);
  	manSessionMap = new Hashtable<Long, ManipulateSession>();
  }

  /**
   * Identity check, so geo objects held by any other layer are rejected by the geometry-based
   * methods below.
   */
  private boolean belongsToLayer(GeoObject geoObj) {
    // only geoObjects whose layer is this instance are accepted
    return geoObj.getLayer() == this;
  }

  @Override
  public Collection<GeoObject> getManipulableGeoObjects() {
    List selection = getSelection();
    
    // expose the selection read-only, only if exactly one object is selected
    Collection result = null;
    if (selection != null && selection.size() == 1)
      result = Collections.unmodifiableCollection(selection);    
    // Null, not an empty collection, when nothing or more than one object is selected.
    return result;
  }

  @Override
  public double[] getHandlePoints(GeoObject geoObj) {
    double[] result = null;
    if (belongsToLayer(geoObj)) {
    	JGeometry geom = ((NFEFeatureElementGeoObject) geoObj).getGeometry();
      // A point yields its own coordinates. A line yields two handles, start then end, flattened
      // as x1,y1,x2,y2. A geo object from another layer yields null.
      if (geom.isPoint()) {
        result = geom.getPoint();
      } else {
        double[] startPt = geom.getFirstPoint();
        double[] endPt = geom.getLastPoint();
        result = new double[] {startPt[0], startPt[1], endPt[0], endPt[1]};
      }
    }
    return result;
  }

  @Override
  public JGeometrySegmentPoint getSnapPoint(GeoObject geoObj, Point2D mapPt, double mapTolerance) {
    JGeometrySegmentPoint result = null;
    if (belongsToLayer(geoObj)) {
      JGeometry geom = ((NFEFeatureElementGeoObject) geoObj).getGeometry();
      // For a point, the hit test is plain distance: a hit returns a segment point built with -1
      // and nulls for its other parts, and a miss leaves null. Lines delegate to SpatialUtils with
      // the same tolerance.
      if (geom.isPoint()) {
        Point2D geomPt = geom.getJavaPoint();
        if (SpatialUtils.getDistance(geomPt, mapPt) <= mapTolerance)
          result = new JGeometrySegmentPoint(geomPt, null, -1, null);
      } else {
        result = SpatialUtils.getLineSegmentPoint(geom, mapPt, mapTolerance);
      }
    }
    return result;
  }

	@Override
	public int getApplicableTransformation(GeoObject geoObj, Collection<GeoObject> selection, JGeometrySegmentPoint snapPt) {
		int result = ManipulableLayer.TRANS_NONE;
		
    if (belongsToLayer(geoObj)) {
	    JGeometry featElemGeom = ((NFEFeatureElementGeoObject) geoObj).getGeometry();
	    // transformation 1 moves the element, 2 pulls a line end
	    if (featElemGeom.isPoint()) {
	      result = ManipulableLayer.TRANS_TRANSLATE;
	    } else {
	      // Point elements are always translated. For lines, a snap location of 2 selects
	      // translation and any other location selects pulling, which startManipulation later
	      // turns into a start or end flag. snapPt must be non-null here for line geometries.
	      if (snapPt.getPointLocation() == 2)
	        result = ManipulableLayer.TRANS_TRANSLATE;
	      else
	        result = ManipulableLayer.TRANS_PULL;
	    }
    }
		return result;
	}
  
  @Override
  public long startManipulation(GeoObject geoObj, Collection<GeoObject> selection, JGeometrySegmentPoint snapPt, int transformation) {
    long manSessId = -1;
    
    if (belongsToLayer(geoObj)) {
    	// create a manipulation session
	    NFEFeatureElement movFeatElem = 
	                       ((NFEFeatureElementGeoObject) geoObj).getFeatureElement();

	    // Find out, whether TRANS_PULL_LINE_START or TRANS_PULL_LINE_END has to
	    // be performed. Check, if the start or end point of the line was selected.
	    byte transformFlags = 0;
	    // Only a LINE element with a non-translate transformation gets pull flags: snap location 0
	    // pulls the start, any other location pulls the end. Every other case, including a point
	    // element asked to pull, moves the whole element. A LINE with a transformation that is
	    // neither translate nor pull keeps flags 0.
	    if (FeatureElement.FeatureElementType.LINE == movFeatElem.getType() &&
	    		transformation != ManipulableLayer.TRANS_TRANSLATE) {
        if (transformation == ManipulableLayer.TRANS_PULL) {
        	transformFlags = 
        		(snapPt.getPointLocation() == 0) ? 
        				Manipulation.TRANS_PULL_LINE_START : Manipulation.TRANS_PULL_LINE_END;
        }
      } else {
      	transformFlags = Manipulation.TRANS_MOVE;
      }
      
      Manipulation<NFEFeatureElement> manipulation = 
      	new Manipulation<NFEFeatureElement>(movFeatElem, transformFlags);
      // Pre-increment, so ids start at 1; -1 is returned when the geo object belongs to another
      // layer.
      manSessId = ++ manIdCount;
	    ManipulateSession manSession = new ManipulateSession(manSessId);
	    manSession.setManipulation(manipulation);
	    // Seeding with the element's current placement means a finish with no manipulate in
	    // between writes back the current values.
	    manSession.setStartPos(movFeatElem.getStartPercentage());
	    manSession.setEndPos(movFeatElem.getEndPercentage());
	    manSession.setDestNetElem(movFeatElem.getNetworkElement());
	    manSession.setSnapPoint(snapPt);
	    manSession.setTransformation(transformation);
	    // The preview holds the session itself, so it draws whatever changed geometry the latest
	    // manipulate call set.
	    manSession.setPreview(new FeatureElementManipulationPreview(manSession));
	    manSessionMap.put(manSession.getId(), manSession);
    }
    return manSessId;
  }

  @Override
  public boolean finishManipulation(long id, Point2D mapPt) {
    boolean result = false;
    // An unknown or cancelled id yields false without touching the model.
    ManipulateSession manSession = manSessionMap.get(id);
    
    if (manSession != null) {
    	NFEFeatureElement manFeatElem = 
    		manSession.getManipulation().getElement();
    	NFEBlockUndoableEdit undoBlock = 
    		new NFEBlockUndoableEdit("Manipulate Feature Element", getModel());
    	// All model changes below happen between openBlock and closeBlock, so they are grouped
    	// into one undoable edit.
    	undoBlock.openBlock();
    	try {
	    	// set new percentages in the feature element
		    if (ManipulableLayer.TRANS_TRANSLATE == manSession.getTransformation()) {
		        // A point-on-link that stays on its original network element only needs its
		        // percentage set. Any other translate, including a line or a point whose
		        // destination changed, is passed to the manipulator's
		        // moveFeatureElementToNetworkElement with destNetElem and startPos.
		        if (FeatureElement.FeatureElementType.POINT_ON_LINK == manFeatElem.getType() &&
		            manFeatElem.getNetworkElement() == manSession.getDestNetElem()) {
		          manFeatElem.setStartPercentage(manSession.getStartPos());
		        } else {
		        	// commit the new positioning in the network
			    	getModel().getManipulator().moveFeatureElementToNetworkElement(manFeatElem, manSession.getDestNetElem(), manSession.getStartPos());
		        }
		    } else if (ManipulableLayer.TRANS_PULL == manSession.getTransformation()) {
            // For a pull, only the pulled end is written; the other percentage keeps its stored
            // value.
            if (manSession.getManipulation().containsTransformFlags(Manipulation.TRANS_PULL_LINE_START)) {
              manFeatElem.setStartPercentage(manSession.getStartPos());
            } else {
              manFeatElem.setEndPercentage(manSession.getEndPos());
            }
          }
	    	result = true;
    	} catch (Exception e) {
    		// a failed commit is reported as an unsuccessful manipulation
    	} finally {
	    	// The block is always closed; the manipulate tool records the drag as one undo step.
	    	undoBlock.closeBlock();
    	}
    }
    return result;
  }

  @Override
  public boolean manipulate(long id, Point2D mapPt) {
    boolean result = false;
    ManipulateSession manSession = manSessionMap.get(id);
    
    if (manSession != null) {
      NFEFeatureElement manFeatElem = 
      			manSession.getManipulation().getElement();

	    // Translation first looks near the cursor for a network element that suits the feature
	    // class. If one is found, the element is re-hosted in the session and true is returned.
	    // Otherwise it follows the cursor freely and false is returned, even though the preview
	    // geometry still changed.
	    if (ManipulableLayer.TRANS_TRANSLATE == manSession.getTransformation()) {
	      // TRANS_MOVE
	      NFENetworkElement hitNetElem = 
	      			findFittingNetElem(manFeatElem.getFeature().getFeatureClass(), mapPt);
	      if (hitNetElem != null) {
		      // change feature element to network element
		      changeNetElem(manSession, hitNetElem, mapPt);
		      result = true;
	      } else {
		      // just perform a simple translation
		      performTranslation(manSession, mapPt);
	      }
	    } else if (ManipulableLayer.TRANS_PULL == manSession.getTransformation()) {
	      // TRANS_PULL
	      performPulling(manSession, mapPt);
	      // Pulling always reports true.
	      result = true;
	    }
    }
    
    return result;
  }

  @Override
  public void cancelManipulation(long id) {
    ManipulateSession manSession = manSessionMap.get(id);
    
    // Only the session is dropped; the model is never touched, so any changed geometry the session
    // held is discarded.
    if (manSession != null)
    	manSessionMap.remove(id);
  }
  
	@Override
	public ManipulationPreview getPreview(long id) {
    ManipulateSession manSession = manSessionMap.get(id);
    ManipulationPreview preview = null;
    // Null for an unknown id.
    if (manSession != null) 
    	preview = manSession.getPreview();
    return preview;
	}
  
  /**
   * Chooses among network elements within the renderer tolerance. For any shape other than POINT,
   * only links qualify and the nearest one wins. For POINT classes a node beats a link regardless
   * of distance, and between two of the same kind the nearer wins. Example: a link at distance 1
   * followed by a node at distance 3 gives the node. Returns null when nothing qualifies.
   */
  private NFENetworkElement findFittingNetElem(NFEFeatureClass featClass, Point2D mapPt) {
  	Collection<NFENetworkElement> roughCandList = 
  			getModel().getSpatialModel().getNetworkElements(mapPt, getTolerance());
  	NFENetworkElement result = null;

  	double minDist = Double.MAX_VALUE;
  	if (roughCandList != null) {
	    for (NFENetworkElement netElem : roughCandList) {
	      if (NFEFeatureShape.POINT != featClass.getShape() && netElem.isLink()) {
	        double dist = getDistance(mapPt, netElem);
	        if (dist < minDist) {
	          minDist = dist;
	          result = netElem;
	        }
	      } else if (NFEFeatureShape.POINT == featClass.getShape()) {
	        // priority order: NODE, LINK
	        if (result == null || netElem.isNode() ||
	           (result.isLink())) {
	          double dist = getDistance(mapPt, netElem);
	          if (result == null || dist < minDist || 
	             (result.isLink() && netElem.isNode())) {
	            minDist = dist;
	            result = netElem;
	          }
	        }
	      }
	    }
  	}
    
    return result;
  }
  
  /**
   * Builds the preview for hosting the element on newNetElem. A LINE element is recomputed over
   * the new element's geometry by NFEFeatureUtils. A point is placed at the cursor, and on a link
   * its start percentage becomes the cursor's position along that link. On a node, startPos keeps
   * its previous value.
   */
  private void changeNetElem(ManipulateSession manSession,
                             NFENetworkElement newNetElem, Point2D mapPt) {
    NFEFeatureElement manFeatElem =
                 manSession.getManipulation().getElement();
    JGeometry geom = null;
    
    // 1) Get new feature element geometry
    if (FeatureElement.FeatureElementType.LINE == manFeatElem.getType()) {
      // compute geometry for line
      geom = NFEFeatureUtils.calculateFeatureElementGeometry(
      				manFeatElem, newNetElem.getGeometry());
    } else {
      // compute geometry for point and new start percentage
      geom = JGeometry.createPoint(new double[] {mapPt.getX(), mapPt.getY()}, 2, getSRID());
      if (newNetElem.isLink()) {
        double percent = SpatialUtils.getPositionPercentage(
        		newNetElem.getGeometry(), mapPt, getTolerance());
        manSession.setStartPos(percent);
      }
    }
    
    // 2) Set new network element and geometry    
    manSession.getManipulation().setChangedGeometry(geom);
    manSession.setDestNetElem(newNetElem);
  }
  
  /**
   * The offset is the cursor minus the fixed snap point, and it is applied to the geometry of this
   * renderer's geo object for the element. Example: a point at (10,5) snapped at (10,5) with the
   * cursor at (12,4) gives offset (2,-1) and a new point at (12,4). Types other than point and
   * curve leave the changed geometry null, and the preview then draws nothing.
   */
  private void performTranslation(ManipulateSession manSession, Point2D mapPt) {
    Point2D snapPt = manSession.getSnapPoint().getPoint();
    double distX = mapPt.getX() - snapPt.getX();
    double distY = mapPt.getY() - snapPt.getY();
    JGeometry orgFeatElemGeom = getGeoObject(
    				manSession.getManipulation().getElement().getKey()).getGeometry();
    JGeometry transGeom = null;
    if (orgFeatElemGeom.getType() == JGeometry.GTYPE_POINT) {
      double[] orgPoint = orgFeatElemGeom.getPoint();
      transGeom = JGeometry.createPoint(
                new double[] {orgPoint[0] + distX, orgPoint[1] + distY}, 
                                                              2, orgFeatElemGeom.getSRID());
    } else if (orgFeatElemGeom.getType() == JGeometry.GTYPE_CURVE) {
      transGeom = SpatialUtils.translate(orgFeatElemGeom, distX, distY);
    }
    manSession.getManipulation().setChangedGeometry(transGeom);
  }

  /**
   * Projects the cursor onto the element's current host link, not onto destNetElem, and turns that
   * projection into a percentage along the link. The percentage becomes the pulled end. The
   * preview is then rebuilt as the sub-line between startPos and endPos, so if the start is s and
   * the cursor projects to e, the preview spans s to e.
   */
  private void performPulling(ManipulateSession manSession, Point2D mapPt) {
    NFENetworkElement hostLink = manSession.getManipulation().getElement().getNetworkElement();
    JGeometry hostLinkGeom = hostLink.getGeometry();
    double pulledPos = SpatialUtils.getPositionPercentage(hostLinkGeom,
        SpatialUtils.getLineSegmentPoint(hostLinkGeom, mapPt));
    // check if start or end point was effected
    if (manSession.getManipulation().containsTransformFlags(Manipulation.TRANS_PULL_LINE_START)) {
      manSession.setStartPos(pulledPos);
    } else {
      manSession.setEndPos(pulledPos);
    }
    JGeometry changedGeom = SpatialUtils.getSubLine(hostLinkGeom, manSession.getStartPos(), manSession.getEndPos());
    manSession.getManipulation().setChangedGeometry(changedGeom);
  }
  
  /**
   * Nodes are measured point to point and links by distance to their line geometry. The result
   * ranks candidates in findFittingNetElem.
   */
  private double getDistance(Point2D primPt, NFENetworkElement netElem) {
    double result = Double.MAX_VALUE;
    
    if (netElem.isNode())
      result = SpatialUtils.getDistance(primPt, netElem.getGeometry().getJavaPoint());
    else
      result = SpatialUtils.distToLine(primPt, netElem.getGeometry());
    return result;
  }


  /**
   * Draws the session's changed geometry in the feature class style: a styled line for LINE
   * elements, a styled point otherwise. Nothing is drawn until a changed geometry has been set.
   */
  class FeatureElementManipulationPreview implements ManipulationPreview {
    private ManipulateSession manSession = null;
    
    public FeatureElementManipulationPreview(ManipulateSession manSession) {
      this.manSession = manSession;
    }
    
		@Override
		public void preview(Graphics2D graphics, AffineTransform transform) {
    	Manipulation<NFEFeatureElement> manipulation = manSession.getManipulation();
	    NFEFeatureElement manFeatElem = 
	      			manSession.getManipulation().getElement();
	    NFEFeatureClass manFeatClass = manFeatElem.getFeature().getFeatureClass();
	    
	    if (manipulation.getChangedGeometry() != null) {
	      if (FeatureElement.FeatureElementType.LINE == manFeatElem.getType())
	        drawLine(graphics, transform, 
	                 manipulation.getChangedGeometry().getOrdinatesArray(),
	                 manFeatClass.getStyle());
	      else
	        drawPoint(graphics, transform, manipulation.getChangedGeometry().getJavaPoint(),
	                  manFeatClass.getStyle());
	    }
		}
		
		/**
		 * Combining previews is not supported; the argument is ignored.
		 */
		@Override
		public void addPreview(ManipulationPreview preview) {
		}  
    
    private void drawPoint(Graphics2D graphics, AffineTransform transform, 
    		Point2D point, Style pointStyle) {
      Point2D.Double devicePt = new Point2D.Double();

      // Map coordinates are converted to device space before the style is applied.
      transform.transform(point, devicePt);
      RenderUtils.renderStyledPoint(graphics, pointStyle, devicePt, 0);
    }

    private void drawLine(Graphics2D graphics, AffineTransform transform, 
    		double[] linePoints,
                               Style lineStyle) {
      // Ordinates are x,y pairs, so the point count handed to transform is half the array length.
      // The device-space line is then built as a 2D line string with SRID 0.
      double[] linePointsDev = new double[linePoints.length];
      transform.transform(					
      			linePoints, 0, linePointsDev, 0, linePointsDev.length / 2);

      JGeometry lineDev = JGeometry.createLinearLineString(linePointsDev, 2, 0);

      Shape shape = lineDev.createShape();
      try {
        // A style failure is printed and the line stays undrawn; the exception does not propagate
        // out of preview.
        lineStyle.apply(null, graphics, shape, lineDev.getType(), null, null, null, null, null);
      } catch (StyleNotApplicableException e) {
        e.printStackTrace();
      }
    }
  }
}
