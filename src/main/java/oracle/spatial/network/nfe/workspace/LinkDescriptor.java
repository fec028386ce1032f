package oracle.spatial.network.nfe.workspace;

/**
 * Identity is the link id alone; the child and parent end nodes may differ and are both kept, so
 * that every end node is found.
 */
public class LinkDescriptor {

	/**
	 * Link Id.
	 */
	private Long linkId;
	
	/**
	 * Values of the start node Id from child network.
	 */
	private Long startNodeIdChild;
	
	
	/**
	 * Values of the end node Id from child network.
	 */
	private Long endNodeIdChild;
	
	/**
	 * Values of the start node Id from parent network.
	 */
	private Long startNodeIdParent;
	
	
	/**
	 * Values of the end node Id from parent network.
	 */
	private Long endNodeIdParent;
	
	/**
	 * Conflict descriptor.
	 */
	private ConflictDescriptor conflictDescriptor;
	
	/**
	 * Constructor.
	 */
	public LinkDescriptor() {
		this.linkId = null;
		this.conflictDescriptor = null;
		this.startNodeIdChild = null;
		this.endNodeIdChild = null;
		this.startNodeIdParent = null;
		this.endNodeIdParent = null;
	}


	/**
	 * Getter.
	 * @return
	 */
	public Long getLinkId() {
		return linkId;
	}


	/**
	 * Setter.
	 * @param linkId
	 */
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}


	/**
	 * Getter.
	 * @return
	 */
	public Long getStartNodeIdChild() {
		return startNodeIdChild;
	}


	/**
	 * Setter.
	 * @param startNodeIdChild
	 */
	public void setStartNodeIdChild(Long startNodeIdChild) {
		this.startNodeIdChild = startNodeIdChild;
	}


	/**
	 * Getter.
	 * @return
	 */
	public Long getEndNodeIdChild() {
		return endNodeIdChild;
	}


	/**
	 * Setter.
	 * @param endNodeIdChild
	 */
	public void setEndNodeIdChild(Long endNodeIdChild) {
		this.endNodeIdChild = endNodeIdChild;
	}


	public Long getStartNodeIdParent() {
		return startNodeIdParent;
	}


	public void setStartNodeIdParent(Long startNodeIdParent) {
		this.startNodeIdParent = startNodeIdParent;
	}


	public Long getEndNodeIdParent() {
		return endNodeIdParent;
	}


	public void setEndNodeIdParent(Long endNodeIdParent) {
		this.endNodeIdParent = endNodeIdParent;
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
	 * Hashes only the link id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((linkId == null) ? 0 : linkId.hashCode());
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
		LinkDescriptor other = (LinkDescriptor) obj;
		if (linkId == null) {
			if (other.linkId != null)
				return false;
		} else if (!linkId.equals(other.linkId))
			return false;
		return true;
	}
	
	
}
