/*
 * Links one feature to one network element, with a type, start and end percentages and a sequence
 * number. It derives a string key from the owning layer's id, the feature's id, the network
 * element's id and the sequence. The layer is not stored but read through the feature. The key is
 * recomputed whenever the feature, network element or sequence changes, and the percentage and
 * sequence setters report the old value through notifyPropertyChanged only when the new value
 * differs.
 */
package oracle.spatial.network.nfe.model.feature;

import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;

/**
 * Basic implementation of NFEFeatureElement.
 */
public class NFEBasicFeatureElement extends NFEFeatureElement {
  
  private NFEFeature feature = null;
  private NFENetworkElement networkElement = null;
  private FeatureElement.FeatureElementType type = null;
  private double startPercentage = 0.0;
  private double endPercentage = 0.0;
  private long sequence = 0;
  private String key = null;
  
  @Override
  public String getKey() {
    // The key stays null until a feature that has a layer and a network element are both set;
    // while it is null, each getKey call retries the computation.
    if (key == null) {
      updateKey();
    }
    return key;
  }
  
  private void updateKey() {
    NFEFeatureLayer parentFeatureLayer = getFeatureLayer();
    NFEFeature feature = getFeature();
    NFENetworkElement networkElement = getNetworkElement();
    
    // Without all three parts no key can be built, so the method returns without touching key.
    if (parentFeatureLayer == null || feature == null || networkElement == null) {
      return;
    }
    
    key = createKey(
        (parentFeatureLayer == null) ? 0 : parentFeatureLayer.getId(),
        (feature == null) ? 0 : feature.getId(),
        (networkElement == null) ? 0 : networkElement.getId(),
        sequence);
  }
  
  @Override
  public void setFeature(NFEFeature feature) {
    if (this.feature != feature) {
      this.feature = feature;
      updateKey();
    }
  }

  @Override
  public NFEFeature getFeature() {
    return feature;
  }
  
  @Override
  public NFEFeatureLayer getFeatureLayer() {
    return (feature != null) ? feature.getFeatureLayer() : null;
  }

  @Override
  public void setNetworkElement(NFENetworkElement networkElement) {
    if (networkElement == null) {
      // Unlike setFeature, which accepts null, this setter refuses a null network element.
      throw new IllegalArgumentException("null network element");
    }
    if (this.networkElement != networkElement) {
      this.networkElement = networkElement;
      updateKey();
    }
  }

  @Override
  public NFENetworkElement getNetworkElement() {
    return networkElement;
  }

  @Override
  public void setType(FeatureElement.FeatureElementType type) {
    this.type = type;
  }

  @Override
  public FeatureElement.FeatureElementType getType() {
    return type;
  }
  
  @Override
  public void setStartPercentage(double startPercentage) {
    if (this.startPercentage != startPercentage) {
      double oldVal = this.startPercentage;
      this.startPercentage = startPercentage;
      notifyPropertyChanged(
          "START_PERCENTAGE",
          oldVal);
    }
  }

  @Override
  public double getStartPercentage() {
    return startPercentage;
  }

  @Override
  public void setEndPercentage(double endPercentage) {
    if (this.endPercentage != endPercentage) {
      double oldVal = this.endPercentage;
      this.endPercentage = endPercentage;
      notifyPropertyChanged(
          "END_PERCENTAGE",
          oldVal);
    }
  }

  @Override
  public double getEndPercentage() {
    return endPercentage;
  }

  @Override
  public void setSequence(long sequence) {
    if (this.sequence != sequence) {
      long oldVal = this.sequence;
      this.sequence = sequence;
      notifyPropertyChanged(
          "SEQUENCE",
          oldVal);  
      // The sequence is one of the four key parts, so a changed sequence needs a new key.
      updateKey();
    }
  }

  @Override
  public long getSequence() {
    return sequence;
  }  

  @Override
  public NFEFeatureElement createCopy() {
    NFEBasicFeatureElement be = new NFEBasicFeatureElement();
    
    be.setType(this.type);
    be.setStartPercentage(this.startPercentage);
    be.setEndPercentage(this.endPercentage);
    be.setSequence(this.sequence);
    // The network element is copied, not shared, and must already be set because it is
    // dereferenced here. The feature is set last and shared, and at that point the key is built,
    // since feature and network element are both present.
    be.setNetworkElement(this.networkElement.createCopy());
    be.setFeature(this.feature);
    
    return be;
  }
}
