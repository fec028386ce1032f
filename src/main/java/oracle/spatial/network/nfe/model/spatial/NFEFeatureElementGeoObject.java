package oracle.spatial.network.nfe.model.spatial;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;

/**
 * NFE GeoObject that encapsulates a {@code NFEFeatureElement}.
 *
 */
public class NFEFeatureElementGeoObject extends NFEGeoObject {
    private NFEFeatureElement featElem = null;

    /**
     * Constructor
     * @param fe NFEFeatureElement to be encapsulated
     */
    public NFEFeatureElementGeoObject(NFEFeatureElement fe){
        // The superclass constructor rejects a null geometry, so the network element's geometry is
        // passed first as a placeholder; it must be non-null even though it is replaced at once.
        super(fe.getKey(), fe.getNetworkElement().getGeometry(), null);
        // Must be assigned before refreshGeometry runs, because that method reads featElem and
        // would fail on null.
        featElem = fe;
        //refresh the geometry.
        refreshGeometry();
    }


    /**
     *  Refreshes the geometry of the feature element
     * @see oracle.spatial.network.nfe.model.spatial.NFEGeoObject#refreshGeometry()
     */
    public void refreshGeometry(){
        // The feature geometry is derived from the network element's current geometry, so a change
        // to the network element is only reflected after this is called again.
        NFENetworkElement ne = featElem.getNetworkElement();
        //get the feature element geometry.
        JGeometry geom = NFEFeatureUtils.calculateFeatureElementGeometry(featElem,
          ne.getGeometry());
        // Throws IllegalArgumentException if the calculated geometry is null, leaving the previous
        // geometry in place.
        setGeometry(geom);
    }

    /**
     * Getter for the encapsulated NFEFeatureElement
     * @return the encapsulated NFEFeatureElement
     */
    public NFEFeatureElement getFeatureElement(){
        return featElem;
    }


    /**
     * Indicates if the encapsulated NFEFeatureElement is Point On Node
     * @return boolean {@code true} when is PON; {@code false} otherwise.
     */
    public boolean isPON(){
        // Each of these checks compares only the element type, so exactly one of isPON, isPOL and
        // isLine can be true for a given element.
        return(FeatureElement.FeatureElementType.POINT_ON_NODE == featElem.getType());
    }

    /**
     * Indicates if the encapsulated NFEFeatureElement is Point On Link
     * @return boolean {@code true} when is POL; {@code false} otherwise.
     */
    public boolean isPOL(){
       return(FeatureElement.FeatureElementType.POINT_ON_LINK == featElem.getType());
    }

    /**
     * Indicates if the encapsulated NFEFeatureElement is Linear
     * @return boolean {@code true} when is a linear feature element; {@code false} otherwise.
     */
    public boolean isLine(){
       return(FeatureElement.FeatureElementType.LINE == featElem.getType());
    }
}
