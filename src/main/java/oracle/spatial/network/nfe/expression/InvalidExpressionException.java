/*
 * Checked exception for expression text that cannot be tokenized or parsed, optionally reporting
 * the offending character and its index.
 */
package oracle.spatial.network.nfe.expression;

public class InvalidExpressionException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidExpressionException(char character, int position) {
		super("Invalid character at position "+position+": '"+character+"'");
	}

	public InvalidExpressionException(String msg) {
		super(msg);
	}
}
