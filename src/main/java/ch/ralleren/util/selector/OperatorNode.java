/*
 * Applies one selector operator to the values of its child nodes, using three-valued logic in
 * which an undefined operand usually makes the result undefined. A constructor checks the operator
 * code, then evaluate computes every child within the argument count and switches on the code to
 * combine them. Arithmetic produces new NodeValues, while the other operators return the shared
 * true, false or undefined values. IN keeps its candidates in a Hashtable instead of child nodes,
 * and LIKE uses a recursive matcher.
 */
package ch.ralleren.util.selector;

import java.util.Hashtable;

/**
 * A Node implementing an arbitrary operator.
 */
public class OperatorNode extends Node {

	/**
	 * Codes run from 1 to LAST_OPERATOR without gaps and double as indexes into operatorName_, so
	 * a new operator needs a code, a name entry and a case in evaluate.
	 */
	public static final int OR_OPERATOR = 1;
	public static final int AND_OPERATOR = 2;
	public static final int NOT_OPERATOR = 3;
	public static final int EQUALS_OPERATOR = 4;
	public static final int GREATER_OPERATOR = 5;
	public static final int GREATER_EQUAL_OPERATOR = 6;
	public static final int LESS_OPERATOR = 7;
	public static final int LESS_EQUAL_OPERATOR = 8;
	public static final int NOT_EQUAL_OPERATOR = 9;
	public static final int UNARY_MINUS_OPERATOR = 10;
	public static final int MULTIPLY_OPERATOR = 11;
	public static final int DIVIDE_OPERATOR = 12;
	public static final int PLUS_OPERATOR = 13;
	public static final int MINUS_OPERATOR = 14;
	public static final int BETWEEN_OPERATOR = 15;
	public static final int IN_OPERATOR = 16;
	public static final int LIKE_OPERATOR = 17;
	public static final int IS_NULL_OPERATOR = 18;

	/**
	 * Upper bound used by the constructor check and by operatorName; it must equal the highest
	 * code.
	 */
	public static final int LAST_OPERATOR = 18;

	OperatorNode(int operator, Node arg1) throws SelectorException {
		this(operator, 1, arg1, null, null);
	}

	OperatorNode(int operator, Node arg1, Node arg2) throws SelectorException {
		this(operator, 2, arg1, arg2, null);
	}

	OperatorNode(int operator, Node arg1, Node arg2, Node arg3) throws SelectorException {
		this(operator, 3, arg1, arg2, arg3);
	}

	/**
	 * IN is built with one child, so evaluate never touches arg2_ or arg3_; its allowed values
	 * live in hash_.
	 */
	OperatorNode(int operator, Node arg1, Hashtable arg2) throws SelectorException {
		this(operator, 1, arg1, null, null);
		hash_ = arg2;
	}

	/**
	 * Each other constructor delegates here; a code outside 1..LAST_OPERATOR throws before any
	 * field is set, and nArgs tells evaluate how many children to evaluate.
	 */
	private OperatorNode(int operator, int nArgs, Node arg1, Node arg2, Node arg3) throws SelectorException {
		if (operator < 1 || operator > LAST_OPERATOR)
			throw new SelectorException("Internal error: bad operator " + operator);

		operator_ = operator;
		nArgs_ = nArgs;
		arg1_ = arg1;
		arg2_ = arg2;
		arg3_ = arg3;
	}


	/**
	 * Codes outside the table, such as 0 or 19, map to entry 0, "undefined", instead of throwing.
	 */
	public static String operatorName(int operator) {
		if (operator <= 0 || operator > LAST_OPERATOR) {
			return operatorName_[0];
		} else {
			return operatorName_[operator];
		}
	}


	public String toString() {
		return "OPERATOR #" + operator_ + " (" + operatorName(operator_) + ")";
	}


	/**
	 * Prints each present child one level deeper; the contents of hash_ are not printed.
	 */
	public void printChildren(int indentLevel) {
		if (arg1_ != null) {
			arg1_.print(indentLevel);
		}
		if (arg2_ != null) {
			arg2_.print(indentLevel);
		}
		if (arg3_ != null) {
			arg3_.print(indentLevel);
		}
	}

	/**
	 * Evaluates the arguments and applies the operator to them.
	 * Undefined arguments usually yield an undefined result.
	 */
	public NodeValue evaluate(Properties p) throws SelectorException {
		// All children are evaluated before the switch, so there is no short-circuit: an error in
		// arg2_ propagates even when arg1_ alone would decide OR or AND.
		NodeValue val1 = arg1_.evaluate(p);
		NodeValue val2 = (nArgs_ < 2) ? null : arg2_.evaluate(p);
		NodeValue val3 = (nArgs_ < 3) ? null : arg3_.evaluate(p);
		// Cases either set ret directly or leave it null and set b, which becomes a shared boolean
		// value at the end.
		NodeValue ret = null;
		boolean b = false;

		switch (operator_) {
			// Three-valued OR: a defined true on either side wins, then any undefined side gives
			// undefined, else false; undefined OR true is true, undefined OR false is undefined. A
			// defined non-boolean operand throws from booleanValue.
			case OR_OPERATOR:
				if (!val1.isUndefined() && val1.booleanValue() == true) {
					ret = NodeValue.trueValue();
				} else if (!val2.isUndefined() && val2.booleanValue() == true) {
					ret = NodeValue.trueValue();
				} else if (val1.isUndefined() || val2.isUndefined()) {
					ret = NodeValue.nullValue();
				} else {
					b = false;
				}
				break;

			// Mirror of OR: a defined false on either side gives false, then undefined if either
			// side is undefined, else true.
			case AND_OPERATOR:
				if (!val1.isUndefined() && val1.booleanValue() == false) {
					ret = NodeValue.falseValue();
				} else if (!val2.isUndefined() && val2.booleanValue() == false) {
					ret = NodeValue.falseValue();
				} else if (val1.isUndefined() || val2.isUndefined()) {
					ret = NodeValue.nullValue();
				} else {
					b = true;
				}
				break;

			// NOT of undefined stays undefined.
			case NOT_OPERATOR:
				if (val1.isUndefined()) {
					ret = NodeValue.nullValue();
				} else {
					b = (val1.booleanValue() == false);
				}
				break;

			case GREATER_OPERATOR:
			case GREATER_EQUAL_OPERATOR:
			case LESS_OPERATOR:
			case LESS_EQUAL_OPERATOR:
			case NOT_EQUAL_OPERATOR:
			case EQUALS_OPERATOR:
				// Any undefined operand makes each of these comparisons, <> included, undefined
				// rather than false.
				if (val1.isUndefined() || val2.isUndefined()) {
					ret = NodeValue.nullValue();
				} else {
					// Types must match exactly with no numeric promotion, so 1 = 1.0 throws here
					// even though arithmetic would promote.
					if (val1.type() !=  val2.type())
						throw new TypeMismatchException("Comparison of different types (" +
														val1 + " (" + val1.typeName() + ") " +
														operatorName(operator_) + " " +
														val2 + " (" + val2.typeName() + "))" +
														" in message selector.");
					switch (val1.type()) {
						case NodeValue.EXACT_NUMERIC_TYPE:
							switch (operator_) {
								case NOT_EQUAL_OPERATOR:
									b = (val1.integerValue() != val2.integerValue());
									break;
								case EQUALS_OPERATOR:
									b = (val1.integerValue() == val2.integerValue());
									break;
								case LESS_EQUAL_OPERATOR:
									b = (val1.integerValue() <= val2.integerValue());
									break;
								case LESS_OPERATOR:
									b = (val1.integerValue() < val2.integerValue());
									break;
								case GREATER_EQUAL_OPERATOR:
									b = (val1.integerValue() >= val2.integerValue());
									break;
								case GREATER_OPERATOR:
									b = (val1.integerValue() > val2.integerValue());
									break;
								default:
									internalError();
							}
							break;

						case NodeValue.BOOLEAN_TYPE:
							// Booleans are ordered by mapping false to 0 and true to 1, so false <
							// true is true.
							byte byte1 = val1.booleanValue() ? (byte)1 : (byte)0;
							byte byte2 = val2.booleanValue() ? (byte)1 : (byte)0;
							switch (operator_) {
								case NOT_EQUAL_OPERATOR:
									b = (byte1 != byte2);
									break;
								case EQUALS_OPERATOR:
									b = (byte1 == byte2);
									break;
								case LESS_EQUAL_OPERATOR:
									b = (byte1 <= byte2);
									break;
								case LESS_OPERATOR:
									b = (byte1 < byte2);
									break;
								case GREATER_EQUAL_OPERATOR:
									b = (byte1 >= byte2);
									break;
								case GREATER_OPERATOR:
									b = (byte1 > byte2);
									break;
								default:
									internalError();
							}
							break;

						case NodeValue.INEXACT_NUMERIC_TYPE:
							switch (operator_) {
								case NOT_EQUAL_OPERATOR:
									b = (val1.doubleValue() != val2.doubleValue());
									break;
								case EQUALS_OPERATOR:
									b = (val1.doubleValue() == val2.doubleValue());
									break;
								case LESS_EQUAL_OPERATOR:
									b = (val1.doubleValue() <= val2.doubleValue());
									break;
								case LESS_OPERATOR:
									b = (val1.doubleValue() < val2.doubleValue());
									break;
								case GREATER_EQUAL_OPERATOR:
									b = (val1.doubleValue() >= val2.doubleValue());
									break;
								case GREATER_OPERATOR:
									b = (val1.doubleValue() > val2.doubleValue());
									break;
								default:
									internalError();
							}
							break;

						// Strings allow only = and <>, compared with String.equals, so case
						// matters.
						case NodeValue.STRING_TYPE:
							switch (operator_) {
								case NOT_EQUAL_OPERATOR:
									b = !val1.stringValue().equals(val2.stringValue());
									break;
								case EQUALS_OPERATOR:
									b = val1.stringValue().equals(val2.stringValue());
									break;
								case LESS_EQUAL_OPERATOR:
								case LESS_OPERATOR:
								case GREATER_EQUAL_OPERATOR:
								case GREATER_OPERATOR:
									throw new TypeMismatchException("Only = and <> comparisons allowed for strings");
								default:
									internalError();
							}
							break;

						default:
							internalError();
					}
				}
				break;

			// Negation keeps the operand's kind: -5 stays exact and -2.5 stays inexact.
			case UNARY_MINUS_OPERATOR:
				if (val1.isUndefined())
					ret = NodeValue.nullValue();
				else {
					checkNumeric(val1);
					boolean isExact = (val1.type() == NodeValue.EXACT_NUMERIC_TYPE);
					ret = isExact ? new NodeValue(-val1.integerValue()) : new NodeValue(-val1.doubleValue());
				}
				break;

			case MULTIPLY_OPERATOR:
			case DIVIDE_OPERATOR:
			case PLUS_OPERATOR:
			case MINUS_OPERATOR:
				if (val1.isUndefined() || val2.isUndefined())
					ret = NodeValue.nullValue();
				else {
					checkNumeric(val1);
					checkNumeric(val2);
					// Mixed kinds promote the exact operand to double; both passed checkNumeric
					// and differ, so if val1 is not exact then val2 is. For example 3 + 2.5 turns
					// 3 into 3.0 and yields an inexact 5.5.
					if (val1.type() != val2.type()) {
						if (val1.type() == NodeValue.EXACT_NUMERIC_TYPE)
							val1 = new NodeValue((double)val1.integerValue());
						else
							val2 = new NodeValue((double)val2.integerValue());
					}
					if (val1.type() == NodeValue.EXACT_NUMERIC_TYPE) {
						long l;
						switch (operator_) {
							case MULTIPLY_OPERATOR:
								l = val1.integerValue() * val2.integerValue();
								break;
							case DIVIDE_OPERATOR:
								// Long division truncates toward zero, so 7 / 2 is 3; a zero
								// divisor throws ArithmeticException, which is not a
								// SelectorException. Long arithmetic wraps on overflow.
								l = val1.integerValue() / val2.integerValue();
								break;
							case PLUS_OPERATOR:
								l = val1.integerValue() + val2.integerValue();
								break;
							case MINUS_OPERATOR:
								l = val1.integerValue() - val2.integerValue();
								break;
							default:
								throw new SelectorException("OperatorNode: internal error.");
						}
						ret = new NodeValue(l);
					} else {
						double d;
						switch (operator_) {
							case MULTIPLY_OPERATOR:
								d = val1.doubleValue() * val2.doubleValue();
								break;
							case DIVIDE_OPERATOR:
								// Double division by zero gives Infinity or NaN instead of
								// throwing.
								d = val1.doubleValue() / val2.doubleValue();
								break;
							case PLUS_OPERATOR:
								d = val1.doubleValue() + val2.doubleValue();
								break;
							case MINUS_OPERATOR:
								d = val1.doubleValue() - val2.doubleValue();
								break;
							default:
								throw new SelectorException("OperatorNode: internal error.");
						}
						ret = new NodeValue(d);
					}
				}
				break;

			// Inclusive at both ends and all three operands must share one numeric kind: 5 BETWEEN
			// 1 AND 5 is true, while 5 BETWEEN 1.0 AND 9 throws.
			case BETWEEN_OPERATOR:
				if (val1.isUndefined() || val2.isUndefined() || val3.isUndefined())
					ret = NodeValue.nullValue();
				else {
					if (val1.type() != val2.type() || val1.type() != val3.type()) {
						throw new TypeMismatchException("Comparison of different types (" +
														val1 + " (" + val1.typeName() + ") BETWEEN " +
														val2 + " (" + val2.typeName() + ") and " +
														val3 + " (" + val3.typeName() + "))" +
														" in message selector.");
					}
					checkNumeric(val1);
					checkNumeric(val2);
					checkNumeric(val3);
					if (val1.type() == NodeValue.INEXACT_NUMERIC_TYPE) {
						b = (val1.doubleValue() >= val2.doubleValue()) && (val1.doubleValue() <= val3.doubleValue());
					} else {
						b = (val1.integerValue() >= val2.integerValue()) && (val1.integerValue() <= val3.integerValue());
					}
				}
				break;

			// Hashtable.contains searches the table's values, not its keys, so the candidate
			// strings must be stored as values; a defined non-string operand throws from
			// stringValue.
			case IN_OPERATOR:
				if (val1.isUndefined())
					ret = NodeValue.nullValue();
				else
					b = hash_.contains(val1.stringValue());
				break;

			case LIKE_OPERATOR:
				if (val1.isUndefined())
					ret = NodeValue.nullValue();
				else {
					// Without a third argument the escape is char 0; otherwise only the first
					// character of the escape string counts. Only undefined text gives undefined;
					// an undefined pattern throws from stringValue.
					char escapeChar = (val3 == null) ? (char)0 : val3.stringValue().charAt(0);
					b = matchLike(val1.stringValue(), val2.stringValue(), escapeChar);
				}
				break;

			// IS NULL is the one operator whose result is never undefined.
			case IS_NULL_OPERATOR:
				b = val1.isUndefined();
				break;

			default:
				throw new SelectorException("Missing case in OperatorNode.evaluate()");
		}

		// Finally, convert any pseudo-NodeValue into a real one ...
		if (ret == null) {
			// Maps b onto the shared true and false values.
			ret = b ? NodeValue.trueValue() : NodeValue.falseValue();
		}

		return ret;
	}


	/**
	 *
	 * Compare pattern with text, supporting LIKE patterns with
	 * "%" for any number of characters, "_" for one character,
	 * the escape character quoting the next pattern character,
	 * and any other character meaning its literal self.
	 */
	private static boolean matchLike(String text, String pattern, char escapeChar)
			throws SelectorException {
		// Starts at the beginning of both strings; the whole text must be consumed, so "abc" LIKE
		// "ab" is false.
		return matchLike(text, pattern, escapeChar, 0, 0);
	}

	/**
	 * Each call consumes one pattern token and the text it matches, succeeding only when both
	 * positions reach their ends together.
	 */
	private static boolean matchLike(String text, String pattern, char escapeChar,
									 int textPosition, int patternPosition)
			throws SelectorException {

		// If we have exhausted both text and pattern, then done.
		if (textPosition == text.length() && patternPosition == pattern.length())
			return true;

		// If we have exhausted pattern only, then fail.
		if (patternPosition == pattern.length())
			return false;

		// Now, we know we have pattern characters to use.
		char p = pattern.charAt(patternPosition);
		int textLen = text.length();

		if (p == '%') {
			// Match zero or more characters.
			// Recurse on each suffix...
			for (int i = textPosition; i <= textLen; ++i) {
				// Tries every split, from consuming no text to consuming all of it; for "abc" LIKE
				// "a%c" the '%' tries text positions 1, 2 and 3 and succeeds at 2, where 'c'
				// matches.
				if (matchLike(text, pattern, escapeChar, i, patternPosition + 1))
					return true;

				// Otherwise, keep trying.
			}

			return false;
		}
		else {
			// We know we have pattern chars and normal "%" processing has not occurred.
			// Thus, we need to have text chars to match against.

			if (textPosition == textLen)
				return false; // Nothing left to match against.

			// Otherwise, we have both the next pattern and text character available.
			// Compare.

			if (p == '_') {
				// Match one character.
				return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 1);
			}
			else if (p == escapeChar) {
				// Match just the next character.
				if (patternPosition + 1 == pattern.length())
					throw new SelectorException("Unmatched escape character in pattern " + pattern);

				// An escape matches only the literal next pattern character and then skips both
				// pattern characters; a different text character falls through to false.
				if (text.charAt(textPosition) == pattern.charAt(patternPosition + 1))
					return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 2);
			}
			else if (text.charAt(textPosition) == p) {
				return matchLike(text, pattern, escapeChar, textPosition + 1, patternPosition + 1);
			}
		}

		// A mismatch; fail.
		return false;
	}


	/**
	 * Accepts exact or inexact numbers only; booleans and strings throw a plain SelectorException.
	 */
	private static void checkNumeric(NodeValue val) throws SelectorException {
		if (val.type() != NodeValue.INEXACT_NUMERIC_TYPE &&
			val.type() != NodeValue.EXACT_NUMERIC_TYPE)
			throw new SelectorException("Arithmetic operation attempted on non-arithmetic value " + val);
	}

	private void internalError() throws SelectorException {
		throw new SelectorException("OperatorNode: internal error.");
	}

	/**
	 * Set once in the constructor; argument slots beyond nArgs_ stay null and are never evaluated.
	 */
	int operator_;
	int nArgs_;
	Node arg1_;
	Node arg2_;
	Node arg3_;

	// for IN method only ...
	Hashtable hash_ = null;

	/**
	 * Indexed by operator code, with slot 0 for unknown codes; unary minus and subtraction both
	 * print as "-".
	 */
	private static String [] operatorName_ = {
		"undefined", "OR",
		"AND", "NOT", "=",
		">", ">=", "<",
		"<=", "<>", "-",
		"*", "/", "+",
		"-", "BETWEEN", "IN",
		"LIKE", "IS NULL"
	};
}
