package oracle.spatial.network.nfe.model.spatial.interaction;

public enum BinaryInteraction {

    /**
     * indicates that the two geometries intersect each other
     */
    CROSS(1),
    /**
     * if one of the two geometry elements only touches the other at its end point
     * */
    TOUCH_END_POINT(2),
    /**
     * if one of the two geometry elements only touches the other at its mid point
     */
    TOUCH_MID_POINT(3),
    /**
     * if one of the two geometry elements only touches the other, either at its
     * mid point or at its end point
     */
    TOUCH(4),
    /**
     * any type of interaction
     */
    ANY(5);
    
    /**
     * Codes start at 1, so they differ from the position-based ordinal() of the enum.
     */
    private int ordinal = 0;
    
    private BinaryInteraction(int ordinal) {
        this.ordinal = ordinal;
    }
    
    public int getOrdinal() {
        return this.ordinal;
    }
    
    /**
     * Looks up the constant by its own code, not by Java's built-in ordinal; returns null when no
     * constant has that code, e.g. 0 or 6.
     */
    public static BinaryInteraction valueOf(int ordinal) {
        for (BinaryInteraction interaction : values())
            if (interaction.getOrdinal() == ordinal)
                return interaction;
        return null;
    }
}
