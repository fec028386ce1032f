package oracle.spatial.network.nfe.vis.maps.geoobject;

/**
 * A database workspace, by name, as handed to the data-set stack.
 */
public class WorkSpace {

    private final String name;

    public WorkSpace(String name) {
        // The name is kept as given.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
