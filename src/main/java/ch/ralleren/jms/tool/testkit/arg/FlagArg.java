/*
 * Boolean option set by its presence: parse marks it parsed and set, and consumes only its own
 * name token by returning pos + 1.
 */
package ch.ralleren.jms.tool.testkit.arg;

public class FlagArg extends ArgAdapter
{
	public FlagArg(String name, String synopsis, String usage)
	{
		setName(name);
		setSynopsis(synopsis);
		setUsage(usage);
	}

	public int parse(String argv[], int pos) throws ArgumentException
	{
		setParsed();
		flag_ = true;
		pos++;
		return pos;
	}

	public boolean isSet()
	{
		return flag_;
	}

	public String toString()
	{
		return getName();
	}

	private boolean flag_ = false;
}
