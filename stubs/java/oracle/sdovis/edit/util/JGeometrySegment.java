/* Stand-in for the maker's geometry editing library (see README, "Stand-ins"): the address of one
   segment inside a JGeometry. */
package oracle.sdovis.edit.util;

/**
 * One segment of a geometry: its element, sub-element (ring or compound part) and segment index,
 * and what kind of segment it is.
 */
public class JGeometrySegment
{
  public static final int POINT_TYPE = 1;
  public static final int LINE_TYPE = 2;
  public static final int ARC_TYPE = 3;
  public static final int CIRCLE_TYPE = 4;
  public static final int RECTANGLE_TYPE = 5;

  private int elementIndex;
  private int subElementIndex;
  private int segmentIndex;
  private int segmentType = LINE_TYPE;

  public JGeometrySegment()
  {
  }

  public int getElementIndex()
  {
    return elementIndex;
  }

  public void setElementIndex(int elementIndex)
  {
    this.elementIndex = elementIndex;
  }

  public int getSubElementIndex()
  {
    return subElementIndex;
  }

  public void setSubElementIndex(int subElementIndex)
  {
    this.subElementIndex = subElementIndex;
  }

  public int getSegmentIndex()
  {
    return segmentIndex;
  }

  public void setSegmentIndex(int segmentIndex)
  {
    this.segmentIndex = segmentIndex;
  }

  public int getSegmentType()
  {
    return segmentType;
  }

  public void setSegmentType(int segmentType)
  {
    this.segmentType = segmentType;
  }
}
