package oracle.spatial.network.nfe.io.jdbc.service;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.lod.AStar;
import oracle.spatial.network.lod.DummyLinkLevelSelector;
import oracle.spatial.network.lod.Feature;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.lod.FeatureFilter;
import oracle.spatial.network.lod.FeaturePath;
import oracle.spatial.network.lod.GeodeticCostFunction;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.NodeCostCalculator;
import oracle.spatial.network.lod.PathFeature;
import oracle.spatial.network.nfe.beans.AnalysisCost;
import oracle.spatial.network.nfe.beans.AnalysisCustomizedCost;
import oracle.spatial.network.nfe.beans.NFENearestNeighbors;
import oracle.spatial.network.nfe.beans.NFEShortestPath;
import oracle.spatial.network.nfe.beans.NFETsp;
import oracle.spatial.network.nfe.beans.NFEWithinCost;
import oracle.spatial.network.nfe.expression.NFEExpressionAnalyzer;
import oracle.spatial.network.nfe.expression.ReturnValue;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.dao.FeatureDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.io.service.NFEAnalysisIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.network.nfe.util.PathUtil;
import oracle.spatial.util.Logger;

/**
 * The bridge between NetworkManager(input/output) in nfe/network package and NetworkModel in nfe/model package.
 * jdbc based implementation
 */
@SuppressWarnings({"unchecked", "unused"})
public class JDBCAnalysisIOService extends JDBCAbstractIOService implements NFEAnalysisIOService {
	
	//--------------------------------------------------------------------------------
	//	Attributes
	//--------------------------------------------------------------------------------
	
	private static Logger logger = Logger.getLogger(JDBCAnalysisIOService.class.getName());
	// Label written to the COST_DESCRIPTION attribute when the path cost is line length, and for
	// any cost option other than CUSTOM.
	private static final String LINE_LENGTH_STRING = "Line Length";
	// Label written to COST_DESCRIPTION when the cost is CUSTOM but there is not exactly one
	// customized cost expression to show instead.
	private static final String CUSTOM_STRING = "Custom";
	
	//--------------------------------------------------------------------------------
    //  Constructors
    //--------------------------------------------------------------------------------
	
    /**
     * Creates the service.
     * @param serviceProvider
     */
	public JDBCAnalysisIOService(final NFEIOServiceProvider serviceProvider) {
		super(serviceProvider);
	}
	
	//--------------------------------------------------------------------------------
    //  Implememt methods
    //--------------------------------------------------------------------------------
	
	/**
	 * Saves a java.util.List#List of NFEFeatures that represent a spatial path in a network model
	 * @param features
	 * @throws oracle.spatial.network.nfe.io.NFEIOException
	 */
	@Override
	public void savePaths(final List<NFEFeature> features) throws NFEIOException {
		Connection conn = null;
		
		try {
			conn = getDataSource().getConnection();
			// Auto-commit is turned off so the feature rows and the element rows below are
			// committed together, or rolled back together by the catch block.
			conn.setAutoCommit(false);
			FeatureDAO featureDAO = new FeatureDAO(conn, getModel());
			
			// The elements of all features are gathered into one list so the DAO writes them in a
			// single call rather than once per feature.
			final List<NFEFeatureElement> featureElements = new ArrayList<NFEFeatureElement>();
			for (final NFEFeature feature : features) {
				featureElements.addAll(feature.getFeatureElements());
			}
			
			// Features are written before their elements, the reverse of the order deletePath
			// uses.
			featureDAO.saveFeatures(features);
			featureDAO.saveFeatureElements(featureElements);
			conn.commit();
		}
		
		catch (Exception ex) {
			// Rollback runs before the exception is wrapped, so a failure while saving elements
			// also undoes the feature rows already written on this connection.
			this.rollback(conn);
			logger.error(ex);
			throw new NFEIOException(ex);
		} finally {
			this.close(conn);
		}
	}
	
	/**
	 * Delete a path represented by an NFEFeature in a network model, and all its related ElementFeatures
	 * @param pathFeature
	 * @throws oracle.spatial.network.nfe.io.NFEIOException
	 */
	@Override
	public void deletePath(final NFEFeature pathFeature) throws NFEIOException {
		Connection conn = null;
		
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(false);
			FeatureDAO featureDAO = new FeatureDAO(conn, getModel());
			
			//we need delete the elements first (see foreign keys)
			final List<NFEFeatureElement> featureElements = pathFeature.getFeatureElements();
			// Elements go first because, as noted above, foreign keys tie them to their feature;
			// deleting the feature row first would fail.
			featureDAO.deleteFeatureElements(featureElements);
			
			final List<NFEFeature> features = new ArrayList<NFEFeature>();
			features.add(pathFeature);
			featureDAO.deleteFeatures(features);
			
			// The in-memory model is changed only after the commit succeeds, so a failed delete
			// leaves the analysis layer unchanged and the catch block rolls back the database
			// side.
			conn.commit();
			
			// removes it from the model
			getModel().getAnalysisLayer().removeFeature(pathFeature.getId());
		}
		
		catch (Exception ex) {
			rollback(conn);
			logger.error(ex);
			throw new NFEIOException(ex);
		} finally {
			close(conn);
		}
	}
	
	// Computes one shortest path between the start and end features of shortestPath and converts
	// it into a feature added to the analysis layer. It returns null when the analyst yields no
	// path. The analysis-layer check runs outside the try block, so its RuntimeException is not
	// wrapped in NFEIOException.
	@Override
	public NFEFeature runShortestPath(
			final NFEShortestPath shortestPath,
			final boolean useCachedNetworkIO,
			final NFEExpressionAnalyzer nfeExpressionAnalyzer,
			final LODNetworkConstraint constraints
	) throws NFEIOException {
		// Runs the analysis
		Connection conn = null;
		// The model is read once and reused for the check, the network name and the final
		// conversion.
		final NFEModel nfeModel = getModel();
		if (nfeModel.getAnalysisLayer() == null) {
			throw new RuntimeException("Call modelService.enableAnalysisInModel before to run the analysis");
		}
		final NFENetwork nfeNetwork = nfeModel.getNetwork();
		
		try {
			conn = getDataSource().getConnection();

            // LevelSelector defines the topology level to be used in the analysis.
            // If DummyLinkLevelSelector is used in NetworkAnalyst.shortestPath
            // the base topology level always be used. To use a different level, we
            // need to implement a LinkLevelSelector.
			DummyLinkLevelSelector dummyLinkLevelSelector = new DummyLinkLevelSelector(1);
			
            // If the network is big and is operated and updated on tiling levels
            // other than its base level, use the cached network IO to avoid annotation
            // base topology after it is updated because of the virtual topologies.
            NetworkIO lodNetworkIO = null;
            if (useCachedNetworkIO) {
                // The network name is passed as both the network and the name to look up, and the
                // metadata is read on the same connection used for the analysis.
                lodNetworkIO = LODNetworkManager.getCachedNetworkIO(conn, nfeNetwork.getName(),
                        nfeNetwork.getName(),
                        NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
            } else {
                lodNetworkIO = LODNetworkManager.getNetworkIO(conn, nfeNetwork.getName(), nfeNetwork.getName(),
                        NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
            }
            NetworkAnalyst networkAnalyst = LODNetworkManager.getNetworkAnalyst(lodNetworkIO);
            PathFeature pathFeature = null;
            // Layer ids are held as long values but the IO API takes an int layer id, so they are
            // narrowed through Long.intValue; each read asks for exactly one feature id.
            Feature[] startFeatures = lodNetworkIO.readFeatures(
                    (new Long(shortestPath.getNFEStartFeature().getFeatureLayer().getId())).intValue(),
                    new long[] {shortestPath.getNFEStartFeature().getId()}, null);
            Feature[] endFeatures = lodNetworkIO.readFeatures(
                    (new Long(shortestPath.getNFEEndFeature().getFeatureLayer().getId())).intValue(),
                    new long[]{shortestPath.getNFEEndFeature().getId()}, null);
            // Set costs calculators only if needed
            setCostCalculatorsIfNeeded(conn, nfeModel, networkAnalyst, shortestPath.getAnalysisCost(), nfeExpressionAnalyzer);

            // Reverse direction hands the full start and end arrays to an A* search built from the
            // analyst's explorer and its current cost calculators. Those calculators must
            // therefore already be installed, which is why setCostCalculatorsIfNeeded runs above.
            if (shortestPath.getReverseDirection()) {
                //TODO implement analyzer for reverseShortestPathAStar
                GeodeticCostFunction costFunction = new GeodeticCostFunction();
                pathFeature = networkAnalyst.reverseShortestPath(startFeatures, endFeatures, constraints,
                        new AStar(
                                networkAnalyst.getNetworkExplorer(),
                                networkAnalyst.getLinkCostCalculators(),
                                networkAnalyst.getNodeCostCalculators(), costFunction, dummyLinkLevelSelector));
            } else {
                // Forward direction uses only the first feature read for each end; an empty read
                // result makes the [0] index throw, which reaches the caller as an NFEIOException.
                pathFeature = networkAnalyst.shortestPathDijkstra(
                        new Feature[] {startFeatures[0]},
                        new Feature[] {endFeatures[0]},
                        constraints, dummyLinkLevelSelector);
            }
			// The analysis cost is passed on so the new feature records a cost description that
			// matches the calculators used for this run.
			return savePathInModelClass(conn, nfeModel, pathFeature, shortestPath.getAnalysisCost());
		} catch (Exception ex) {
			logger.error(ex);
			throw new NFEIOException(ex);
		} finally {
			close(conn);
		}
	}
	
    // Finds up to getNumberOfNeighbors features of the target layer nearest to the start feature
    // and returns one analysis-layer feature per path found. The list is empty when the analyst
    // returns no paths.
    @Override
    public List<NFEFeature> runNearestNeighbors(
            final NFENearestNeighbors nearestNeighbors,
            final boolean useCachedNetworkIO,
            final NFEExpressionAnalyzer nfeExpressionAnalyzer,
            final LODNetworkConstraint constraints
    ) throws NFEIOException {
        Connection conn = null;
        // Run the analysis
        final NFEModel nfeModel = getModel();
        if (nfeModel.getAnalysisLayer() == null) {
            throw new RuntimeException("Call modelService.enableAnalysisInModel before to run the analysis");
        }
        // The result list is created before the try block so it can be returned after the
        // connection is closed in finally.
        final List <NFEFeature> pathFeatures = new ArrayList<NFEFeature>();
        try {
            conn = getDataSource().getConnection();
            final NFENetwork nfeNetwork = nfeModel.getNetwork();

            NetworkIO lodNetworkIO = null;
            if (useCachedNetworkIO) {
                lodNetworkIO = LODNetworkManager.getCachedNetworkIO(conn,
                        nfeNetwork.getName(),
                        nfeNetwork.getName(),
                        NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
            } else {
                lodNetworkIO = LODNetworkManager.getNetworkIO(conn, nfeNetwork.getName(), nfeNetwork.getName(),
                        NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
            }
            NetworkAnalyst networkAnalyst = LODNetworkManager.getNetworkAnalyst(lodNetworkIO);
            final Feature[] startFeatures = lodNetworkIO.readFeatures(
                    (new Long(nearestNeighbors.getNFEStartFeature().getFeatureLayer().getId())).intValue(),
                    new long[] {nearestNeighbors.getNFEStartFeature().getId()}, null);

            // Ids of the target layer whose features are candidate neighbours, narrowed to int as
            // the analyst's layer-id array requires.
            final int layerNEIds = (new Long(nearestNeighbors.getNFEFeatureLayer().getId())).intValue();
            final int neighbors = nearestNeighbors.getNumberOfNeighbors();
            // Set costs calculators only if needed
            setCostCalculatorsIfNeeded(conn, nfeModel, networkAnalyst, nearestNeighbors.getAnalysisCost(), nfeExpressionAnalyzer);
            // Creates Feature filter to avoid return the same
            // start feature if needed.
            FeatureFilter pointFeatureFilter = null;
            // When the target layer is the start feature's own layer, the filter excludes the
            // start feature so it is not reported as its own nearest neighbour. Otherwise a filter
            // with no start feature is used, which still rejects every non-point feature.
            if (nearestNeighbors.getNFEFeatureLayer().getId() == nearestNeighbors.getNFEStartFeature().getFeatureLayer().getId()) {
                pointFeatureFilter = new PointFeatureFilter(nearestNeighbors.getNFEStartFeature());
            } else {
                pointFeatureFilter = new PointFeatureFilter(null);
            }
            // Only the first start feature is used, and the search is limited to the single target
            // layer.
            final FeaturePath[] featurePaths = networkAnalyst.nearestFeatures(
                    new Feature[] {startFeatures[0]},
                    neighbors, new int[] {layerNEIds},
                    constraints, pointFeatureFilter);

            // build the PathFeature for each shortest-path feature
            for (FeaturePath featurePath : featurePaths) {
                // Each neighbour's path becomes its own feature; the returned list follows the
                // order of featurePaths, and a null path would add a null entry.
                final NFEFeature pathFeature = savePathInModelClass(conn, nfeModel, featurePath.getPath(), nearestNeighbors.getAnalysisCost());
                pathFeatures.add(pathFeature);
            }
        }

        catch (Exception ex) {
            logger.error(ex);
            throw new NFEIOException(ex);
        } finally {
            this.close(conn);
        }

        return pathFeatures;
    }
	
    // Finds every feature of the target layer reachable from the start feature within getCostRange
    // and returns one analysis-layer feature per path. Cost calculators are set before the search,
    // so the range is measured in whatever cost those calculators produce.
    @Override
    public List<NFEFeature> runWithinCost(
	        final NFEWithinCost withinCost,
	        final boolean useCachedNetworkIO,
	        final NFEExpressionAnalyzer nfeExpressionAnalyzer,
	        final LODNetworkConstraint constraints
    ) throws NFEIOException {
		Connection conn = null;
		// Run the analysis
		final NFEModel nfeModel = getModel();
		if (nfeModel.getAnalysisLayer() == null) {
			throw new RuntimeException("Call modelService.enableAnalysisInModel before to run the analysis");
		}
		final List <NFEFeature> pathFeatures = new ArrayList<NFEFeature>();
		try {
			conn = getDataSource().getConnection();
			final NFENetwork nfeNetwork = nfeModel.getNetwork();
			
			NetworkIO lodNetworkIO = null;
			if (useCachedNetworkIO) {
			    lodNetworkIO = LODNetworkManager.getCachedNetworkIO(conn,
			                    nfeNetwork.getName(),
			                    nfeNetwork.getName(),
			                    NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
			} else {
				lodNetworkIO = LODNetworkManager.getNetworkIO(conn, nfeNetwork.getName(), nfeNetwork.getName(),
				                NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
			}			
			NetworkAnalyst networkAnalyst = LODNetworkManager.getNetworkAnalyst(lodNetworkIO);
			final Feature[] startFeatures = lodNetworkIO.readFeatures(
		            (new Long(withinCost.getNFEStartFeature().getFeatureLayer().getId())).intValue(),
		            new long[] {withinCost.getNFEStartFeature().getId()}, null);
			// Target layer id, narrowed to int for the analyst; getCostRange is the upper cost
			// bound passed to withinCostFeatures.
			final int pointLayerID = (new Long(withinCost.getNFEFeatureLayer().getId())).intValue();
			final double cost = withinCost.getCostRange();
			// Sets costs calculators only if needed
			setCostCalculatorsIfNeeded(conn, nfeModel, networkAnalyst, withinCost.getAnalysisCost(), nfeExpressionAnalyzer);
			// Creates Feature filter to avoid return the same
			// start feature if needed.
			FeatureFilter pointFeatureFilter = null;
            // Same self-exclusion rule as in runNearestNeighbors: the start feature is filtered
            // out only when it lives in the target layer.
            if (withinCost.getNFEFeatureLayer().getId() == withinCost.getNFEStartFeature().getFeatureLayer().getId()) {
                pointFeatureFilter = new PointFeatureFilter(withinCost.getNFEStartFeature());
            } else {
                pointFeatureFilter = new PointFeatureFilter(null);
            }			
			// A single start feature (the first one read) is searched from, over the one target
			// layer.
			final FeaturePath[] featurePaths = networkAnalyst.withinCostFeatures(new Feature[] {startFeatures[0]}, cost,
	                new int[] {pointLayerID}, constraints, pointFeatureFilter);
			
            // Each reachable feature's path is converted separately, keeping the analyst's order.
            for (FeaturePath featurePath : featurePaths) {
                final NFEFeature pathFeature = savePathInModelClass(conn, nfeModel, featurePath.getPath(), withinCost.getAnalysisCost());
                pathFeatures.add(pathFeature);
            }
		}
		
		catch (Exception ex) {
			logger.error(ex);
			throw new NFEIOException(ex);
		} finally {
			this.close(conn);
		}
		
		return pathFeatures;
	}
	
	// Solves a travelling-salesman route over the features listed in nfeTsp and converts every leg
	// path the analyst returns into an analysis-layer feature. The tour flag is passed straight to
	// the analyst.
	@Override
	public List<NFEFeature> runTSP(
	        final NFETsp nfeTsp,
	        final boolean useCachedNetworkIO,
	        final NFEExpressionAnalyzer nfeExpressionAnalyzer,
	        final LODNetworkConstraint constraints
	) throws NFEIOException {
		Connection conn = null;
		// Run the analysis
		final NFEModel nfeModel = getModel();
		if (nfeModel.getAnalysisLayer() == null) {
			throw new RuntimeException("Call modelService.enableAnalysisInModel before to run the analysis");
		}
		final List <NFEFeature> pathFeatures = new ArrayList<NFEFeature>();
		try {
			conn = getDataSource().getConnection();
			final NFENetwork nfeNetwork = nfeModel.getNetwork();
			
			NetworkIO lodNetworkIO = null;
			if (useCachedNetworkIO) {
			    lodNetworkIO = LODNetworkManager.getCachedNetworkIO(conn,
			                    nfeNetwork.getName(),
			                    nfeNetwork.getName(),
			                    NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
			} else {
				lodNetworkIO = LODNetworkManager.getNetworkIO(conn, nfeNetwork.getName(), nfeNetwork.getName(),
				                NetworkManager.readNetworkMetadata(conn, nfeNetwork.getName()));
			}
			NetworkAnalyst networkAnalyst = LODNetworkManager.getNetworkAnalyst(lodNetworkIO);
            final List<NFEFeature> nfeFeatures = nfeTsp.getFeatureList();
            // One row per stop, in the list's order; the second dimension of 1 is replaced below
            // by whatever array readFeatures returns.
            final Feature[][] initialPtFeatures = new Feature[nfeFeatures.size()][1];
            for (int i = 0; i < nfeFeatures.size(); i++) {
                final NFEFeature nfeFeat = nfeFeatures.get(i);
                // Each stop is read by its own layer id and feature id, so stops may come from
                // different layers.
                initialPtFeatures[i] = lodNetworkIO.readFeatures((new Long(nfeFeat.getFeatureLayer().getId())).intValue(),
                							new long[]{nfeFeat.getId()}, null);
            }
            // Sets costs calculators only if needed
            setCostCalculatorsIfNeeded(conn, nfeModel, networkAnalyst, nfeTsp.getAnalysisCost(), nfeExpressionAnalyzer);

            // The final null is passed where the other analyses pass a level selector or filter;
            // getPaths yields the individual paths, each saved as a separate feature.
            final PathFeature[] allPaths = networkAnalyst.tsp(initialPtFeatures, nfeTsp.getTourFlag(), constraints, null).getPaths();
            for (PathFeature pathFeature : allPaths) {
                final NFEFeature pathNFEFeature = savePathInModelClass(conn, nfeModel, pathFeature, nfeTsp.getAnalysisCost());
                pathFeatures.add(pathNFEFeature);
            }
		}
		
		catch (Exception ex) {
			logger.error(ex);
			throw new NFEIOException(ex);
		} finally {
			this.close(conn);
		}
		
		return pathFeatures;
	}
	
    // Builds a new feature in the analysis layer from an analyst PathFeature: it creates the
    // feature, copies the path's elements, and sets the DESCRIPTION, CREATION_DATE,
    // COST_DESCRIPTION, COST_VALUE and PATH_COLOR attributes. It returns null, without touching
    // the model, when pathFeature is null.
    private NFEFeature savePathInModelClass(final Connection conn,
            final NFEModel nfeModel,
            final PathFeature pathFeature,
            final AnalysisCost analysisCost) throws Exception {

        // Builds the pattern "%1$.5f" from its pieces, so COST_VALUE has five decimals; for
        // example a total cost of 12.3 becomes "12.30000", with the decimal separator of the
        // default locale.
        String formatString = String.format("%1$s.%2$sf", "%1$", "5");
        final NFEFeatureLayer nfeFeatureLayer = nfeModel.getAnalysisLayer();
        if (pathFeature != null) {
            // The factory is asked for a feature of the analysis layer; its id must be assigned
            // here because DESCRIPTION and PATH_COLOR below are derived from it.
            final NFEFeature nfeFeature = nfeModel.getModelObjectFactory().createFeature(nfeFeatureLayer.getId());
            nfeFeature.setFeatureLayer(nfeFeatureLayer);
            // The feature takes whichever class the layer's class collection yields first; an
            // empty collection makes next() throw.
            nfeFeature.setFeatureClass(nfeFeatureLayer.getFeatureClasses().iterator().next());
            // The timestamp uses month/day/year and an hour on the 12-hour clock, as in
            // "03/14/2024 - 02:05".
            SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy - hh:mm");

            // Elements are copied before attributes are set, so the element lists are complete
            // before the feature is added to the layer.
            addAllFeatureElements(conn, nfeModel, pathFeature, nfeFeature);

            nfeFeature.setAttribute("DESCRIPTION", "PATH_" + nfeFeature.getId());

            String creationDate = sf.format(new Date(System.currentTimeMillis()));
            nfeFeature.setAttribute("CREATION_DATE", creationDate);
            // Cost options are compared as exact strings, so any other spelling falls through to
            // the line-length label.
            if (analysisCost.getCostOption().equals("LINE_LENGTH")) {
                nfeFeature.setAttribute("COST_DESCRIPTION", LINE_LENGTH_STRING);
            } else if (analysisCost.getCostOption().equals("CUSTOM")) {
                // A single custom expression is shown verbatim; with zero or several expressions
                // only the generic label is stored.
                if (analysisCost.getAnalysisCustomizedCosts().size() == 1) {
                    nfeFeature.setAttribute("COST_DESCRIPTION", analysisCost.getAnalysisCustomizedCosts().get(0).getExpression());
                } else {
                    nfeFeature.setAttribute("COST_DESCRIPTION", CUSTOM_STRING);
                }
            } else {
                // Any other cost option is described as line length
                nfeFeature.setAttribute("COST_DESCRIPTION", LINE_LENGTH_STRING);
            }
            // The summed path cost is formatted as text; for example costs {1.5, 2.25} give 3.75,
            // stored as "3.75000".
            String formatted = String.format(formatString, getCostsNumber(pathFeature));
            nfeFeature.setAttribute("COST_VALUE", formatted);
            // The colour index is the feature id modulo the number of colours; for example id 7
            // with 5 colours picks index 2.
            int idColor = new Long(nfeFeature.getId() % PathUtil.getPathColors().size()).intValue();
            final List<String> allColorKeys = new ArrayList<String> (PathUtil.getPathColors().keySet());
            // Keys are sorted so a given index always maps to the same colour, whatever the map's
            // iteration order; index 2 is the third key alphabetically.
            Collections.sort(allColorKeys);
            nfeFeature.setAttribute("PATH_COLOR", allColorKeys.get(idColor));
            // The feature becomes visible in the model only here, after all attributes are set.
            nfeModel.getAnalysisLayer().addFeature(nfeFeature);
            logger.debug("description: " + nfeFeature.getAttribute("DESCRIPTION"));
            logger.debug("creation date: " + nfeFeature.getAttribute("CREATION_DATE"));
            logger.debug("cost description: " + nfeFeature.getAttribute("COST_DESCRIPTION"));
            logger.debug("cost value: " + nfeFeature.getAttribute("COST_VALUE"));
            logger.debug("color value: " + nfeFeature.getAttribute("PATH_COLOR"));
            // The feature is only added to the analysis layer here; it is
            // not saved into the database by this method.
            return nfeFeature;
        }
        
        return null;
    }
	
    // Converts every element of the analyst path into an NFEFeatureElement on the given feature in
    // two passes. The first pass collects node and link ids and resolves them from the in-memory
    // network, loading the rest through NetworkDAO in one call each. The second pass creates the
    // elements in the path's original order.
    private void addAllFeatureElements(
            final Connection conn,
            final NFEModel nfeModel,
            final PathFeature pathFeature,
            final NFEFeature nfeFeature) throws Exception {
        // This implementation appends all Feature elements
        // of the path to the single given NFEFeature

        final List<Long> nodeIds = new ArrayList<Long>();
        // Node ids and link ids are kept apart because they are resolved against different
        // lookups; duplicates are kept, one per element.
        final List<Long> linkIds = new ArrayList<Long>();
        
        final NetworkDAO networkDao = new NetworkDAO(conn, getModel());

        final NFENetwork nfeNetwork = nfeModel.getNetwork();
        final NFEModelObjectFactory nfeModelFactory = nfeModel.getModelObjectFactory();

        // First pass: classify each element by type. LINE and POINT_ON_LINK both refer to a link,
        // and every other type is treated as a node reference.
        final FeatureElement[] fes = pathFeature.getElements();
        for (final FeatureElement fe : fes) {
            final FeatureElement.FeatureElementType feType = fe.getType();
            // Types are compared through their string forms, so an element whose toString matches
            // LINE or POINT_ON_LINK is routed to the link list.
            if (feType.toString().equals(FeatureElement.FeatureElementType.LINE.toString()))
                linkIds.add(fe.getLinkId());
            else if (feType.toString().equals(FeatureElement.FeatureElementType.POINT_ON_LINK.toString())) {
                linkIds.add(fe.getLinkId());
            } else 
                nodeIds.add(fe.getNodeId());
        }

        // Loads nodes, searching first in the model
        // and after in the database.
        List<NFENode> nfeNodes = new ArrayList<NFENode>();
        // Nodes already loaded in the model are reused; only the ids missing from it are queried,
        // so a path over cached nodes needs no database round trip.
        if (nodeIds.size() > 0) {
            final List<Long> nodesToSearchIDs = new ArrayList<Long>();
            for (Long nodeID : nodeIds) {
                boolean found = false;
                NFENode nfeNode = nfeNetwork.getNode(nodeID);
                if (nfeNode != null) {
                    nfeNodes.add(nfeNode);
                    found = true;
                }
                if (!found)
                    nodesToSearchIDs.add(nodeID);
            }
            if (nodesToSearchIDs.size() > 0) {
                // Database results are appended after the model hits, so nfeNodes is not in path
                // order; the second pass therefore looks each node up by id instead of by
                // position.
                nfeNodes.addAll(networkDao.getNodeInformation(nfeModel, nodesToSearchIDs));
            }
        }

        // Loads links, searching first in the model
        // and after in the database.
        List<NFELink> nfeLinks = new ArrayList<NFELink>();
        // Links are resolved exactly like nodes: model first, then one batched query for the ids
        // the model lacks.
        if (linkIds.size() > 0) {
            final List<Long> linksToSearchIDs = new ArrayList<Long>();
            for (Long linkID : linkIds) {
                boolean found = false;
                NFELink nfeLink = nfeNetwork.getLink(linkID);
                if (nfeLink != null) {
                    nfeLinks.add(nfeLink);
                    found = true;
                }              
                if (!found)
                    linksToSearchIDs.add(linkID);
            }
            if (linksToSearchIDs.size() > 0) {
                nfeLinks.addAll(networkDao.getLinkInformation(nfeModel, linksToSearchIDs));
            }
        }

		// Second pass: build one model element per path element, in the same order as the path,
		// using the resolved nodes and links.
		for (final FeatureElement fe : fes) {
        	final FeatureElement.FeatureElementType feType = fe.getType();
            if (feType.toString().equals(FeatureElement.FeatureElementType.LINE.toString())) {
                // If the id was found neither in the model nor by the DAO, the lookup returns null
                // and the element is created with a null network element.
                final NFELink nfeLink = getLinkInList(fe.getLinkId(), nfeLinks);
                final NFEFeatureElement nfeFe = nfeModelFactory.createFeatureElement(nfeFeature.getFeatureLayer().getId());
                nfeFe.setFeature(nfeFeature);
                nfeFe.setNetworkElement(nfeLink);
                nfeFe.setType(FeatureElement.FeatureElementType.LINE);
                // A LINE element keeps both percentages, marking which portion of the link the
                // path covers.
                nfeFe.setStartPercentage(fe.getStartPercentage());
                nfeFe.setEndPercentage(fe.getEndPercentage());
                nfeFeature.addFeatureElement(nfeFe);
            } else if (feType.toString().equals(FeatureElement.FeatureElementType.POINT_ON_LINK.toString())) {
                final NFELink nfeLink = getLinkInList(fe.getLinkId(), nfeLinks);
                final NFEFeatureElement nfeFe = nfeModelFactory.createFeatureElement(nfeFeature.getFeatureLayer().getId());
                nfeFe.setFeature(nfeFeature);
                nfeFe.setNetworkElement(nfeLink);
                nfeFe.setType(FeatureElement.FeatureElementType.POINT_ON_LINK);
                // A point on a link is a single position, so only the start percentage is copied.
                nfeFe.setStartPercentage(fe.getStartPercentage());
                nfeFeature.addFeatureElement(nfeFe);
            } else {
            	// Any type other than the two link types is stored as POINT_ON_NODE, matching the
            	// first pass that sent its id to the node list.
            	final NFENode nfeNode = getNodeInList(fe.getNodeId(), nfeNodes);
                final NFEFeatureElement nfeFe = nfeModelFactory.createFeatureElement(nfeFeature.getFeatureLayer().getId());
                nfeFe.setFeature(nfeFeature);
                nfeFe.setNetworkElement(nfeNode);
                nfeFe.setType(FeatureElement.FeatureElementType.POINT_ON_NODE);
                nfeFeature.addFeatureElement(nfeFe);
            }
        }
    }
	
    /**
     * Setup cost calculators. If the cost option is set as CUSTOM,
     *  a <code>LinkCostCalculator</code> and a <code>NodeCostCalculator</code>
     *  are created and associated with the current NetwordAnalyst based
     *  on the provided <code>analysisCost</code> and <code>nfeExpressionAnalyzer</code> parameters.
     *  for this analysis only. Otherwise, if the calculators of the
     *  <code>analysisCost</code> are not null, they are associated with the current
     *  NetworkAnalyst.
     * @param conn
     * @param nfeModel
     * @param networkAnalyst
     * @param analysisCost
     * @param nfeExpressionAnalyzer
     */
    private void setCostCalculatorsIfNeeded(final Connection conn,
                        final NFEModel nfeModel,
                        final NetworkAnalyst networkAnalyst,
                        final AnalysisCost analysisCost,
                        final NFEExpressionAnalyzer nfeExpressionAnalyzer) {
        // Setting link and node cost calculators, it could be:
        // LineLength or custom
        if (analysisCost.getCostOption().equals("CUSTOM")) {
            // Sets costs calculators only if needed
            if (nfeExpressionAnalyzer == null) {
                // CUSTOM costs are evaluated by expressions, so an analyzer is required; the
                // unchecked exception escapes the run method's catch block as a wrapped
                // NFEIOException.
                throw new RuntimeException("The param nfeExpressionAnalyzer cant be null");
            }
            // Both custom calculators keep the run's connection and query it while the analysis
            // executes, so the connection must stay open until the analyst call returns.
            networkAnalyst.setNodeCostCalculator(
                                new JDBCAnalysisIOService.CustomNodeCostCalculator(
                                        conn,
                                        nfeModel,
                                        analysisCost.getAnalysisCustomizedCosts(),
                                        nfeExpressionAnalyzer));
            networkAnalyst.setLinkCostCalculator(
                                new JDBCAnalysisIOService.CustomLinkCostCalculator(
                                        conn, 
                                        nfeModel,
                                        analysisCost.getAnalysisCustomizedCosts(),
                                        nfeExpressionAnalyzer));
        } else {
           // Null calculators are skipped, so the analyst keeps the calculators it already had for
           // that cost type.
           if (analysisCost.getNodeCostCalculator() != null) {
        	   networkAnalyst.setNodeCostCalculator(analysisCost.getNodeCostCalculator());
           }
           if (analysisCost.getLinkCostCalculator() != null) {
        	   networkAnalyst.setLinkCostCalculator(analysisCost.getLinkCostCalculator());
           }
        }
    }
	
    // Linear search by id returning the first match, or null when the id is absent; used once per
    // path element, so the cost grows with path length times list size.
    private NFENode getNodeInList(Long nodeID, List<NFENode> nfeNodes) {
        for (final NFENode nfeN : nfeNodes) {
            if (nfeN.getId() == nodeID.longValue())
                return nfeN;
        }
        return null;
    }
    
    // Same first-match linear search as getNodeInList, applied to links.
    private NFELink getLinkInList(Long linkID, List<NFELink> nfeLinks) {
        for (final NFELink nfeL : nfeLinks) {
            if (nfeL.getId() == linkID.longValue())
                return nfeL;
        }
        return null;
    }
	
    // Adds up every entry of the path's cost array; an empty array gives 0.0. The result is boxed
    // so it can be passed directly to String.format.
    private Double getCostsNumber(final PathFeature pathFeature) {
        double[] costs = pathFeature.getCosts();
        double cost = 0.0;
        for (double c : costs) {
            cost += c;
        }
        return cost;
    }
	
    //------------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------------

    /**
     * Implementation for Node user-defined cost.
     */
    private static class CustomNodeCostCalculator implements NodeCostCalculator {
        
        /**
         * Node cost calculator that sums user-supplied cost expressions evaluated over the point
         * features attached to each visited node.
         */
        private static Logger logger = Logger.getLogger(CustomNodeCostCalculator.class.getName());
        /**
         * The expanded list of cost entries, each bound to one point-shaped feature class; filled
         * only by the constructor.
         */
        List <AnalysisCustomizedCost> analysisCustomizedCosts = new ArrayList<AnalysisCustomizedCost>();
        NFEExpressionAnalyzer nfeExpressionAnalyzer = null;
        NFEModel nfeModel;
        
        /**
         * DAOs built on the run's connection and used on every node visit to fetch the node and
         * its features.
         */
        FeatureDAO featureDAO;
        NetworkDAO networkDAO;
        
        public CustomNodeCostCalculator(final Connection conn,
                final NFEModel nfeModel,
                final List <AnalysisCustomizedCost> analysisCustCost, 
                final NFEExpressionAnalyzer nfeExpressionAnalyzer) {
            featureDAO = new FeatureDAO(conn, nfeModel);
            networkDAO = new NetworkDAO(conn, nfeModel);
            this.nfeExpressionAnalyzer = nfeExpressionAnalyzer;
            this.nfeModel = nfeModel;
            // Expands the entries. An entry with no class or a negative class id becomes one copy
            // per POINT-shaped class of its layer, and an entry naming a class is kept only if
            // that class is a point. For example, a layer with point classes A and C and a line
            // class B turns one class-less entry into two entries, for A and C.
            for (AnalysisCustomizedCost acc : analysisCustCost) {
                if (acc.getNFEFeatureClass() == null || acc.getNFEFeatureClass().getId() < 0) {
                    for (NFEFeatureClass nfefc : acc.getNFEFeatureLayer().getFeatureClasses()) {
                        if (nfefc.getShape().toString().equals(NFEFeatureShape.POINT.toString())) {
                            AnalysisCustomizedCost auxacc = new AnalysisCustomizedCost();
                            auxacc.setExpression(acc.getExpression());
                            auxacc.setNFEFeatureLayer(acc.getNFEFeatureLayer());
                            auxacc.setNFEFeatureClass(nfefc);
                            this.analysisCustomizedCosts.add(auxacc);
                        }
                    }
                } else {
                    if (acc.getNFEFeatureClass().getShape().toString().equals(NFEFeatureShape.POINT.toString())) {
                        this.analysisCustomizedCosts.add(acc);
                    }
                }
            }
        }
        
        /**
         * Returns null instead of a list of categories.
         */
        public int[] getUserDataCategories() {
        	return null;
        }

        /**
         * Evaluates each cost entry against the features of the current node and returns their
         * sum. A node with no matching features, or whose expressions never return a DOUBLE, costs
         * 0.0.
         */
        public double getNodeCost(LODAnalysisInfo analysisInfo) {
            final LogicalNetNode node = analysisInfo.getCurrentNode();
            // Per-call cache keyed by layer id, so several entries on the same layer load the
            // node's features only once per node visit; it is not kept between calls.
            final Map<Long,List<NFEFeature>> pointFeatureMap = new HashMap<Long,List<NFEFeature>>();
            double totalCost = 0.0;
            boolean costCalculated = false;
            for (final AnalysisCustomizedCost analysisCustomizedCost : analysisCustomizedCosts) {
                final NFEFeatureLayer nfeFeatureLayer = analysisCustomizedCost.getNFEFeatureLayer();
                final NFEFeatureClass nfeFeatureClass = analysisCustomizedCost.getNFEFeatureClass();
                String costExpr = NFEUtil.getCostExpression(analysisCustomizedCost, nfeFeatureLayer, nfeFeatureClass);
                // Entries with no resolvable expression are skipped entirely.
                if (costExpr != null) {
                    List<NFEFeature> featureInformationList = pointFeatureMap.get(nfeFeatureLayer.getId());
                    if (featureInformationList == null) {
                        try {
                            // The node is fetched from the database by the analyst's node id, then
                            // its features in this layer are loaded; a failure is logged and
                            // cached as an empty list so the layer is not queried again in this
                            // call.
                            final NFENode currentNode = networkDAO.fetchNode(nfeModel.getNetwork(), node.getId());
                            featureInformationList = featureDAO.loadNetElementFeatures(nfeFeatureLayer, currentNode);
                        } catch (NFEIOException nioe) {
                            featureInformationList = new ArrayList<NFEFeature>();
                            logger.error(nioe);
                        }
                        pointFeatureMap.put(nfeFeatureLayer.getId(), featureInformationList);
                    }
                    if (featureInformationList.size() > 0) {
                        Iterator<NFEFeature> i = featureInformationList.iterator();
                        while (i.hasNext()) {
                            final NFEFeature nfeFeature = i.next();
                            costExpr = NFEUtil.getCostExpression(analysisCustomizedCost, nfeFeatureLayer, nfeFeatureClass);
                            // Only features of the entry's own class contribute; for example, two
                            // class-A features whose expression yields 3.0 and 4.5 add 7.5.
                            if (nfeFeature.getFeatureClass().getId() == nfeFeatureClass.getId()) {
                                try {
                                    nfeExpressionAnalyzer.setExpression(costExpr);
                                    ReturnValue returnValue = nfeExpressionAnalyzer.build(nfeFeature);
                                    // Non-numeric results are ignored, and so are evaluation
                                    // failures, caught below; neither marks the cost as
                                    // calculated.
                                    if (returnValue.getReturnType().equals("DOUBLE")) {
                                        totalCost = totalCost + (Double) returnValue.getReturnValue();
                                        costCalculated = true;
                                    }
                                } catch (Exception ex) {
                                    //The expression supplied is not able to be evaluated.
                                    //It is not correct, thus it is ignored.
                                }	
                            }
                        }
                    }
                }
            }
            if (costCalculated)
                return totalCost;
            return 0.0;
        }
    }
    
    /**
     * Implementation for Link user-defined cost.
     */
   
    private static class CustomLinkCostCalculator implements LinkCostCalculator {
        
        /**
         * Link cost calculator that delegates the evaluation of user cost expressions for each
         * link to NFEUtil, over the expanded entry list.
         */
        List <AnalysisCustomizedCost> analysisCustomizedCosts = new ArrayList<AnalysisCustomizedCost>();
        Connection conn;
        NFEExpressionAnalyzer nfeExpressionAnalyzer = null;
        NFEModel nfeModel = null;
        
        public CustomLinkCostCalculator(final Connection conn,
        		final NFEModel nfeModel,
                final List <AnalysisCustomizedCost> analysisCustCost, 
                final NFEExpressionAnalyzer nfeExpressionAnalyzer) {
            this.conn = conn;
            this.nfeModel = nfeModel;
            this.nfeExpressionAnalyzer = nfeExpressionAnalyzer;
            // Expands class-less entries, or entries with a negative class id, into one copy per
            // class of the layer. Unlike the node calculator there is no shape filter, so every
            // class and every entry naming a class is kept.
            for (AnalysisCustomizedCost acc : analysisCustCost) {
                if (acc.getNFEFeatureClass() == null || acc.getNFEFeatureClass().getId() < 0) {
                    for (NFEFeatureClass nfefc : acc.getNFEFeatureLayer().getFeatureClasses()) {
                            AnalysisCustomizedCost auxacc = new AnalysisCustomizedCost();
                            auxacc.setExpression(acc.getExpression());
                            auxacc.setNFEFeatureLayer(acc.getNFEFeatureLayer());
                            auxacc.setNFEFeatureClass(nfefc);
                            this.analysisCustomizedCosts.add(auxacc);
                        }
                } else {
                    this.analysisCustomizedCosts.add(acc);
                }
            }
        }
        
        /**
         * Returns null instead of a list of categories.
         */
        public int[] getUserDataCategories() {
            return null;
        }
        
        /**
         * The cost is computed for the analysis info's next link, by id, using the stored
         * connection, which must still be open during the analysis.
         */
        public double getLinkCost(LODAnalysisInfo analysisInfo) {
            LogicalLink link = analysisInfo.getNextLink();       
            return NFEUtil.getCustCostOfLink(conn, nfeModel, this.analysisCustomizedCosts, link.getId(), nfeExpressionAnalyzer);
        }
    }

    /**
     * Feature filter implementation to avoid to return the same 
     * start feature. It had sense only for Nearest Neighbours 
     * and Within Cost analysis.
     */
    private static class PointFeatureFilter implements FeatureFilter {
    	
    	/**
    	 * Feature to exclude by id; null means no feature is excluded.
    	 */
    	private NFEFeature startFeature = null;
    	
    	public PointFeatureFilter(NFEFeature startFeature) {
    		this.startFeature = startFeature;
    	}
    	
    	public int[] getUserDataCategories() {
    		return null;
    	}
    	
    	/**
    	 * Accepts only point-type features: POINT_ON_NODE, POINT_ON_LINK or POINT. A null type or
    	 * any other type is rejected.
    	 */
    	public boolean isValid(Feature feature) {
    		if (feature.getType() != null && 
    				(feature.getType().equals(Feature.FeatureType.POINT_ON_NODE)
    						|| feature.getType().equals(Feature.FeatureType.POINT_ON_LINK)
    						|| feature.getType().equals(Feature.FeatureType.POINT)
    				)) {
    			// A point feature whose id equals the start feature's id is rejected, so
    			// nearest-neighbour and within-cost results never include the start point itself.
    			if (startFeature != null
    					&& startFeature.getId() == feature.getId()
    			) {
    				return false;
    			}
    			return true;
    		}
    		return false;
    	}
    }
}
