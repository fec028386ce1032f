/*
 * Pairs a cost expression string with a feature layer and a feature class, and is the element type
 * of AnalysisCost's customized cost list.
 */
package oracle.spatial.network.nfe.beans;

import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

/**
 * A class to represent the customized cost to be used in the analysis.
 *
 */
public class AnalysisCustomizedCost {

    /**
     * All three fields start null and are assigned only through the setters, which do not validate
     * their arguments.
     */
    private NFEFeatureLayer nfeFeatureLayer;
    private NFEFeatureClass nfeFeatureClass;
    private String expression;
    
    /**
     * Default constructor.
     */
    public AnalysisCustomizedCost() {
        super();
    }

    public NFEFeatureLayer getNFEFeatureLayer() {
        return nfeFeatureLayer;
    }

    public void setNFEFeatureLayer(NFEFeatureLayer nfeFeatureLayer) {
        this.nfeFeatureLayer = nfeFeatureLayer;
    }

    public NFEFeatureClass getNFEFeatureClass() {
        return nfeFeatureClass;
    }

    public void setNFEFeatureClass(NFEFeatureClass nfeFeatureClass) {
        this.nfeFeatureClass = nfeFeatureClass;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }


}
