package oracle.spatial.network.nfe.model.spatial;

import oracle.spatial.network.nfe.model.network.NFENetworkElement;

/**
 * NFE GeoObject that encapsulates a {@code NFENetworkElement}.
 *
 */
public class NFENetworkElementGeoObject extends NFEGeoObject {
    private NFENetworkElement netElem = null;

    /**
     * Constructor
     * @param ne NFENetworkElement to be encapsulated
     */
    public NFENetworkElementGeoObject(NFENetworkElement ne){
        // Fails here if the network element has no geometry, because the superclass rejects null.
        super(ne.getKey(), ne.getGeometry(), null);
        netElem = ne;
    }

    /**
     *  Refreshes the geometry of the network element
     * @see oracle.spatial.network.nfe.model.spatial.NFEGeoObject#refreshGeometry()
     */
    public void refreshGeometry(){
        // Throws IllegalArgumentException if the network element's geometry is now null, and keeps
        // the old geometry.
        setGeometry(netElem.getGeometry());
    }

    /**
     * Getter for the encapsulated NFENetworkElement
     * @return the encapsulated NFENetworkElement
     */
    public NFENetworkElement getNetworkElement(){
        return netElem;
    }

    /**
     * Indicates if the encapsulated NFENetworkElement is Link
     * @return boolean true when is link; false otherwise.
     */
    public boolean isLink(){
        return netElem.isLink();
    }

    /**
     * Indicates if the encapsulated NFENetworkElement is Node
     * @return boolean true when is node; false otherwise.
     */
    public boolean isNode(){
        return netElem.isNode();
    }
}
