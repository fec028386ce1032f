/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): the description of a topology, only named as a result type by the code. */
package oracle.mapviewer.share;

/** Description of a topology; the code only names the type. */
public class TopologyMetadata
{
}
