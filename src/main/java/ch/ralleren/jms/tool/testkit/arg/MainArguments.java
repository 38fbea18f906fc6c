/*
 * Process-wide registry of arguments, created lazily by getMainArgs and dropped by close. Three
 * tables hold them: args_ by top-level name, argHash_ by slash path built from containers, and
 * shortcut_ by alias. getArgument tries them in that order. parse walks argv, looks up each token
 * it reaches and lets that argument consume tokens from there.
 */
package ch.ralleren.jms.tool.testkit.arg;

import java.util.Enumeration;
import java.util.Hashtable;

public class MainArguments
{
	public static final String HASHSEP = "/";

	public static MainArguments getMainArgs()
	{
		if (theSingleMainArg_ == null) 
		{
			theSingleMainArg_ = new MainArguments();
		}

		return theSingleMainArg_;
	}

	public static void close()
	{
		if (theSingleMainArg_ != null) 
		{
			theSingleMainArg_.clear();
			theSingleMainArg_ = null;
		}

		theSingleMainArg_ = null;	
	}

	/**
	 * On a miss in args_, one leading and one trailing "/" are stripped before the path and
	 * shortcut lookups, so "/conn/port/" is tried as "conn/port".
	 */
	public Argument getArgument(String name) throws ArgumentException
	{
		Object ret = args_.get(name);

		if (ret == null) 
		{
			// If the name is defined as an absolute hierarchical reference,
			// check this hierarchical unified name.
			if (name.charAt(0) == HASHSEP.charAt(0)) 
			{
				name = name.substring(1);
			}

			if (name.length() > 0 && name.charAt(name.length() - 1) == HASHSEP.charAt(0)) 
			{
				name = name.substring(0, name.length() - 1);
			}

			ret = argHash_.get(name);
		}	
		if (ret == null) 
		{
			ret = shortcut_.get(name);	
		}

		if (ret == null) 
		{
			throw new ArgumentException("Argument not found: " + name);
		}

		return (Argument) ret;
	}

	public void addArgument(String name, Argument newArgument) throws ArgumentException
	{
		Object present = args_.get(name);
		if (present == null)
		{
			args_.put(name,newArgument);
		}
		else
		{
			throw new ArgumentException("Argument already defined: " + name);
		}
	}
	
	/**
	 * The shortcut maps straight to the argument object, so it can only be added after the named
	 * argument exists in args_.
	 */
	public void addShortcut(String name, String shortcut) throws ArgumentException
	{
		Object arg = args_.get(name);

		if (arg == null) 
		{
			throw new ArgumentException("Can not add the short cut: "
				+ name +"="+shortcut+" Argument not defined!");
		}

		shortcut_.put(shortcut,arg);	
	}

	public void parse(String argv[]) throws ArgumentException
	{
		int pos = 0;
		Argument arg;
		
		if (argv == null) 
		{
			return;
		}

		if (argv.length == 0) 
		{
			return;
		}

		// Every token reached here must name an argument, and each parse must return a position
		// past pos; otherwise the same token would be looked up again.
		while (pos < argv.length)
		{
			arg = getArgument(argv[pos]);
			pos = arg.parse(argv, pos);
		}
	}

	public void clear()
	{
		Enumeration enumeration = null;
		
		if (args_ != null) 
		{	
			enumeration = args_.elements();
			while (enumeration.hasMoreElements())
			{
				((Argument)enumeration.nextElement()).clear();
			}
			args_.clear();
		}

		if (shortcut_ != null) 
		{
			enumeration = shortcut_.elements();
			while (enumeration.hasMoreElements())
			{
				((Argument)enumeration.nextElement()).clear();
			}
			shortcut_.clear();
		}

		if (argHash_ != null)
		{
			argHash_.clear();
		}
	}

	public Enumeration getArguments() 
	{
		return args_.elements();
	}

	public void updateArgHashtable() 
	{
		Enumeration args = args_.elements();
		Argument arg = null;

		while (args.hasMoreElements())
		{
			arg = (Argument)args.nextElement();
			arg.updateArgHashtable("");
		}
	}

	/**
	 * Replaces any earlier mapping for the key, so re-running updateArgHashtable overwrites
	 * entries rather than duplicating them.
	 */
	public void setArgHash(Object key, Object value)
	{
		argHash_.remove(key);
		argHash_.put(key,value);
	}

	protected void finalize() throws Throwable
	{
		clear();
		super.finalize();
	}

	private MainArguments()
	{
	}

	private Hashtable argHash_ = new Hashtable(50);
	private Hashtable args_    = new Hashtable(20);
	private Hashtable shortcut_= new Hashtable(6);
	private static MainArguments theSingleMainArg_ = null;
}
