package ch.ralleren.util.arg;

import java.util.Enumeration;
import java.util.Vector;

/**
* Storage element for listarguments.
*
*/
public class ListArg extends ArgAdapter {

    /**
     * Constructor for a ListArg. ListArgs are used for dynamic amount of arguments.
     * Parsing them requires at least one parameter.
     *
     * @param name Name of the argument; forms the key to the argument.
     * @param defaultValue Default value.
     * @param usage The usage string for this argument, it is displayed in the help text.
     */
    public ListArg(String  name, String defaultValue,String usage) {
         setName(name);
         setUsage(usage);

         defaultValue_ = defaultValue;
    }

    public int parse(String[] argv,int pos) throws ArgumentException {
        // At least one token must follow the switch at pos; otherwise the exception names the
        // switch.
        if ( pos + 1 >= argv.length ) {
           throw new ArgumentException ("Argument missing after: "+argv[pos]);
        }

        setParsed();
        // Skips the switch itself.
        pos ++;
        while( pos < argv.length ) {
                try {
                    // throws an exception if not found ...
                    MainArguments.getMainArgs().getArgument(argv[pos]);
                    break;
                } catch (ArgumentException e) {
                    // Values are appended, so a repeated switch extends the list. Only clear()
                    // empties it.
                    addListArg(argv[pos]);
                    pos++;
                }
        }
        return pos;
    }

    /**
    *Sets the DefaulValue in a ListArg.
    *
    * @param def The DefaultValue
    */
    public void setDefaultValue(String def) {
        defaultValue_ =  def ;
    }

    public String getDefaultValue() {
        return defaultValue_;
    }

    /**
    * Retrieves the ArgList and returns it as an enumeration.
    *
    * @return The enumeration of the list useful for non-append access.
    */
    public Enumeration getListEnum() throws ArgumentException {
        return valueList_.elements();
    }

    /**
    * Generates a synopsis representation of the list in the form
    * "name 1{element}".
    *
    * @return Contains the synopsis representation af the list argument.
    */
    public String getSynopsis() {
        String synopsis = "";
        // "files" gives "files 1{element}", meaning one or more elements.
        synopsis = synopsis + getName() + " 1";
        synopsis = synopsis + "{";
        synopsis = synopsis + "element";
        synopsis = synopsis + "}";
        return synopsis;
    }

    public int getSize() throws ArgumentException {
        return valueList_.size();
    }

    /**
    * Removes all values from the list.
    */
    public void clear() {
        valueList_.removeAllElements();
    }

    /**
    * Adds an element to the list argument.
    *
    * @param value The value to be added.
    */
    public void addListArg(String value) {
        valueList_.addElement(value);
    }

    /**
    * Removes an element from the list.
    *
    * @param value The value to be removed.
    */
    public void removeListArg(String value) throws ArgumentException {
        Enumeration enumeration = valueList_.elements();
        String delval = null;

        while(enumeration.hasMoreElements()) {
            delval = (String)enumeration.nextElement();
            // Removes only the first match; a null value matches a null element.
            if (delval == value || (delval != null && delval.equals(value))) {
                valueList_.removeElement(delval);
                break;
            }
        }
    }

    /**
    * Retrieves the list as a flat string.
    * List Elements are seperated by blanks.
    *
    * @return The list as string objects.
    */
    public String toString() {
        Enumeration enumeration = valueList_.elements();
        // The name comes first, e.g. "files a b".
        String ret = getName();
        String argStr = "";

        while(enumeration.hasMoreElements()) {
            argStr = (String)enumeration.nextElement();
            ret += " " + argStr;
        }
        return ret;
    }

    protected void finalize() throws Throwable {
        valueList_.removeAllElements();
        super.finalize();
    }

    public String getUsage() {
        String ret = super.getUsage();
        // A null default leaves the suffix off.
        if (defaultValue_!=null) {
            ret += " (default="+defaultValue_+")";
        }
        return ret;
    }


    private Vector valueList_= new Vector(5,3);

    // Default value of the list, shown in the usage text.
    private String defaultValue_= null;

}
