package oracle.spatial.network.nfe.model;

/**
 * How the features of a model are edited, stored as an int in the model metadata.
 * <p>
 * <ul>
 * <li><code>FEATURES_FROM_SCRATCH</code> : features are drawn from scratch and
 * the model owns the network they lie on.</li>
 * <li><code>FEATURES_OVER_EXISTING_NETWORK</code> : features are laid over an
 * existing network.</li>
 * <p>
 */
public enum NFEEditionMode {
	/**
	 * The numeric value is the key used by valueOf(int). Each constant must keep a distinct value.
	 */
	FEATURES_FROM_SCRATCH(1), FEATURES_OVER_EXISTING_NETWORK(2);

	/**
	 * No constant has 0, because the codes start at 1. A stored 0 therefore matches nothing.
	 */
	private int value = 0;

	NFEEditionMode(int value) {
		this.value = value;
	}

	/**
	 * Returns the constant with the given code, or null for an unmatched code.
	 */
	public static NFEEditionMode valueOf(int value) {
		// This is a linear scan over both constants.
		for (NFEEditionMode val : NFEEditionMode.values()) {
			if (val.value == value)
				return val;
		}

		// Unlike the built-in valueOf(String), an unmatched code such as 0 or 3 gives null instead
		// of throwing. Callers must handle null.
		return null;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}
}
