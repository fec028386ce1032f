/*
 * Describes one element of a feature, which can refer to a node descriptor, a link descriptor or
 * both. It also holds a type code, a net element id, a sequence position and an optional conflict
 * descriptor. FeatureDescriptor reads its node and link to collect node ids. Equality uses only
 * the type, net element id and sequence, not the referenced descriptors.
 */
package oracle.spatial.network.nfe.workspace;

public class FeatureElementDescriptor {

	/**
	 * Conflict descriptor.
	 */
	private ConflictDescriptor conflictDescriptor;
	
	/**
	 * Node descriptor.
	 */
	private NodeDescriptor nodeDescriptor;
	
	/**
	 * Link descriptor.
	 */
	private LinkDescriptor linkDescriptor;
	
	/**
	 * Feature element type.
	 */
	private Integer elementType;
	
	/**
	 * Net element Id.
	 */
	private Long netElementId;
	
	/**
	 * Feature element sequence among other elements of the feature.
	 */
	private Integer sequence;

	/**
	 * Constructor.
	 */
	public FeatureElementDescriptor() {
		// Every field starts null, so isNode is false until a node descriptor is set.
		this.conflictDescriptor = null;
		this.nodeDescriptor = null;
		this.linkDescriptor = null;
		this.elementType = null;
		this.netElementId = null;
		this.sequence = null;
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
	public NodeDescriptor getNodeDescriptor() {
		return nodeDescriptor;
	}

	/**
	 * Setter.
	 * @param nodeDescriptor
	 */
	public void setNodeDescriptor(NodeDescriptor nodeDescriptor) {
		this.nodeDescriptor = nodeDescriptor;
	}

	/**
	 * Getter.
	 * @return
	 */
	public LinkDescriptor getLinkDescriptor() {
		return linkDescriptor;
	}

	/**
	 * Setter.
	 * @param linkDescriptor
	 */
	public void setLinkDescriptor(LinkDescriptor linkDescriptor) {
		this.linkDescriptor = linkDescriptor;
	}

	/**
	 * Getter.
	 * @return
	 */
	public Integer getElementType() {
		return elementType;
	}

	/**
	 * Setter.
	 * @param elementType
	 */
	public void setElementType(Integer elementType) {
		this.elementType = elementType;
	}

	/**
	 * Getter.
	 * @return
	 */
	public Long getNetElementId() {
		return netElementId;
	}

	/**
	 * Setter.
	 * @param netElementId
	 */
	public void setNetElementId(Long netElementId) {
		this.netElementId = netElementId;
	}
	
	/**
	 * Indicates whether an element is a node or a link.
	 * @return
	 */
	public boolean isNode() {
		// Decided only by the node descriptor, not by elementType; an element holding both a node
		// and a link reports true.
		if( this.nodeDescriptor != null)
			return true;
		return false;
	}

	/**
	 * Combines the type, net element id and sequence in that order. With all three null the result
	 * is 31 * (31 * (31 * 1)) = 29791. These three fields must not change while the element is in
	 * a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((elementType == null) ? 0 : elementType.hashCode());
		result = prime * result + ((netElementId == null) ? 0 : netElementId.hashCode());
		result = prime * result + ((sequence == null) ? 0 : sequence.hashCode());
		return result;
	}

	/**
	 * Elements with equal type, net element id and sequence are equal even if their node, link or
	 * conflict descriptors differ; two null values count as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureElementDescriptor other = (FeatureElementDescriptor) obj;
		if (elementType == null) {
			if (other.elementType != null)
				return false;
		} else if (!elementType.equals(other.elementType))
			return false;
		if (netElementId == null) {
			if (other.netElementId != null)
				return false;
		} else if (!netElementId.equals(other.netElementId))
			return false;
		if (sequence == null) {
			if (other.sequence != null)
				return false;
		} else if (!sequence.equals(other.sequence))
			return false;
		return true;
	}

	/**
	 * Getter.
	 * @return
	 */
	public Integer getSequence() {
		// Position of the element within its feature; it is part of equals and hashCode, so two
		// uses of the same net element at different positions stay distinct.
		return sequence;
	}

	/**
	 * Setter.
	 * @param sequence
	 */
	public void setSequence(Integer sequence) {
		// Changing this alters equality and the hash, so set it before storing the element in a
		// set or map.
		this.sequence = sequence;
	}

}
