/*
 * Checked exception for argument errors. Its getMessage returns the bare text, without the
 * "ArgumentException: " prefix passed to the superclass, and returns "" for the no-argument form.
 */
package ch.ralleren.jms.tool.testkit.arg;

public class ArgumentException extends Exception
{
	public ArgumentException()
	{
		super(exceptionPrefix + ".");
	}

	public ArgumentException(String s)
	{
		super(exceptionPrefix + ": " + s);
		message_ = s;
	}

	public String getMessage()
	{
		return message_;
	}

	private static final String exceptionPrefix = "ArgumentException";
	private String message_ = "";
}
