/*
 * Evaluates message selector expressions against a fixed set of properties: name is ibus, count is
 * the Long 5, price is the Double 2.5, flag is true and path is a_b%c. Expressions that should
 * match, that should not match, and that must be refused when parsed are each listed in an array
 * and run through a loop.
 */
package ch.ralleren.util.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SelectorTest {
	/**
	 * Properties backed by a HashMap; a key not in the map reads as null and propertyExists
	 * returns false.
	 */
	static class MapProperties implements Properties {
		Map map_ = new HashMap();

		MapProperties() {
			map_.put("name", "ibus");
			map_.put("count", Long.valueOf(5));
			map_.put("price", Double.valueOf(2.5));
			map_.put("flag", Boolean.TRUE);
			map_.put("path", "a_b%c");
		}

		public boolean propertyExists(String key) {
			return map_.containsKey(key);
		}

		public Object getObjectProperty(String key) {
			return map_.get(key);
		}
	}

	private static boolean select(String expression) throws Exception {
		// A new Selector is built for every expression, so each check parses again.
		return new Selector(expression).select(new MapProperties());
	}

	private static void assertSelects(boolean expected, String[] expressions) throws Exception {
		for (int i = 0; i < expressions.length; i++)
			assertEquals(expressions[i], expected, select(expressions[i]));
	}

	@Test
	public void matchingSelectors() throws Exception {
		// Arithmetic: 5 * 2 + 1 = 11, and 5 / 5 - (1 - 2) = 1 + 1 = 2. In i_u%, the _ matches b
		// and the % matches s; with ESCAPE '!', the pairs !_ and !% match a literal _ and % in
		// a_b%c.
		assertSelects(true, new String[] {
			"name = 'ibus'", "count > 4", "count >= 5", "count <> 6", "price < 3.0", "price <= 2.5E0",
			"count = 5 AND name = 'ibus'", "count = 1 OR name = 'ibus'", "NOT (count = 1)",
			"flag AND count = 5", "FALSE OR TRUE", "flag = true",
			"count BETWEEN 1 AND 5", "count NOT BETWEEN 6 AND 9",
			"name IN ('mbus', 'ibus')", "name NOT IN ('x', 'y')",
			"name LIKE 'i_u%'", "path LIKE 'a!_b!%c' ESCAPE '!'", "name NOT LIKE 'x%'",
			"missing IS NULL", "name IS NOT NULL",
			"count * 2 + 1 = 11", "count / 5 - (1 - 2) = 2", "-count = -5", "price * 2 = 5.0"});
	}

	@Test
	public void nonMatchingSelectors() throws Exception {
		// a_b!%d fails only on its last character, d against c; missing = 1 compares a property
		// that is absent; count = 5.0 is expected to be false even though count is 5.
		assertSelects(false, new String[] {
			"name = 'mbus'", "count > 5", "count = 5 AND name = 'x'", "count = 1 OR name = 'x'",
			"count BETWEEN 6 AND 9", "name IN ('a', 'b')", "path LIKE 'a_b!%d' ESCAPE '!'",
			"name IS NULL", "missing = 1", "flag = FALSE", "count + 1 = 5", "count = 5.0"});
	}

	@Test
	public void invalidSelectorsAreRefused() {
		// In order: empty, missing right-hand side, unclosed string, trailing token, unknown
		// character, unclosed parenthesis, escape character at the end of the pattern, and an
		// escape of two characters.
		String[] bad = {"", "name =", "name = 'open", "count > 5 extra", "a # b", "(count = 5", "name LIKE 'a!' ESCAPE '!'",
			"name LIKE 'a' ESCAPE 'xy'"};
		for (int i = 0; i < bad.length; i++) {
			try {
				new Selector(bad[i]);
				fail("accepted: " + bad[i]);
			} catch (InvalidSelectorException e) {
				// expected
			}
		}
	}
}
