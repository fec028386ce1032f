/*
 * Carries the inputs for a nearest-neighbor analysis: the cost settings, a start feature, a
 * feature layer and how many neighbors to return. The constructor sets nothing, so the object
 * fields start null and the count starts at zero until they are assigned.
 */
package oracle.spatial.network.nfe.beans;

import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

/**
 * A class to store params used to calculate nearest neighbors.
 *
 */
public class NFENearestNeighbors {
    
    private AnalysisCost analysisCost;

    private NFEFeature nfeStartFeature;

    private NFEFeatureLayer nfeFeatureLayer;

    /**
     * This is a primitive int, so an unset count reads as 0 rather than null.
     */
    private int numberOfNeighbors;

    /**
     * Default constructor.
     */
    public NFENearestNeighbors() {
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

    public NFEFeatureLayer getNFEFeatureLayer() {
        return nfeFeatureLayer;
    }

    public void setNFEFeatureLayer(NFEFeatureLayer nfeFeatureLayer) {
        this.nfeFeatureLayer = nfeFeatureLayer;
    }

    public int getNumberOfNeighbors() {
        return numberOfNeighbors;
    }

    public void setNumberOfNeighbors(int nearestNeighbors) {
        this.numberOfNeighbors = nearestNeighbors;
    }

}
