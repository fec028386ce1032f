package oracle.spatial.network.nfe.model;

public interface NFEModelObject {

    /**
     * Bit flags, meant to be combined in one byte; 0x01 and 0x02 do not overlap, so both can be
     * set at once.
     */
    public static final byte EFLAG_EXISTING = 0x01;
    public static final byte EFLAG_REMOVED = 0x02;

    /**
     * This method sets the edition flags container
     *
     * @param flags the edition flags
     */
    public void setEditionFlags(byte flags);

    /**
     * Retrieves the edition flags container for this object.
     *
     * @return the edition flags
     */
    public byte getEditionFlags();

    /**
     * Each of these takes one bit mask such as EFLAG_EXISTING or EFLAG_REMOVED.
     */
    public void addEditionFlag(byte flag);
    public void removeEditionFlag(byte flag);
    public boolean containsEditionFlag(byte flag);

}
