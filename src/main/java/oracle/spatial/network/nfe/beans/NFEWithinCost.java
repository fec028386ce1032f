/*
 * Carries the inputs for a within-cost analysis: the cost settings, a start feature, a feature
 * layer and a cost range. The object references start null, while the range is a primitive double
 * and starts at 0.0 until setCostRange is called.
 */
package oracle.spatial.network.nfe.beans;

import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

/**
 * A class to store params used to calculate nodes within cost analysis.
 *
 */
public class NFEWithinCost {
    

    private AnalysisCost analysisCost;

    private NFEFeature nfeStartFeature;
    
    private NFEFeatureLayer nfeFeatureLayer;
    
    /**
     * No check here rejects negative, NaN or infinite values, and whatever is passed to
     * setCostRange is stored as is.
     */
    private double costRange;

    /**
     * Default constructor.
     */
    public NFEWithinCost() {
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

    public double getCostRange() {
        return costRange;
    }

    public void setCostRange(double costRange) {
        this.costRange = costRange;
    }

}
