package oracle.spatial.network.nfe.io.service;

import java.util.List;

import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.nfe.beans.NFENearestNeighbors;
import oracle.spatial.network.nfe.beans.NFEShortestPath;
import oracle.spatial.network.nfe.beans.NFETsp;
import oracle.spatial.network.nfe.beans.NFEWithinCost;
import oracle.spatial.network.nfe.expression.NFEExpressionAnalyzer;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.feature.NFEFeature;

/**
 * Provides contract for handling both the network analysis I/O
 * over the network model data source, and analysis caching 
 *
 */
public interface NFEAnalysisIOService extends NFEIOService {

	/**
	 * Persists the given path features through the analysis service's data source; a failure is
	 * reported as an NFEIOException.
	 */
	public void savePaths(List<NFEFeature> paths) throws NFEIOException;
	/**
	 * Removes a single path feature previously produced or saved by this service.
	 */
	public void deletePath(NFEFeature path) throws NFEIOException;
	
	/**
	 * Computes one path from the given parameters; when useCachedNetworkIO is true, the network is
	 * read through the cached network IO instead of a plain one. The cost expression analyzer and
	 * network constraint both shape which route is chosen.
	 */
	public NFEFeature runShortestPath (
			NFEShortestPath params, 
			boolean useCachedNetworkIO, 
		    NFEExpressionAnalyzer costExpressionAnalyzer, 
		    LODNetworkConstraint constraint) throws NFEIOException;
	
	/**
	 * Same inputs as the shortest path run, but may return several features, one per neighbor
	 * found.
	 */
	public List<NFEFeature> runNearestNeighbors(
			NFENearestNeighbors params, 
			boolean useCachedNetworkIO, 
		    NFEExpressionAnalyzer costExpressionAnalyzer, 
		    LODNetworkConstraint constraint) throws NFEIOException;
	
	/**
	 * Returns the features reachable within the cost limit carried by the given parameters.
	 */
	public List<NFEFeature> runWithinCost(
			NFEWithinCost params, 
			boolean useCachedNetworkIO, 
		    NFEExpressionAnalyzer costExpressionAnalyzer, 
		    LODNetworkConstraint constraint) throws NFEIOException;
	
	/**
	 * Travelling salesman run over the stops in the given parameters; the result is a list of
	 * features rather than a single one.
	 */
	public List<NFEFeature> runTSP(
			NFETsp params, 
			boolean useCachedNetworkIO, 
		    NFEExpressionAnalyzer costExpressionAnalyzer, 
		    LODNetworkConstraint constraint) throws NFEIOException;
}
