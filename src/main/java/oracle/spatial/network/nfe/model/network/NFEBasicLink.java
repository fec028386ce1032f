/*
 * Link that adds a level, a bidirected flag and a parent link id to the base link; each setter
 * stores the new value and passes the old one to notifyPropertyChanged only when the value
 * differs.
 */
package oracle.spatial.network.nfe.model.network;

public class NFEBasicLink extends NFELink {

	/*
	 * Property values
	 */
	private boolean bidirected = false;
	private long parentLinkId = 0;
	/**
	 * A new link starts at level 1 and parent link id 0.
	 */
	private int level = 1;

	public NFEBasicLink(NFENode startNode, NFENode endNode) {
		super(startNode, endNode);
	}

	@Override
	public void setLevel(int level) {
		if (this.level != level) {
			int oldVal = this.level;
			this.level = level;

			notifyPropertyChanged("LEVEL", oldVal);
		}
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void setBidirected(boolean bidirected) {
		if (this.bidirected != bidirected) {
			boolean oldVal = this.bidirected;
			this.bidirected = bidirected;

			notifyPropertyChanged("BIDIRECTED", oldVal);
		}
	}

	@Override
	public boolean isBidirected() {
		return bidirected;
	}

	@Override
	public void setParentLinkId(long parentLinkId) {
		if (this.parentLinkId != parentLinkId) {
			long oldVal = this.parentLinkId;
			this.parentLinkId = parentLinkId;

			notifyPropertyChanged("PARENT_LINK_ID", oldVal);
		}
	}

	@Override
	public long getParentLinkId() {
		return parentLinkId;
	}

	@Override
	public NFENetworkElement createCopy() {
		// The copy gets copies of both end nodes rather than this link's node objects, so it
		// shares no node with this link.
		NFEBasicLink copy = new NFEBasicLink((NFENode)getStartNode().createCopy(), (NFENode)getEndNode().createCopy());
		
		copy.setId(getId());
		copy.setGeometry(getGeometry());
		if (getName() != null) {
			copy.setName(getName());
		}
		copy.setCost(getCost());
		copy.setActive(isActive());		
		copy.setNetwork(getNetwork());
		// The copy starts at false, 0 and 1, so these setters call notifyPropertyChanged only for
		// values that differ from those defaults.
		copy.setBidirected(bidirected);
		copy.setParentLinkId(parentLinkId);
		copy.setLevel(level);
		
		return copy;
	}	
}
