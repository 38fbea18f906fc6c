/*
 * Front end over the shared MainArguments. Static parseArgv stores argv and runs analyze, which
 * calls each registered ArgConfig's initArg to define arguments, rebuilds the path hash, parses
 * argv, and then calls each checkArg. Configurators and argv live in static fields, so they
 * persist across facades until clear. At least one configurator must be added before parsing.
 * Instance methods look arguments up by name, shortcut or slash path and cast them to the typed
 * argument classes.
 */
package ch.ralleren.jms.tool.testkit.arg;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ArgFacade
{
	public ArgFacade()
	{
		mainArgs_ = MainArguments.getMainArgs();
	}

	public ArgFacade(String argv[]) throws ArgumentException
	{
		mainArgs_ = MainArguments.getMainArgs();
		parseArgv(argv);
	}

	public static void parseArgv(String[] argv) throws ArgumentException
	{
		argv_ = argv;
		analyze();
	}

	/**
	 * Splits on whitespace using StringTokenizer defaults, so "-v -n 3" gives three tokens; quoted
	 * text is not kept together.
	 */
	public static void parseArgv(String argStr) throws ArgumentException
	{
		StringTokenizer tk = new StringTokenizer(argStr);
		int nrOfTokens = tk.countTokens();
		argv_ = new String[nrOfTokens];
		int counter = 0;

		while (tk.hasMoreTokens())
		{
			argv_[counter] = tk.nextToken(); 
			counter++;
		}
		
		analyze();
	}

	public static void addArgConfigurator(ArgConfig conf)
	{
		if (configurators_ == null) 
		{
			configurators_ = new Vector(5,2);
		}

		configurators_.addElement(conf);
	}

	/**
	 * Empties the MainArguments tables and forgets every configurator; the static argv_ is left as
	 * it is.
	 */
	public static void clear()
	{
		if (mainArgs_ != null) 
		{
			mainArgs_.clear();
		}

		if (configurators_ != null) 
		{	
			configurators_.removeAllElements();
			configurators_ = null;
		}	
	}

	public static void close()
	{
		clear();
		MainArguments.close();	
	}

	/**
	 * Counts only synopsis lengths, not the " (" and ")" around them, and breaks after the entry
	 * that crosses the limit. With a limit of 20 and synopses of 12 and 10 characters, both print
	 * on one line and a newline follows.
	 */
	public void printSynopsis(PrintStream output, int maxCharPerLine)
	{
		int charCount = 0;
		Argument arg = null;
		String synopsis = null;
		Enumeration args = mainArgs_.getArguments();

		while (args.hasMoreElements())
		{
			arg = (Argument)args.nextElement();
			synopsis = arg.getSynopsis();
			output.print(" (" + synopsis + ")");
			charCount = charCount + synopsis.length();
			if (charCount > maxCharPerLine)
			{
				output.println();
				charCount = 0;
			}
		}
	}

	public void printUsage(PrintStream output)
	{
		Argument arg = null;
		Enumeration args = mainArgs_.getArguments();

		while (args.hasMoreElements())
		{
			arg = (Argument)args.nextElement();
			output.println(arg.getSynopsis() + " \t\t" + arg.getUsage());
		}
	}

	public void addArgument(Argument arg) throws ArgumentException
	{
		mainArgs_.addArgument(arg.getName(),arg);
	}

	public void addShortcut(String name, String shortcut) throws ArgumentException
	{
		mainArgs_.addShortcut(name, shortcut);
	}
	
	public Argument getArgument(String name) throws ArgumentException
	{
		return mainArgs_.getArgument(name);	
	}

	/**
	 * Returns the named Argument instance as IntArg.
	 * If it is of another type, an exception is thrown.
	 * 	 
	 */
	public IntArg getIntArg(String name) throws ArgumentException
	{
		// getArgument throws when the name is unknown, so arg is non-null here and the message can
		// use it.
		Argument arg = null;

		arg = mainArgs_.getArgument(name);

		if (arg instanceof IntArg)
		{
			return (IntArg) arg;
		}
		else
		{
			throw new ArgumentException(arg.toString() + " is not an IntArg!");
		}
	}

	/**
	 * Returns the named Argument instance as LongArg.
	 * If it is of another type, an exception is thrown.
	 * 	 
	 */
	public LongArg getLongArg(String name) throws ArgumentException
	{
		Argument arg = null;

		arg = mainArgs_.getArgument(name);

		if (arg instanceof LongArg)
		{
			return (LongArg) arg;
		}
		else
		{
			throw new ArgumentException(arg.toString() + " is not an LongArg!");
		}
	}

	/**
	 * Returns the named Argument instance as StringArg.
	 * If it is of another type, an exception is thrown.
	 * 	 
	 */
	public StringArg getStringArg(String name) throws ArgumentException
	{
		Argument arg = null;

		arg = mainArgs_.getArgument(name);

		if (arg instanceof StringArg)
		{
			return (StringArg) arg;
		}
		else
		{
			throw new ArgumentException(arg.toString() + " is not an StringArg!");
		}
	}

	/**
	 * Returns the named Argument instance as FlagArg.
	 * If it is of another type, an exception is thrown.
	 * 	 
	 */
	public FlagArg getFlagArg(String name) throws ArgumentException
	{
		Argument arg = null;

		arg = mainArgs_.getArgument(name);

		if (arg instanceof FlagArg)
		{
			return (FlagArg) arg;
		}
		else
		{
			throw new ArgumentException(arg.toString() + " is not an FlagArg!");
		}
	}

	public Enumeration getArguments() 
	{
		return mainArgs_.getArguments();
	}

	public boolean isParsed(String name) throws ArgumentException
	{
		return mainArgs_.getArgument(name).isParsed();
	}

	/**
	 * A container counts as a flag when its first component is a FlagArg, so a grouped option
	 * reads true once its leading name token was parsed.
	 */
	public boolean isFlag(String name) throws ArgumentException
	{
		Argument arg = mainArgs_.getArgument(name);

		if (arg instanceof FlagArg) 
		{
			return ((FlagArg)arg).isSet();
		}

		if (arg instanceof ArgContainer)
		{
			arg = ((ArgContainer)arg).get(0);
			if (arg instanceof FlagArg) 
			{
				return ((FlagArg)arg).isSet();
			}
		}

		throw new ArgumentException(name + " is not a FlagArg!");
	}

	/**
	 * Retrieves an Enumeration of a list typed Argument instance.
	 * Do not forget to check isParsed() before getting the values.
	 * 	
	 */
	public Enumeration getListArgs(String name) throws ArgumentException
	{
		Argument arg = mainArgs_.getArgument(name);

		if (arg instanceof ListArg) 
		{
			return ((ListArg)arg).getListEnum();
		}
		throw new ArgumentException(name + " is not a ListArg!");
	}

	/**
	 * Retrieves the default String value of a list typed Argument instance.
	 * Do not forget to check isParsed() before get this value.
	 * 	
	 */
	public String getDefaultListValue(String name) throws ArgumentException
	{
		Argument arg = mainArgs_.getArgument(name);

		if (arg instanceof ListArg) 
		{
			return ((ListArg)arg).getDefaultValue();
		}
		throw new ArgumentException(name + " is not a ListArg!");
	}

	//--------- private

	private void checkArguments() throws ArgumentException
	{
		ArgConfig conf = null;
		// Called only from analyze, after the configurator vector was checked to be non-empty.
		Enumeration confEnum = configurators_.elements();

		while (confEnum.hasMoreElements())
		{
			conf = (ArgConfig)confEnum.nextElement();
			conf.checkArg(this);
		}
	}

	private static void updateArgHashtable()
	{
		mainArgs_.updateArgHashtable();
	}

	private static void analyze() throws ArgumentException
	{
		// Creating a facade first also sets the static mainArgs_ that updateArgHashtable and parse
		// below depend on.
		ArgFacade facade = new ArgFacade();
		Enumeration confEnum = null;
		ArgConfig conf = null;

		if ((configurators_ != null) && (configurators_.size() > 0)) 
		{
			confEnum = configurators_.elements();

			while (confEnum.hasMoreElements())
			{
				conf = (ArgConfig) confEnum.nextElement();
				conf.initArg(facade);
			}
		}
		else 
		{
			throw new ArgumentException("argv_ or Argument Configurator not set.");
		}

		// The path hash must be rebuilt after initArg defines the arguments and before parse,
		// because token lookup during parsing falls back to those paths.
		updateArgHashtable();
		mainArgs_.parse(argv_);
		// The checks see the parsed values because they run after parse; an exception from any
		// earlier step skips them.
		facade.checkArguments();
	}
	
	//--------- end private

	private static MainArguments mainArgs_ = null;
	private static Vector configurators_ = null;
	/**
	 * Last argv handed to parseArgv; the String overload fills it by tokenizing.
	 */
	private static String[] argv_ = null;
}
