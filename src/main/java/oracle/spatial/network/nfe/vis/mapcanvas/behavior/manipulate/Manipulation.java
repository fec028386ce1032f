package oracle.spatial.network.nfe.vis.mapcanvas.behavior.manipulate;

import oracle.spatial.geometry.JGeometry;

/**
 * Records one manipulated element, a bit set of the change types applied to it, and its changed
 * geometry. Null geometry means nothing has changed yet.
 */
public class Manipulation<V> {

    /**
     * Manipulation is/was moving.
     */
    public static byte TRANS_MOVE = 1;
    /**
     * Manipulation is/was pulling start of line.
     */
    public static byte TRANS_PULL_LINE_START = 2;
    /**
     * Manipulation is/was pulling end of line.
     */
    public static byte TRANS_PULL_LINE_END = 4;
    /**
     * Manipulation is/was pulling mid point of line.
     */
    public static byte TRANS_PULL_LINE_MID = 8;
    /**
     * Flags of types if changes made to this element.
     */
    private byte transformFlags = 0;
    /**
     * Element for which any changes were made.
     */
    private V element = null;
    /**
     * Changed geometry of element.
     */
    private JGeometry changedGeometry = null;

    /**
     * Creates Manipulation for element based on flags representing changes to <code>element</code>.
     *
     * @param element        element which is manipulated.
     * @param transformFlags flags flags of types if changes made to this <code>element</code>.
     */
    public Manipulation(V element, byte transformFlags) {
        this.element = element;
        this.transformFlags = transformFlags;
    }

    /**
     * Adds flag representing change type to this manipulation.
     *
     * @param changeFlag flag representing change type.
     */
    public void addChangeFlag(byte changeFlag) {
        // A flag that is already present is left as it is, so adding it again has no effect.
        this.transformFlags |= changeFlag;
    }

    /**
     * Checks whether this manipulation contains change represented in flags.
     *
     * @param flags flags which are checked against
     * @return true if this manipulation contains change represented in flags
     */
    public boolean containsTransformFlags(byte flags) {
        // Checks that all the given bits are set, not just some. With flags 5, asking for 4 is
        // true and asking for 6 is false. Asking for 0 is always true.
        return flags == (this.transformFlags & flags);
    }

    /**
     * Gets flags with types of changes made to this element.
     *
     * @return flags with types of changes made to this element.
     */
    public byte getTransformFlags() {
        return transformFlags;
    }

    /**
     * Sets flags with types of changes made to this element.
     *
     * @param transformFlags flags with types of changes made to this element.
     */
    public void setTransformFlags(byte transformFlags) {
        this.transformFlags = transformFlags;
    }

    /**
     * Gets element which is manipulated.
     *
     * @return element which is manipulated
     */
    public V getElement() {
        return element;
    }

    /**
     * Sets element which is manipulated.
     *
     * @param v element which is manipulated
     */
    public void setElement(V v) {
        this.element = v;
    }

    /**
     * Gets changed geometry of element.
     *
     * @return changed geometry of element.
     */
    public JGeometry getChangedGeometry() {
        return changedGeometry;
    }

    /**
     * Sets changed geometry of element.
     *
     * @param changedGeometry changed geometry of element.
     */
    public void setChangedGeometry(JGeometry changedGeometry) {
        this.changedGeometry = changedGeometry;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = this == o;
        if (!isEqual && o != null && this.getClass().equals(o.getClass())) {
            Manipulation<V> manipulationO = (Manipulation<V>) o;
            // Elements are compared by reference. The changed geometry is not compared, so two
            // manipulations can be equal while their geometries differ.
            isEqual = this.element == manipulationO.element && this.transformFlags == manipulationO.transformFlags;
        }
        return isEqual;
    }

    /**
     * Elements compared by reference use the identity hash, which keeps the hash consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        /* elements are compared by identity, so their identity hash is used */
        return System.identityHashCode(element);
    }
}
