/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): a workspace conflict on one feature, only named as an element type by the code. */
package oracle.mapviewer.share;

/** A workspace conflict on one feature; the code only names the type. */
public class FeatureConflictDescriptor
{
}
