/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): a topology relation, only named as a result type by the code. */
package oracle.mapviewer.share;

/** A topology relation; the code only names the type. */
public class TopologyRelation
{
}
