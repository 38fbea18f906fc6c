package ch.ralleren.util.arg;

import java.util.Enumeration;
import java.util.Hashtable;

/** Singleton class that represents all command line arguments used by
* the application. Call MainArgument.getMainArgs() for a reference to
* the main argument singleton and Argument.parse() to scan all
* command line arguments. Various methods are provided to access the
* command line arguments by their key name or through shortcuts 
 * define via addShortcut().
*
*/
public class MainArguments{
  /** Separator that can be used to specify the hierarchical location of
  * a sub-argument. e.g. "arg/parameter1"
  */
	public final static String HASHSEP ="/";

	/** Return a reference to the main argument singleton
  * @return Reference to the main argument singleton
  *
  */
	public static MainArguments getMainArgs(){
    // Created on first call; after close() the next call builds a new instance with no registered
    // arguments.
    if(theSingleMainArg_ == null)
      theSingleMainArg_ = new MainArguments();
    return theSingleMainArg_;
  } // Singleton getter

  /** Clears all command line arguments. Call this method for example 
   * at the end of you main method to free the resources. 
  */
  public void clear(){
    // Shortcut values are the same objects as in args_, so an argument with a shortcut gets
    // clear() called twice.
    Enumeration enumeration = null;

    if(args_!=null){
      enumeration = args_.elements();
      while(enumeration.hasMoreElements()){
        ((Argument) enumeration.nextElement()).clear();
      }
      args_.clear();
    }

    if(shortcut_!=null){
      enumeration = shortcut_.elements();
      while(enumeration.hasMoreElements()) {
        ((Argument) enumeration.nextElement()).clear();
      }
      shortcut_.clear();
    }

    // Entries of argHash_ are only removed, not cleared one by one.
    if(argHash_ != null)
      argHash_.clear();
  }

  /** Close the singleton and remove it.
	*/
	public static void close(){
    if(theSingleMainArg_!=null){
      theSingleMainArg_.clear();
      theSingleMainArg_ = null;
    }
		theSingleMainArg_ = null;
  }


  /** Returns the argument defined by argname. The argument is looked up
  * in the global argument collection and if not found in the shortcut
  * collection.
  * @param argname name or shortcut of the argument to look for
  * @return Descriptor of the argument on success
  * @throws ArgumentException if the argument could not be found
  */
	public Argument getArgument(String argname) throws ArgumentException{
    // Lookup order: exact name in args_, then argHash_ with one leading and one trailing "/"
    // stripped, then shortcuts. The stripped name is also used for the shortcut lookup, e.g.
    // "/arg/parameter1/" becomes "arg/parameter1". An empty name not found in args_ is
    // reported as not found.
    Object ret;

    // Look in the argument hastable
    ret = args_.get(argname);

    // If the argument was not found, search in the argHash
    if(ret==null){

			// Strip a leading and a trailing hash separator before
			// looking up the name in the argHash.
			if(argname.length() > 0 && argname.charAt(0) == HASHSEP.charAt(0))
				argname = argname.substring(1);
			if(argname.length() > 0 && argname.charAt(argname.length()-1) == HASHSEP.charAt(0))
				argname = argname.substring(0, argname.length()-1);

			ret = argHash_.get(argname);

    }

    // If the argument was not found, search in the shortcuts
    if(ret==null)
      ret = shortcut_.get(argname);

    if(ret==null)
      throw new ArgumentException("Argument not found: " + argname);

		return (Argument)ret;
  }

  /**  Add an argument for parsing to the argument collection
  * @param argname Name of the argument
  * @param newArgument Descriptor of the argument
  * @throws ArgumentException If the argument is already defined.
  * @see Argument
   * @see #addShortcut
  */
	public void addArgument(String argname, Argument newArgument)
    throws ArgumentException{

    // Duplicate names are rejected; shortcut names are not checked against argument names.
    Object present = args_.get(argname);

    if(present==null)
      args_.put(argname, newArgument);
    else
      throw new ArgumentException("Argument already defined: " + argname);
  } // Add a single argument


  /** Add an argument shortcut to a argument. The required
  * the argument must have been already added to the argument collection
  * by calling addArgument.
	* @param argname Name of the argument
  * @param shortcut Shortcut for the argument
  * @throws ArgumentException If the argument is not defined.
  * @see #addArgument
  * @see Argument
	*/
	public void addShortcut(String argname, String shortcut)
		throws ArgumentException{

    Object arg = args_.get(argname);

    if(arg==null)
      throw new ArgumentException("Can not add the shortcut: " + argname +"="+
                                  shortcut + " Argument not defined!");

    // The shortcut maps to the same Argument object, and Hashtable.put silently replaces an
    // earlier shortcut of the same name.
    shortcut_.put(shortcut,arg);

  }

	/** Parse all arguments.
  * @param argv Command line arguments
  * @throws ArgumentException If the argument could not be parsed. The following
  * exceptions could occur. Unknown arguments, missing mandatory arguments,
  * wrong argument values.
  * @see Argument
	*/
	public void parse(String[] argv)
		throws ArgumentException {
    // Each Argument.parse returns the next position, and the loop relies on it moving forward. An
    // unknown tag throws from getArgument and stops parsing, while earlier arguments keep their
    // parsed values.
    int pos = 0;
    Argument arg = null;

    if(argv==null)
      return;

    if(argv.length == 0)
      return;


    while(pos < argv.length){
      arg = getArgument(argv[pos]);
      pos = arg.parse(argv, pos);

    }

  } // Parse arguments


  /** Returns an enumeration over all arguments.
	* @return Enumeration of all arguments
	*/
	public Enumeration getArguments(){
    return args_.elements(); // Return an enumeration of all arguments
  }

	/** Update the hashtable. if the independent-identified argument of
  * the argument hierarchy were changed call this method to update the internal
  * hash table.
	*/
	public void updateArgHashtable(){
    Enumeration args = args_.elements();
    Argument arg = null;

    while(args.hasMoreElements()){
      arg = (Argument)args.nextElement();
      // The empty string is the root prefix for the hierarchical names.
      arg.updateArgHashtable("");
    }
  }

	/** Set a sub-Argument in the argHash. Required if a sub-Argument
  * is added to another sub-Argument after the arguments have been
  * parsed. i.e. the argument is added during the runtime. If the key
  * is already in the hashtable switch the value.
	*/
	public void setArgHash(Object key, Object value) {
		// Hashtable throws NullPointerException for a null key or value.
		argHash_.remove(key);
		argHash_.put(key, value);
  }

	protected void finalize() throws Throwable{
		clear();
		super.finalize();
	}


	// private section

	private MainArguments(){};

	/**
	 * These are initial capacities only; the tables grow as needed.
	 */
	private Hashtable argHash_ = new Hashtable(50);
	private Hashtable args_ = new Hashtable(20);
	private Hashtable shortcut_ = new Hashtable(6);

	private static MainArguments theSingleMainArg_ = null;
} // class MainArguments
