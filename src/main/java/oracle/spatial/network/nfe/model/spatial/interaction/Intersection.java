/*
 * Groups the members that meet at one common point, storing them by member id and optionally
 * marking one as the owner. addMember stores a member and, if the member has no distance yet,
 * gives it the distance from its own intersection point to the common point. markAsOwner only
 * accepts a member already in the group, so a member must be added before it is marked. Ids come
 * from a static counter shared by every instance, including subclass instances. clone copies the
 * member map and its members, and points the owner at the owner's copy.
 */
package oracle.spatial.network.nfe.model.spatial.interaction;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import oracle.spatial.network.nfe.util.SpatialUtils;

public class Intersection<V> implements Cloneable {
    /**
     * Incremented only inside the synchronized getNextId, so the first id is 1 and ids stay
     * distinct across threads.
     */
    private static long idCount = 0;
    private long id = 0;
    /**
     * Keyed by member id: adding a member whose id is already present replaces the earlier entry,
     * and iteration order follows the Hashtable, not insertion.
     */
    private Map<Long, IntersectionMember<V>> members = null;
    private Point2D interPoint = null;
    private IntersectionMember<V> ownerMember = null;
    private double tolerance = 0;

    protected static synchronized long getNextId() {
        return ++idCount;
    }

    public Intersection(Point2D interPoint, double tolerance) {
        if (interPoint == null)
            throw new IllegalArgumentException("null common intersection point");
        this.interPoint = interPoint;
        this.tolerance = tolerance;
        this.members = new Hashtable<Long, IntersectionMember<V>>();
        this.id = getNextId();
    }


    public long getId() {
        return this.id;
    }

    public int getMembersCount() {
        return this.members.size();
    }

    /**
     * The distance is filled only while it is NaN, so a member that already has one, such as a
     * cloned member, keeps its old value even if this common point differs.
     */
    public void addMember(IntersectionMember<V> member) {
        this.members.put(member.getId(), member);
        
        if (Double.isNaN(member.getDistToInterCommonPoint()))
            member.setDistToInterCommonPoint(SpatialUtils.getDistance(this.interPoint,
                                                            member.getIntersectionPoint()));
    }

    public void removeMember(IntersectionMember<V> member) {
        this.members.remove(member.getId());
    }

    public boolean containsMember(IntersectionMember<V> member) {
        return this.members.containsKey(member.getId());
    }

    /**
     * This is the map's live values view, so later adds and removes show through it.
     */
    public Collection<IntersectionMember<V>> getMembers() {
        return this.members.values();
    }

    /**
     * A member must be added with addMember before it can be marked; otherwise this throws and the
     * owner stays unchanged.
     */
    public void markAsOwner(IntersectionMember<V> ownerMember) {
        if (!containsMember(ownerMember))
            throw new IllegalArgumentException("the member is not in the group");
        this.ownerMember = ownerMember;
    }

    public boolean isOwner(IntersectionMember<V> member) {
        boolean result = false;
        // A null argument or an unset owner gives false rather than an exception.
        if (member != null && this.ownerMember != null)
            result = this.ownerMember.equals(member);
        return result;
    }

    public IntersectionMember<V> getOwner() {
        return this.ownerMember;
    }

    public Point2D getIntersectionPoint() {
        return this.interPoint;
    }

    /**
     * Distances already stored on members are not recomputed when the point changes.
     */
    public void setIntersectionPoint(Point2D interPoint) {
        this.interPoint = interPoint;
    }

    /**
     * Returns the first match in Hashtable iteration order, or null if no member's geometry has
     * the given type.
     */
    public IntersectionMember<V> pickFirstMember(int geometryType) {
        IntersectionMember<V> member = null;
        Iterator<IntersectionMember<V>> iterator = this.members.values().iterator();
        while (member == null && iterator.hasNext()) {
            IntersectionMember<V> tempMember = iterator.next();
            int type = tempMember.getGeometry().getType();
            if (geometryType == type)
                member = tempMember;
        }
        return member;
    }

    /**
     * Builds a new list on each call, so changing it does not touch the group.
     */
    public Collection<IntersectionMember<V>> getMembers(int geometryType) {
        Collection<IntersectionMember<V>> geometryTypeMembers =
                new LinkedList<IntersectionMember<V>>();
        for (IntersectionMember<V> member : this.members.values()) {
            int type = member.getGeometry().getType();
            if (geometryType == type)
                geometryTypeMembers.add(member);
        }
        return geometryTypeMembers;
    }
    
    public IntersectionMember<V> getMember(long memberId) {
        return members.get(memberId);
    }
    
    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the id, point, tolerance and owner reference; the clone therefore has
        // the same id as this intersection.
        Intersection<V> clonedIntersection = (Intersection<V>) super.clone();
        clonedIntersection.members =
                new Hashtable<Long, IntersectionMember<V>>(this.members.size());
        for (IntersectionMember<V> intersectionMember : this.members.values()) {
            IntersectionMember<V> clonedMember =
                (IntersectionMember<V>)intersectionMember.clone();
            // Members are added before the owner is marked, as markAsOwner requires. Cloned
            // members keep their ids and distances, so addMember neither renames nor recomputes
            // them.
            clonedIntersection.addMember(clonedMember);
            if (isOwner(intersectionMember)) {
                clonedIntersection.markAsOwner(clonedMember);
            }
        }
        return clonedIntersection;
    }

}
