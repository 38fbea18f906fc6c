package ch.ralleren.jms.tool.testkit.arg;

/** Argument should be defined in an argument manager when defining
  * the commandline syntax of an application
  */
public class LongArg extends ArgAdapter
{
	/**
	 * min and max are stored but not checked during parsing.
	 */
	public LongArg(String name, long defaultValue, long min, long max, 
					String synopsis, String usage, boolean mandatory)
	{
		init(name, defaultValue, min, max, synopsis, usage, mandatory);
	}

	public LongArg(String name, long defaultValue, String synopsis, String usage, boolean mandatory)
	{
		init(name, defaultValue, java.lang.Long.MIN_VALUE, java.lang.Long.MAX_VALUE, synopsis, usage, mandatory);
	}

	private void init(String name, long defaultValue, long min, long max,
					String synopsis, String usage, boolean mandatory)
	{
		this.setName(name);
		this.setSynopsis(synopsis);
		this.setUsage(usage);
		mandatory_       = mandatory;
		defaultValue_    = defaultValue;
		value_           = defaultValue_;
		min_             = min;
		max_             = max;
	}

	/**
	 * In case the arg is missing or not a long, an exception is thrown
	 * if the argument is mandatory. Otherwise the value is set (value_).
	 * @return the position of the next argument to parse
	 * 
	 */
	public int parse(String argv[], int pos) throws ArgumentException
	{
		// pos must point at the value, not the option name. Inside a container, a leading FlagArg
		// consumes the name first.
		long i = 0;

		// At the end of argv, an optional value returns pos unchanged. That position equals
		// argv.length and ends the main parse loop.
		if (pos > (argv.length - 1))
		{
			if (mandatory_) 
			{
				throw new ArgumentException("Argument missing after: " + argv[pos - 1]);
			}
			else 
			{
				return pos;
			}
		}

		try 
		{
			// Text outside the long range also raises NumberFormatException and takes the same
			// path as non-numeric input.
			i = Long.parseLong(argv[pos]);
		}
		catch (NumberFormatException e)
		{
			if (mandatory_) 
			{
				throw new ArgumentException("Invalid argument, long expected: " + argv[pos]);
			}
			else 
			{
				pos++;
				return pos;
			}
		}

		this.setParsed();
		value_ = i;
		pos++;
		return pos;
	}

	public void setValue(long value)
	{
		value_ = value;
	}
	
	public long getValue() 
	{
		return value_;
	}

	/**
	 * Does not change value_. Only the constructor copies the default into value_.
	 */
	public void setDefault(long defaultValue)
	{
		defaultValue_ = defaultValue;
	}

	public long getDefault() 
	{
		return defaultValue_;
	}

	public String toString()
	{
		return Long.toString(value_);
	}

	public void clear()
	{
	}

	protected void finalize() throws Throwable
	{
		clear();
		super.finalize();
	}

	private long value_         = 0;
	private long defaultValue_  = 0;
	private long min_       = Long.MIN_VALUE;
	private long max_       = Long.MAX_VALUE;
	private String synopsis_   = "";
	private String usage_      = "";
	private boolean mandatory_ = false;
}
