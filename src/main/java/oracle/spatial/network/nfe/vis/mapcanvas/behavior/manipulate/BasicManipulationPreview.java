/*
 * Composite preview: child previews passed to addPreview are kept in a linked list in insertion
 * order. The preview method draws each child in that order with the same graphics and transform,
 * and an empty list draws nothing.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.LinkedList;

public class BasicManipulationPreview implements ManipulationPreview {
    
    private Collection<ManipulationPreview> previews = null;
    
    public BasicManipulationPreview() {
        previews = new LinkedList<ManipulationPreview>();
    }
    
    /** {@inheritDoc } */
    @Override
    public void preview(Graphics2D g, AffineTransform currentTransform) {
        for (ManipulationPreview preview : previews) {
            preview.preview(g, currentTransform);
        }
    }

    /** {@inheritDoc } */
    @Override
    public void addPreview(ManipulationPreview preview) {
        previews.add(preview);
    }
}
