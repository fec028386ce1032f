package oracle.spatial.network.nfe.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Root node of NFE conflict workspace.
 */
public class NFEConflictsDescriptor {

	/**
	 * List of feature layers to be displayed on the feature pane.
	 */
	private List<FeatureLayerDescriptor> featureLayerDescriptorList;

	
	/**
	 * Constructor.
	 */
	public NFEConflictsDescriptor() {
		this.featureLayerDescriptorList = new ArrayList<FeatureLayerDescriptor>();
	}

	/**
	 * @return the featureLayerDescriptorList
	 */
	public List<FeatureLayerDescriptor> getFeatureLayerDescriptorList() {
		return featureLayerDescriptorList;
	}

	/**
	 * @param featureLayerDescriptorList the featureLayerDescriptorList to set
	 */
	public void setFeatureLayerDescriptorList(List<FeatureLayerDescriptor> featureLayerDescriptorList) {
		this.featureLayerDescriptorList = featureLayerDescriptorList;
	}

	/**
	 * Fixed label used to display the root node.
	 */
	@Override
	public String toString() {
		return "Conflicts";
	}
	
	/**
	 * Retrieves number of conflicts for current NFE workspace.
	 * @return
	 */
	public Integer getConflictsNumber(){
		Integer conflictsNumber = 0;
		for( FeatureLayerDescriptor descriptor: this.featureLayerDescriptorList ){
			conflictsNumber += descriptor.getConflictsNumber();
		}
		return conflictsNumber;
	}
	
	/**
	 * Retrieves number of features for current NFE workspace.
	 * @return
	 */
	public Integer getFeaturesNumber(){
		Integer featureNumber = 0;
		for( FeatureLayerDescriptor descriptor: this.featureLayerDescriptorList ){
			featureNumber += descriptor.getFeaturesNumber();
		}
		return featureNumber;
	}
}
