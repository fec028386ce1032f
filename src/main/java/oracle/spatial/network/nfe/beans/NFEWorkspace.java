/*
 * Holds one workspace row as a mutable bean whose getters and setters store and return each value
 * unchanged, with no validation or derived state.
 */
package oracle.spatial.network.nfe.beans;

/**
 * A workspace of a model: one row of the model-workspace relation (model id, workspace name,
 * the MBR of the workspace's area and the lock and MBR flags).
 */
public class NFEWorkspace {

    /**
     * Stays 0 until set, as the constructor assigns nothing.
     */
    private long modelId;

    private String workspace;

    /**
     * With upperX, lowerY and upperY it bounds the workspace MBR; all four stay 0.0 until set, and
     * the setters do not compare lower with upper.
     */
    private double lowerX;

    private double upperX;

    private double lowerY;

    private double upperY;

    /**
     * Both flags start false, so a default-constructed bean reports neither flag set.
     */
    private boolean lockInd = false;

    private boolean mbrInd = false;

    /**
     * Default constructor.
     */
    public NFEWorkspace() {
        super();
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public double getLowerX() {
        return lowerX;
    }

    public void setLowerX(double lowerX) {
        this.lowerX = lowerX;
    }

    public double getUpperX() {
        return upperX;
    }

    public void setUpperX(double upperX) {
        this.upperX = upperX;
    }

    public double getLowerY() {
        return lowerY;
    }

    public void setLowerY(double lowerY) {
        this.lowerY = lowerY;
    }

    public double getUpperY() {
        return upperY;
    }

    public void setUpperY(double upperY) {
        this.upperY = upperY;
    }

    public boolean isLockInd() {
        return lockInd;
    }

    public void setLockInd(boolean lockInd) {
        this.lockInd = lockInd;
    }

    public boolean isMbrInd() {
        return mbrInd;
    }

    public void setMbrInd(boolean mbrInd) {
        this.mbrInd = mbrInd;
    }
}
