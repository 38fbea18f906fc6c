package ch.ralleren.jms.tool.testkit.arg;

public interface Argument
{
	public Argument get(int pos) throws ArgumentException;

	public String getUsage();

	public String getSynopsis();

	/**
	 * This method must initialize the Argument instance which
	 * parsed the args in order to assign the parsed values to
	 * its members.
	 * @return the pos of the next Argument instance in argv
	 * 
	 */
	public int parse(String argv[], int pos) throws ArgumentException;

	public String getName();

	public void setName(String name);

	/**
	 * Returns true when the parse function has parsed the Argument
	 * instance.
	 * @return true when args were specified.
	 */
	public boolean isParsed();

	/**
	 * Sets the parsed flag, i.e. after the parse function has parsed
	 * the Argument instance.
	 */
	public void setParsed();

	/**
	 * Updates the hashtable of the MainArgument instance with
	 * unified project wide available ids. Containers update
	 * there contained Arguments.
	 * 
	 */
	public void updateArgHashtable(String root);

	/**
	 * This method must clean up it's members.
	 * 
	 */
	public void clear();
}
