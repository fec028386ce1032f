/*
 * Holds one participant in an intersection: a user element of type V, its geometry, where on that
 * geometry the intersection falls, and its distance to the group's common point. Ids come from a
 * static counter separate from the one in Intersection. Subclasses report whether they are a line
 * or a point and supply the point where they meet the others.
 */
package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;

import oracle.spatial.geometry.JGeometry;

public abstract class IntersectionMember<V> implements Cloneable {
    
    private static long idCount = 0;
    
    protected long id = 0;
    protected V element = null;
    protected JGeometry geometry = null;
    protected IntersectionLocation intersectionLocation = null;
    /**
     * NaN means not yet computed; Intersection.addMember fills it only in that state.
     */
    protected double distToComInterPoint = Double.NaN;
    
    public IntersectionMember(V element, JGeometry geometry) {
        // The element may be null, but a geometry is required.
        if (geometry == null)
            throw new IllegalArgumentException("null geometry");
        this.element = element;
        this.geometry = geometry;
        this.id = getNextId();
    }
    
    
    protected static synchronized long getNextId() {
        return ++idCount;
    }
    
    public long getId() {
        return this.id;
    }
    
    public V getElement() {
        return this.element;
    }
    
    public void setElement(V element) {
        this.element = element;
    }
    
    public JGeometry getGeometry() {
        return this.geometry;
    }
    
    public void setGeometry(JGeometry geometry) {
        this.geometry = geometry;
    }
    
    public IntersectionLocation getIntersectionLocation() {
        return this.intersectionLocation;
    }
    
    public void setIntersectionLocation(IntersectionLocation intersectionLocation) {
        this.intersectionLocation = intersectionLocation;
    }
    
    public double getDistToInterCommonPoint() {
        return this.distToComInterPoint;
    }
    
    public void setDistToInterCommonPoint(double distToComInterPoint) {
        this.distToComInterPoint = distToComInterPoint;
    }
    
    public abstract boolean isLine();
    
    public abstract boolean isPoint();
    
    public abstract Point2D getIntersectionPoint();
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone keeps this id and shares the element and geometry, so it takes
        // the same key in an Intersection.
        return (IntersectionMember<V>) super.clone();
    }
}
