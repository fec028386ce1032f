package oracle.spatial.network.nfe.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Compared by name but equal by id, so the sort order and equality can disagree: two classes with
 * the same name and different ids sort as equal yet are not equal.
 */
public class FeatureClassDescriptor implements Comparable{
	
	/**
	 * Id of the feature class.
	 */
	private Long featureClassId;

	/**
	 * Feature class name.
	 */
	private String featureClassName;
	
	/**
	 * List of feature to be displayed on the feature pane.
	 */
	private List<FeatureDescriptor> featureDescriptorList;

	/**
	 * Feature layer descriptor.
	 */
	private FeatureLayerDescriptor featureLayerDescriptor;
	
	/**
	 * Constructor.
	 */
	public FeatureClassDescriptor() {
		this.featureClassId = null;
		this.featureClassName = null;
		// Starts with an empty list so the counting methods work before any feature is added.
		this.featureDescriptorList = new ArrayList<FeatureDescriptor>();
		this.featureLayerDescriptor = null;
	}

	/**
	 * Getter.
	 * @return
	 */
	public Long getFeatureClassId() {
		return featureClassId;
	}

	/**
	 * Setter.
	 * @param featureClassId
	 */
	public void setFeatureClassId(Long featureClassId) {
		this.featureClassId = featureClassId;
	}

	/**
	 * Getter.
	 * @return
	 */
	public String getFeatureClassName() {
		return featureClassName;
	}

	/**
	 * Setter.
	 * @param featureClassName
	 */
	public void setFeatureClassName(String featureClassName) {
		this.featureClassName = featureClassName;
	}

	/**
	 * Getter.
	 * @return
	 */
	public List<FeatureDescriptor> getFeatureDescriptorList() {
		return featureDescriptorList;
	}

	/**
	 * Setter.
	 * @param featureDescriptorList
	 */
	public void setFeatureDescriptorList(List<FeatureDescriptor> featureDescriptorList) {
		this.featureDescriptorList = featureDescriptorList;
	}

	/**
	 * Getter.
	 * @return
	 */
	public FeatureLayerDescriptor getFeatureLayerDescriptor() {
		return featureLayerDescriptor;
	}

	/**
	 * Setter
	 * @param featureLayerDescriptor
	 */
	public void setFeatureLayerDescriptor(FeatureLayerDescriptor featureLayerDescriptor) {
		this.featureLayerDescriptor = featureLayerDescriptor;
	}

	/**
	 * Hashes only the class id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((featureClassId == null) ? 0 : featureClassId.hashCode());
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
		FeatureClassDescriptor other = (FeatureClassDescriptor) obj;
		if (featureClassId == null) {
			if (other.featureClassId != null)
				return false;
		} else if (!featureClassId.equals(other.featureClassId))
			return false;
		return true;
	}
	
	/**
	 * Returns the class name as the display text; this is null until a name is set.
	 */
	@Override
	public String toString() {
		return this.featureClassName;
	}

	/**
	 * Throws NullPointerException if this name is null or the argument is null, and
	 * ClassCastException if it is not a FeatureClassDescriptor.
	 */
	@Override
	public int compareTo(Object o) {
		return this.featureClassName.compareTo(((FeatureClassDescriptor)o).getFeatureClassName());
	}
	
	/**
	 * Retrieves number of conflicts for current feature class.
	 * @return
	 */
	public Integer getConflictsNumber(){
		// Total of each feature's count of attributes that carry a conflict descriptor; for
		// example, features with 2 and 3 conflicting attributes give 5.
		int i=0;
		for( FeatureDescriptor descriptor : this.featureDescriptorList ){
			i += descriptor.getConflictsNumber();
		}
		return i;
	}
	
	/**
	 * Retrieves number of features for current feature class.
	 * @return
	 */
	public Integer getFeaturesNumber(){
		return featureDescriptorList.size();
	}
	

}
