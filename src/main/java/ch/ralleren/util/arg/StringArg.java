package ch.ralleren.util.arg;

import java.util.Enumeration;
import java.util.Hashtable;

/** This class defines a string argument.
*
*/
public class StringArg extends ArgAdapter{
	// constructor 
	
  /** Constructor defining a string argument with a set of possible string values.
  * @param name The tag used to identify the argument (e.g. -number)
  * @param value The default string value
  * @param values The set of string values which can be assigned to an argument
  * The string values must be separated by '|' or ',' or ';' or ':' or ' '. A string
  * with no separator is treated as one value.
  * @param usage Describes the usage of the argument. It is printed in the output
  * of Argument.usage()
  * @param mandatory If set to true parsing arguments must include an argument after
  * name, the following argument is treated as argument value.
  */
	public StringArg(String name, String value, String values, String usage, boolean mandatory){
    init(name, value, values, usage, mandatory); 
  }

	/** Short form to define a string argument without a set of string values.
  * @param name The tag used to identify the argument (e.g. -number)
  * @param value The default string value
  * @param usage Describes the usage of the argument. It is printed in the output
  * of Argument.usage()
  * @param mandatory If set to true parsing arguments must include an argument after
  * name, the following argument is treated as argument value.
  */
  public StringArg(String name, String value, String usage, boolean mandatory){
    init(name, value, null, usage, mandatory); 
  }

	// private section 
	String determineSeparator(String val)
	{
    // Separators are tried in the fixed order | , ; : and blank, and the first one found anywhere
    // in val wins. For example, "a,b|c" picks "|", giving the values "a,b" and "c". Returns ""
    // when none occurs.
    int pos=-1;
    String separator = "|";
    // Determine the separator
    pos = val.indexOf(separator);
    if(pos==-1){
      separator = ",";
      pos = val.indexOf(separator);
    }
    
    if(pos==-1){
      separator = ";";
      pos = val.indexOf(separator);
    }
    if(pos==-1){
      separator = ":";
      pos = val.indexOf(separator);
    }
    
    if(pos==-1){
      separator = " ";
      pos = val.indexOf(separator);
    }
    if(pos==-1)
      separator = ""; // nothing found
    return separator;
	}
	
	/**
	 * first holds the index of the previous separator, starting at -1. For "red|green|blue", the
	 * separators at 3 and 9 yield "red" and "green", and the tail after 9 yields "blue". A doubled
	 * separator adds "" as a value, while a trailing separator adds nothing.
	 */
	private void scanValues(String values)
  {
    int first=-1, last=0;
    String val="";
    String sep = "";
    
    if(values!=null){
      values = values.trim();
      if(values!=""){
        // Scan the values and put them into the values hashtable
        values_ = new Hashtable();
        sep = determineSeparator(values);
          
        if(sep.length()>0){          
          while(last>=0){
            last = values.indexOf(sep, first+1);        
            
            if(last>=0){
              val = values.substring(first+1,last); 
              // Key and value are the same string; the table is used as a set.
              values_.put(val, val);
              first = last;
            }
            
          }
          if(first<values.length()-1){
            val = values.substring(first+1,values.length());
            values_.put(val, val);
          }
        }
        else{
          values_.put(values,values); // only one value available
        }
      }
    }
  }
  
  private void init(String name, String value, String values, String usage, boolean mandatory){
    setName(name);
    setUsage(usage);
    
    mandatory_ = mandatory;
    defaultValue_ = value;
    value_ = value;
    
    scanValues(values);
  }
  
  /** Parses the string argument. 
	* Searches the value which immediately follows the tag 
  * in the command line parameterset. If the argument can not be parsed or
  * the string value does not occur in the set of string values (if set by the 
  * constructor) and an exception is thrown or the argument value is not set.
  * @param argv Command line arguments
  * @param pos The position in argv containing the value, which follows the tag
  * @return New position for parsing, position to the next element to parse
  * @throws ArgumentException The argument could not be parsed or the parsed
  * argument does not correspond to one element of the set of string values.
  */
  public int parse(String[] argv, int pos) throws ArgumentException{
        
    // The code reads argv[pos] as the value and argv[pos-1] as the tag, so being past the end
    // means the tag was the last element.
    if(pos > argv.length -1){
      if(mandatory_){
        throw new ArgumentException("Argument missing after: " + argv[pos-1]);
      }
      else{
        return pos;
      }
    }
    
    
    if(values_!=null){
      // Matching is exact and case-sensitive. An optional argument with a value outside the set
      // consumes that element and keeps its old value.
      if(values_.get(argv[pos])==null){
        if(mandatory_)
          throw new ArgumentException("Invalid argument value: " + argv[pos]);
        else{
          pos++;
          return pos;
        }
      }
    }
    // If we are here the provided value is accepted and the argument
		// is set, so it is marked as parsed in the base class.
    setParsed();
    value_=argv[pos];
    pos++;
    return pos;
	} // parse	

  /** Set value
	* @param str Value to set
	*/
  public void setValue(String str){
    value_=str;
  } 
  
  /** Read value 
  * @return value
  */
  public String getValue(){
    return value_;
  } 
  
  /** Set default value
  * @param str Defaultvalue to set
  */
  public void setDefault(String str){
    defaultValue_=str;
  }
  
  /** Read default value
  * @return Defaultvalue to set
  */
  public String getDefault(){
    return defaultValue_;
  }
  
  /** Get the synopsis of the argument as string.
  * @return Synopsis as string
  */
	public String getSynopsis(){
		String synopsis="";
    String element="";
    Enumeration enumeration = null;
		
		if(values_!=null){
      
      // Hashtable enumeration order is unspecified, so the alternatives may not appear in
      // constructor order. The result looks like "[red|green|blue]".
      enumeration = values_.elements();
			
      synopsis="[";
      while(enumeration.hasMoreElements()){
        element = (String)enumeration.nextElement();
        // After only "[" the length is 1, so no leading "|" is written.
        if(synopsis.length()>1)
          synopsis = synopsis + "|";
        synopsis = synopsis +element;
      }
			synopsis = synopsis + "]";
			return synopsis;
    }
		synopsis=getName();
		return synopsis;
  }

  /** Get string representation of value as string. If the 
  * argument was not parsed the default value of the argument
  * is returned.
  * @return Value as string 
  */ 
  public String toString(){
    return value_;
  }

	/** Clears the set of allowed string values.
  */
  public void clear(){
    // values_ stays non-null but empty, so after clear() parse rejects every value.
    if(values_!=null)
		  values_.clear();
    
  }

	protected void finalize() throws Throwable{
		clear();
		super.finalize();
	}


	/** Get a description of the argument. 
	* It contains the usage and, if set, the default value.
	* @return description as a string
	*/
	public String getUsage()
	{
		String ret = super.getUsage();

		// A null or empty default leaves out the default suffix.
		if((defaultValue_ == null) || (defaultValue_.compareTo("")==0)){
		}
		else{
			ret = ret + " (default=\"" + defaultValue_ + "\")";
		}
		return ret;
	}


  // package-private section
  Hashtable values_=null;   
  
  // private section
  private String value_="";
  private String defaultValue_="";  
  private boolean mandatory_=false;
}
