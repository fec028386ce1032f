package oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws a non-committed view of manipulated data on top of the map. Previews can be nested through
 * addPreview.
 */
public interface ManipulationPreview {
    
    /**
     * Preview part of stroke data layer (or whole layer)
     * that was just changed (by manipulation).
     * 
     * @param g graphics to use for preview
     * @param currentTransform transform currently used for rendering
     */
    public void preview(Graphics2D g, AffineTransform currentTransform);
    
    /**
     * Adds preview of data layer that is affected by manipulation.
     * 
     * @param preview preview of data layer that is affected by manipulation
     */
    public void addPreview(ManipulationPreview preview);
}
