/*
 * Describes one dimension of a spatial extent: a name, a lower and upper bound, and a tolerance.
 * It offers a multi-line text form, a copy, and an equality test that ignores the name.
 */
package oracle.spatial.network.nfe.model;

public class SDODimElement {
    
    private String dimName;
    private double lowerBound;
    private double upperBound;
    private double tolerance;
    
    public SDODimElement(String dimName, double lowerBound, double upperBound, double tolerance) {
        this.dimName = dimName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.tolerance = tolerance;
    }
    
    public String getDimName() {
        return dimName;
    }
    
    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }
    
    /**
     * Produces a bracketed block with one indented "name: value" line per field, ending in a
     * newline.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SDODimElement\n");
        builder.append("[\n");
        builder.append("  dimName: ").append(dimName).append("\n");
        builder.append("  lowerBound: ").append(lowerBound).append("\n");
        builder.append("  upperBound: ").append(upperBound).append("\n");
        builder.append("  tolerance: ").append(tolerance).append("\n");
        builder.append("]\n");
        return builder.toString();
    }

    /**
     * Builds a new instance with the same four values. The doubles are copied by value and the
     * name refers to the same String.
     */
    public SDODimElement createCopy() {
        return new SDODimElement(dimName, lowerBound, upperBound, tolerance);
    }
    
    /**
     * Compares only the bounds and the tolerance, never dimName, so ("X", 0, 10, 0.005) equals
     * ("Y", 0, 10, 0.005). Because it uses == on doubles, a NaN field never matches and 0.0
     * matches -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if ( o instanceof SDODimElement ) {
            SDODimElement element = (SDODimElement) o;
            return ( lowerBound == element.lowerBound
                && upperBound == element.upperBound
                && tolerance == element.tolerance );
        } else {
            return false;
        }
    }

}
