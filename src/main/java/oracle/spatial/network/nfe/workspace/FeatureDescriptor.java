/*
 * Models one feature with its id, attribute descriptors, element descriptors and owning feature
 * class. It counts conflicting attributes and gathers node ids from the elements' nodes and links
 * through addLinkNodes. Its identity is the feature id plus the layer id, reached through the
 * class descriptor and then its layer descriptor. The feature id must be set before toString or
 * compareTo runs, because both call methods on it.
 */
package oracle.spatial.network.nfe.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which models a Feature node with the structure from conflict table schema.
 * For feature attributes which are not conflictual, parent and child values are identical.
 *
 */
public class FeatureDescriptor implements Comparable{
	
	/**
	 * Current feature ID.
	 */
	private Long featureId;
	
	/**
	 * Current feature attributes.
	 */
	private List<FeatureAttributeDescriptor> featureAttributeDescriptorList;
	
	/**
	 * Current feature elements.
	 */
	private List<FeatureElementDescriptor> featureElementDescriptorList;
	
	/**
	 * Current feature class descriptor.
	 */
	private FeatureClassDescriptor featureClassDescriptor;
	
	/**
	 * Constructor.
	 */
	public FeatureDescriptor() {
		// The lists start empty, so the counting and node-id methods return 0 or an empty list
		// until elements or attributes are added.
		this.featureId = null;
		this.featureAttributeDescriptorList = new ArrayList<FeatureAttributeDescriptor>();
		this.featureElementDescriptorList = new ArrayList<FeatureElementDescriptor>();
		this.featureClassDescriptor = null;
	}

	/**
	 * Getter.
	 * @return
	 */
	public Long getFeatureId() {
		return featureId;
	}

	/**
	 * Setter.
	 * @param featureId
	 */
	public void setFeatureId(Long featureId) {
		this.featureId = featureId;
	}

	/**
	 * Getter.
	 * @return
	 */
	public List<FeatureAttributeDescriptor> getFeatureAttributeDescriptorList() {
		return featureAttributeDescriptorList;
	}

	/**
	 * Setter.
	 * @param featureAttributeDescriptorList
	 */
	public void setFeatureAttributeDescriptorList(List<FeatureAttributeDescriptor> featureAttributeDescriptorList) {
		this.featureAttributeDescriptorList = featureAttributeDescriptorList;
	}

	/**
	 * Getter.
	 * @return
	 */
	public List<FeatureElementDescriptor> getFeatureElementDescriptorList() {
		return featureElementDescriptorList;
	}

	/**
	 * Setter.
	 * @param featureElementDescriptorList
	 */
	public void setFeatureElementDescriptorList(List<FeatureElementDescriptor> featureElementDescriptorList) {
		this.featureElementDescriptorList = featureElementDescriptorList;
	}

	/**
	 * Getter.
	 * @return
	 */
	public FeatureClassDescriptor getFeatureClassDescriptor() {
		return featureClassDescriptor;
	}

	/**
	 * Setter.
	 * @param featureClassDescriptor
	 */
	public void setFeatureClassDescriptor(FeatureClassDescriptor featureClassDescriptor) {
		this.featureClassDescriptor = featureClassDescriptor;
	}
	
	/**
	 * Requires a non-null featureId; the string is just the id, for example "42".
	 */
	@Override
	public String toString() {
		return this.featureId.toString();
	}
	
	/**
	 * Getter.
	 * @return
	 */
	public Integer getConflictsNumber(){
		// Counts attributes with a non-null conflict descriptor; with three attributes of which
		// two carry one, the result is 2.
		Integer conflictsNumber = 0;
		for( FeatureAttributeDescriptor featureAttributeDescriptor: this.featureAttributeDescriptorList ){
			if( featureAttributeDescriptor.getConflictDescriptor() != null )
				conflictsNumber++;
		}
		return conflictsNumber;
	}
	
	/**
	 * Getter.
	 * @return
	 */
	public Integer getConflictsNumberWithoutShape(){
		// Same count, but skips the attribute named exactly "Geometry Shape" (case-sensitive); a
		// conflicting attribute needs a non-null name here.
		Integer conflictsNumber = 0;
		for( FeatureAttributeDescriptor featureAttributeDescriptor: this.featureAttributeDescriptorList ){
			if( featureAttributeDescriptor.getConflictDescriptor() != null 
					&& !featureAttributeDescriptor.getAttributeName().equals("Geometry Shape") )
				conflictsNumber++;
		}
		return conflictsNumber;
	}
	
	/**
	 * Get nodes Ids used by feature.
	 * @return
	 */
	public List<Long> getInvolvedNodesIds(){
		// For each node element, the node's own id is added first, as is, then the endpoints of
		// its impacted links with ids, then its impacted node ids. Link elements contribute their
		// endpoints. Only the link endpoints pass through the duplicate check in addLinkNodes.
		List<Long> nodeIds = new ArrayList<Long>();
		for(FeatureElementDescriptor elementDescriptor: this.featureElementDescriptorList ){
			NodeDescriptor currentNodeDescriptor = elementDescriptor.getNodeDescriptor();
			LinkDescriptor currentLinkDescriptor = elementDescriptor.getLinkDescriptor();
			if( currentNodeDescriptor != null){
				nodeIds.add( currentNodeDescriptor.getNodeId() );
				
				// get nodes impacted by the feature
				for( LinkDescriptor impactedLinkDescriptor: currentNodeDescriptor.getImpactedLinkDescriptorList() ){
					// Impacted links without an id are skipped, even if they have endpoint ids.
					if( impactedLinkDescriptor.getLinkId() != null ){
						addLinkNodes(nodeIds, impactedLinkDescriptor);
					}
				}
				for( NodeDescriptor impactedNodeDescriptor: currentNodeDescriptor.getImpactedNodeDescriptorList() ){
					if( impactedNodeDescriptor.getNodeId() != null) 
						nodeIds.add( impactedNodeDescriptor.getNodeId() );
				}
				
			}

			// Checked separately from the node branch, so an element carrying both a node and a
			// link contributes both.
			if( currentLinkDescriptor != null)
				addLinkNodes(nodeIds, currentLinkDescriptor);

		}
		
		return nodeIds;
	}
	
	/**
	 * Unlike getInvolvedNodesIds, this adds neither the element's own node nor its link. It adds
	 * only impacted links and nodes that have a conflict descriptor and an id.
	 */
	public List<Long> getImpactedNodesIds(){
		List<Long> nodeIds = new ArrayList<Long>();
		for(FeatureElementDescriptor elementDescriptor: this.featureElementDescriptorList ){
			NodeDescriptor currentNodeDescriptor = elementDescriptor.getNodeDescriptor();
			if( currentNodeDescriptor != null){
				// get nodes impacted by the feature
				for( LinkDescriptor impactedLinkDescriptor: currentNodeDescriptor.getImpactedLinkDescriptorList() ){
					if( impactedLinkDescriptor.getConflictDescriptor() != null &&
							impactedLinkDescriptor.getLinkId() != null ){
						addLinkNodes(nodeIds, impactedLinkDescriptor);
					}
				}
				for( NodeDescriptor impactedNodeDescriptor: currentNodeDescriptor.getImpactedNodeDescriptorList() ){
					if( impactedNodeDescriptor.getConflictDescriptor() != null && impactedNodeDescriptor.getNodeId() != null ) 
						nodeIds.add( impactedNodeDescriptor.getNodeId() );
				}
				
			}

		}
		
		return nodeIds;
	}
	
	/**
	 * Appends up to four endpoint ids in this order: child start, child end, parent start, parent
	 * end. It skips nulls and ids already in the list. For example, with child 5→7 and parent 5→9,
	 * an empty list becomes [5, 7, 9]. The contains check scans the list, so cost grows with its
	 * length.
	 */
	private void addLinkNodes(List<Long> list, LinkDescriptor linkDescriptor ){
		if(linkDescriptor.getStartNodeIdChild() != null &&  !list.contains(linkDescriptor.getStartNodeIdChild()) )
			list.add(linkDescriptor.getStartNodeIdChild() );
		if(linkDescriptor.getEndNodeIdChild() != null &&  !list.contains(linkDescriptor.getEndNodeIdChild()) )
			list.add(linkDescriptor.getEndNodeIdChild() );
		
		if(linkDescriptor.getStartNodeIdParent() != null &&  !list.contains(linkDescriptor.getStartNodeIdParent()) )
			list.add(linkDescriptor.getStartNodeIdParent() );
		if(linkDescriptor.getEndNodeIdParent() != null &&  !list.contains(linkDescriptor.getEndNodeIdParent()) )
			list.add(linkDescriptor.getEndNodeIdParent() );
	}

	/**
	 * Orders by ascending feature id; both ids must be non-null and the argument must be a
	 * FeatureDescriptor.
	 */
	@Override
	public int compareTo(Object o) {
		return this.getFeatureId().compareTo( ((FeatureDescriptor)o).getFeatureId()  );
	}

	/**
	 * A missing class or layer descriptor adds 0 for the layer part. For id 10 in layer 2, the
	 * result is 31 * (31 * 1 + 10) + 2 = 1273. Changing the class descriptor after adding this
	 * object to a hash set changes its hash.
	 */
	@Override
	public int hashCode() {
		Long currentFeatureLayerId = null;
		if( this.featureClassDescriptor !=  null && this.featureClassDescriptor.getFeatureLayerDescriptor() != null )
			currentFeatureLayerId = this.featureClassDescriptor.getFeatureLayerDescriptor().getFeatureLayerId();
				
		final int prime = 31;
		int result = 1;
		result = prime * result + ((featureId == null) ? 0 : featureId.hashCode());
		result = prime * result + (( currentFeatureLayerId == null) ? 0 : currentFeatureLayerId.hashCode());
		return result;
	}

	/**
	 * Two features with the same id in different layers are not equal. A feature with no layer id
	 * equals only one that also has none and the same feature id.
	 */
	@Override
	public boolean equals(Object obj) {
		Long currentFeatureLayerId = null;
		if( this.featureClassDescriptor !=  null && this.featureClassDescriptor.getFeatureLayerDescriptor() != null )
			currentFeatureLayerId = this.featureClassDescriptor.getFeatureLayerDescriptor().getFeatureLayerId();
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureDescriptor other = (FeatureDescriptor) obj;
		Long otherFeatureLayerId = null;
		if( other.getFeatureClassDescriptor() != null && other.getFeatureClassDescriptor().getFeatureLayerDescriptor() != null )
			otherFeatureLayerId = other.getFeatureClassDescriptor().getFeatureLayerDescriptor().getFeatureLayerId();
		
		if (featureId == null) {
			if (other.featureId != null)
				return false;
		} else if (!featureId.equals(other.featureId))
			return false;
		if (currentFeatureLayerId == null) {
			if (otherFeatureLayerId != null)
				return false;
		} else if (!currentFeatureLayerId.equals(otherFeatureLayerId))
			return false;
		return true;
	}
	
}
