package ch.ralleren.util.arg;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A container class for arguments. Holds a number of other arguments and parses them in the correct order.
 * ArgContainers can be embedded within other ArgContainers.
 *
 */
public class ArgContainer extends ArgAdapter {

     /**
      * Both sizes go straight to the backing Vector; the short constructor uses 3 and 2.
      */
     public ArgContainer(String name,String usage,int initialCapacity,int capacityIncrement) {
        init(name,usage,initialCapacity,capacityIncrement);
    }

    public ArgContainer(String name,String usage) {
        init(name,usage,3,2);
    }

    private void init(String name,String usage,int initialCapacity,int capacityIncrement) {
        argElements_ = new Vector(initialCapacity,capacityIncrement);
        setName(name);
        setUsage(usage);

    }

    /**
    * Implements the parse method declared in the Argument interface.
    * @param argv The argument vector.
    * @param pos The position of this argument within the argument vector.
    * @return The position of the next element in the array after this argument.
    */
    public int parse(String[] argv, int pos) throws ArgumentException {
         // argv[pos] is this container's own switch, so the first child starts at pos+1. Each
         // child returns the next unread index, which the next child starts from. Children must
         // therefore appear in argv in insertion order.
         int position = pos;
         Enumeration components = argElements_.elements();
         Argument arg = null;
         // Marked as parsed before the children run, so it stays parsed even if a child throws.
         setParsed();
         position++;
         while (components.hasMoreElements()) {
             arg = (Argument)components.nextElement();
             position = arg.parse(argv, position);
         }
         return position;
    }

    /**
    * Implements the getSynopsis() method declared in the Argument interface.
    * Concatenates the name of this container with the synopsis of each contained argument.
    *
    * @return A string containing all synopsis info of this container.
    */
    public String getSynopsis() {

        Enumeration components = argElements_.elements();
        Argument arg = null;
        // Recurses through nested containers. For example, "net" holding leaves "port" and "host"
        // gives "net port host".
        String synopsis = super.getSynopsis();

        while (components.hasMoreElements()) {
            arg = (Argument)components.nextElement();
            synopsis = synopsis + " " + arg.getSynopsis();
        }
        return synopsis;
    }

   /**
    * Implements the buildHelp method declared in the Argument interface.
    *
    * @param converter And instance of a UsageConverter which is responsible for the outside representation of the Information.
    * @see ch.ralleren.util.arg.UsageConverter
    */
    public void buildHelp( UsageConverter converter) {

        // The container's own entry uses the full synopsis. Children appear only as name/usage
        // lines, and convertSubName skips those with an empty usage.
        String synopsis = getSynopsis();

        converter.convertArgSynopsis(synopsis);
        converter.convertArgName(synopsis);
        converter.convertArgUsage(getUsage());

        Enumeration components = argElements_.elements();
        Argument arg = null;

        while (components.hasMoreElements()) {

            arg = (Argument)components.nextElement();
            converter.convertSubName(arg.getName(),arg.getUsage());
        }
    }

    public Argument get(int pos) throws ArgumentException {
        // Valid positions are 0 to size-1; anything else throws instead of returning null.
        if (pos >= 0 && pos < argElements_.size()) {
            return (Argument) argElements_.elementAt(pos);
        } else {
            throw new ArgumentException("Argument position out of range.");
        }
    }

    public String toString() {
        String ret = getName();
        Enumeration components = argElements_.elements();
        Argument arg = null;
        while (components.hasMoreElements()) {
            arg = (Argument)components.nextElement();
            ret += " " + arg.toString();
        }
        return ret;
    }

    /**
     * Children are cleared first, recursively, and then dropped, so the container is empty
     * afterwards.
     */
    public void clear() {
        Enumeration components = argElements_.elements();
        Argument arg = null;
        while (components.hasMoreElements()) {
            arg = (Argument)components.nextElement();
            arg.clear();
        }
        argElements_.removeAllElements();
    }

    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Adds an arguemnt to the ArgContainer.
     *
     * @param arg The argument to be added.
     */
    public void addArg(Argument arg) {
        argElements_.addElement(arg);
    }

    /**
    * Registers this container in the main argument hashtable and
    * recursively registers all contained arguments below it.
    *
    */
    public void updateArgHashtable(String root) {

        // Registers itself before its children. Root "a", container "b" and child "c" give the
        // keys "a/b" and "a/b/c".
        Enumeration components = argElements_.elements();
        Argument arg = null;
        String myRoot = root;

        if ((myRoot != null) && (myRoot.length() != 0)) {
            myRoot = myRoot + "/" + getName();
        } else {
            myRoot = getName();
        }

        MainArguments.getMainArgs().setArgHash(myRoot,this);

        while (components.hasMoreElements()) {
            arg = (Argument)components.nextElement();
            arg.updateArgHashtable(myRoot);
        }
    }


  private Vector argElements_ = null;

}
