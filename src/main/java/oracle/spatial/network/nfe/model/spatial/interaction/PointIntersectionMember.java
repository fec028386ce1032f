package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;

import oracle.spatial.geometry.JGeometry;

/**
 * A point intersection member.
 */
public class PointIntersectionMember<V> extends IntersectionMember<V> 
{
    /**
     * Creates a new point intersection member from the given element
     * and geometry.
     * 
     * @param element the element
     * @param geometry the geometry
     */
    public PointIntersectionMember(V element, JGeometry geometry)
    {
        super(element, geometry);
        
        // The check runs after the superclass constructor, so a non-point geometry is still
        // rejected before the member can be used.
        if (! geometry.isPoint())
        {
            throw new IllegalArgumentException("The given geometry is not a point");
        }
        
        // A point has no segments, so its location is always reported as the first point.
        setIntersectionLocation(IntersectionLocation.FIRST_POINT);
    }

    @Override
    public boolean isLine() 
    {
        return false;
    }

    @Override
    public boolean isPoint() 
    {
        return true;
    }

    @Override
    public Point2D getIntersectionPoint() 
    {
        return geometry.getJavaPoint();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        return (PointIntersectionMember<V>)super.clone();
    }
}
