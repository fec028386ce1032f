/*
 * Records that a point feature class is connected to a line feature class at a given position,
 * under an id; the setters store values with no checks.
 */
package oracle.spatial.network.nfe.model.feature;

public class NFEBasicPredefinedConnectedPoint implements
    NFEPredefinedConnectedPoint {
  
  private long id = 0;
  private NFEFeatureClass lineFeatureClass = null;
  private NFEFeatureClass pointFeatureClass = null;
  private double position = 0;
  
  @Override
  public long getId() {
    return this.id;
  }
  
  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public NFEFeatureClass getLineFeatureClass() {
    return this.lineFeatureClass;
  }

  @Override
  public void setLineFeatureClass(NFEFeatureClass lineFeatureClass) {
    this.lineFeatureClass = lineFeatureClass;
  }

  @Override
  public NFEFeatureClass getPointFeatureClass() {
    return this.pointFeatureClass;
  }

  @Override
  public void setPointFeatureClass(NFEFeatureClass pointFeatureClass) {
    this.pointFeatureClass = pointFeatureClass;
  }

  @Override
  public double getPosition() {
    return this.position;
  }

  @Override
  public void setPosition(double position) {
    this.position = position;
  }
  
  @Override
  public NFEPredefinedConnectedPoint createCopy() {
    // Shallow copy: both feature class references are shared with this point, so a caller copying
    // a line feature class must re-point the line class itself, as NFEBasicFeatureClass.createCopy
    // does.
    NFEBasicPredefinedConnectedPoint copy = new NFEBasicPredefinedConnectedPoint();
    copy.setId(this.id);
    copy.setLineFeatureClass(this.lineFeatureClass);
    copy.setPointFeatureClass(this.pointFeatureClass);
    copy.setPosition(position);
    
    return copy;
  }
}
