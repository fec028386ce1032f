/* Stand-in for the network analysis library (see README, "Stand-ins"): a constraint on what an
 * analysis may traverse. */
package oracle.spatial.network.lod;

/**
 * Decides, for each step of an analysis, whether the next link may be taken from the current node
 * (the current node is null when the step starts at a point inside the link).
 */
public interface LODNetworkConstraint {

    boolean isSatisfied(LODAnalysisInfo analysisInfo);
}
