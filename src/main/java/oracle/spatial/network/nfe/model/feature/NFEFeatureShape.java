package oracle.spatial.network.nfe.model.feature;

/**
 * Values for the type of entity used for a <code>Feature Class</code>
 * representation.
 * <p>
 * <ul>
 * <li><code>POINT</code> : a set of <code>Feature</code>s is represented
 * by points.</li>
 * <li><code>LINE</code> : a set of <code>Feature</code>s is represented
 * by lines.</li>
 * <li><code>COMPLEX LINE</code> : a set of <code>Feature</code>s is
 * represented by a line string (multi segments line).</li>
 * <p>
 */
public enum NFEFeatureShape {
	/**
	 * The numeric value is the key used by valueOf(int). Each constant must keep a distinct value.
	 */
	POINT(1, "POINT"), LINE(2, "LINE"), COMPLEX_LINE(3, "COMPLEX LINE"), PATH(4, "PATH");

	private int value = 0;
	private String name = null;
	
	NFEFeatureShape(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the display name, so COMPLEX_LINE prints as "COMPLEX LINE".
	 */
	public String toString() {
		return name;
	}

	/**
	 * Linear scan over the constants. It returns null, not an exception, for an unmatched code
	 * such as 0 or 5.
	 */
	public static NFEFeatureShape valueOf(int value) {
		NFEFeatureShape[] values = NFEFeatureShape.values();
		for (NFEFeatureShape val : values) {
			if (val.value == value)
				return val;
		}

		return null;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}	
}
