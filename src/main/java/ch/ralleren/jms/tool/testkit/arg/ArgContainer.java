/*
 * Groups arguments into a sequence that parses as one option: parse hands the argv position
 * through each component in insertion order, and each component consumes its own tokens. The first
 * component stands for the whole group, supplying its name, synopsis, usage and parsed state. A
 * container therefore needs at least one element before any of those are asked for.
 */
package ch.ralleren.jms.tool.testkit.arg;

import java.util.Enumeration;
import java.util.Vector;

public class ArgContainer extends ArgAdapter
{
	public ArgContainer(int initialCapacity, int capacityIncrement)
	{
		init(initialCapacity,capacityIncrement);
	}

	public ArgContainer()
	{
		init(3,2);
	}

	private void init(int initialCapacity, int capacityIncrement)
	{
		argElements_ = new Vector(initialCapacity, capacityIncrement);
	}

	//--- Argument
	public int parse(String argv[], int pos) throws ArgumentException
	{
		// Each component returns the index just after what it consumed. For example, a FlagArg at
		// position 2 returns 3, and an IntArg after it then reads argv[3] and returns 4.
		int position = pos;
		Enumeration components = argElements_.elements();
		Argument arg = null;

		while (components.hasMoreElements())
		{
			arg = (Argument) components.nextElement();
			position = arg.parse(argv,position);
		}

		return position;
	}

	/**
	 * Arg container signals the fact, that a composite of Args is parsed
	 * if the first component has already been parsed.
	 * 
	 */
	public boolean isParsed() 
	{
		return ((Argument)argElements_.elementAt(0)).isParsed();
	}

	public String getName()
	{
		return ((Argument)argElements_.elementAt(0)).getName();
	}

	public String getSynopsis()
	{
		return ((Argument)argElements_.elementAt(0)).getSynopsis();
	}

	public String getUsage()
	{
		return ((Argument)argElements_.elementAt(0)).getUsage();
	}

	public Argument get(int pos) throws ArgumentException
	{
		if ((pos >= 0) && (pos < argElements_.size())) 
		{
			return (Argument)argElements_.elementAt(pos);
		}
		else
		{
			throw new ArgumentException("Argument position out of range.");
		} 
	}

	public String toString()
	{
		String ret = "";
		Enumeration components = argElements_.elements();
		Argument arg = null;
		
		while(components.hasMoreElements())
		{
			arg = (Argument)components.nextElement();
			ret = ret + " " + arg.toString();
		}
		return ret;
	}

	/**
	 * Clears every component before dropping it, so the components' own state is reset as well;
	 * afterwards the container is empty.
	 */
	public void clear()
	{
		Enumeration components = argElements_.elements();
		Argument arg = null;

		while(components.hasMoreElements())
		{
			arg = (Argument)components.nextElement();
			arg.clear();
		}

		argElements_.removeAllElements();
	}

	protected void finalize() throws Throwable
	{
		clear();
		super.finalize();
	}
	//--- end Argument

	public void addArg(Argument arg)
	{
		argElements_.addElement(arg);
	}

	/**
	 * The first component is registered under root/name and becomes the root for the rest. For
	 * example, root "" with first component "conn" and a later "port" gives "conn" and
	 * "conn/port"; a nested container extends the path again.
	 */
	public void updateArgHashtable(String root)
	{
		Enumeration components = argElements_.elements();
		Argument arg = null;
		String myRoot = root;

		if (components.hasMoreElements())
		{
			arg = (Argument)components.nextElement();

			if ((myRoot != null) && (myRoot != "")) 
			{
				myRoot = myRoot + MainArguments.HASHSEP + arg.getName();
			}
			else
			{
				myRoot = arg.getName();
			}

			MainArguments.getMainArgs().setArgHash(myRoot,arg);
		}

		while (components.hasMoreElements())
		{
			arg = (Argument)components.nextElement();
			arg.updateArgHashtable(myRoot);
		}
	}

	private Vector argElements_ = null;
}
