/*
 * Bundles the cost settings for a network analysis: a cost option string, a list of customized
 * cost expressions, and optional node and link cost calculators. A new instance starts with
 * LINE_LENGTH as its option, an empty mutable list and null calculators. Every setter stores the
 * given reference directly, so a caller that passes in a list shares it with this object.
 */
package oracle.spatial.network.nfe.beans;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.lod.LinkCostCalculator;
import oracle.spatial.network.lod.NodeCostCalculator;

/**
 * A class to represent the details of the cost to be used in the analysis.
 *
 */
public class AnalysisCost {
    
    /**
     * Default cost option. CUSTOM is the other value named here, though setCostOption accepts any
     * string.
     */
    public static final String LINE_LENGTH = "LINE_LENGTH";
    public static final String CUSTOM = "CUSTOM";
    

    private List<AnalysisCustomizedCost> analysisCustomizedCosts = new ArrayList<AnalysisCustomizedCost>();
    
    private String costOption = LINE_LENGTH;
    
    /**
     * Stays null unless setNodeCostCalculator is called; the link calculator below behaves the
     * same way.
     */
    private NodeCostCalculator nodeCostCalculator = null;
    
    private LinkCostCalculator linkCostCalculator = null;

    /**
     * Default constructor.
     */
    public AnalysisCost() {
        super();
    }
    
    
    public List<AnalysisCustomizedCost> getAnalysisCustomizedCosts() {
        return analysisCustomizedCosts;
    }

    public void setAnalysisCustomizedCosts(List<AnalysisCustomizedCost> analysisCustomizedCosts) {
        this.analysisCustomizedCosts = analysisCustomizedCosts;
    }

    public String getCostOption() {
        return costOption;
    }

    public void setCostOption(String costOption) {
        this.costOption = costOption;
    }

    public NodeCostCalculator getNodeCostCalculator() {
        return nodeCostCalculator;
    }

    public void setNodeCostCalculator(NodeCostCalculator nodeCostCalculator) {
        this.nodeCostCalculator = nodeCostCalculator;
    }

    public LinkCostCalculator getLinkCostCalculator() {
        return linkCostCalculator;
    }

    public void setLinkCostCalculator(LinkCostCalculator linkCostCalculator) {
        this.linkCostCalculator = linkCostCalculator;
    }

}
