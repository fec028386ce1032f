/*
 * Describes one named attribute of a feature, with its child and parent values as strings, an
 * optional conflict descriptor and a link back to the owning feature. FeatureDescriptor counts an
 * attribute as conflicting only when its conflict descriptor is non-null. Equality and hashing use
 * only the attribute name, so two descriptors with the same name but different values are equal,
 * and a hash-based set keeps only one per name.
 */
package oracle.spatial.network.nfe.workspace;

public class FeatureAttributeDescriptor {

	/**
	 * Attribute name.
	 */
	String attributeName;

	/**
	 * Value of the attribute for child record.
	 */
	String attributeChildValue;
	
	
	/**
	 * Value of the attribute for parent record.
	 */
	String attributeParentValue;
	
	/**
	 * Conflict descriptor.
	 */
	ConflictDescriptor conflictDescriptor;
	
	/**
	 * Feature descriptor.
	 */
	FeatureDescriptor featureDescriptor;
	
	/**
	 * Constructor.
	 */
	public FeatureAttributeDescriptor() {
		this.attributeName = null;
		// Both values start as empty strings rather than null, while the name starts null.
		this.attributeChildValue = "";
		this.attributeParentValue = "";
		// A null conflict descriptor means this attribute adds nothing to FeatureDescriptor's
		// conflict counts.
		this.conflictDescriptor = null;
		this.featureDescriptor = null;
	}

	/**
	 * Getter.
	 * @return
	 */
	public String getAttributeName() {
		return attributeName;
	}


	/**
	 * Setter.
	 * @param attributeName
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}


	/**
	 * Getter.
	 * @return
	 */
	public String getAttributeChildValue() {
		return attributeChildValue;
	}


	/**
	 * Setter.
	 * @param attributeChildValue
	 */
	public void setAttributeChildValue(String attributeChildValue) {
		this.attributeChildValue = attributeChildValue;
	}


	/**
	 * Getter.
	 * @return
	 */
	public String getAttributeParentValue() {
		return attributeParentValue;
	}


	/**
	 * Setter.
	 * @param attributeParentValue
	 */
	public void setAttributeParentValue(String attributeParentValue) {
		this.attributeParentValue = attributeParentValue;
	}


	/**
	 * Getter.
	 * @return
	 */
	public ConflictDescriptor getConflictDescriptor() {
		return conflictDescriptor;
	}


	/**
	 * Setter.
	 * @param conflictDescriptor
	 */
	public void setConflictDescriptor(ConflictDescriptor conflictDescriptor) {
		this.conflictDescriptor = conflictDescriptor;
	}


	/**
	 * Getter.
	 * @return
	 */
	public FeatureDescriptor getFeatureDescriptor() {
		return featureDescriptor;
	}


	/**
	 * Setter.
	 * @param featureDescriptor
	 */
	public void setFeatureDescriptor(FeatureDescriptor featureDescriptor) {
		this.featureDescriptor = featureDescriptor;
	}


	/**
	 * Built from the name alone to match equals; a null name gives 31, that is 31 * 1 + 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance is never equal to this class.
		if (getClass() != obj.getClass())
			return false;
		FeatureAttributeDescriptor other = (FeatureAttributeDescriptor) obj;
		// Two descriptors whose names are both null count as equal.
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		return true;
	}	
	
	
	
}
