/* Stand-in for the network analysis library (see README, "Stand-ins"): link-level selector that
 * keeps one level. */
package oracle.spatial.network.lod;

/**
 * Lets an analysis use only the links of one topology level (1 is the base level).
 */
public class DummyLinkLevelSelector {

    private final int level;

    public DummyLinkLevelSelector(int level) {
        this.level = level;
    }

    boolean accepts(LogicalLink link) {
        return link.level == level;
    }
}
