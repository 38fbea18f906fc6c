package ch.ralleren.util.arg;

/** This class serves as an interface of conversion classes which
* are used by classes derived from Argument. They are used to
* return the usage information of an argument in a defined format.
* Classes implementing this interface must implement the get methods
* which will return the usage in the supported syntax.
* Convert methods are implemented to support various different syntax.
* Note, that not all the convert methods are implemented by every
* implementation since the syntaxes differ a little.
*  
*/
public interface UsageConverter{
	
	/** Convert argument synopsis. 
	 * @param str synopsis of an argument
	*/
	public void convertArgSynopsis(String str);
	
	/** Convert argument name. 
	 * @param str name of an argument
	*/	
	public void convertArgName(String str);
	
	/** Convert argument usage description. 
	 * @param str usage description of an argument.
	*/	
	public void convertArgUsage(String str);
	
	/** Convert the name of a sub argument. 
	 * @param paranum Parameter number of the sub argument.
	 * @param str Name of the sub argument.
	*/
	public void convertSubName(String paranum, String str);
	
	/** Convert general description of an argument.
	 * Mostly this method is called before the name, usage as well as
	 * the number is converted 
	 * @param str Description 
	*/
	public void convertGeneralDescription(String str);
		
	/** Writes the specified number of blanks and new lines respectively.
	* Use positive values for newlines, negative values for blanks.
	* If i = 1 there is no space increase.
	* @param i Number of desired blanks or empty lines.
	*/
	public void convertSpacer(int i);
	
	/** Convert the title of a parameter description. 
	 * @param str Title of a parameter description
	*/
	public void convertTitle(String str);
	
	/** Set the maximum length of the synopsis parameter. This can be
	 * important if a synopsis of this parameter is printed in the first
	 * column.
	*/
	public void setSynopsisLength(int maxlen);
	
	/** Set the maximum length of the line. normally 80 characters. 
	*/
	public void setLineMax(int maxlen);
	
	/** Reset the converter to the beginning 
	 * (e.g. sets the currentline to 1) 
	*/
	public void resetConverter(); 
	
	/** Reteive the usage as a string.
	 * A consumer of the UsageConverter can call these method to get 
	 * the string representattion of the converted usage.
	*/
	public String getUsage();
		
	/** Reteive the synopsis as a string. 
	 * A consumer of the UsageConverter can call these methods to get 
	 * the string representattion of a synopsis of the argument.
	*/
	public String getSynopsis();
}
