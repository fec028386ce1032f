/*
 * Carries the inputs for a traveling-salesman analysis: the cost settings, a list of features and
 * a tour flag from the network library's TSP class.
 */
package oracle.spatial.network.nfe.beans;

import java.util.List;

import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.nfe.model.feature.NFEFeature;

/**
 * A class to store params used to calculate traveling salesman.
 *
 */
public class NFETsp {
    
    private AnalysisCost analysisCost;
    
    /**
     * The list is stored as given, not copied, so later changes to the caller's list show through
     * here. It is null until set.
     */
    private List<NFEFeature> featureList;
    
    private TSP.TourFlag tourFlag;


    /**
     * Default constructor.
     */
    public NFETsp() {
        super();
    }
    public AnalysisCost getAnalysisCost() {
        return analysisCost;
    }

    public void setAnalysisCost(AnalysisCost analysisCost) {
        this.analysisCost = analysisCost;
    }

    public List<NFEFeature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<NFEFeature> featureList) {
        this.featureList = featureList;
    }

    public TSP.TourFlag getTourFlag() {
        return tourFlag;
    }

    public void setTourFlag(TSP.TourFlag tourFlag) {
        this.tourFlag = tourFlag;
    }
}
