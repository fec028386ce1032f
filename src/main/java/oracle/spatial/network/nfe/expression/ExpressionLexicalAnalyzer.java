/*
 * Evaluates a text expression against one feature and returns either a boolean or a double.
 * setExpression stores normalized text. build tokenizes that text with TokenParser, replacing each
 * attribute name with the feature's value, and then walks the token list with a recursive-descent
 * parser. The parser has five levels, from OR (loosest) to * and / (tightest), and parentheses
 * re-enter the top level. Every intermediate result is held as a string: "TRUE" or "FALSE" for
 * logic, or a number's text for arithmetic. The parse methods share tokensList and
 * currentTokenIndex, which build resets before each run.
 */
package oracle.spatial.network.nfe.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.util.Logger;

public class ExpressionLexicalAnalyzer implements NFEExpressionAnalyzer {
	private static Logger logger = Logger.getLogger(ExpressionLexicalAnalyzer.class.getName());
	/**
	 * Operator spellings the tokenizer recognizes. The two-word forms still match text such as
	 * 'AND   NOT' because setExpression collapses runs of spaces to one.
	 */
	public static String AND = "AND";
	public static String OR = "OR";
	public static String AND_NOT = "AND NOT";
	public static String OR_NOT = "OR NOT";
	public static String EQUALS = "=";
	public static String NOT_EQUALS = "!=";
	public static String BIGGER_THAN = ">";
	public static String SMALLER_THAN = "<";
	public static String BIGGER_OR_EQUALS_THAN = ">=";
	public static String SMALLER_OR_EQUALS_THAN = "<=";
	public static String MULTIPLICITY = "*";
	public static String DIVISION = "/";
	public static String PLUS = "+";
	public static String MINUS = "-";
	

	private String expression;
	private List<Token> tokensList;
	/**
	 * Position of the token the parser is on. Operator loops peek one token ahead and move only
	 * after they have chosen an operator.
	 */
	private int currentTokenIndex;
	/**
	 * Markers for boolean results; an operand equal to neither is a number or text.
	 */
	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";

	public ExpressionLexicalAnalyzer() {
		super();
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * Null becomes empty text. The text is trimmed and uppercased, so quoted literals lose their
	 * case too. The loop is needed because one replaceAll pass over four spaces leaves two.
	 */
	public void setExpression(String expression) {
		if (expression == null) {
			expression = "";
		}
		this.expression = expression.trim().toUpperCase();
		while (this.expression.contains("  ")) {
			this.expression = this.expression.replaceAll("  ", " ");
		}
	}

	/**
	 * Advances even past the end and returns null there. Callers call it twice to step over an
	 * operator onto the next operand.
	 */
	private Token nextToken() {
		currentTokenIndex++;
		if (currentTokenIndex < tokensList.size()) {
			return tokensList.get(currentTokenIndex);
		}
		return null;
	}

	/**
	 * Looks one token ahead without moving. It returns null at the end, and that ends every
	 * operator loop because null is never an OperatorToken.
	 */
	private Token getViewNextToken() {
		if (currentTokenIndex + 1 < tokensList.size()) {
			return tokensList.get(currentTokenIndex + 1);
		}
		return null;
	}

	/**
	 * No bounds check, so the index must point inside the list.
	 */
	private Token getCurrentToken() {
		return tokensList.get(currentTokenIndex);
	}

	/**
	 * Parsing must finish on the last token. For '1 2', parsing stops at index 0 with '2' left
	 * over, so 0 < 1 throws.
	 */
	public ReturnValue build(NFEFeature feature) throws InvalidExpressionException {
		this.tokensList = new TokenParser().getTokens(this.expression, feature);
		this.currentTokenIndex = 0;
		String result = parseExpression();
		if (currentTokenIndex < tokensList.size() - 1) {
			throw new InvalidExpressionException("invalid expression");
		}
		ReturnValue returnValue=new ReturnValue();
		// Anything other than the two markers is read as a double. For example, '(1+2)*3' ends as
		// the text "9.0".
		if (result.equals(TRUE)) {			
			returnValue.setReturnType("BOOLEAN");
			returnValue.setReturnValue(Boolean.valueOf(true));			
		} else if (result.equals(FALSE)) {
			returnValue.setReturnType("BOOLEAN");
			returnValue.setReturnValue(Boolean.valueOf(false));						
		} else {
			returnValue.setReturnType("DOUBLE");
			returnValue.setReturnValue(Double.parseDouble(result));
			
		}
		
		return returnValue;
	}
	
	/**
	 * This supplies a placeholder when the feature has no value for an attribute. The null cases
	 * for geometry, timestamp and date are turned into an empty string in getTokens.
	 */
	private String getDefaultAttributeValue(NFEAttributeType type){
		// A type with no case leaves the value null, which getTokens also turns into an empty
		// operand. For INTEGER, the text of Long.MIN_VALUE still parses, so comparisons on a
		// missing integer see a very large negative number.
		String value=null;
		switch(type){			
			case INTEGER: value=String.valueOf(Long.MIN_VALUE);
						  break;
			case NUMBER: value=String.valueOf(Double.NaN);
						  break;
			case VARCHAR2: value=""; 
						  break;
			case SDO_GEOMETRY: value=null; 
						  break;
			case TIMESTAMP: value=null; 						  
						  break;
			case DATE:	   value=null; 	
							break;						  
		}
		return value;
	}

	/**
	 * Accepts only an operand or '(' as the first token, so text that starts with an operator or a
	 * closing bracket is rejected.
	 */
	private String parseExpression() throws InvalidExpressionException {
		if (getCurrentToken() instanceof StringToken
				|| (getCurrentToken() instanceof ParenthesisToken && ((ParenthesisToken) getCurrentToken()).isOpen())) {
			return operateLevel1();
		}
		throw new InvalidExpressionException("invalid expression");
	}

	// OR , OR NOT

	private String operateLevel1() throws InvalidExpressionException {
		// Both operands come from the AND level, so 'A OR B AND C' groups as A OR (B AND C).
		String operand1 = operateLevel2();
		// Each level loops over its operators, so a chain groups to the left.
		while (getViewNextToken() instanceof OperatorToken) {
			OperatorToken next = (OperatorToken) getViewNextToken();
			if (next.getValue().equalsIgnoreCase(OR)) {
				// The first call lands on the operator, and the second lands on the first token of
				// the right operand.
				nextToken();
				nextToken();
				String operand2 = operateLevel2();
				// Any operand other than the "TRUE" marker, numbers included, counts as false
				// here.
				boolean result = operand1.equals(TRUE) || operand2.equals(TRUE);
				operand1 = result ? TRUE : FALSE;
			} else if (next.getValue().equalsIgnoreCase(OR_NOT)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel2();
				// This is the negation of (operand1 is FALSE and operand2 is TRUE), which is
				// operand1 OR NOT operand2.
				boolean result = operand1.equals(FALSE) && operand2.equals(TRUE);
				operand1 = result ? FALSE : TRUE;
			} else {
				break;
			}
		}
		return operand1;
	}

	// AND, AND NOT

	private String operateLevel2() throws InvalidExpressionException {
		// Binds tighter than OR and looser than comparisons, so 'X > 1 AND Y < 2' compares first
		// and then combines.
		String operand1 = operateLevel3();
		while (getViewNextToken() instanceof OperatorToken) {
			OperatorToken next = (OperatorToken) getViewNextToken();
			if (next.getValue().equalsIgnoreCase(AND)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel3();
				boolean result = operand1.equals(TRUE) && operand2.equals(TRUE);
				operand1 = result ? TRUE : FALSE;

			} else if (next.getValue().equalsIgnoreCase(AND_NOT)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel3();
				// This is NOT(operand1 is FALSE or operand2 is TRUE), which is operand1 AND NOT
				// operand2.
				boolean result = operand1.equals(FALSE) || operand2.equals(TRUE);
				// For TRUE AND NOT FALSE neither test holds, so the result is TRUE. FALSE AND NOT
				// anything gives FALSE.
				operand1 = result ? FALSE : TRUE;
			} else {
				break;
			}
		}
		return operand1;
	}

	// '=', '!=', '>', '<', '>=', '<='

	private String operateLevel3() throws InvalidExpressionException {
		// Operands come from the + and - level, so '1 + 2 * 3 > 6' compares 7.0 with 6 and yields
		// TRUE.
		String operand1 = operateLevel4();
		while (getViewNextToken() instanceof OperatorToken) {
			OperatorToken next = (OperatorToken) getViewNextToken();
			if (next.getValue().equalsIgnoreCase(EQUALS)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				// Numbers are compared as doubles, so '1 = 1.0' is TRUE even though the texts
				// differ. Double.equals treats NaN as equal to itself and 0.0 as different from
				// -0.0. Other operands are compared as exact strings.
				if (isNumber(operand1) && isNumber(operand2)) {
					operand1 = (Double.valueOf(Double.parseDouble(operand1)))
							.equals(Double.parseDouble(operand2)) ? TRUE : FALSE;
				} else {
					operand1 = operand1.equals(operand2) ? TRUE : FALSE;
				}
			} else if (next.getValue().equalsIgnoreCase(NOT_EQUALS)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				if (isNumber(operand1) && isNumber(operand2)) {
					operand1 = !(Double.valueOf(Double.parseDouble(operand1)))
							.equals(Double.parseDouble(operand2)) ? TRUE : FALSE;
				} else {
					operand1 = !operand1.equals(operand2) ? TRUE : FALSE;
				}
			} else if (next.getValue().equalsIgnoreCase(BIGGER_THAN)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				// Ordering comparisons need both sides to be numeric. Text operands raise
				// InvalidExpressionException and do not fall back to string order.
				if (isNumber(operand1) && isNumber(operand2)) {
					Double value1 = Double.parseDouble(operand1);
					Double value2 = Double.parseDouble(operand2);
					operand1 = value1 > value2 ? TRUE : FALSE;
				} else {
					throw new InvalidExpressionException(
							"invalid numbers to build expression operand1: "
									+ operand1 + ", operand2: " + operand2);
				}

			} else if (next.getValue().equalsIgnoreCase(SMALLER_THAN)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				if (isNumber(operand1) && isNumber(operand2)) {
					Double value1 = Double.parseDouble(operand1);
					Double value2 = Double.parseDouble(operand2);
					operand1 = value1 < value2 ? TRUE : FALSE;
				} else {
					throw new InvalidExpressionException(
							"invalid numbers to build expression operand1: "
									+ operand1 + ", operand2: " + operand2);
				}

			} else if (next.getValue().equalsIgnoreCase(
					BIGGER_OR_EQUALS_THAN)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				if (isNumber(operand1) && isNumber(operand2)) {
					Double value1 = Double.parseDouble(operand1);
					Double value2 = Double.parseDouble(operand2);
					operand1 = value1 >= value2 ? TRUE : FALSE;
				} else {
					throw new InvalidExpressionException(
							"invalid numbers to build expression operand1: "
									+ operand1 + ", operand2: " + operand2);
				}

			} else if (next.getValue().equalsIgnoreCase(
					SMALLER_OR_EQUALS_THAN)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel4();
				if (isNumber(operand1) && isNumber(operand2)) {
					Double value1 = Double.parseDouble(operand1);
					Double value2 = Double.parseDouble(operand2);
					operand1 = value1 <= value2 ? TRUE : FALSE;
				} else {
					throw new InvalidExpressionException(
							"invalid numbers to build expression operand1: "
									+ operand1 + ", operand2: " + operand2);
				}

			} else {
				break;
			}
		}
		return operand1;
	}

	// '+', '-'
	private String operateLevel4() throws InvalidExpressionException {
		// Results are stored as Java double text, such as "3.0", which later levels parse again.
		// An operand that is not numeric makes Double.parseDouble throw NumberFormatException,
		// which build does not catch.
		String operand1 = operateLevel5();

		while (getViewNextToken() instanceof OperatorToken) {
			OperatorToken next = (OperatorToken) getViewNextToken();
			if (next.getValue().equals(PLUS)) {
				nextToken();
				nextToken();
				// Minus groups to the left: 10 - 3 - 2 evaluates as (10 - 3) - 2 = 5.
				String operand2 = operateLevel5();
				operand1 = (Double.parseDouble(operand1) + Double
						.parseDouble(operand2)) + "";
			} else if (next.getValue().equals(MINUS)) {
				nextToken();
				nextToken();
				String operand2 = operateLevel5();
				operand1 = (Double.parseDouble(operand1) - Double
						.parseDouble(operand2)) + "";
			} else {
				break;
			}
		}
		return operand1;
	}

	// '*', '/'
	private String operateLevel5() throws InvalidExpressionException {
		// Each operand comes from operateParenthesis: either a bracketed subexpression or one
		// token's text.
		String operand1 = operateParenthesis();
		while (getViewNextToken() instanceof OperatorToken) {
			OperatorToken next = (OperatorToken) getViewNextToken();
			if (next.getValue().equals(MULTIPLICITY)) {
				nextToken();
				nextToken();
				// This is also left-grouped: 8 / 4 / 2 evaluates as (8 / 4) / 2 = 1. Division by
				// zero yields "Infinity" or "NaN", not an error.
				String operand2 = operateParenthesis();
				operand1 = (Double.parseDouble(operand1) * Double
						.parseDouble(operand2)) + "";
			} else if (next.getValue().equals(DIVISION)) {
				nextToken();
				nextToken();
				String operand2 = operateParenthesis();
				operand1 = (Double.parseDouble(operand1) / Double
						.parseDouble(operand2)) + "";
			} else {
				break;
			}
		}
		return operand1;
	}

	/**
	 * Null or blank text is not a number. Anything Double.parseDouble accepts is a number,
	 * including exponent forms such as "1E3" and "Infinity" from a division result.
	 */
	private Boolean isNumber(String operand) {
		if (operand != null && !operand.trim().equals("")) {
			try {
				Double.parseDouble(operand);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * On '(', the index moves inside and the inner text is parsed from the top level. One more
	 * step then lands on the closing token, whose kind is not checked. For '(1+2)*3', the inner
	 * parse stops on '2' at index 3, the step reaches ')' at 4, and operateLevel5 then peeks '*'.
	 */
	private String operateParenthesis() throws InvalidExpressionException {
		if (getCurrentToken() instanceof ParenthesisToken
				&& ((ParenthesisToken) getCurrentToken()).isOpen()) {
			nextToken();
			String result = parseExpression();
			nextToken();
			return result;
		} else {
			// Any other token supplies its text as the operand and leaves the index on it.
			return getCurrentToken().getValue();
		}
	}

	/**
	 * Turns the normalized text into tokens in one left-to-right scan, putting each attribute
	 * name's current value in place of the name.
	 */
	private class TokenParser {
		public TokenParser() {
			super();
		}

		public List<Token> getTokens(String text, NFEFeature feature)
				throws InvalidExpressionException {
			List<Token> tokens = new ArrayList<Token>();
			char[] characters = text.toCharArray();
			Token tempToken = null;
			// Spaces only separate tokens. At every other position, attribute names are tried
			// first, then numbers, quoted text, brackets and finally operators. A character that
			// matches none of these raises an exception carrying its index.
			for (int i = 0; i < characters.length; i++) {
				char character = characters[i];
				if (character == ' ') {
					continue;
				}
				// longest attribute names are tried first
				List<NFEAttributeDescriptor> attributeDescriptors=new ArrayList<NFEAttributeDescriptor>(feature.getFeatureLayer().getAttributeDescriptors());
				Collections.sort(attributeDescriptors, new LengthAttributeComparator());
				boolean createdStringableToken = false;
				for (NFEAttributeDescriptor attributeDescriptor : attributeDescriptors) {
					String prop = attributeDescriptor.getName();
					if (text.substring(i).length() >= prop.length()) {
						String substring = text.substring(i, i
								+ prop.length());

						// When the feature has no value, the type's default stands in, and a null
						// default becomes an empty operand below.
						String txtValue= getDefaultAttributeValue(attributeDescriptor.getType());
						if(feature.getAttribute(attributeDescriptor.getName())!=null){
							txtValue =feature.getAttribute(attributeDescriptor.getName()).toString();
						}
						
						if (substring.trim().toUpperCase().equals(
								prop.trim().toUpperCase())) {
							createdStringableToken = true;
						
							String value = txtValue == null ? "" : txtValue;
							// The value takes the name's place, so with SPEED = 50 the text 'SPEED
							// > 40' becomes the tokens "50", ">", "40".
							tempToken = new StringToken(value.trim()
									.toUpperCase());
							// The name's length minus one is added because the loop's i++ supplies
							// the last step. 'SPEED' at 0 leaves i at 4, so scanning resumes at 5.
							i += prop.length() - 1;
							break;
						}
					}
				}
				if (createdStringableToken) {
					tokens.add(tempToken);
					continue;
				}
				// A number starts with a digit and continues over digits and dots. So '12.5' is
				// one token, and a leading '-' becomes a separate MINUS operator.
				if (Character.isDigit(character)) {
					StringBuilder value = new StringBuilder(1);
					value.append(character);
					int j = 1;
					while (characters.length > (i + j)
							&& isValidNumberCharacter(characters[i + j])) {
						value.append(characters[i + j]);
						j++;
					}
					i += (j - 1);
					tempToken = new StringToken(value.toString());
				} else if (character == '\'') {
					// Quoted text runs to the next quote. i ends on that quote, so the loop's i++
					// steps past it; an unclosed quote takes the rest of the text.
					StringBuilder value = new StringBuilder();
					int j = 1;
					while (characters.length > (i + j)
							&& characters[i + j] != '\'') {
						value.append(characters[i + j]);
						j++;
					}
					i += (j);
					tempToken = new StringToken(value.toString());
				} else if (character == '(' || character == ')'
						|| character == '[' || character == ']'
						|| character == '{' || character == '}') {
					// All six bracket characters become ParenthesisToken, but only '(' counts as
					// opening in the parser.
					tempToken = new ParenthesisToken(character + "");
				} else {
					// Operators are tried longest first, so '>=' is taken before '>' and 'AND NOT'
					// before 'AND'.
					List<String> posibleOperators = getPossibleOperators();
					Collections.sort(posibleOperators, new LengthStringComparator());
					boolean existsOperator = false;
					for (String operator : posibleOperators) {
						if (operator != null
								&& text.substring(i).length() >= operator
										.length()) {
							String substring = text.substring(i, i
									+ operator.length());
							if (substring.trim().toUpperCase().equals(
									operator.trim().toUpperCase())) {
								tempToken = new OperatorToken(operator);
								i += operator.length() - 1;
								existsOperator = true;
								break;
							}
						}
					}
					if (existsOperator) {
						tokens.add(tempToken);
					} else {
						throw new InvalidExpressionException(character, i);
					}
					continue;
				}

				tokens.add(tempToken);
			}

			return tokens;
		}

		private boolean isValidNumberCharacter(char character) {
			return Character.isDigit(character) || character == '.';
		}
	}

	/**
	 * Operand token: a number, quoted text or a substituted attribute value.
	 */
	private class StringToken extends Token {

		public StringToken(String value) {
			super(value);
		}
	}

	private class OperatorToken extends Token {

		public OperatorToken(String value) {
			super(value);
		}
	}

	private class ParenthesisToken extends Token {

		public ParenthesisToken(String value) {
			super(value);
		}

		public boolean isOpen() {
			return this.getValue().equals("(");
		}
	}

	/**
	 * Text holder shared by all token kinds; only the subclass tells the parser which role a token
	 * plays.
	 */
	private abstract class Token {
		private String value;

		public Token(String value) {
			super();
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Returns a fresh list on each call, so getTokens can sort it in place without affecting later
	 * calls.
	 */
	private List<String> getPossibleOperators() {
		List<String> result = new ArrayList<String>();
		result.addAll(getDefaultOperators());

		return result;
	}

	private List<String> getDefaultOperators() {
		List<String> result = new ArrayList<String>();
		result.add(AND);
		result.add(OR);
		result.add(AND_NOT);
		result.add(OR_NOT);
		result.add(EQUALS);
		result.add(NOT_EQUALS);
		result.add(BIGGER_THAN);
		result.add(SMALLER_THAN);
		result.add(BIGGER_OR_EQUALS_THAN);
		result.add(SMALLER_OR_EQUALS_THAN);
		result.add(MULTIPLICITY);
		result.add(DIVISION);
		result.add(PLUS);
		result.add(MINUS);
		return result;
	}
	
	/**
	 * Orders descriptors by name length, longest first. Null names sort ahead of all others, and
	 * equal lengths compare as 0, so Collections.sort keeps their original order.
	 */
	private class LengthAttributeComparator implements Comparator<NFEAttributeDescriptor> {

		@Override
		public int compare(NFEAttributeDescriptor attributeDescriptor1, NFEAttributeDescriptor attributeDescriptor2) {
			if (attributeDescriptor1.getName() == null && attributeDescriptor2.getName() == null) {
				return 0;
			} 
			if(attributeDescriptor1.getName() == null){
				return -1;
			}
			if(attributeDescriptor2.getName() == null){
				return 1;
			}
			if (attributeDescriptor1.getName().length()<attributeDescriptor2.getName().length()) {
				return 1;
			}
			if (attributeDescriptor1.getName().length()>attributeDescriptor2.getName().length()) {
				return  -1;
			}
			return 0;
		}

	}
	
	/**
	 * Same ordering for operator strings: longest first, nulls ahead, ties left in place.
	 */
	private class LengthStringComparator implements Comparator<String> {

		@Override
		public int compare(String s1, String s2) {
			if (s1 == null && s2 == null) {
				return 0;
			} 
			if(s1 == null){
				return -1;
			}
			if(s2 == null){
				return 1;
			}
			if (s1.length()<s2.length()) {
				return 1;
			}
			if (s1.length()>s2.length()) {
				return  -1;
			}
			return 0;
		}

	}

}
