package oracle.spatial.network.nfe.expression;

import oracle.spatial.network.nfe.model.feature.NFEFeature;

/**
 * Interface for a Expression Analyzer
 */
public interface NFEExpressionAnalyzer {
	/**
	 * Set the expression text
	 * @param expression Expression text
	 */
	public void setExpression(String expression);
	/**
	 * Builds the expression against a feature
	 * @param feature Feature in which the expression will be evaluated
	 * @return Actual evaluation of the expression
	 * @throws InvalidExpressionException Invalid caracter or syntax in the expression
	 */
	public ReturnValue build(NFEFeature feature) throws InvalidExpressionException;
}
