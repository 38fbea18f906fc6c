package ch.ralleren.util.selector;

/**
 * Node class for constant values such as the top-level "true" and "false" nodes.
 */
public class ConstNode extends Node {

	/**
	 * Package-private, so outside code gets constant nodes only through trueNode() and
	 * falseNode().
	 */
	ConstNode(NodeValue v) {
		value_ = v;
	}

	/**
	 * The result never depends on p.
	 */
	public NodeValue evaluate(Properties p) throws SelectorException {
		return value_;
	}

	public String toString() {
		return value_.toString();
	}

	public static ConstNode trueNode() { return trueNode_; }

	public static ConstNode falseNode() { return falseNode_; }

	private static ConstNode trueNode_ = new ConstNode(NodeValue.trueValue());
	private static ConstNode falseNode_ = new ConstNode(NodeValue.falseValue());

	private NodeValue value_;
}
