package ch.ralleren.jms.tool.testkit.arg;

/** Argument should be defined in an argument manager when defining
  * the commandline syntax of an application
  */
public class IntArg extends ArgAdapter
{
	/**
	 * min and max are stored but not checked during parsing.
	 */
	public IntArg(String name, int defaultValue, int min, int max, 
					String synopsis, String usage, boolean mandatory)
	{
		init(name, defaultValue, min, max, synopsis, usage, mandatory);
	}

	public IntArg(String name, int defaultValue, String synopsis, String usage, boolean mandatory)
	{
		init(name, defaultValue, java.lang.Integer.MIN_VALUE, java.lang.Integer.MAX_VALUE, synopsis, usage, mandatory);
	}

	private void init(String name, int defaultValue, int min, int max,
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
	 * In case the arg is missing or not an int, an exception is thrown
	 * if the argument is mandatory. Otherwise the value is set (value_).
	 * @return the position of the next argument to parse
	 * 
	 */
	public int parse(String argv[], int pos) throws ArgumentException
	{
		// pos must point at the value, not the option name. Inside a container, for "-n 5" a
		// leading FlagArg consumes "-n" and this parses "5", returning 2.
		int i = 0;

		// At the end of argv, an optional value returns pos unchanged. That position equals
		// argv.length and ends the main parse loop.
		if (pos > (argv.length - 1))
		{
			if (mandatory_) 
			{
				// The message names the preceding token, which is the option name.
				throw new ArgumentException("Argument missing after: " + argv[pos - 1]);
			}
			else 
			{
				return pos;
			}
		}

		try 
		{
			i = Integer.parseInt(argv[pos]);
		}
		catch (NumberFormatException e)
		{
			if (mandatory_) 
			{
				throw new ArgumentException("Invalid argument, int expected: " + argv[pos]);
			}
			else 
			{
				return pos;
			}
		}

		this.setParsed();
		value_ = i;
		pos++;
		return pos;
	}

	public void setValue(int value)
	{
		value_ = value;
	}
	
	public int getValue() 
	{
		return value_;
	}

	/**
	 * Does not change value_. Only the constructor copies the default into value_.
	 */
	public void setDefault(int defaultValue)
	{
		defaultValue_ = defaultValue;
	}

	public int getDefault() 
	{
		return defaultValue_;
	}

	public String toString()
	{
		return Integer.toString(value_);
	}

	public void clear()
	{
	}

	protected void finalize() throws Throwable
	{
		clear();
		super.finalize();
	}

	private int value_         = 0;
	private int defaultValue_  = 0;
	private int min_       = Integer.MIN_VALUE;
	private int max_       = Integer.MAX_VALUE;
	private String synopsis_   = "";
	private String usage_      = "";
	private boolean mandatory_ = false;
}
