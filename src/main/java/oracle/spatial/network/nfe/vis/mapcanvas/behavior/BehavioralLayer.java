package oracle.spatial.network.nfe.vis.mapcanvas.behavior;

/**
 * Layer does not contain just geometries but also have some special behavior applied, like deleting, manipulating, etc.
 */
public interface BehavioralLayer {
    
    /**
     * Notify layer on this behavior that it must be refreshed.
     * Behavioral logic is only responsible for callback this method but refreshing is delegated to concrete behavior.
     */
    public void refresh();
    
}
