package oracle.spatial.network.nfe.workspace;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

public class FeatureLayerDescriptor {

	/**
	 * Id of the feature layer.
	 */
	private Long featureLayerId;

	/**
	 * List of feature classes to be displayed on the feature pane.
	 */
	private List<FeatureClassDescriptor> featureClassDescriptorList;
	
	/**
	 * Reference the 'real' feature layer.
	 */
	private NFEFeatureLayer nfeFeatureLayer;
	
	/**
	 * Constructor.
	 */
	public FeatureLayerDescriptor() {
		this.featureLayerId = null;
		this.featureClassDescriptorList = new ArrayList<FeatureClassDescriptor>();
		this.nfeFeatureLayer = null;
	}

	/**
	 * @return the featureLayerId
	 */
	public Long getFeatureLayerId() {
		return featureLayerId;
	}

	/**
	 * @param featureLayerId the featureLayerId to set
	 */
	public void setFeatureLayerId(Long featureLayerId) {
		this.featureLayerId = featureLayerId;
	}

	/**
	 * @return the featureClassDescriptorList
	 */
	public List<FeatureClassDescriptor> getFeatureClassDescriptorList() {
		return featureClassDescriptorList;
	}

	/**
	 * @param featureClassDescriptorList the featureClassDescriptorList to set
	 */
	public void setFeatureClassDescriptorList(List<FeatureClassDescriptor> featureClassDescriptorList) {
		this.featureClassDescriptorList = featureClassDescriptorList;
	}

	public NFEFeatureLayer getNfeFeatureLayer() {
		return nfeFeatureLayer;
	}

	public void setNfeFeatureLayer(NFEFeatureLayer nfeFeatureLayer) {
		this.nfeFeatureLayer = nfeFeatureLayer;
	}

	/**
	 * Hashes only the layer id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((featureLayerId == null) ? 0 : featureLayerId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureLayerDescriptor other = (FeatureLayerDescriptor) obj;
		if (featureLayerId == null) {
			if (other.featureLayerId != null)
				return false;
		} else if (!featureLayerId.equals(other.featureLayerId))
			return false;
		return true;
	}
	
	/**
	 * Retrieves number of conflicts for current feature layer.
	 * @return
	 */
	public Integer getConflictsNumber(){
		Integer conflictsNumber = 0;
		for( FeatureClassDescriptor descriptor: this.featureClassDescriptorList ){
			conflictsNumber += descriptor.getConflictsNumber();
		}
		return conflictsNumber;
	}
	
	/**
	 * Retrieves number of features for current feature layer.
	 * @return
	 */
	public Integer getFeaturesNumber(){
		Integer featuresNumber = 0;
		for( FeatureClassDescriptor descriptor: this.featureClassDescriptorList ){
			featuresNumber += descriptor.getFeaturesNumber();
		}
		return featuresNumber;
	}
}
