/*
 * Base for single-valued arguments. It holds a name, a synopsis, a usage text and a parsed flag,
 * and it registers itself in the shared MainArguments hash under a slash-joined path. get and
 * parse throw unless a subclass overrides them, so leaf types must supply their own parse.
 */
package ch.ralleren.jms.tool.testkit.arg;

public abstract class ArgAdapter implements Argument
{
	//--- Argument
	public Argument get(int pos) throws ArgumentException
	{
		throw new ArgumentException("Argument component is not an ArgContainer!");
	}

	public int parse(String argv[], int pos) throws ArgumentException
	{
		throw new ArgumentException("Method parse() not implemented!");
	}

	public String getName()
	{
		return name_;
	}

	public void setName (String name)
	{
		name_ = name;
	}

	public void clear() 
	{
	}

	public void setSynopsis(String synopsis)
	{
		synopsis_ = synopsis;
	}

	public void setUsage(String usage)
	{
		usage_ = usage;
	}

	public String getSynopsis()
	{
		return synopsis_;
	}

	public String getUsage()
	{
		return usage_;
	}

	public boolean isParsed()
	{
		return parsed_;
	}

	public void setParsed()
	{
		parsed_ = true;
	}

	/**
	 * Registers under the bare name when root is null or empty, and otherwise under root + "/" +
	 * name; for example, root "conn" and name "port" give "conn/port".
	 */
	public void updateArgHashtable(String root)
	{		
		String url = null;

		if ((root == null) || (root == "")) 
		{
			url = name_;
		}
		else
		{
			url = root + MainArguments.HASHSEP + name_;
		}

		MainArguments.getMainArgs().setArgHash(url,this);
	}

	//--- end Argument

	private boolean parsed_  = false;
	private String name_     = "";
	private String synopsis_ = "";
	private String usage_    = "";
}
