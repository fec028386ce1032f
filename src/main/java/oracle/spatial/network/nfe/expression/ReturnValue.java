package oracle.spatial.network.nfe.expression;

/**
 * Typed result of evaluating an expression: type "BOOLEAN" with a Boolean value, or "DOUBLE"
 * with a Double value.
 */
public class ReturnValue {
	private String returnType;
	/**
	 * Holds a Boolean when the type is "BOOLEAN" and a Double when it is "DOUBLE". Callers cast
	 * according to the type.
	 */
	private Object returnValue;

	public ReturnValue() {
		super();
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
