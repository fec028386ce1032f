/* Stand-in for the network analysis library (see README, "Stand-ins"): what an analysis hands to
 * cost calculators and constraints. */
package oracle.spatial.network.lod;

/**
 * The node an analysis stands on and the link it is about to take.
 */
public class LODAnalysisInfo {

    private final LogicalNetNode currentNode;
    private final LogicalLink nextLink;

    LODAnalysisInfo(LogicalNetNode currentNode, LogicalLink nextLink) {
        this.currentNode = currentNode;
        this.nextLink = nextLink;
    }

    /**
     * The node being passed; null when the step starts inside a link.
     */
    public LogicalNetNode getCurrentNode() {
        return currentNode;
    }

    /**
     * The link about to be taken; null when only a node is costed.
     */
    public LogicalLink getNextLink() {
        return nextLink;
    }
}
