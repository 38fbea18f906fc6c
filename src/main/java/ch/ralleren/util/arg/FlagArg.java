package ch.ralleren.util.arg;

/**
* Flag arguments are used to parse arguments that take no parameters.
*
*/
public class FlagArg extends ArgAdapter {

    public FlagArg(String  name, String usage) {
         setName(name);
         setUsage(usage);
    }

    /**
     * Consumes only its own switch and never fails. The result is always pos+1.
     */
    public int parse(String[] argv,int pos) throws ArgumentException {

        setParsed();
        flag_ = true;
        pos++;
        return pos;
    }

    /**
     * Checks wether the flag has been set.
     *
     * @return Returns the status of the parameter.
     */
    public boolean isSet() {
        return flag_;
    }

    public String toString() {
        return getName();
    }

    private boolean flag_ = false;

}
