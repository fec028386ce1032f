package oracle.spatial.network.nfe.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity is the node id alone. Its impacted lists start empty, so the traversals in
 * FeatureDescriptor can walk them without null checks unless a setter stores null.
 */
public class NodeDescriptor {

	/**
	 * Node Id.
	 */
	private Long nodeId;

	/**
	 * Conflict descriptor.
	 */
	private ConflictDescriptor conflictDescriptor;
	
	/**
	 * Nodes impacted by conflictual node among which there are conflictual node.
	 */
	private List<NodeDescriptor> impactedNodeDescriptorList;
	
	/**
	 * Links impacted by conflictual node.
	 */
	private List<LinkDescriptor> impactedLinkDescriptorList;

	/**
	 * Constructor.
	 */
	public NodeDescriptor() {
		// The impacted lists may hold entries with null ids; the callers skip those.
		this.nodeId = null;
		this.conflictDescriptor = null;
		this.impactedNodeDescriptorList = new ArrayList<NodeDescriptor>();
		this.impactedLinkDescriptorList = new ArrayList<LinkDescriptor>();
	}


	/**
	 * @return the impactedNodeDescriptorList
	 */
	public List<NodeDescriptor> getImpactedNodeDescriptorList() {
		return impactedNodeDescriptorList;
	}


	/**
	 * @param impactedNodeDescriptorList the impactedNodeDescriptorList to set
	 */
	public void setImpactedNodeDescriptorList(List<NodeDescriptor> impactedNodeDescriptorList) {
		this.impactedNodeDescriptorList = impactedNodeDescriptorList;
	}


	/**
	 * @return the impactedLinkDescriptorList
	 */
	public List<LinkDescriptor> getImpactedLinkDescriptorList() {
		return impactedLinkDescriptorList;
	}


	/**
	 * @param impactedLinkDescriptorList the impactedLinkDescriptorList to set
	 */
	public void setImpactedLinkDescriptorList(List<LinkDescriptor> impactedLinkDescriptorList) {
		this.impactedLinkDescriptorList = impactedLinkDescriptorList;
	}


	/**
	 * @return the nodeId
	 */
	public Long getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the conflictDescriptor
	 */
	public ConflictDescriptor getConflictDescriptor() {
		return conflictDescriptor;
	}

	/**
	 * @param conflictDescriptor the conflictDescriptor to set
	 */
	public void setConflictDescriptor(ConflictDescriptor conflictDescriptor) {
		this.conflictDescriptor = conflictDescriptor;
	}


	/**
	 * Hashes only the node id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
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
		NodeDescriptor other = (NodeDescriptor) obj;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		return true;
	}

	
}
