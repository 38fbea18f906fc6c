package ch.ralleren.util.selector;

public class FieldNode extends Node {
	FieldNode(String fieldName) {
		fieldName_ = fieldName;
	}

	public String toString() {
		return "FIELD " + fieldName_;
	}

	/**
	 * A missing property gives the shared undefined value. An unsupported property type makes the
	 * NodeValue constructor throw TypeMismatchException.
	 */
	public NodeValue evaluate(Properties p) throws SelectorException {
		Object o = p.getObjectProperty(fieldName_);

		// in the absence of a property value, return an undefined NodeValue.
		if (o == null) {
			return NodeValue.nullValue();
		} else {
			return new NodeValue(o);
		}
	}

	String fieldName_;
}
