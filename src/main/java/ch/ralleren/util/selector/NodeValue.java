/*
 * Holds one typed selector result as a type code plus one slot per kind, where only the slot
 * matching type_ is meaningful. Constructors fix the type from a Java value. Typed accessors
 * return a slot only when the type matches and otherwise throw TypeMismatchException. Shared true,
 * false and undefined instances serve results that need no new object, and values have no setters
 * after construction.
 */
package ch.ralleren.util.selector;

/**
 * A NodeValue object is the result of evaluating a Node. Useful
 * methods include <code>typeName()</code> and <code>toString()</code>.
 */
public class NodeValue {

	/**
	 * Type codes returned by type(); typeName maps each to a readable name.
	 */
	public static final int EXACT_NUMERIC_TYPE = 1;
	public static final int BOOLEAN_TYPE = 2;
	public static final int INEXACT_NUMERIC_TYPE = 3;
	public static final int STRING_TYPE = 4;
	public static final int UNDEFINED_TYPE = 5;

	public NodeValue(boolean b) {
		type_ = BOOLEAN_TYPE;
		booleanValue_ = b;
	}

	public NodeValue(long n) {
		type_ = EXACT_NUMERIC_TYPE;
		intValue_ = n;
	}

	public NodeValue(String s) {
		type_ = STRING_TYPE;
		stringValue_ = s;
	}

	public NodeValue() {
		type_ = UNDEFINED_TYPE;
	}

	public NodeValue(double d) {
		type_ = INEXACT_NUMERIC_TYPE;
		doubleValue_ = d;
	}

	/**
	 * Order matters: Double and Float are tested before Number so they become inexact, while any
	 * other Number, such as Integer or BigDecimal, becomes exact through longValue, so a
	 * BigDecimal of 2.7 becomes 2.
	 */
	public NodeValue(Object o) throws TypeMismatchException {
		if (o == null) {
			type_ = UNDEFINED_TYPE;
		} else if (o instanceof String) {
			type_ = STRING_TYPE;
			stringValue_ = (String) o;
		} else if (o instanceof Double) {
			type_ = INEXACT_NUMERIC_TYPE;
			doubleValue_ = ((Double) o).doubleValue();
		} else if (o instanceof Float) {
			type_ = INEXACT_NUMERIC_TYPE;
			doubleValue_ = ((Float) o).doubleValue();
		} else if (o instanceof Number) {
			type_ = EXACT_NUMERIC_TYPE;
			intValue_ = ((Number) o).longValue();
		} else if (o instanceof Boolean) {
			type_ = BOOLEAN_TYPE;
			booleanValue_ = ((Boolean) o).booleanValue();
		} else {
			String className = o.getClass().getName();
			throw new TypeMismatchException("NodeValue constructor supports only String, Boolean," +
											" and Number, not " + className + ".");
		}
	}

	public int type() {
		return type_;
	}

	public boolean isUndefined() {
		return type_ == UNDEFINED_TYPE;
	}

	/**
	 * Accessors never convert: calling integerValue on an inexact value throws rather than
	 * truncating.
	 */
	public long integerValue() throws TypeMismatchException {
		if (type_ != EXACT_NUMERIC_TYPE)
			throw new TypeMismatchException("inexact numeric value desired, " + typeName(type_) + " found");
		return intValue_;
	}

	public boolean booleanValue() throws TypeMismatchException {
		if (type_ != BOOLEAN_TYPE)
			throw new TypeMismatchException("boolean value desired, " + typeName(type_) + " found");
		return booleanValue_;
	}

	public String stringValue() throws TypeMismatchException {
		if (type_ != STRING_TYPE)
			throw new TypeMismatchException("string value desired, " + typeName(type_) + " found");
		return stringValue_;
	}

	public double doubleValue() throws TypeMismatchException {
		if (type_ != INEXACT_NUMERIC_TYPE)
			throw new TypeMismatchException("Inexact numeric value desired, " + typeName(type_) + " found");
		return doubleValue_;
	}


	public static NodeValue trueValue() { return trueValue_; }

	public static NodeValue falseValue() { return falseValue_; }

	public static NodeValue nullValue() { return nullValue_; }

	public static String typeName(int t) {
		if (t == EXACT_NUMERIC_TYPE) {
			return "exact numeric";
		} else if (t == BOOLEAN_TYPE) {
			return "boolean";
		} else if (t == STRING_TYPE) {
			return "string";
		} else if (t == INEXACT_NUMERIC_TYPE) {
			return "inexact numeric";
		} else if (t == UNDEFINED_TYPE) {
			return "undefined";
		} else {
			// Codes outside 1..5 give "?".
			return "?";
		}
	}

	public String typeName() {
		return typeName(type_);
	}

	public String toString() {
		if (type_ == EXACT_NUMERIC_TYPE) {
			return Long.toString(intValue_);
		} else if (type_ == BOOLEAN_TYPE) {
			return booleanValue_ ? "true" : "false";
		} else if (type_ == STRING_TYPE && stringValue_ == null){
			return "undefined";
		} else if (type_ == STRING_TYPE) {
			return stringValue_;
		} else if (type_ == INEXACT_NUMERIC_TYPE) {
			return Double.toString(doubleValue_);
		} else {
			return "?";
		}
	}

	/**
	 * Shared instances returned by trueValue, falseValue and nullValue; the private fields have no
	 * setters, so handing out one instance leaks no changes.
	 */
	private static NodeValue trueValue_ = new NodeValue(true);
	private static NodeValue falseValue_ = new NodeValue(false);
	private static NodeValue nullValue_ = new NodeValue();

	/**
	 * Only the field matching type_ is set; the others keep their defaults.
	 */
	private int type_;
	private long intValue_;
	private boolean booleanValue_;
	private String stringValue_;
	private double doubleValue_;
}
