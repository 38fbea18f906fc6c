package ch.ralleren.util.arg;

/** Specify a long argument
*
*/
public class LongArg extends ArgAdapter
{
	// constructor
  /** Constructor that specifies name, default value, min and max value and usage description and mandatory property of the argument
	* @param name The tag used to identify the argument (e.g. -number)
	* @param defaultValue The default long value
	* @param min The minimum allowed value
	* @param max The maximum allowed value
	* @param usage Describes the usage of the argument. It is printed in the output of Argument.usage()
	* @param mandatory If set to true parsing arguments must include an argument after
	* name, the following argument is treated as argument value.
	*/

	public LongArg(String name, long defaultValue,long min, long max, String usage, boolean mandatory)
	{
		init(name, defaultValue, min,max, usage, mandatory);
	}

	/** Constructor that specifies name, default value and the usage description and mandatory property of the argument
	* The min/max values will be initialized to <LongMin and LongMax> values.
	* @param name The tag used to identify the argument (e.g. -number)
	* @param defaultValue The default long value
	* @param usage Describes the usage of the argument. It is printed in the output of Argument.usage()
	* @param mandatory If set to true parsing arguments must include an argument after
	* name, the following argument is treated as the argument value.
	*/
	public LongArg(String name, long defaultValue,String usage, boolean mandatory)
	{
		init(name, defaultValue, Long.MIN_VALUE,Long.MAX_VALUE, usage, mandatory);
	} // Initialization of a long argument

	private void init(String name, long defaultValue,long min, long max, String usage, boolean mandatory)
	{
    setName(name);
    setUsage(usage);
    mandatory_ = mandatory;
    defaultValue_ = defaultValue;
    value_ = defaultValue_;
    min_ = min;
    max_ = max;
	}


	/** Parse command line arguments.
	* @param argv Command line arguments
	* @param pos The position in argv containing the tag
	* @return New position for parsing, position to the next element to parse
	* @throws ArgumentException The argument is mandatory and there are no arguments after the tag any more
	* or the first string after the tagname in argv can not be parsed to a long number
	*/
	public int parse(String[] argv, int pos) throws ArgumentException
	{
		long i = 0;

    // The code reads argv[pos] as the value and argv[pos-1] as the tag, so being past the end
    // means the tag was the last element.
    if (pos > argv.length -1)
		{
      if (mandatory_)
			{
        // Reached only when pos is at least argv.length, so for any non-empty argv, pos-1 is a
        // valid index.
        throw new ArgumentException("Argument missing after: " + argv[pos-1]);
      }
      else
				return pos;
    }

    try{

      // parseLong accepts an optional sign and decimal digits only; blanks or a value outside the
      // long range throw NumberFormatException.
      i = Long.parseLong(argv[pos]);
    }
    catch(NumberFormatException nfe)
		{
      // An optional argument with a bad value still consumes that element, leaves value_ unchanged
      // and is not marked parsed.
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

    // If we are here the provided value must be converted to an long
		// now. if we have arrived here we have set an argument. So I
		// can set the boolean value parsed_ here in the base class.
    setParsed();
    // The value is stored as parsed; min_ and max_ are read only by getUsage in this class.
    value_ = i;
    // Return the index just after the consumed value so the caller continues there.
    pos++;
    return pos;
	}

	/** Set value
	* @param nr Value to set
	*/
  public void setValue(long nr)
	{
    value_ = nr;
  }

	/** Read value
	* @return value
	*/
	public long getValue()
	{
    return value_;
  }

	/** Set default value
	* @param nr Default value to set
	*/
	public void setDefault(long nr)
	{
    // Changes only the default; value_ keeps whatever it holds now.
    defaultValue_ = nr;
  }

	/** Get default value
	* @return Default value
	*/
	public long getDefault()
	{
    return defaultValue_;
  }

  /** Get string representation of the arguments value.
	* @return String representation of the argument
	*/
	public String toString()
	{
    return Long.toString(value_);
  }

	protected void finalize() throws Throwable{
		clear();
		super.finalize();
	}


	/** Get a description of the argument.
	* It contains information about the type, the initial values,
	* the minumum and maximum value, the mandatory status and the
	* default value
	* @return description as a string
	*/
	public String getUsage()
	{
		String ret = super.getUsage();
		String defaultstr="";

		ret = ret + " (Initvalues: type=long min=";
		// The long extremes stand for "no bound" and are printed by name, e.g. min=0,
		// max=MAX_VALUE, default=5 gives " (Initvalues: type=long min=0 max=MAX_VALUE default=5)".
		if (min_ == Long.MIN_VALUE){
			ret = ret + "MIN_VALUE";
		}
		else {
			ret = ret + min_;
		}
		ret = ret + " max=";
		if (max_ == Long.MAX_VALUE){
			ret = ret + "MAX_VALUE";
		}
		else {
			ret = ret + max_;
		}
		if (defaultValue_ == Long.MAX_VALUE)
			defaultstr = "MAX_VALUE";
		else if (defaultValue_ == Long.MIN_VALUE)
			defaultstr = "MIN_VALUE";
		else
			defaultstr = "" + defaultValue_;

		ret = ret + " default=" + defaultstr + ")";

		return ret;
	}

  // private section
  private long value_ = 0;
  private long defaultValue_ = 0;
  private long min_ = Long.MIN_VALUE;
  private long max_ = Long.MAX_VALUE;
  private boolean mandatory_ = false;
}
