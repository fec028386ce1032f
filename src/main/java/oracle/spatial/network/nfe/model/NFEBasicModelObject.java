/*
 * Keeps edition flags as bits of one byte: adding ORs bits in, removing clears them with AND-NOT,
 * and a test passes only when every bit of the mask is set.
 */
package oracle.spatial.network.nfe.model;

public class NFEBasicModelObject implements NFEModelObject {
	private byte eFlags = 0;

	public void setEditionFlags(byte eFlags) {
		this.eFlags = eFlags;
	}

	public byte getEditionFlags() {
		return this.eFlags;
	}

	public void addEditionFlag(byte flag) {
		this.eFlags |= flag;
	}

	public void removeEditionFlag(byte flag) {
		this.eFlags &= ~flag;
	}

	public boolean containsEditionFlag(byte flag) {
		return flag == (this.eFlags & flag);
	}
}
