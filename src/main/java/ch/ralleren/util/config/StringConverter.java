package ch.ralleren.util.config;

import java.util.StringTokenizer;
import java.util.Vector;

/** Conversion of string values to defined object values.
 */
public class StringConverter
{
	protected String delimiter_;

	public StringConverter(String delimiter)
	{
		delimiter_ = delimiter;
	} // StringConverter

	public static final String TRUE_STRING = Boolean.TRUE.toString();
	public static final String FALSE_STRING = Boolean.FALSE.toString();

	/** Returns boolean from string (ignoring case)
	 * @param value Value
	 * @return <code>null</code> if no boolean can be derived, Boolean otherwise
	 */
	public Boolean toBoolean(String value)
	{
		if (value == null)
			return null;

		// to get around that ambiguity...
		if (value.length() == 0)
			return Boolean.TRUE;

		if (value.equalsIgnoreCase(TRUE_STRING))
			return Boolean.TRUE;

		if (value.equalsIgnoreCase(FALSE_STRING))
			return Boolean.FALSE;

		return null;
	} // toBoolean

	/** Returns integer from string value
	 * @param value Value
	 * @return <code>null</code> if no integer can be derived, Integer otherwise
	 */
	public Integer toInteger(String value)
	{
		if (value != null && value.length() > 0)
		{
			try
			{
				// Blanks are not trimmed and overflow is not clamped: " 5" and "3000000000" both
				// give null.
				return Integer.valueOf(value);
			}
			catch (Exception e)
			{
				// we return <code>null</code>
			}
		}

		return null;
	} // toInteger

	/** Returns long from string
	 * @param value Value
	 * @return <code>null</code> if no long can be derived, Long otherwise
	 */
	public Long toLong(String value)
	{
		if (value != null && value.length() > 0)
		{
			try
			{
				return Long.valueOf(value);
			}
			catch (Exception e)
			{
				// we return <code>null</code>
			}
		}

		return null;
	} // toLong

	/** Splits values which are separated by the delimiter and returns them in an object
	 * array.
	 * @param value Value
	 * @return The splitted values
	 */
	public Object[] toList(String value)
	{
		if (value != null && value.length() > 0)
		{
			// Each character of delimiter_ is a delimiter, and empty tokens are skipped: "a,,b"
			// gives [a, b], and ",," gives an empty array, not null.
			StringTokenizer token = new StringTokenizer(value, delimiter_);
			Vector result = new Vector();

			while (token.hasMoreTokens())
				result.addElement(token.nextToken());

			Object[] array = new Object[result.size()];
			result.copyInto(array);
			return array;
		}

		return null;
	} // toList
} // class StringConverter
