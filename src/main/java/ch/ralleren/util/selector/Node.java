/*
 * Abstract parse-tree node: subclasses supply evaluate and toString, and may override
 * printChildren so print shows their subtree.
 */
package ch.ralleren.util.selector;

abstract public class Node {
	public abstract NodeValue evaluate(Properties p) throws SelectorException;
	public void print() {
		print(0);
	}
	/**
	 * Indents two spaces per level.
	 */
	public void print(int indentLevel) {
		StringBuffer indent = new StringBuffer();
		for (int i = indentLevel; i > 0; i--) {
			indent.append("  ");
		}
		System.out.println(indent + toString());
		printChildren(indentLevel + 1);
	}
	public void printChildren(int indentLevel) {
	}
	public abstract String toString();
}
