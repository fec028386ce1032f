/*
 * Contract for a behavioral layer whose geo objects can gain vertices: it lists the editable
 * objects, gives each object's vertex ordinates, finds a snap point near a target within a
 * tolerance, and can test a vertex insertion before adding it.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.behavior;

import java.awt.geom.Point2D;
import java.util.Collection;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;

public interface VertexEditableLayer extends BehavioralLayer {
   
    public Collection<GeoObject> getVertexEditableGeoObjects();
    
    public double[] getVertices(GeoObject geoObject);
    
    public JGeometrySegmentPoint getSnapPoint(GeoObject geoObject, Point2D targetPoint, double tolerance);
    
    public boolean canAddVertex(GeoObject geoObject, JGeometrySegmentPoint segmentPoint);
    
    public boolean addVertex(GeoObject geoObject, JGeometrySegmentPoint segmentPoint);
}
