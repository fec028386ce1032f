/*
 * Carries the inputs for a shortest-path analysis between a start feature and an end feature,
 * together with the cost settings and a direction flag. All fields start null.
 */
package oracle.spatial.network.nfe.beans;

import oracle.spatial.network.nfe.model.feature.NFEFeature;

/**
 * A class to store params used to calculate shortest path.
 *
 */
public class NFEShortestPath {

    private AnalysisCost analysisCost;

    private NFEFeature nfeStartFeature;
    
    private NFEFeature nfeEndFeature;
    
    /**
     * The flag is a boxed Boolean, so it is null when never set, and unboxing it directly would
     * then throw NullPointerException.
     */
    private Boolean reverseDirection;
    
    /**
     * Default constructor.
     */
    public NFEShortestPath() {
        super();
    }

    public AnalysisCost getAnalysisCost() {
        return analysisCost;
    }

    public void setAnalysisCost(AnalysisCost analysisCost) {
        this.analysisCost = analysisCost;
    }

    public NFEFeature getNFEStartFeature() {
        return nfeStartFeature;
    }

    public void setNFEStartFeature(NFEFeature nfeStartFeature) {
        this.nfeStartFeature = nfeStartFeature;
    }

    public NFEFeature getNFEEndFeature() {
        return nfeEndFeature;
    }

    public void setNFEEndFeature(NFEFeature nfeEndFeature) {
        this.nfeEndFeature = nfeEndFeature;
    }

    public Boolean getReverseDirection() {
        return reverseDirection;
    }

    public void setReverseDirection(Boolean reverseDirection) {
        this.reverseDirection = reverseDirection;
    }


}
