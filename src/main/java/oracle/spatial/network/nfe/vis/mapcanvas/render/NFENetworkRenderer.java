package oracle.spatial.network.nfe.vis.mapcanvas.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.model.spatial.NFEGeoObject;
import oracle.spatial.network.nfe.model.spatial.NFENetworkElementGeoObject;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.network.nfe.vis.mapcanvas.NFEMapCanvasConstants;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.VertexEditableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.BasicManipulationPreview;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.Manipulation;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate.ManipulationPreview;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.layer.ui.ProgressIndicatorLayer;
import oracle.spatial.util.Logger;

/**
 * Used for rendering network element geo objects and process different edit
 * and spatial related user actions.
 */
public class NFENetworkRenderer extends NFERenderer<NFENetworkElementGeoObject>
                                 implements NFEModelListener, ManipulableLayer,
                                            VertexEditableLayer
{
    //-----------------------------------------------------------------------
    // CONSTANTS
    //-----------------------------------------------------------------------

    /**
     * Name of tier dedicated for node, to which all renderers should add their
     * geo objects.
     */
    private static String TIER_NODES = "NodesTier";
 
    /**
     * Name of tier dedicated for link, to which all renderers should add their
     * geo objects.
     */
    private static String TIER_LINKS = "LinksTier";

    /**
     * Logger instance.
     */
    private static Logger logger =
        Logger.getLogger(NFENetworkRenderer.class.getName());

    //-----------------------------------------------------------------------
    // Private/protected member variables.
    //-----------------------------------------------------------------------

    /**
     * Model containing rendered data.
     */
    private NFEModel model = null;

    /**
     * Collection of feature layer renderers.
     */
    private List<NFEFeatureLayerRenderer> flRenderers = null;

    /**
     * Collection of feature layers targeted by feature layer renderers.
     */
    private Set<Long> flIds = null;

    /**
     * Default link style instance.
     */
    private Style linkStyle = null;

    /**
     * Default node style instance.
     */
    private Style nodeStyle = null;

    private boolean hidden = false;
    /**
     * Counter for manipulation instances.
     */
    private long manIdCount = 0;
    
    /**
     * Active manipulation sessions.
     */
    private Map<Long, ManipulateSession> manSessionMap = null;

    /**
     * If enabled, direction of links is shown.
     */
    private boolean showFlow = false;    
    /**
     * Information about single manipulate session.
     */
    class ManipulateSession
    {
        /**
         * Manipulation ID.
         */
        private long id = 0;

        /**
         * Collection of manipulations.
         */
        private Collection<Manipulation<NFENetworkElement>> manipulations =
            null;

        /**
         * Manipulation preview.
         */
        private ManipulationPreview preview = null;

        /**
         * Snap point.
         */
        private JGeometrySegmentPoint snapPoint = null;

        /**
         * Transformation type.
         */
        private int transformation = 0;

        /**
         * Network element for which the manipulation is started.
         */
        private NFENetworkElement srcNetElem = null;

        /**
         * Network elements specified by user as a group on which manipulations
         * should be performed.
         */
        private Collection<NFENetworkElement> netElemGroup = null;

        /**
         * Constructs manipulation session.
         *
         * @param id Session ID.
         */
        public ManipulateSession(long id)
        {
            this.id = id;
        }

        /**
         * Returns session ID.
         *
         * @return Session ID.
         */
        public long getId()
        {
            return this.id;
        }

        /**
         * Sets session ID.
         *
         * @param id Session ID.
         */
        public void setId(long id)
        {
            this.id = id;
        }

        /**
         * Returns session manipulations.
         *
         * @return Session manipulations.
         */
        public Collection<Manipulation<NFENetworkElement>>
        getManipulations()
        {
            return this.manipulations;
        }

        /**
         * Sets session manipulations.
         *
         * @param manipulations Session manipulations.
         */
        public void setManipulations(
            Collection<Manipulation<NFENetworkElement>> manipulations)
        {
            this.manipulations = manipulations;
        }

        /**
         * Returns session preview.
         *
         * @return Session preview.
         */
        public ManipulationPreview getPreview()
        {
            return this.preview;
        }

        /**
         * Sets session preview.
         *
         * @param preview Session preview.
         */
        public void setPreview(ManipulationPreview preview)
        {
            this.preview = preview;
        }

        /**
         * Returns snap point.
         *
         * @return Snap point.
         */
        public JGeometrySegmentPoint getSnapPoint()
        {
            return this.snapPoint;
        }

        /**
         * Sets snap point.
         *
         * @param snapPoint Snap point.
         */
        public void setSnapPoint(JGeometrySegmentPoint snapPoint)
        {
            this.snapPoint = snapPoint;
        }

        /**
         * Returns transformation type.
         *
         * @return Transformation.
         */
        public int getTransformation()
        {
            return this.transformation;
        }

        /**
         * Sets transformation type.
         *
         * @param transformation Transformation.
         */
        public void setTransformation(int transformation)
        {
            this.transformation = transformation;
        }

        /**
         * Returns source network element.
         *
         * @return Source network element.
         */
        public NFENetworkElement getSrcNetElem()
        {
            return this.srcNetElem;
        }

        /**
         * Sets source network element.
         *
         * @param srcNetElem Source network element.
         */
        public void setSrcNetElem(NFENetworkElement srcNetElem)
        {
            this.srcNetElem = srcNetElem;
        }

        /**
         * Returns network element group.
         *
         * @return Network element group.
         */
        public Collection<NFENetworkElement> getNetElemGroup()
        {
            return this.netElemGroup;
        }

        /**
         * Sets network element group.
         *
         * @param netElemGroup Network element group.
         */
        public void setNetElemGroup(Collection<NFENetworkElement> netElemGroup)
        {
            this.netElemGroup = netElemGroup;
        }
    }

    //-----------------------------------------------------------------------
    // Public constructors and methods.
    //-----------------------------------------------------------------------

    /**
     * Constructs network renderer.
     *
     * @param canvas Canvas at which renderer should render data.
     * @param model Model from which data should be rendered.
     *
     * @exception IllegalArgumentException Thrown if given model is <code>
     * null</code>.
     */
    public NFENetworkRenderer(MapCanvas canvas, NFEModel model)
    {
        super(canvas);

        /* All renderers must have non-null model. */
        if(model == null)
        {
            throw new IllegalArgumentException("null model");
        }

        /* Set model. */
        this.model = model;

        /* Initialize structures. */
        this.flRenderers =
            new LinkedList<NFEFeatureLayerRenderer>();
        this.flIds = new HashSet<Long>();
        // The tier names must match the constants checked in belongsToTier, otherwise no geo
        // object lands on that tier.
        tiers.add(new Tier(TIER_LINKS, 1));
        tiers.add(new Tier(TIER_NODES, 2));

        /* Create default style for link/node features. */
        this.linkStyle = createDefaultLinkStyle();
        this.nodeStyle = createDefaultNodeStyle();

        /* Initialize structures. */
        this.manSessionMap = new Hashtable<Long, ManipulateSession>();

        /* Register as model listener. */
        model.getNetwork().addModelListener(this);

        /* Synchronize. */
        synchronizeWithModel();
    }

    /**
     * Synchronizes geo objects with model.
     */
    public void synchronizeWithModel()
    {
        /* Add geo objects for node. */
        int addedCount = 0;
        for(NFENetworkElement netElem :
            model.getNetwork().getNodes())
        {
            if(addGeoObj(netElem) != null)
            {
                addedCount++;
            }
        }

        /* Add geo objects for link. */
        for(NFENetworkElement netElem :
            model.getNetwork().getLinks())
        {
            if(addGeoObj(netElem) != null)
            {
                addedCount++;
            }
        }

        /* Refresh geo layer. */
        if(addedCount > 0)
        {
            refresh();
        }
    }

    /**
     * Checks if direction of links is shown.
     *
     * @return <code>true</code> if direction of links is shown, <code>false
     * </code> in other case.
     */
    public boolean isShowFlow()
    {
        return this.showFlow;
    }

    /**
     * Sets will the direction of links be shown on canvas.
     *
     * @param showFlow <code>true</code> if direction of links will be shown on
     * canvas, <code>false</code> in other case.
     */
    public void setShowFlow(boolean showFlow)
    {
        this.showFlow = showFlow;
    }
    
    /**
     * Returns feature layer renderers.
     *
     * @return Feature layer renderers.
     */
    public List<NFEFeatureLayerRenderer> getFeatureLayerRenderers()
    {
        return Collections.unmodifiableList(flRenderers);
    }

    /**
     * Adds feature layer renderer.
     *
     * @param renderer Feature layer renderer.
     */
    public void addFeatureLayerRenderer(NFEFeatureLayerRenderer renderer)
    {
        /* Renderer can not be null. */
        if(renderer == null)
        {
            throw new IllegalArgumentException("null feature layer renderer");
        }

        /* Add renderer and its feature layer ID. */
        this.flRenderers.add(renderer);
        // Feature layer IDs are collected so that map region loads ask only for the layers that
        // have renderers.
        this.flIds.add(renderer.getFeatureLayer().getId());
    }

    /**
     * Removes feature layer renderer.
     *
     * @param renderer Feature layer renderer.
     *
     * @return <code>true</code> if feature layer renderer removed successfully,
     * <code>false</code> in other case.
     */
    public boolean removeFeatureLayerRenderer(NFEFeatureLayerRenderer renderer)
    {
        /* Remove renderer and feature layer id. */
        boolean removed = this.flRenderers.remove(renderer);
        if(removed)
        {
            // The ID is dropped only when the renderer was present. Two renderers for one layer
            // would share a single ID entry, so removing either of them drops it.
            this.flIds.remove(renderer.getFeatureLayer().getId());
        }
        return removed;
    }

    /**
     * Returns will renderer de hidden or not.
     *
     * @return <code>true</code> if renderer should be hidden, <code>false
     * </code> in other case.
     */
    public boolean isHidden()
    {
        return this.hidden;
    }

    /**
     * Sets will renderer be hidden or not.
     *
     * @param hidden <code>true</code> if renderer should be hidden, <code>false
     * </code> in other case.
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    private Style createDefaultLinkStyle()
    {

        LineStyleModel lineStyleModel = new LineStyleModel();

        Color color = Color.red;
        String colorStr = "red";
        int lineWidth = 1;
        int alpha = 255;

        StringBuilder name = new StringBuilder("line");
        name.append("_" + colorStr);
        name.append("_" + lineWidth);
        name.append("_" + alpha);
        lineStyleModel.setName(name.toString());

        // set fill color, line width, marker height, marker width, and marker position
        lineStyleModel.setFillColor(
            new Color(color.getRed(),
                color.getGreen(), color.getBlue(), alpha));
        lineStyleModel.setLineWidth(lineWidth);
        lineStyleModel.setMarkerHeight(NFEMapCanvasConstants.ARROW_MARKER_HEIGHT);
        lineStyleModel.setMarkerWidth(NFEMapCanvasConstants.ARROW_MARKER_WIDTH);
        lineStyleModel.setMarkerPosition(NFEMapCanvasConstants.ARROW_MARKER_POSITION);
        lineStyleModel.setMarkerStyleName("ARROW_MARKER_NAME");

       return new StyleLine(lineStyleModel);

    }

    private Style createDefaultNodeStyle()
    {

        MarkerStyleModel markerStyleModel = new MarkerStyleModel();

        Color color = Color.BLACK;
        String colorStr = "green";
        int width = 1;
        int alpha = 255;

        StringBuilder name = new StringBuilder("marker");
        name.append("_" + colorStr);
        name.append("_" + width);
        name.append("_" + alpha);

        // set style name, colors, and representation type
        markerStyleModel.setName(name.toString());
        markerStyleModel.setBackgroundColor(color);
        markerStyleModel.setVectorFillColor(color);
        markerStyleModel.setVectorStrokeColor(color);
        double vector[] = { 0, 0 };
        markerStyleModel.setMarkerType(MarkerStyleModel.MARKER_CIRCLE);
        markerStyleModel.setVector(vector);
        markerStyleModel.setMarkerHeight(5);
        markerStyleModel.setMarkerWidth(5);

        return new StyleMarker(markerStyleModel);
    }

    /**
     * Returns geo objects corresponding to given network elements.
     *
     * @param netElems Network elements for which geo objects should be returned.
     *
     * @return Geo objects which corresponds to given network elements.
     */
    private Collection<NFENetworkElementGeoObject> getGeoObjs(
        Collection<NFENetworkElement> netElems)
    {
        // Returns null, not an empty set, for null or empty input. Elements without a geo object
        // are logged and skipped.
        Collection<NFENetworkElementGeoObject> geoObjs = null;

        /* Get geo object for each network element. */
        if((netElems != null) && (!netElems.isEmpty()))
        {
            /* Create collection of geo objects. */
            geoObjs = new HashSet<NFENetworkElementGeoObject>(netElems.size());
            for(NFENetworkElement netElem : netElems)
            {
                /* Get geo object form internal structure. */
                NFENetworkElementGeoObject geoObj =
                    this.geoObjects.get(netElem.getKey());

                /* If geo object is not <code>null</code>, put it in result collection. */
                if(geoObj != null)
                {
                    geoObjs.add(geoObj);
                }
                else
                {
                    logger.warn("Network Renderer does not contain a " +
                        "network element with key: " + netElem.getKey());
                }
            }
        }

        return geoObjs;
    }

    /**
     * Adds geo object to internal structure.
     *
     * @param netElem Network element whose geo object should be added.
     *
     * @return Geo object which corresponds to given network element. <code>null
     * </code> if geo object already exist in internal structure.
     */
    private NFENetworkElementGeoObject addGeoObj(NFENetworkElement netElem)
    {
        NFENetworkElementGeoObject geoObj = null;

        /* Add only network element which are not already added. */
        if(!this.geoObjects.containsKey(netElem.getKey()))
        {
            /* Create geo object for given network element and add it in internal structure. */
            geoObj = new NFENetworkElementGeoObject(netElem);
            geoObj.setLayer(this);
            // Stored under the geo object's key as a string. Lookups elsewhere use the network
            // element's key, so the two keys are expected to match.
            this.geoObjects.put(geoObj.getKey().toString(), geoObj);
        }
        else
        {
            logger.warn("network element with existing key arrived: " +
                netElem.getKey());
        }

        return geoObj;
    }

    /**
     * Creates collection of manipulation for given group of network element,
     * snap point and transformation.
     *
     * @param netElems Collection of network elements.
     * @param snapPoint Snap point.
     * @param transformation Transformation type.
     *
     * @return Collection of manipulation for given network elements, snap point
     * and transformation.
     */
    private Collection<Manipulation<NFENetworkElement>> createManipulations(
        Set<NFENetworkElement> netElems, JGeometrySegmentPoint snapPoint,
        int transformation)
    {
        /* Collection of user specified manipulations. */
        Collection<Manipulation<NFENetworkElement>> userManipulations =
            new HashSet<Manipulation<NFENetworkElement>>();

        /* All manipulations including user specified and chained manipulations
         * which were caused by user specified manipulations. This is final
         * result of this method.*/
        Collection<Manipulation<NFENetworkElement>> manipulations =
            new HashSet<Manipulation<NFENetworkElement>>();

        /* Network elements which are already processed. */
        Set<NFENetworkElement> processedNetElems = new HashSet<NFENetworkElement>();

        /* Go through network elements and create user specified manipulations.*/
        for(NFENetworkElement netElem : netElems)
        {
            /* Get transformation adequate to network element. */
            byte transFlags = getTransformFlags(netElem, snapPoint,
                transformation);

            /* Create and register manipulation for network element. */
            Manipulation<NFENetworkElement> manipulation =
                new Manipulation<NFENetworkElement>(netElem, transFlags);

            userManipulations.add(manipulation);
            manipulations.add(manipulation);

            /* Put network element in list of processed network elements. */
            processedNetElems.add(netElem);
        }

        /* Create chain manipulations. */
        for(Manipulation<NFENetworkElement> manipulation : userManipulations)
        {
            /* Create chained manipulations. */
            createChainedManipulations(manipulation, manipulations, processedNetElems);
        }

        return manipulations;
    }

    /**
     * Returns transformation flags calculated according preferred transformation,
     * snap point and network element for which manipulation is started.
     *
     * @param netElem Network element for which manipulation is started.
     * @param snapPoint Snap point.
     * @param transformation Transformation.
     *
     * @return Transformation flags calculated according preferred transformation,
     * snap point and network element for which manipulation is started.
     */
    private byte getTransformFlags(NFENetworkElement netElem,
        JGeometrySegmentPoint snapPoint, int transformation)
    {
        // Stays 0 when no case below matches, so the returned manipulation then carries no
        // transformation flag.
        byte transFlags = 0;

        /* If currently processed network element is node return move field. */
        if(netElem.isNode())
        {
            transFlags = Manipulation.TRANS_MOVE;
        }
        /* Otherwise network element is link. */
        else
        {
            /* If transformation is move (1), return move flag. */
            if(transformation == ManipulableLayer.TRANS_TRANSLATE)
            {
                transFlags = Manipulation.TRANS_MOVE;
            }
            /* Otherwise it should be resize transformation. */
            else
            {
                /* Transform point according its location. */
                JGeometry netElemGeom = netElem.getGeometry();

                /* Vertex index: segment start (location 0) or the following vertex. */
                int pointIndex = snapPoint.getSegment().getSegmentIndex();
                if(snapPoint.getPointLocation() != 0)
                {
                    pointIndex = pointIndex + 1;
                }
                // Only a vertex strictly between the first and last is a middle pull. For a line
                // of 4 points, snapping at segment 1 with location 0 gives index 1 and snapping at
                // segment 1 with a nonzero location gives index 2, both middle, while index 0 or 3
                // falls through to start or end.
                if((pointIndex > 0) && (pointIndex < netElemGeom.getNumPoints() - 1))
                {
                    transFlags = Manipulation.TRANS_PULL_LINE_MID;
                }
                else
                {
                    // At an end vertex the location decides the flag. Location 0 pulls the start
                    // and location 1 pulls the end, and any other location leaves the flags at 0.
                    if(snapPoint.getPointLocation() == 0)
                    {
                        transFlags = Manipulation.TRANS_PULL_LINE_START;
                    }
                    else if(snapPoint.getPointLocation() == 1)
                    {
                        transFlags = Manipulation.TRANS_PULL_LINE_END;
                    }
                }
            }
        }

        return transFlags;
    }

    private void createChainedManipulations(
        Manipulation<NFENetworkElement> manipulation,
        Collection<Manipulation<NFENetworkElement>> manipulations,
        Set<NFENetworkElement> processedNetElems)
    {
        /* Put currently processed network element in list of processed elements. */
        NFENetworkElement netElem = manipulation.getElement();
        // Marking the element before recursing stops the node/link cycle. A node pulls its links,
        // and a moved link would otherwise pull the same node again without end.
        processedNetElems.add(netElem);

        /* If currently processed network element is node, then manipulate all
         * links associated with processed node. */
        if(netElem.isNode())
        {
            NFENode node = (NFENode)netElem;

            /* All in links. */
            for(NFELink inLink : node.getInLinks())
            {
                /* If network element is not already processed, create move-end
                 * manipulation for it. */
                if(!processedNetElems.contains(inLink))
                {
                    /* Create move end manipulation for network element. */
                    manipulations.add(new Manipulation<NFENetworkElement>(inLink,
                        Manipulation.TRANS_PULL_LINE_END));

                    processedNetElems.add(inLink);
                }
            }

            /* All out links. */
            for(NFELink outLink : node.getOutLinks())
            {
                /* If network element is not already processed, create move-start
                 * manipulation for it. */
                if(!processedNetElems.contains(outLink))
                {
                    /* Create move start manipulation for network element. */
                    manipulations.add(new Manipulation<NFENetworkElement>(outLink,
                        Manipulation.TRANS_PULL_LINE_START));

                    processedNetElems.add(outLink);
                }
            }
        }
        /* Otherwise currently processed network element is link. */
        else
        {
            NFELink link = (NFELink)netElem;

            /* If resize start or move. */
            if(manipulation.containsTransformFlags(Manipulation.TRANS_PULL_LINE_START) ||
                manipulation.containsTransformFlags(Manipulation.TRANS_MOVE))
            {
                /* Create move manipulation for start node. */
                Manipulation<NFENetworkElement> nodeManipulation =
                    new Manipulation<NFENetworkElement>(link.getStartNode(),
                        Manipulation.TRANS_MOVE);
                // The node manipulation is added even when the node is already processed. Only the
                // recursion below is cut short by the processed set, so the result set may then
                // hold a second manipulation for the same node.
                manipulations.add(nodeManipulation);
                /* Create chained manipulations for created node manipulation. */
                createChainedManipulations(nodeManipulation, manipulations,
                    processedNetElems);
            }

            /* If resize end or move. */
            if(manipulation.containsTransformFlags(Manipulation.TRANS_PULL_LINE_END) ||
                manipulation.containsTransformFlags(Manipulation.TRANS_MOVE))
            {
                /* Create move manipulation for end node. */
                Manipulation<NFENetworkElement> nodeManipulation =
                    new Manipulation<NFENetworkElement>(link.getEndNode(),
                        Manipulation.TRANS_MOVE);
                manipulations.add(nodeManipulation);
                /* Create chained manipulations for created node manipulation. */
                createChainedManipulations(nodeManipulation, manipulations,
                    processedNetElems);
            }
        }
    }

    /**
     * Performs manipulation to a target point.
     *
     * @param manipulation Manipulation which should be performed.
     * @param snapPoint Snap point.
     * @param point Target point.
     */
    private void performManipulation(
        Manipulation<NFENetworkElement> manipulation,
        JGeometrySegmentPoint snapPoint, Point2D point)
    {
        JGeometry origGeom = manipulation.getElement().getGeometry();
        JGeometry changedGeom = null;

        /* Offset of target point from snap point. */
        Point2D originPoint = snapPoint.getPoint();
        // Every manipulation in a session shares this one offset, measured from the snap point
        // taken when the session started, so nodes and their attached link ends move by the same
        // amount.
        double offsetX = point.getX() - originPoint.getX();
        double offsetY = point.getY() - originPoint.getY();

        /* If manipulation transformation is move. */
        if(manipulation.containsTransformFlags(Manipulation.TRANS_MOVE))
        {
            /* If geometry is point. */
            if(origGeom.getType() == JGeometry.GTYPE_POINT)
            {
                double[] coords = origGeom.getPoint();
                changedGeom = JGeometry.createPoint(new double[] {
                        coords[0] + offsetX, coords[1] + offsetY }, 2,
                    origGeom.getSRID());
            }
            /* If geometry is line string. */
            else if(origGeom.getType() == JGeometry.GTYPE_CURVE)
            {
                changedGeom = SpatialUtils.translate(origGeom, offsetX, offsetY);
            }
        }
        /* If manipulation transformation is move start. */
        else if(manipulation.containsTransformFlags(Manipulation.TRANS_PULL_LINE_START))
        {
            double[] origCoords = origGeom.getFirstPoint();
            changedGeom = SpatialUtils.moveLinePoint(origGeom, 0,
                new Point2D.Double(origCoords[0] + offsetX,
                    origCoords[1] + offsetY));
        }
        /* If manipulation transformation is move end. */
        else if(manipulation.containsTransformFlags(Manipulation.TRANS_PULL_LINE_END))
        {
            double[] origCoords = origGeom.getLastPoint();
            // Ordinates are stored as x,y pairs, so the last vertex starts at (points - 1) * 2.
            // For a 5-point line that is ordinate offset 8.
            int lastOrdOffset = (origGeom.getNumPoints() - 1) * 2;
            changedGeom = SpatialUtils.moveLinePoint(origGeom, lastOrdOffset,
                new Point2D.Double(origCoords[0] + offsetX,
                    origCoords[1] + offsetY));
        }
        /* If manipulation transformation is move of a middle vertex. */
        else if(manipulation.containsTransformFlags(Manipulation.TRANS_PULL_LINE_MID))
        {
            int pointIndex = snapPoint.getSegment().getSegmentIndex();
            int ordNum;
            if(snapPoint.getPointLocation() == 0)
            {
                // Converts a vertex index into an ordinate offset of its x value, two ordinates
                // per 2D vertex. Segment 3 gives offset 6 at its start and offset 8 at its
                // following vertex.
                ordNum = (pointIndex) * 2;
            }
            else
            {
                ordNum = (pointIndex + 1) * 2;
            }

            // A middle vertex is placed at the target point itself rather than offset from its old
            // spot, unlike the move and end-pull branches above.
            changedGeom = SpatialUtils.moveLinePoint(origGeom, ordNum, point);
        }

        /* Changed geometry must me not null. */
        if(changedGeom == null)
        {
            // Reached when no transform flag matched, or when a move was applied to a geometry
            // that is neither a point nor a curve.
            throw new NullPointerException("Problem performing manipulation. " +
                "Changed geometry is null");
        }
        else
        {
            /* Store new geometry to manipulation specific internal structure. */
            manipulation.setChangedGeometry(changedGeom);
        }
    }

    /**
     * Refreshes this layer.
     */
    @Override
    public void refresh()
    {
        /* If layer is not hidden do refresh work. */
        if(!this.hidden)
        {
            // While hidden, refresh requests are dropped entirely.
            super.refresh();
        }
    }

    /**
     * Gets called when map region which render covers changes.
     *
     * @param e Map region event
     */
    @Override
    public void mapRegionChanged(MapRegionEvent e)
    {
        /* Get current data window. */
        Rectangle2D dataWindow = this.canvas.getMapRegion().getDataWindow();

        /* Create area from data window. */
        final Area queryArea = new Area(dataWindow);

        /* Load feature layer content for data window in new thread. */
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    ProgressIndicatorLayer progressIndicator =
                        NFENetworkRenderer.this.canvas.getProgressIndicator();

                    /* Inform progress indicator, if one exist, that task started. */
                    if(progressIndicator != null)
                    {
                        progressIndicator.taskStarted();
                    }

                    /* Calls model in order to load feature layer content for new region. */
                    NFENetworkRenderer.this.model.getServiceProvider().
                        getFeatureService().loadFeatureLayersContent(queryArea,
                            Collections.unmodifiableCollection(flIds));

                    /* Inform progress indicator, if one exist, that task completed. */
                    if(progressIndicator != null)
                    {
                        progressIndicator.taskCompleted();
                    }
                }
                catch(NFEIOException e)
                {
                    logger.error("problem loading content from renderer");
                    logger.error(e);
                }
                finally
                {
                    // Refreshes even when loading failed, so the layer redraws whatever content is
                    // already present.
                    NFENetworkRenderer.this.refresh();
                }
            }
        }.start();

        super.mapRegionChanged(e);
    }

    @Override
    public long render(Graphics2D g2d)
    {
        // Register start time.
        long startTime = System.currentTimeMillis();

        // Render data only if layer is not hidden.
        if(!isHidden())
        {
            super.render(g2d);
        }

        // Calculate and return time consumed for drawing geo edit layer.
        return System.currentTimeMillis() - startTime;
    }

    //-----------------------------------------------------------------------
    // Protected abstract methods of NFERenderer.
    //-----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<NFENetworkElementGeoObject> getGeoObjects(
        Point2D pos, int tolerance)
    {
        return getGeoObjs(this.model.getSpatialModel().getNetworkElements(pos,
            getTolerance()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<NFENetworkElementGeoObject> getGeoObjects(
        Rectangle2D window)
    {
        return getGeoObjs(this.model.getSpatialModel().getNetworkElements(window));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<NFENetworkElementGeoObject> getGeoObjects(
        Area window)
    {
        return getGeoObjs(this.model.getSpatialModel().getNetworkElements(window));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Style getGeoObjectStyle(NFENetworkElementGeoObject geoObj)
    {
        Style style = null;

        /* Return node style if geo object is node. */
        if(geoObj.isNode())
        {
            style = this.nodeStyle;
        }
        /* Return link style if geo object is link. */
        else
        {
            style = this.linkStyle;

            /* Show or hide direction arrows on link style. */
            StyleLine styleLine = (StyleLine)style;
            // The link style is one shared instance, so setting its marker here changes the marker
            // used by every link drawn after this call.
            if(isShowFlow())
            {
                styleLine.setMarkerStyle(NFEFeatureUtils.getArrowStyle(
                    (NFELink)geoObj.getNetworkElement(), false,
                    this.model.getNetwork().getMetadata().isDirected()));
            }
            else
            {
                styleLine.setMarkerStyle(null);
            }
        }

        return style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean belongsToTier(NFENetworkElementGeoObject geoObj, String tier)
    {
        // Nodes go on tier 2 and links on tier 1, as set in the constructor.
        return (geoObj.isNode() && TIER_NODES.equals(tier)) ||
            (geoObj.isLink() && TIER_LINKS.equals(tier));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isVisible(NFENetworkElementGeoObject geoObj)
    {
        return true;
    }

    //-----------------------------------------------------------------------
    // Methods of NFEModelListener interface
    //-----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelObjectAdded(NFEModelObjectEvent e)
    {
        Object modelObj = e.getModelObject();

        /* Process only network elements. */
        if(modelObj instanceof NFENetworkElement)
        {
            NFENetworkElement netElem = (NFENetworkElement)modelObj;
            if(addGeoObj(netElem) != null)
            {
                refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelObjectsAdded(NFEModelObjectsEvent e)
    {
        // Tests whether the event's class is NFENetworkElement or a subtype of it, so each
        // object in the event is then cast to NFENetworkElement.
        if(NFENetworkElement.class.isAssignableFrom(e.getModelObjectsClass()))
        {
            /* Add geo objects for given network elements. */
            int addedCount = 0;
            for(Object modelObj : e.getModelObjects())
            {
                if(addGeoObj((NFENetworkElement)modelObj) != null)
                {
                    addedCount++;
                }
            }

            /* Refresh target layer. */
            if(addedCount > 0)
            {
                refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelObjectRemoved(NFEModelObjectEvent e)
    {
        Object modelObj = e.getModelObject();

        /* Process only network elements. */
        if(modelObj instanceof NFENetworkElement)
        {
            NFENetworkElement netElem = (NFENetworkElement)modelObj;
            // Refreshes only when a geo object was actually stored for this key.
            if(this.geoObjects.remove(netElem.getKey()) != null)
            {
                refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelObjectsRemoved(NFEModelObjectsEvent e)
    {
        if(NFENetworkElement.class.isAssignableFrom(e.getModelObjectsClass()))
        {
            /* Remove geo objects for given network elements. */
            int removeCount = 0;
            for(Object modelObj : e.getModelObjects())
            {
                if(this.geoObjects.remove(
                    ((NFENetworkElement)modelObj).getKey()) != null)
                {
                    removeCount++;
                }
            }

            /* Refresh target layer. */
            if(removeCount > 0)
            {
                refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelObjectPropertyChanged(NFEModelObjectPropertyChangedEvent e)
    {
        Object modelObj = e.getModelObject();

        /* Process only network elements. */
        if(modelObj instanceof NFENetworkElement)
        {
            NFENetworkElement netElem = (NFENetworkElement)modelObj;

            NFENetworkElementGeoObject geoObj =
                this.geoObjects.get(netElem.getKey());

            if(geoObj != null)
            {
                // The geo object's geometry is re-read from the element before the layer redraws.
                geoObj.refreshGeometry();

                refresh();
            }
        }
    }

    //-----------------------------------------------------------------------
    // Methods of ManipulableLayer interface.
    //-----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<GeoObject> getManipulableGeoObjects()
    {
        /* Get selected feature layer element geo objects. */
        Collection<GeoObject> manGeoObjs = null;

        /* For each selected feature layer element geo object add it's data node
         * geo object. */
        for(NFEFeatureLayerRenderer flRenderer : this.flRenderers)
        {
            /* Get selection on feature layer renderer. */
            List<? extends GeoObject> selection = flRenderer.getSelection();

            if((selection != null) && (!selection.isEmpty()))
            {
                if(manGeoObjs == null)
                {
                    manGeoObjs = new LinkedList<GeoObject>();
                }

                /* Get data node geo object associated with each selected
                 * feature layer element. */
                for(GeoObject geoObj : selection)
                {
                    // Each selection entry is cast to a feature element geo object, so a selection
                    // that holds other geo object types fails here.
                    NFEGeoObject dataNodeGeoObj =
                        getGeoObject(((NFEFeatureElementGeoObject)
                        geoObj).getFeatureElement().getNetworkElement().getKey());
                    if(dataNodeGeoObj != null)
                    {
                        manGeoObjs.add(dataNodeGeoObj);
                    }
                }
            }
        }

        // Null, not an empty collection, when no renderer has a selection.
        return manGeoObjs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getHandlePoints(GeoObject manGeoObj)
    {
        NFENetworkElementGeoObject geoObj =
            getGeoObject(manGeoObj.getKey().toString());

        double[] handlePoints = null;
        if(geoObj != null)
        {
            /* If manipulated geo object is node return its position as single
             * marker point. */
            if(geoObj.isNode())
            {
                handlePoints =
                    geoObj.getGeometry().getPoint();
            }
            /* Otherwise return vertices as marker points. */
            else
            {
                handlePoints =
                    geoObj.getGeometry().getOrdinatesArray();
            }
        }

        return handlePoints;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JGeometrySegmentPoint getSnapPoint(GeoObject manGeoObj,
                                              Point2D position,
                                              double tolerance)
    {
        /* Create snap point. */
        JGeometrySegmentPoint snapPoint = null;
        Point2D mousePnt = position;

        /* Get target geo object. */
        NFENetworkElementGeoObject geoObj =
            getGeoObject(manGeoObj.getKey().toString());

        /* If target geo object exist, get geometry and snap point, according
         * geometry type. */
        if(geoObj != null)
        {
            /* Get geometry. */
            JGeometry geom = geoObj.getGeometry();

            if(geoObj.isLink())
            {
                snapPoint =
                    SpatialUtils.getLineSegmentPoint(geom, mousePnt, tolerance);
            }
            else
            {
                Point2D markerPnt = geom.getJavaPoint();
                double dist = SpatialUtils.getDistance(markerPnt, mousePnt);
                if(dist <= tolerance)
                {
                    // A node snaps only within tolerance of its marker, otherwise the snap
                    // point stays null.
                    snapPoint = new JGeometrySegmentPoint(markerPnt, null, -1,
                        null);
                }
            }
        }

        return snapPoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getApplicableTransformation(GeoObject manGeoObj,
                                           Collection<GeoObject> manGeoObjs,
                                           JGeometrySegmentPoint snapPoint)
    {
        int transType = ManipulableLayer.TRANS_NONE;

        /* Get target geo object. */
        NFENetworkElementGeoObject geoObj =
            getGeoObject(manGeoObj.getKey().toString());

        /* If target geo object exist, get geometry and snap point, according
         * geometry type. */
        if(geoObj != null)
        {
            /* If manipulated geo object is link, resize (2) when snapped to the
             * middle of a segment, otherwise move (1). */
            if(geoObj.isLink())
            {
                // A link snapped at location 2 is moved as a whole (1), and snapping at a vertex
                // resizes it (2). A node is always moved.
                if(snapPoint.getPointLocation() == 2)
                {
                    transType = ManipulableLayer.TRANS_TRANSLATE;
                }
                else
                {
                    transType = ManipulableLayer.TRANS_PULL;
                }
            }
            /* If manipulated geo object is node, apply only move transformation. */
            else
            {
                transType = ManipulableLayer.TRANS_TRANSLATE;
            }
        }

        return transType;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public long startManipulation(GeoObject manGeoObj,
                                  Collection<GeoObject> manGeoObjs,
                                  JGeometrySegmentPoint snapPoint, int transType)
    {
        long manId = 0;

        /* Get target geo object. */
        NFENetworkElementGeoObject geoObj =
            getGeoObject(manGeoObj.getKey().toString());

        if(geoObj != null)
        {
            /* Create manipulation session. */
            ManipulateSession manSession = new ManipulateSession(++this.manIdCount);
            manId = manSession.getId();

            /* Set snap point and transformation. */
            manSession.setSnapPoint(snapPoint);
            manSession.setTransformation(transType);

            /* Set source network element. */
            manSession.setSrcNetElem(geoObj.getNetworkElement());

            /* Create network element set from geo object set. */
            Set<NFENetworkElement> netElems = null;
            if(manGeoObjs != null)
            {
                netElems =
                    new HashSet<NFENetworkElement>(manGeoObjs.size());
                for(GeoObject otherGeoObj : manGeoObjs)
                {
                    netElems.add(((NFENetworkElementGeoObject)
                        otherGeoObj).getNetworkElement());
                }
            }
            else
            {
                netElems = new HashSet<NFENetworkElement>(1);
            }
            // The source element always joins the group, even when the caller passes no
            // collection.
            netElems.add(geoObj.getNetworkElement());
            manSession.setNetElemGroup(netElems);

            /* Create manipulations. */
            manSession.setManipulations(createManipulations(netElems,
                snapPoint, transType));

            /* Create preview. */
            ManipulationPreview preview = new BasicManipulationPreview();
            // Each feature layer renderer may add its own preview of the same manipulation set,
            // and renderers returning null are skipped.
            for(NFEFeatureLayerRenderer flRenderer : this.flRenderers)
            {
                ManipulationPreview curPreview =
                    flRenderer.createPreview(manSession.getManipulations());
                if(curPreview != null)
                {
                    preview.addPreview(curPreview);
                }
            }
            manSession.setPreview(preview);

            /* Store session. */
            this.manSessionMap.put(manSession.getId(), manSession);
        }

        return manId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean finishManipulation(long manId, Point2D point)
    {
        boolean performed = false;

        /* Get manipulation session. */
        ManipulateSession manSession = this.manSessionMap.get(manId);
        if(manSession != null)
        {
            /* Apply changes to model. */
            NFENetworkElement[] changedNetElems =
                new NFENetworkElement[manSession.getManipulations().size()];
            JGeometry[] changedGeoms = new JGeometry[changedNetElems.length];
            int cur = 0;
            for(Manipulation<NFENetworkElement> manipulation :
                manSession.getManipulations())
            {
                changedNetElems[cur] = manipulation.getElement();
                // Holds whatever the last manipulate call set. If manipulate never ran for this
                // session, the value is whatever the manipulation holds when no geometry has been
                // set.
                changedGeoms[cur] = manipulation.getChangedGeometry();
                cur++;
            }

            /* Apply changes. */
            this.model.getManipulator().setNetworkElementsGeometries(changedNetElems,
                changedGeoms, true, getTolerance());

            /* Remove session. */
            this.manSessionMap.remove(manId);

            performed = true;
        }

        return performed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean manipulate(long manId, Point2D point)
    {
        boolean performed = false;

        /* Get manipulation session. */
        ManipulateSession manSession = this.manSessionMap.get(manId);
        if(manSession != null)
        {
            /* Check does new geometry satisfies properties constraints. */
            if(this.model.getManipulator().isAllowedPoint(point))
            {
                /* Manipulate manipulations. */
                for(Manipulation<NFENetworkElement> manipulation :
                    manSession.getManipulations())
                {
                    /* Perform each manipulation. */
                    performManipulation(manipulation, manSession.getSnapPoint(),
                        point);
                }

                performed = true;
            }
        }

        return performed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelManipulation(long manId)
    {
        /* Get manipulation session. */
        ManipulateSession manSession = this.manSessionMap.get(manId);
        if(manSession != null)
        {
            /* Remove session. */
            this.manSessionMap.remove(manId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ManipulationPreview getPreview(long manId)
    {
        /* Create manipulation preview. */
        ManipulationPreview preview = null;

        /* Return preview from active manipulation session. */
        ManipulateSession manSession = this.manSessionMap.get(manId);
        if(manSession != null)
        {
            preview = manSession.getPreview();
        }

        return preview;
    }

    //-----------------------------------------------------------------------
    // Methods of VertexEditableLayer interface.
    //-----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<GeoObject> getVertexEditableGeoObjects()
    {
        Collection<GeoObject> geoObjs = null;

        /* For each selected feature layer element geo object add it's data node
         * geo object. */
        for(NFEFeatureLayerRenderer flRenderer : this.flRenderers)
        {
            /* Get selection on feature layer renderer. */
            List<? extends GeoObject> selection = flRenderer.getSelection();

            if((selection != null) && (!selection.isEmpty()))
            {
                if(geoObjs == null)
                {
                    geoObjs = new LinkedList<GeoObject>();
                }

                /* Get data node geo object associated with each selected
                 * feature layer element. */
                for(GeoObject geoObj : selection)
                {
                    NFENetworkElementGeoObject linkGeo =
                        getGeoObject(((NFEFeatureElementGeoObject)
                            geoObj).getFeatureElement().getNetworkElement().getKey());
                    if((linkGeo != null) && (linkGeo.isLink()))
                    {
                        geoObjs.add(linkGeo);
                    }
                }
            }
        }

        // Null, not an empty collection, when no renderer has a selection. Only link geo objects
        // are included.
        return geoObjs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getVertices(GeoObject veGeoObj)
    {
        double[] vertices = null;

        NFENetworkElementGeoObject linkGeo =
            getGeoObject(veGeoObj.getKey().toString());
        if((linkGeo != null) && (linkGeo.isLink()))
        {
            vertices = linkGeo.getGeometry().getOrdinatesArray();
        }

        return vertices;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAddVertex(GeoObject veGeoObj, JGeometrySegmentPoint insPoint)
    {
        boolean result = false;

        NFENetworkElementGeoObject linkGeo =
            getGeoObject(veGeoObj.getKey().toString());

        if((linkGeo != null) && (linkGeo.isLink()))
        {
            /* Vertex can be added only in the middle of a segment. */
            result =
                (insPoint.getPointLocation() == 2);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addVertex(GeoObject veGeoObj, JGeometrySegmentPoint insPoint)
    {
        boolean insert = false;

        NFENetworkElementGeoObject linkGeo =
            getGeoObject(veGeoObj.getKey().toString());
        if((linkGeo != null) && (linkGeo.isLink()))
        {
            JGeometry newGeometry =
                JGeometryUtil.addVertex(linkGeo.getGeometry(), insPoint);
            // The model is changed only when a new geometry was produced. A null geometry leaves
            // the link untouched and reports false.
            if(newGeometry != null)
            {
                this.model.getManipulator().setNetworkElementGeometry(
                    linkGeo.getNetworkElement(), newGeometry);
                insert = true;
            }
        }

        return insert;
    }
}
