/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): the description of an annotation-text layer, only named as a result type by the code. */
package oracle.mapviewer.share;

/** Description of an annotation-text layer; the code only names the type. */
public class AnnotationTextMetadata
{
}
