package ch.ralleren.util.selector;

import ch.ralleren.util.log.Log;

import com.metamata.parse.ParseException;
import com.metamata.parse.ScanError;

import java.io.StringReader;

public class Selector {
	private Node parseTree_;
	private static Log log_= Log.getLog("Selector");
	private static Object synch_ = new Object();

	/**
	 * Precompile a selector in order to improve performance when evaluating a message against
	 * the selector.
	 */
	public Selector(String expression) throws InvalidSelectorException {
		try {
			parseTree_ = createParseTree(expression);
		} catch (ParseException pe) {
			throw new InvalidSelectorException(pe.getMessage());
		} catch (ScanError se) {
			throw new InvalidSelectorException(se.getMessage());
		} catch (SelectorException se) {
			throw new InvalidSelectorException(se.getMessage());
		}
	}
	
	/**
	 * Locks the Parser class, as every user of the parser does, so parsing is serialized across
	 * all threads: the parser keeps its state in a static field.
	 */
	private static Node createParseTree(String expression) throws ParseException, ScanError, SelectorException {
		synchronized (Parser.class) {
			StringReader reader = new StringReader(expression);
			Parser parser = new Parser(reader);
			try {
				return parser.compilationUnit();
			} finally {
				reader.close();
			}
		}
	}

	/**
	 * An undefined or non-boolean result makes booleanValue() throw. That error, like any
	 * SelectorException, is logged and counts as no match.
	 */
	public boolean select(Properties prop) {
		try {
			NodeValue result = parseTree_.evaluate(prop);
			return result.booleanValue();
		} catch (SelectorException se)  {
			log_.warn("Error evaluating message selector: ", se.getMessage());
			return false;
		}
	}

}
