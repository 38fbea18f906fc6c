package ch.ralleren.jms.tool.testkit.arg;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collects every following token up to the next one that resolves to a known argument.
 */
public class ListArg extends ArgAdapter
{
	public ListArg(String name, String defaultValue, String synopsis, String usage)
	{
		setName(name);
		setSynopsis(synopsis);
		setUsage(usage);
		defaultValue_ = defaultValue;	
	}

	/**
	 * Arguments to this object must be listed between the
	 * its option name and the next Argument referenced in
	 * the Hashtable of MainArguments.
	 * The pos argument in argv must be pointing to this list
	 * options.
	 * @return the pos of the next Argument instance in argv
	 */
	public int parse(String argv[], int pos) throws ArgumentException
	{
		// The name must be followed by at least one token, or parsing fails even when the list is
		// optional.
		if ((pos + 1) >= argv.length) 
		{
			throw new ArgumentException("Argument missing after: " + argv[pos]);
		}

		this.setParsed();
		pos++; // skip the name of the list arg

		while (pos < argv.length)
		{
			try 
			{
				// A token counts as an argument if it is a top-level name, a hierarchical key or a
				// shortcut. For "-l a b -f", values a and b are added and 3 is returned, the index
				// of "-f".
				MainArguments.getMainArgs().getArgument(argv[pos]);
			}
			catch (ArgumentException e)
			{
				// Values accumulate across parses until clear() is called.
				this.addListArg(argv[pos]);
				pos++;
				continue;
			}
			break;
		}

		return pos;
	}

	public void setDefaultValue(String def)
	{
		defaultValue_ = def;
	}

	public String getDefaultValue()
	{
		return defaultValue_;
	}

	/**
	 * @return an Enumeration of the arguments of this list arg.
	 */
	public Enumeration getListEnum() throws ArgumentException
	{
		return valueList_.elements();
	}

	/**
	 * @return the size of the argument list of this list arg.
	 */
	public int getSize() throws ArgumentException
	{
		return valueList_.size();	
	}

	public void clear()
	{
		valueList_.removeAllElements();
	}

	public void addListArg(String value)
	{
		valueList_.addElement(value);
	}

	public void removeListArg(String value) throws ArgumentException
	{
		Enumeration enumeration = valueList_.elements();
		String delval = null;

		while (enumeration.hasMoreElements())
		{
			delval = (String)enumeration.nextElement();
			// Removes only the first matching value. A null value matches a null entry.
			if ((value != null) ? value.equals(delval) : (delval == null))
			{
				valueList_.removeElement(delval);
				break;
			}
		}
	}

	public String toString()
	{
		Enumeration enumeration = valueList_.elements();
		String ret = getName();
		String argStr = "";

		while (enumeration.hasMoreElements())
		{
			argStr = (String)enumeration.nextElement();
			ret = ret + " " + argStr;
		}

		return ret;
	}

	protected void finalize() throws Throwable
	{
		valueList_.removeAllElements();
		super.finalize();
	}

	private Vector valueList_    = new Vector(5,3);
	private String defaultValue_ = null;
}
