/*
 * Keeps a workspace name and the region locked in that workspace. The region is a
 * java.awt.geom.Area that grows or shrinks as JGeometry shapes are added or removed.
 */
package oracle.spatial.network.nfe.model;

import java.awt.geom.Area;

import oracle.spatial.geometry.JGeometry;

public class NFEWorkspaceInfo {

    private String workspaceName = null;
    private Area lockedArea = null;

    public NFEWorkspaceInfo() {
        this.lockedArea = new Area();
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    /**
     * Converts the geometry to a shape and unions it into the locked area, so overlapping locks
     * count only once.
     */
    public void addLockedArea(JGeometry geom) {
        Area area = new Area(geom.createShape());
        this.lockedArea.add(area);
    }

    /**
     * Subtracts the shape. Any part of it that was never locked leaves the area unchanged.
     */
    public void removeLockedArea(JGeometry geom) {
        Area area = new Area(geom.createShape());
        this.lockedArea.subtract(area);
    }

    public void resetLockedAreas() {
        this.lockedArea.reset();
    }

    /**
     * Returns the live Area, not a copy, so the caller's later changes to it act on this
     * workspace's lock.
     */
    public Area getLockedArea() {
        return lockedArea;
    }

    public void setLockedArea(Area lockedArea) {
        this.lockedArea = lockedArea;
    }

}
