package ch.ralleren.util.arg;

/**
* IntArgs are extensions of the generic argument class. They handle integer values for the parse case.
* Internally values are stored as integer.
*
* <p><b>Hints:</b><br>
* Be aware that IntArg does not force you to limit the parsed value to the minimum or to the maximum value.
* If you parse a value which is not within the given range it will be taken.
*/

public class IntArg extends ArgAdapter {

     /**
     * Constructor for an integer argument.
     *
     * @param name Name of the argument; forms the key to the argument.
     * @param value Initial and default value.
     * @param min Minimum of possible values.
     * @param max Maximum of possible values.
     * @param usage The usage string for this argument, it is displayed in the help text.
     * @param mandatory Type of assignment: mandatory or optional.
     */
    public IntArg(String  name, int value, int min, int max,String usage,boolean mandatory) {
        init(name, value, min, max, usage, mandatory);
    }

     /**
     * Constructor for an Integer argument without boundaries; values from Integer.MIN_VALUE to Integer.MAX_VALUE are possible.
     *
     * @param name Name of the argument; forms the key to the argument.
     * @param value Initial and default value of the argument.
     * @param usage The usage string for this argument, it is displayed in the help text.
     * @param mandatory Type of assignment: mandatory or optional.
     */
    public IntArg(String  name, int value,String usage,boolean mandatory) {
        // The extremes are printed as MIN_VALUE and MAX_VALUE in getUsage.
        init(name, value, Integer.MIN_VALUE, Integer.MAX_VALUE,usage, mandatory);
    }

    private void init(String  name, int value, int min, int max,String usage,boolean mandatory) {
        setName(name);
        setUsage(usage);

        mandatory_ = mandatory;
        defaultValue_=value;
        value_ = defaultValue_;
        min_ = min;
        max_ = max;
    }

    public int parse(String[] argv,int pos) throws ArgumentException {

        // No token is left for the value. An optional argument returns pos unchanged, keeps its
        // default and stays unparsed.
        if ( pos > (argv.length-1) ) {
            if (mandatory_) {
                // argv[pos-1] is the token before the missing value, normally the switch.
                throw new ArgumentException ("Argument missing after: "+argv[pos-1]);
            } else {
                return pos;
            }
        }

        int i = 0;
        try {
            // parseInt accepts a sign but rejects blanks, decimals and out-of-range text such as
            // "2147483648".
            i = Integer.parseInt(argv[pos]);
        } catch (NumberFormatException e) {
            // An optional argument consumes and drops a non-numeric token. Its value stays at the
            // default and it is not marked parsed.
            if (mandatory_) {
                throw new ArgumentException ("Invalid argument, int expected: "+argv[pos]);
            } else {
                pos ++;
                return pos;
            }
        }

        setParsed();
        // min_ and max_ are not enforced; any int is accepted.
        value_=i;
        pos ++;
        return pos;
    }

    /**
    * Sets the current value of the argument.
    *
    * @param value The value to be set.
    */
    public void setValue(int value) {
        value_=value;
    }

    /**
    * Retrieves the current value of the argument.
    *
    * @return The current integer-value of the argument.
    */
    public int getValue() {
        return value_;
    }

    /**
    * Sets the default value shown in the usage text.
    * The default value is not limited to be between min and max.
    * @param defaultValue The value that serves as the default.
    */
    public void setDefault(int defaultValue) {
        // Affects only getDefault and the usage text; the current value is untouched.
        defaultValue_=defaultValue;
    }

    public int getDefault() {
        return defaultValue_;
    }

    public String toString() {
        return  Integer.toString(value_);
    }

    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Usage "Port" with min 1, max MAX_VALUE and default 80 gives "Port (Initvalues: type=int
     * min=1 max=MAX_VALUE default=80)".
     */
    public String getUsage() {
        String ret = super.getUsage();
        String defaultstr="";
        ret += " (Initvalues: type=int min=";
        if (min_ == Integer.MIN_VALUE) {
            ret+= "MIN_VALUE";
        } else {
            ret += min_;
        }
        ret += " max=";

        if (max_ == Integer.MAX_VALUE) {
            ret+= "MAX_VALUE";
        } else {
            ret += max_;
        }
        if (defaultValue_ == Integer.MAX_VALUE) {
            defaultstr = "MAX_VALUE";
        } else if (defaultValue_ == Integer.MIN_VALUE) {
            defaultstr = "MIN_VALUE";
        } else {
            defaultstr = "" + defaultValue_;
        }
        ret += " default="+defaultstr+")";
        return ret;
    }

    private int value_ = 0;
    private int defaultValue_ = 0;
    private int min_ = Integer.MIN_VALUE;
    private int max_ = Integer.MAX_VALUE;
    private boolean mandatory_=false;

}
