/*
 * Keeps an R-tree indexed set of network element geo objects, keyed by element key, and answers
 * spatial queries over network elements and the feature elements that lie on them. The add,
 * refresh and remove methods are synchronized and look up the wrapper by key before acting, so
 * this class indexes each key at most once. Queries search the set and unwrap the hits into a
 * HashSet of network elements. Feature queries then ask the model for the feature elements on each
 * hit, optionally filtered by feature layer id. A query that finds nothing returns null, not an
 * empty collection.
 */
package oracle.spatial.network.nfe.model.spatial;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;

public class NFERTreeSpatialModel implements NFESpatialModel{

    private NFEModel model = null;
    private IndexedSpatialSet<NFENetworkElementGeoObject> spatialSet = null;

    public NFERTreeSpatialModel(NFEModel model){
        this.model = model;
        // The set is built with no type list, so isGeometryTypeExpected accepts every type and
        // point queries return both point and line matches.
        spatialSet = new RTreeIndexedSpatialSet<NFENetworkElementGeoObject>();
    }

    public synchronized boolean addNetworkElementIndex(NFENetworkElement ne){
        boolean returnValue = false;
        if(ne == null){
            throw new IllegalArgumentException("null network element");
        }

        //check if exists.
        NFENetworkElementGeoObject existingGeoObj = spatialSet.get(ne.getKey());
        // A duplicate key returns false and leaves the existing wrapper in place; geometry changes
        // must go through refreshNetworkElementIndex instead.
        if(existingGeoObj == null){
            //create a new network element geo object.
            NFENetworkElementGeoObject geoObj = new NFENetworkElementGeoObject(ne);
            returnValue = spatialSet.add(geoObj);
        }
        return returnValue;
    }

    public synchronized boolean refreshNetworkElementIndex(NFENetworkElement ne){
        boolean returnValue = false;
        if(ne == null){
            throw new IllegalArgumentException("null network element");
        }

        //get the spatial object
        NFENetworkElementGeoObject geoObj = spatialSet.get(ne.getKey());
        // refreshIndex removes the index entry, re-reads the geometry from the network element and
        // reinserts it. It returns false if the key is not indexed or the removal fails.
        if(geoObj != null){
            returnValue = spatialSet.refreshIndex(geoObj.getKey());
        }
        return returnValue;
    }

    public synchronized boolean removeNetworkElementIndex(NFENetworkElement ne){
        boolean returnValue = false;
        if(ne == null){
            throw new IllegalArgumentException("null network element");
        }

        //get the spatial object
        NFENetworkElementGeoObject geoObj =  spatialSet.get(ne.getKey());
        if(geoObj != null){
            // The set matches by key, so the stored wrapper is the one removed.
            returnValue = spatialSet.remove(geoObj);
        }
        return returnValue;
    }

    public Collection<NFENetworkElement> getNetworkElements(Point2D pt, double tolerance){
        if(pt == null){
            throw new IllegalArgumentException("null point");
        }
        // getAll first searches a square of side 2*tolerance centred on pt, then keeps the points
        // and lines whose exact distance is within tolerance. For example, pt (10,10) with
        // tolerance 2 searches the box from (8,8) to (12,12).
        Collection<NFENetworkElementGeoObject> objsFound =  spatialSet.getAll(pt, tolerance);
        return getNetElems(objsFound);
    }

    public Collection<NFENetworkElement> getNetworkElements(Rectangle2D rect){
        if(rect == null){
            throw new IllegalArgumentException("null rectangle");
        }
        Collection<NFENetworkElementGeoObject> objsFound = spatialSet.getAnyInteract(rect);
        return getNetElems(objsFound);
    }

    public Collection<NFENetworkElement> getNetworkElements(Area area){
        if(area == null){
            throw new IllegalArgumentException("null area");
        }
        // The area is split into rectangles that are searched one by one. An element touching
        // several rectangles can be returned more than once, and getNetElems collapses these
        // repeats through its HashSet.
        Collection<NFENetworkElementGeoObject> objsFound =  spatialSet.getAnyInteract(area);
        return getNetElems(objsFound);
    }

    public Collection<NFEFeatureElement> getFeatureElements(Point2D point, double tolerance){
        // A layer id of 0 means no layer filter in getFeatElems.
        return getFeatureElements(point, tolerance, 0L);
    }

    public Collection<NFEFeatureElement> getFeatureElements(Rectangle2D rect){
        return getFeatureElements(rect, 0L);
    }

    public Collection<NFEFeatureElement> getFeatureElements(Area area){
        return getFeatureElements(area, 0L);
    }


    public Collection<NFEFeatureElement> getFeatureElements(Point2D point, double tolerance, long layerId){
        Collection<NFENetworkElement> netElems = getNetworkElements(point, tolerance);
        return getFeatElems(netElems, layerId);
    }

    public Collection<NFEFeatureElement> getFeatureElements(Rectangle2D rect, long layerId){
        Collection<NFENetworkElement> netElems = getNetworkElements(rect);
        return getFeatElems(netElems, layerId);
    }

    public Collection<NFEFeatureElement> getFeatureElements(Area area, long layerId){
        Collection<NFENetworkElement> netElems = getNetworkElements(area);
        return getFeatElems(netElems, layerId);
    }

    /**
     * Returns null for null or empty input; otherwise returns a HashSet of the unwrapped network
     * elements.
     */
    private Collection<NFENetworkElement> getNetElems(Collection<NFENetworkElementGeoObject> objs){
        Collection<NFENetworkElement> returnCol = null;
        if((objs != null) && (!objs.isEmpty())){
            returnCol = new HashSet<NFENetworkElement>();
            for(NFENetworkElementGeoObject obj : objs){
                returnCol.add(obj.getNetworkElement());
            }
        }
        return returnCol;
    }


    private Collection<NFEFeatureElement> getFeatElems(Collection<NFENetworkElement> netElems, long layerId){
        Collection<NFEFeatureElement> returnCol = null;
        if((netElems != null) && (!netElems.isEmpty())){
            returnCol = new HashSet<NFEFeatureElement>();
            for(NFENetworkElement ne : netElems){
                Collection<NFEFeatureElement> feats = model.getFeatureElementsOnNetworkElement(ne);
                if((feats != null) && (!feats.isEmpty())){
                    // Only positive ids filter; zero or a negative id keeps every feature element
                    // on the network element. A feature element found through several network
                    // elements is added once, because the results go into a HashSet.
                    if(layerId > 0){
                        //check layer id
                        for(NFEFeatureElement fe : feats){
                            if(fe.getFeatureLayer().getId() == layerId){
                                returnCol.add(fe);
                            }
                        }
                    }
                    else{
                        //add
                        returnCol.addAll(feats);
                    }
                }
            }
        }
        // The result is null when no network elements matched, and an empty set when the matches
        // carry no features, or none of the requested layer.
        return returnCol;
    }
}
