/*
 * Holds optional search filters: layer, class and feature ids plus a SQL condition string, all
 * null until set. equals and hashCode both compare all four fields by value, so two parameter
 * objects built with the same filters are equal and can serve as the same map key or set entry.
 */
package oracle.spatial.network.nfe.beans;

/**
 * A class to store params used in search methods.
 *
 */
public class NFESearchParams {
    

    /**
     * The ids are boxed Long values, so each can be null, and equals and hashCode treat two nulls
     * as matching.
     */
    private Long featureLayerId;
    
    private Long featureClassId;

    private Long featureId;
    
    private String sqlCondition = null;


    /**
     * Default constructor.
     */
    public NFESearchParams() {
        super();
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    public void setSqlCondition(String sqlCondition) {
        this.sqlCondition = sqlCondition;
    }

    public Long getFeatureClassId() {
        return featureClassId;
    }

    public void setFeatureClassId(Long featureClassId) {
        this.featureClassId = featureClassId;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Long featureId) {
        this.featureId = featureId;
    }

    public Long getFeatureLayerId() {
        return featureLayerId;
    }

    public void setFeatureLayerId(Long featureLayerId) {
        this.featureLayerId = featureLayerId;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in a fixed order, multiplying by 31 each time, and a null field
        // adds 0. With all fields null the steps give 31, 961, 29791 and then 923521. Int overflow
        // simply wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((featureClassId == null) ? 0 : featureClassId.hashCode());
        result = prime * result + ((featureId == null) ? 0 : featureId.hashCode());
        result = prime * result + ((featureLayerId == null) ? 0 : featureLayerId.hashCode());
        result = prime * result + ((sqlCondition == null) ? 0 : sqlCondition.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This is an exact class comparison rather than instanceof, so a subclass instance never
        // equals a plain NFESearchParams.
        if (getClass() != obj.getClass())
            return false;
        NFESearchParams other = (NFESearchParams) obj;
        // Each field follows the same pattern: two nulls match, otherwise the non-null side's
        // equals decides.
        if (featureClassId == null) {
            if (other.featureClassId != null)
                return false;
        } else if (!featureClassId.equals(other.featureClassId))
            return false;
        if (featureId == null) {
            if (other.featureId != null)
                return false;
        } else if (!featureId.equals(other.featureId))
            return false;
        if (featureLayerId == null) {
            if (other.featureLayerId != null)
                return false;
        } else if (!featureLayerId.equals(other.featureLayerId))
            return false;
        if (sqlCondition == null) {
            if (other.sqlCondition != null)
                return false;
        } else if (!sqlCondition.equals(other.sqlCondition))
            return false;
        return true;
    }

}
