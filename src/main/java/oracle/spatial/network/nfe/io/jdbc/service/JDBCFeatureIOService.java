/*
 * Loads network elements and their features from the database into the in-memory model on demand,
 * and writes the model's pending edits back. Area-based loading first trims a requested area to
 * the model's coordinate bounds. It then removes what the model already records as loaded, queries
 * network elements inside the bounding box of the rest through NetworkDAO, and fills each feature
 * layer for those elements through FeatureDAO. Element and feature lookups first consult the
 * in-memory network and fall back to fetching by id. Saving replays the edition manager's change
 * lists through the DAOs in a fixed order, then updates edition flags and clears the changes. Most
 * methods take a fresh connection from the data source per call and close it in a finally block,
 * while maxModelArea is computed once and cached per instance.
 */
package oracle.spatial.network.nfe.io.jdbc.service;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.dao.FeatureDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.RuleDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.SpatialDAO;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObject;
import oracle.spatial.network.nfe.model.SDODimElement;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.util.WSUtil;
import oracle.spatial.util.Logger;

/**
 * The JDBC implementation of the {@linkplain oracle.spatial.network.nfe.io.service.NFEFeatureIOService}.
 * The features are loaded on demand when the internal Network grows by loading a new network
 * area.
 * <p>The requested area is trimmed to the model's boundaries and the already loaded area is
 * removed from it; the network elements inside the bounding box of the remaining area are
 * loaded and then the features related to those elements are loaded.</p>
 */
public class JDBCFeatureIOService extends JDBCAbstractIOService implements NFEFeatureIOService {

    /**
     * Shared by every instance; most failures are logged here before being wrapped in an
     * NFEIOException.
     */
    private static Logger logger = Logger.getLogger(JDBCFeatureIOService.class.getName());
    /**
     * User-facing error texts are looked up by key in this bundle, such as
     * datasource.connection.error and transaction.operation.error; a missing key makes getString
     * throw at the point where the message is built.
     */
    private static ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");  
    /*
    * The max area corresponding to the model
    * Attention do not introduce setters if the internal network is not reloaded
    * to contain elements part of the new area
    */
    private Area maxModelArea = null; 
    //calculated based on the netwrok MBR
    private Area maxLoadableNetworkArea = null;

    public JDBCFeatureIOService(NFEIOServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Answers from memory when the node is already in the internal network, so no query runs.
     * Otherwise it fetches the node by id and asks every model feature layer for its features.
     * That fallback returns null, not an empty collection, when no node with the id exists, and it
     * does not query the analysis layer.
     */
    @Override
    public Collection<NFEFeature> loadNodeFeatures(long nodeId) throws NFEIOException {
        NFEModel model = getModel();
        NFENetwork network = model.getNetwork();
        NFENode node = network.getNode(nodeId);
        if (node != null) {
            return model.getFeaturesOnNetworkElement(node);
        }
        return loadNetworkElementFeatures(nodeId, true);
    }

    /**
     * Same flow as for nodes: in-memory features when the link is already in the network,
     * otherwise a database fetch by id that returns null if the link does not exist.
     */
    @Override
    public Collection<NFEFeature> loadLinkFeatures(long linkId) throws NFEIOException {
        NFEModel model = getModel();
        NFENetwork network = model.getNetwork();
        NFELink link = network.getLink(linkId);
        if (link != null) {
            return model.getFeaturesOnNetworkElement(link);
        }
        return loadNetworkElementFeatures(linkId, false);
    }

    /**
     * Builds the neighbourhood of one feature. The ids of the nodes and links it relates to are
     * read, each lookup on its own connection. Those nodes and links, plus each link's start and
     * end nodes, are fetched and added to the internal network. Every model feature layer and the
     * analysis layer are then loaded for exactly those elements. The feature is finally read from
     * its own layer, so it is returned only if loading put it there.
     */
    @Override
    public NFEFeature loadFeature(long featureLayerId, long featureId) throws NFEIOException {
        NFEModel model = getModel();
        NFENetwork network = model.getNetwork();
        NFEFeatureLayer featureLayer = model.getFeatureLayer(featureLayerId);
        // The analysis layer is looked up separately from the model's feature layers, so an id
        // that matches it is resolved here; any other unknown id leaves featureLayer null.
        if (null == featureLayer && getModel().getAnalysisLayer() != null && getModel().getAnalysisLayer().getId() == featureLayerId) {
            featureLayer = getModel().getAnalysisLayer();
        }

        Collection<NFENetworkElement> networkElements = new ArrayList<NFENetworkElement>();
        List<Long> relatedNodeIds = getRelatedNodeIdsForFeature(featureLayer, featureId);
        List<Long> relatedLinkIds = getRelatedLinkIdsForFeature(featureLayer, featureId);
        List<NFENode> nodes = new ArrayList<NFENode>();
        List<NFELink> links = new ArrayList<NFELink>();

        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            NetworkDAO networkDAO = new NetworkDAO(sysConnection, getModel());
            for (Long relNodeId : relatedNodeIds) {
                NFENode node = networkDAO.fetchNode(model.getNetwork(), relNodeId);
                if (null != node) {
                    nodes.add(node);
                }
            }
            for (Long relLinkId : relatedLinkIds) {
                NFELink link = networkDAO.fetchLink(model.getNetwork(), relLinkId);
                if (null != link) {
                    links.add(link);
                    // End nodes are added so that each fetched link arrives with its endpoints in
                    // the network; a node can appear twice in the list when it is also directly
                    // related to the feature.
                    if (null != link.getStartNode()) {
                        nodes.add(link.getStartNode());
                    }
                    if (null != link.getEndNode()) {
                        nodes.add(link.getEndNode());
                    }
                }
            }
        } catch (Exception e) {
            throw new NFEIOException("Problem loading feature elements", e);
        } finally {
            close(sysConnection);
        }
        // Elements reach the network only after the connection is closed and only if every fetch
        // succeeded; an exception above leaves the network unchanged.
        networkElements.addAll(nodes);
        networkElements.addAll(links);
        network.addNodes(nodes);
        network.addLinks(links);

        // A set, so a layer that is both a model layer and the analysis layer is loaded once.
        Collection<NFEFeatureLayer> featureLayers = new HashSet<NFEFeatureLayer>();
        Collection<NFEFeatureLayer> modelFeaturesLayers = getModel().getFeatureLayers();
        if (modelFeaturesLayers != null) {
            for (NFEFeatureLayer fl : modelFeaturesLayers) {
                featureLayers.add(fl);
            }
        }
        if (getModel().getAnalysisLayer() != null) {
            featureLayers.add(getModel().getAnalysisLayer());
        }
        for (NFEFeatureLayer featureLayer2 : featureLayers) {
            loadFeatureLayerContent(featureLayer2, networkElements);
        }

        return featureLayer.getFeature(featureId);

    }

    /**
     * Fetches a single node or link by id and collects, on one connection, the features each model
     * feature layer holds on it. When no element exists for the id it logs a warning and returns
     * null. Layers that return null or empty collections add nothing, and the analysis layer is
     * not queried.
     */
    private Collection<NFEFeature> loadNetworkElementFeatures(long networkElementId, boolean isNode) throws NFEIOException {

        Collection<NFEFeature> elementFeatures = null;
        Connection sysConnection = null;
        NetworkDAO networkDAO = null;
        NFEModel model = getModel();
        try {
            sysConnection = getDataSource().getConnection();
            networkDAO = new NetworkDAO(sysConnection, model);
            NFENetworkElement networkElement = null;
            if (isNode) {
                networkElement = networkDAO.fetchNode(model.getNetwork(), networkElementId);
            } else {
                networkElement = networkDAO.fetchLink(model.getNetwork(), networkElementId);
            }

            if (null != networkElement) {
                FeatureDAO featureDAO = new FeatureDAO(sysConnection, model);
                elementFeatures = new LinkedList<NFEFeature>();
                Collection<NFEFeatureLayer> featureLayers = model.getFeatureLayers();

                //for each feature layer load the features available on that element and add them
                for (NFEFeatureLayer fLayer : featureLayers) {
                    Collection<NFEFeature> featuresOnElement = featureDAO.loadNetElementFeatures(fLayer, networkElement);
                    if (featuresOnElement != null && !featuresOnElement.isEmpty()) {
                        elementFeatures.addAll(featuresOnElement);
                    }
                }
            } else {
                logger.warn("Network Element with " + networkElementId + " was not found");
            }
        } catch (Exception e) {
            throw new NFEIOException("Problem loading features for network element " + networkElementId, e);
        } finally {
            close(sysConnection);
        }
        return elementFeatures;
    }

    /**
     *
     * @param area the area inside the {@code internal network} whose features should be cached<br/>
     * attention if {@code null} is passed the maximum {@code loadble area} is handled using
     * the persisted network bounding box
     * @param featureLayersIds the ids of the feature layers whose content should be loaded or
     * all the model's feature layers will be loaded if null is passed
     * @throws NFEIOException if there is a problem
     */
    @Override
    public void loadFeatureLayersContent(Area area, Collection<Long> featureLayersIds) throws NFEIOException {
        // Elements come back empty when the whole area was already loaded or lies outside the
        // model, and then no layer is touched. The caller's Area object is trimmed and reduced in
        // place by this call.
        Collection<NFENetworkElement> relevantElements = loadNetworkElements(area);
        if (relevantElements != null && !relevantElements.isEmpty()) {
            Collection<NFEFeatureLayer> featureLayers = null;
            // All ids are resolved before any layer is loaded, so an unknown id throws
            // IllegalArgumentException with no layer filled, although the network elements and
            // loaded area are already recorded. Example: ids {3, 99} where only 3 exists throws
            // for 99 and loads nothing for 3.
            if (featureLayersIds != null) {
                featureLayers = new HashSet<NFEFeatureLayer>(featureLayersIds.size());
                for (Long featureLayerId : featureLayersIds) {
                    long layerId = featureLayerId;
                    NFEFeatureLayer featureLayer = getModel().getFeatureLayer(layerId);
                    if (null == featureLayer && getModel().getAnalysisLayer() != null && getModel().getAnalysisLayer().getId() == layerId) {
                        featureLayer = getModel().getAnalysisLayer();
                    }
                    if (featureLayer == null) {
                        throw new IllegalArgumentException("The model does not contain a feature layer with id=" + layerId);
                    }
                    featureLayers.add(featureLayer);
                }
            } else {
                // With null ids only the model's feature layers are loaded; the analysis layer is
                // loaded only when its id is passed explicitly.
                featureLayers = getModel().getFeatureLayers();
            }
            for (NFEFeatureLayer featureLayer : featureLayers) {
                loadFeatureLayerContent(featureLayer, relevantElements);
            }
        }
    }

    /**
     * Locks the layer so that loads into the same layer through this method run one at a time.
     * Each layer gets its own connection, closed even when the DAO fails, and any failure is
     * wrapped in NFEIOException.
     */
    private void loadFeatureLayerContent(NFEFeatureLayer featureLayer, Collection<NFENetworkElement> networkElements) throws NFEIOException {
        synchronized (featureLayer) {
            Connection sysConnection = null;
            try {
                sysConnection = getDataSource().getConnection();
                FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
                featuresDAO.loadFeatureLayerContent(featureLayer, networkElements);
            } catch (Exception e) {
                throw new NFEIOException("Problem loading feature elements", e);
            } finally {
                close(sysConnection);
            }
        }
    }

    /**
     *
     * @param area determines the area to be loaded in the {@code internal network}
     * @return the network elements available for the requested {@code area} or an empty collection.
     * If {@code null} is passed the maximum {@code loadble area} is handled using
     * the persisted network bounding box
     * @throws NFEIOException if the network elements cannot be loaded
     */
    private Collection<NFENetworkElement> loadNetworkElements(Area area) throws NFEIOException {
        // The model SRID is a long and is cast to int for the JGeometry constructor below.
        NFENetwork network = getModel().getNetwork();
        long srid = getModel().getGeometryDescriptor().getSrid();
        //collection to be returned
        Collection<NFENetworkElement> networkElements = Collections.EMPTY_LIST;
        //list of rectangles comprised by the areaToBeLoaded
        Collection<JGeometry> areaLeafs = null;

        //try to determine the area to be loaded
        if (null == area) {
            // A null area means loading everything persisted: the union MBR of the node and link
            // geometry layers, recomputed from the database on each such call.
            area = getMaxLoadableNetworkArea();
        }

        if (area != null && !area.isEmpty()) {
            // Order matters here. Trimming first keeps the query inside the model's declared x/y
            // bounds, and subtracting the loaded area avoids fetching again what the model already
            // holds. Both operations change the Area object the caller passed.
            trimToModelBoundaries(area);
            area.subtract(getModel().getLoadedArea());
            if (!area.isEmpty()) {
                // at this point area is determined
                Rectangle2D areaBounds = area.getBounds2D();
                JGeometry areaMBR = new JGeometry(areaBounds.getMinX(), areaBounds.getMinY(), areaBounds.getMaxX(), areaBounds.getMaxY(), (int) srid);
                areaLeafs = new ArrayList<JGeometry>(1);
                areaLeafs.add(areaMBR);
            }

            if (areaLeafs != null && !areaLeafs.isEmpty()) {
                // Locking the network serializes database loads into it. The area is recorded as
                // loaded only after the query succeeds, so after a failure a later request queries
                // that region again. It is recorded even when no elements are found, so an empty
                // region is not queried twice.
                synchronized (network) {
                    Connection sysConnection = null;
                    try {
                        sysConnection = getDataSource().getConnection();
                        NetworkDAO networkDAO = new NetworkDAO(sysConnection, getModel());
                        Collection<NFENetworkElement> lNetworkElements = networkDAO.loadNetworkElements(areaLeafs);
                        if (lNetworkElements != null && !lNetworkElements.isEmpty()) {
                            // Returned read-only; when nothing is found, the shared empty list
                            // from the start of the method is returned instead.
                            networkElements = Collections.unmodifiableCollection(lNetworkElements);
                        }
                        getModel().addLoadedArea(area);
                    } catch (NFEIOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new NFEIOException("Problem loading network elements", e);
                    } finally {
                        close(sysConnection);
                    }
                }
            }
        }
        return networkElements;
    }

    /**
     * Saves on a connection owned by this method and commits. On a connection, SQL or
     * NFEIOException failure it rolls back, logs the error and throws an NFEIOException, using the
     * bundle message in the first two cases.
     */
    @Override
    public void saveModelContent() throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            this.saveModelContent(sysConnection, true);
        } catch (InvalidDBConnectionException e) {
            rollback(sysConnection);
            logger.error(e.getMessage());
            throw new NFEIOException(msgs.getString("datasource.connection.error"), e);
        } catch (SQLException e) {
            rollback(sysConnection);
            logger.error(e.getMessage());
            throw new NFEIOException(msgs.getString("transaction.operation.error"), e);
        } catch (NFEIOException e) {
            rollback(sysConnection);
            logger.error(e.getMessage());
            throw e;
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Writes on the caller's connection without committing or closing it. Autocommit is switched
     * off, so the caller must commit or roll back. The in-memory changes are still cleared once
     * the statements succeed, whatever the caller does afterwards.
     */
    @Override
    public void saveModelContent(Connection connection) throws NFEIOException {
        saveModelContent(connection, false);
    }

    /**
     * Replays the change lists kept by the edition manager through the DAOs, then updates edition
     * flags and clears the changes. If any write fails, the flags and change lists are left as
     * they were, so a retry sends the same changes.
     */
    private void saveModelContent(Connection connection, boolean commit) throws NFEIOException {

        NFEEditionManager editionManager = getModel().getEditionManager();
        try {
            // Autocommit is turned off and, unless commit is requested, no commit happens here, so
            // the caller that owns the connection decides whether to commit or roll back.
            connection.setAutoCommit(false);
            NetworkDAO networkDAO = new NetworkDAO(connection, getModel());
            FeatureDAO featureDAO = new FeatureDAO(connection, getModel());

            // saving the new data
            networkDAO.saveNodes(editionManager.getChangesKeeper().getNewNodes());
            networkDAO.saveLinks(editionManager.getChangesKeeper().getNewLinks());

            // Update the network elements and save the feature changes
            networkDAO.updateNodes(editionManager.getChangesKeeper().getModifiedNodes());
            networkDAO.updateLinks(editionManager.getChangesKeeper().getModifiedLinks());
            featureDAO.saveFeatures(editionManager.getChangesKeeper().getNewFeatures());
            featureDAO.updateFeatures(editionManager.getChangesKeeper().getModifiedFeatures());
            // Removed feature elements are deleted before new ones are inserted, and features
            // themselves are deleted only after all element changes.
            featureDAO.deleteFeatureElements(editionManager.getChangesKeeper().getDeletedFeatureElements());
            featureDAO.saveFeatureElements(editionManager.getChangesKeeper().getNewFeatureElements());
            featureDAO.updateFeatureElements(editionManager.getChangesKeeper().getModifiedFeatureElements());
            featureDAO.deleteFeatures(editionManager.getChangesKeeper().getDeletedFeatures());

            // Rule instances and the deletion of links and nodes are written only in this edition
            // mode. In other modes those lists are not written but are still flagged and cleared
            // below.
            if (NFEEditionMode.FEATURES_FROM_SCRATCH == getModel().getEditionMode()) {
                // Must save also the rule instances and delete the removed network elements
                RuleDAO ruleDAO = new RuleDAO(connection, getModel());
                ruleDAO.saveRuleInstances(editionManager.getChangesKeeper().getNewRuleInstances());
                // Relations are removed before new ones are saved, rule instances are deleted
                // last, and links are deleted before nodes.
                ruleDAO.deleteRuleInstanceRelations(editionManager.getChangesKeeper().getDeletedRuleInstanceRelations());
                ruleDAO.saveRuleInstancesRelations(editionManager.getChangesKeeper().getNewRuleInstanceRelations());
                ruleDAO.deleteRuleInstances(editionManager.getChangesKeeper().getDeletedRuleInstances());

                networkDAO.deleteLinks(editionManager.getChangesKeeper().getDeletedLinks());
                networkDAO.deleteNodes(editionManager.getChangesKeeper().getDeletedNodes());
            }

            // On the caller's connection the flag updates below happen before the data is
            // committed.
            if (commit) {
                connection.commit();
            }

            // Saved objects gain the existing flag on top of their current flags.
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewNodes());
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewLinks());
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewFeatures());
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewFeatureElements());
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewRuleInstances());
            markModelObjectsAsExisting(editionManager.getChangesKeeper().getNewRuleInstanceRelations());

            // mark the newly deleted objects
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedNodes());
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedLinks());
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedFeatures());
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedFeatureElements());
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedRuleInstances());
            markModelObjectsAsNew(editionManager.getChangesKeeper().getDeletedRuleInstanceRelations());
            // Clearing must come after flagging, because the flag calls read the same change
            // lists.
            editionManager.clearChanges();
        } catch (InvalidDBConnectionException e) {
            logger.error(e.getMessage());
            throw new NFEIOException(msgs.getString("datasource.connection.error"), e);
        } catch (SQLException e) {
            logger.error(e.getMessage());
            throw new NFEIOException(msgs.getString("transaction.operation.error"), e);
        } catch (NFEIOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Takes a raw list, so entries that are not NFEModelObject are skipped; addEditionFlag keeps
     * the object's other flags.
     */
    private void markModelObjectsAsExisting(List modelObjects) {
        for (Object object : modelObjects) {
            if (object instanceof NFEModelObject) {
                ((NFEModelObject) object).addEditionFlag(NFEModelObject.EFLAG_EXISTING);
            }
        }

    }

    /**
     * Overwrites every flag with zero, dropping the existing flag an earlier save may have set;
     * entries that are not model objects are skipped.
     */
    private void markModelObjectsAsNew(List modelObjects) {
        int flags = 0;
        for (Object object : modelObjects) {
            if (object instanceof NFEModelObject) {
                ((NFEModelObject) object).setEditionFlags((byte) flags);
            }
        }
    }

    /**
     * The model rectangle is built on first use from the first two dimension elements, taken as x
     * and y, and cached for the life of the service. Example: x bounds -180..180 and y bounds
     * -90..90 give a rectangle at (-180,-90) with width 360 and height 180. The argument is
     * intersected in place.
     */
    private void trimToModelBoundaries(Area loadedArea) {
        if (maxModelArea == null) {
            List modelDimensions = getModel().getGeometryDescriptor().getDimensions();
            SDODimElement xDim = (SDODimElement) modelDimensions.get(0);
            SDODimElement yDim = (SDODimElement) modelDimensions.get(1);
            maxModelArea = new Area(new Rectangle2D.Double(xDim.getLowerBound(), yDim.getLowerBound(), xDim.getUpperBound() - xDim.getLowerBound(), yDim.getUpperBound() - yDim.getLowerBound()));
        }
        loadedArea.intersect(maxModelArea);
    }

    /**
     * Recomputes the area from the persisted MBR on each call and stores it in the field. If the
     * MBR query fails, the error is logged and the previously stored area is returned. That value
     * is null before any successful call, and the caller then loads nothing.
     */
    private Area getMaxLoadableNetworkArea() {
        try {
            JGeometry mbr = calculatePersistedNetworkMBR();
            maxLoadableNetworkArea = new Area();
            if (mbr != null) {
                // Ordinates are read as minX, minY, maxX, maxY.
                double[] ordinates = mbr.getMBR();
                double minX = ordinates[0];
                double minY = ordinates[1];
                double width = ordinates[2] - minX;
                double height = ordinates[3] - minY;
                // A flat MBR is turned into a square. Example: elements on x=10 from y=20 to y=50
                // give width 0 and height 30, so width becomes 30. If both are zero the rectangle
                // stays empty, and so does the area.
                width = (width == 0) ? height : width;
                height = (height == 0) ? width : height;
                maxLoadableNetworkArea.add(new Area(new Rectangle2D.Double(minX, minY, width, height)));
            }
        } catch (Exception e) {
            logger.error("Network area cannot be determined");
        }
        return maxLoadableNetworkArea;
    }

    /**
     * Unions the MBRs of the network's link geometry layer and node geometry layer on one
     * connection. Example: links (0,0)-(10,5) and nodes (-2,1)-(8,7) give (-2,0)-(10,7).
     */
    @Override
    public JGeometry calculatePersistedNetworkMBR() throws NFEIOException {
        JGeometry nodeLayerMBR = null;
        JGeometry linkLayerMBR = null;
        Connection sysConnection = null;
        NFENetworkMetadata nfeNetworkMetadata = getModel().getNetwork().getMetadata();
        try {
            sysConnection = getDataSource().getConnection();
            SpatialDAO spatialDAO = new SpatialDAO(sysConnection, getModel());
            linkLayerMBR = spatialDAO.fetchGeometryLayerMBR(nfeNetworkMetadata.getLinkTable(), nfeNetworkMetadata.getLinkGeomColumn());
            nodeLayerMBR = spatialDAO.fetchGeometryLayerMBR(nfeNetworkMetadata.getNodeTable(), nfeNetworkMetadata.getNodeGeomColumn());
            // Bounds start inverted so that the first non-null layer MBR sets them. If both layer
            // MBRs are null, these extremes are what the returned geometry carries.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            if (linkLayerMBR != null) {
                double[] ordinates = linkLayerMBR.getMBR();
                minX = ordinates[0];
                minY = ordinates[1];
                maxX = ordinates[2];
                maxY = ordinates[3];
            }
            if (nodeLayerMBR != null) {
                double[] ordinates = nodeLayerMBR.getMBR();
                minX = ordinates[0] < minX ? ordinates[0] : minX;
                minY = ordinates[1] < minY ? ordinates[1] : minY;
                maxX = ordinates[2] > maxX ? ordinates[2] : maxX;
                maxY = ordinates[3] > maxY ? ordinates[3] : maxY;
            }
            return new JGeometry(minX, minY, maxX, maxY, getModel().getGeometryDescriptor().getSrid());
        } catch (Exception e) {
            throw new NFEIOException("Problem retrieving persisted network area ", e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * One connection per search; every failure is logged and wrapped in NFEIOException.
     */
    @Override
    public List<Long> findFeaturesIds(NFESearchParams input) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
            return featuresDAO.findFeaturesIds(getModel().getMetadata(), input);
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Used by loadFeature; each call opens and closes its own connection, and failures are logged
     * and wrapped.
     */
    @Override
    public List<Long> getRelatedNodeIdsForFeature(NFEFeatureLayer featureLayer, Long featureId) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
            return featuresDAO.getRelatedNodeIdsForFeature(featureLayer, featureId);
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Counterpart for links, with the same connection and error handling.
     */
    @Override
    public List<Long> getRelatedLinkIdsForFeature(NFEFeatureLayer featureLayer, Long featureId) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
            return featuresDAO.getRelatedLinkIdsForFeature(featureLayer, featureId);
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Combines children already in memory with children read from the database. An in-memory
     * feature counts as a child when its parent feature id is positive and equals the parent's id,
     * and its parent layer id equals the parent's layer id.
     */
    @Override
    public List<NFEFeature> getChildFeatures(NFEFeature parentFeature) throws NFEIOException {
        Connection sysConnection = null;
        List<NFEFeature> childFeatures;
        Collection<NFEFeatureLayer> modelFeaturesLayers = getModel().getFeatureLayers();

        try {
            List<NFEFeature> onDemandLoadedFeatures;
            List<NFEFeature> modelFeatures = new ArrayList<NFEFeature>();
            sysConnection = getDataSource().getConnection();
            for (NFEFeatureLayer featureLayer : modelFeaturesLayers) {
                Collection<NFEFeature> featuresOnLayer = featureLayer.getFeatures();
                for (NFEFeature feature : featuresOnLayer) {
                    if (feature != null && feature.getParentFeatureId() > 0 && feature.getParentFeatureId() == parentFeature.getId() && feature.getParentFeatureLayerId() == parentFeature.getFeatureLayer().getId()) {
                        modelFeatures.add(feature);
                    }
                }
            }
            // Failures in the database part are only logged, so the in-memory children are still
            // returned; other exceptions reach the outer handler, which wraps and throws them.
            try {
                FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
                childFeatures = featuresDAO.getChildFeatures(getModel(), parentFeature);
                onDemandLoadedFeatures = new ArrayList<NFEFeature>();
                for (NFEFeature feature : childFeatures) {
                    // Children that carry a feature class are loaded in full through loadFeature,
                    // which opens its own connections while this one stays open; children without
                    // a class are kept as the DAO returned them.
                    if (feature.getFeatureClass() != null) {//On demand load features include their class object thus this check
                        NFEFeature loadedFeature = loadFeature(feature.getFeatureLayer().getId(), feature.getId());
                        if (loadedFeature != null) {
                            onDemandLoadedFeatures.add(loadedFeature);
                        }
                    } else {
                        onDemandLoadedFeatures.add(feature);
                    }
                }

                // Database children that match an in-memory child by id and layer id are dropped
                // so each child appears once, and only entries with a feature class are compared.
                // Example: memory holds feature 7 of layer 2 and the database also returns it, so
                // only the in-memory object is kept.
                List<NFEFeature> onDemandLoadedTempFeatures = new ArrayList<NFEFeature>();
                for (NFEFeature onDemandLoadedFeature : onDemandLoadedFeatures) {
                    if (onDemandLoadedFeature.getFeatureClass() != null) {
                        for (NFEFeature modelFeature : modelFeatures) {
                            if (onDemandLoadedFeature.getId() == modelFeature.getId() && onDemandLoadedFeature.getFeatureLayer().getId() == modelFeature.getFeatureLayer().getId()) {//feature is duplicated
                                onDemandLoadedTempFeatures.add(onDemandLoadedFeature);
                                break;
                            }
                        }
                    }
                }
                onDemandLoadedFeatures.removeAll(onDemandLoadedTempFeatures);
                modelFeatures.addAll(onDemandLoadedFeatures);
            } catch (NFEIOException ex) {
                logger.error(ex);
            }
            return modelFeatures;
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * One connection per call; the internal network's metadata is passed along, and failures are
     * logged and wrapped.
     */
    @Override
    public List<Long> getRelatedNodesIdsForLink(Long linkId) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            NetworkDAO networkDAO = new NetworkDAO(sysConnection, getModel());
            return networkDAO.getRelatedNodesIdsForLink(linkId, getModel().getNetwork().getMetadata());
        } catch (Exception e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * When a workspace name is given, the connection is switched to that workspace before the MBR
     * query, so the nodes are read as that workspace holds them; a null name queries without
     * switching.
     */
    @Override
    public JGeometry getMBRForNodes(String geomColumnName, String nodeTableName, List<Long> nodeIds, String workspaceName) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            if (workspaceName != null) {
                WSUtil.gotoWorkspace(sysConnection, workspaceName);
            }
            NetworkDAO networkDAO = new NetworkDAO(sysConnection, getModel());
            return networkDAO.getMBRForNodes(geomColumnName, nodeTableName, nodeIds);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new NFEIOException(ex);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Runs the update on its own connection and commits on success. Any exception triggers a
     * rollback before it is logged and wrapped, and the finally block closes the connection again
     * in either case.
     */
    @Override
    public void updateAttributeForFeatures(NFEFeatureLayer fLayer, Long featureClassId, String attributeName, String newAttributeValue, String matchAttributeValue) throws NFEIOException {
        Connection sysConnection = null;
        try {
            sysConnection = getDataSource().getConnection();
            FeatureDAO featuresDAO = new FeatureDAO(sysConnection, getModel());
            featuresDAO.updateAttributeForFeatures(getModel().getMetadata(), fLayer, featureClassId, attributeName, newAttributeValue, matchAttributeValue);
            commitAndClose(sysConnection);
        } catch (Exception e) {
            rollbackAndClose(sysConnection);
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
            close(sysConnection);
        }
    }

    /**
     * Imports the source network's elements into the given line and point feature layers and
     * classes. It does so only after checking that the source link geometry metadata equals the
     * model's geometry descriptor and that both networks agree on being directed. A null name is
     * rejected before any connection is taken.
     */
    @Override
    public void importNetworkElementsAsFeatures(String srcNetworkName, long linesFeatureLayerId, long linesFeatureClassId, long pointsFeatureLayerId, long pointsFeatureClassId) throws NFEIOException {
        if (srcNetworkName == null) {
            throw new NFEIOException(msgs.getString("sourceNetworkName.error.null"));
        }
        Connection sysConnection = null;
        NetworkDAO networkDAO = null;
        SpatialDAO spatialDAO = null;
        try {
            sysConnection = getDataSource().getConnection();
            networkDAO = new NetworkDAO(sysConnection, getModel());
            spatialDAO = new SpatialDAO(sysConnection, getModel());
            
            NFENetworkMetadata mData = networkDAO.fetchNetworkMetadata(srcNetworkName);
            NFEGeometryDescriptor gDesc = spatialDAO.fetchGeometryMetadata(mData.getLinkTable(), mData.getLinkGeomColumn());
            
            // These mismatch exceptions are not caught below, so they leave through the finally
            // block without a rollback; nothing has been written by this method at that point.
            if (!getModel().getGeometryDescriptor().equals(gDesc)) {
                throw new NFEIOException(msgs.getString("network.import.geomDesc.error"));
            }
            if (mData.isDirected() != getModel().getNetwork().getMetadata().isDirected()) {
                throw new NFEIOException(msgs.getString("network.import.isDirected.error"));
            }
            networkDAO.importNetwork(srcNetworkName, linesFeatureLayerId, linesFeatureClassId, pointsFeatureLayerId, pointsFeatureClassId);
            // Committed explicitly here. Only SQL failures trigger a rollback, while a connection
            // failure is wrapped with the connection message.
            sysConnection.commit(); 
            
        } catch (InvalidDBConnectionException e) {
            throw new NFEIOException(msgs.getString("connection.failed.error"), e);
        } catch (SQLException e) {
            rollback(sysConnection);
            logger.error(e.getMessage());
            throw new NFEIOException(msgs.getString("transaction.operation.error"), e);
        } finally {
            close(sysConnection);
        }

    }
}
