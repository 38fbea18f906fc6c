package ch.ralleren.util.arg;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Facade to handle parsing and building of command-line switches.
* Instances of this class might be constructed by providing the argument vector in the constructor.
* Be aware that parsing of the vector might throw an ArgumentException if parsing fails.
* Therefore you should enclose the creation of the instance in a try-catch construction.
* Be aware that you have to register configurators with addArgConfigurator before
* the argument vector is parsed, e.g.:
* ArgFacade.addArgConfigurator( new TestConfig());
*
* ArgFacade myFacade = new ArgFacade(argv);
*
* This class is just a facade for the MainArguments
* class to make the usage of the library more transparent.
* The ArgFacade class can also print usage
* and synopsis information in the style of a unix man page.
*/

public class ArgFacade {


  /// creates an ArgFacade without parsing ..
  public ArgFacade() {
        // mainArgs_ is static, so every facade instance shares the same MainArguments and
        // configurators. Only the help converter belongs to each instance.
        mainArgs_ = MainArguments.getMainArgs();
  }

  /**
  * Creates an instance of ArgFacade and parses the array inside the contructor. Be aware that an
  * exception might be thrown during parsing.
  * @param argv The argument vector that should be parsed.
  * @exception ArgumentException Thrown if an error during parsing occurs.
  */
  public ArgFacade(String[] argv) throws ArgumentException {
        mainArgs_ = MainArguments.getMainArgs();
        parseArgv(argv);
  }

  /**
   * Configurators must be registered before this call; otherwise analyzeConfigurators throws.
   */
  public static void parseArgv(String[] argv) throws ArgumentException {
        argv_ = argv;
        analyzeConfigurators();
  }

  /**
  * Starts parsing of command-line switches.
  *
  * @param argStr The string containing all switches seperated by blanks (' ') like it is
  * delivered by command-line.
  */
  public static void parseArgv(String argStr) throws ArgumentException {
        // Splits on StringTokenizer's default whitespace with no quoting, so "a 'b c'" gives three
        // tokens. An empty string gives an empty argv.
        StringTokenizer tk = new StringTokenizer(argStr);
        int nrOfTokens = tk.countTokens();
        argv_ = new String [nrOfTokens];
        int counter = 0;

        while (tk.hasMoreTokens()) {
            argv_[counter] = tk.nextToken();
            counter ++;
        }

        analyzeConfigurators();
  }

  /**
  * Adds an ArgConfig to the facade. To boot the facade the configurator
  * is registered.
  *
  * @param conf The configurator that should be installed.
  */
  public static void addArgConfigurator(ArgConfig conf) {
       // Created lazily. clear() sets it back to null, so configurators must be added again before
       // the next parse.
       if (configurators_ == null) {
            configurators_ = new Vector(5,2);
       }
       configurators_.addElement(conf);
  }

  /**
  * Clears the main arguments and removes all registered configurators.
  */
  public static void clear() {
      // Stays null until some facade has been constructed.
      if (mainArgs_ != null) {
          mainArgs_.clear();
      }
      if (configurators_ != null) {
         configurators_.removeAllElements();
         configurators_ = null;
      }
  }


  /**
  * Clears the facade and closes the main arguments.
  */
  public static void close () {
      // clear() runs first so the configurators are dropped before MainArguments is closed.
      clear();
      MainArguments.close();
  }

  /**
  * Builds the help text from the argument hierarchy.
  *
  * @param maxCharsPerLine The maximum number of characters per line that can be displayed in the target output.
  * For printing to System.out 80 characters is a good choice ...
  * @see ch.ralleren.util.arg.HelpConverter
  */
  private void buildHelp(int maxCharsPerLine) {

        Argument arg = null;
        int synopsisLengthMax = 0;
        int actualLength  = 0;
        Enumeration args = null;

        // The converter accumulates text, so it is reset on every call; otherwise a second print
        // would repeat the output. setLineMax must follow the reset, which restores lineMax_ to
        // 79.
        helpConverter_.resetConverter();
        helpConverter_.setLineMax(maxCharsPerLine);

        // find the maximum space needed for the name of the longest element ...
        args = mainArgs_.getArguments();
        while (args.hasMoreElements()) {
            arg = (Argument)args.nextElement();
            actualLength = (arg.getSynopsis()).length();
            if (actualLength > synopsisLengthMax) {
                synopsisLengthMax = actualLength;
            }
        }
        args = null;

        // set up the converter and start converting ...
        helpConverter_.setSynopsisLength(synopsisLengthMax);

        args = mainArgs_.getArguments();
        while (args.hasMoreElements()) {
            arg = (Argument)args.nextElement();
            arg.buildHelp(helpConverter_);
        }
        args = null;

  }

  /**
  * Converts and prints the synopsis information of the ArgContainers into the given
  * PrintStream.
  *
  * @param output The PrintStream to display the synopis in.
  * @param maxCharsPerLine The maximum number of characters per line that can be displayed in the target output.
  * For printing to System.out 80 characters is a good choice ...
  * @see ch.ralleren.util.arg.HelpConverter
  */
  public void printSynopsis(PrintStream output, int maxCharsPerLine) {
        // Each print call rebuilds the whole help from all arguments.
        buildHelp(maxCharsPerLine);
        output.println((helpConverter_.getSynopsis()));
  }

  /**
  * Converts and prints the usage information of the ArgContainers into the given
  * PrintStream.
  * @param output The PrintStream to display the synopis in.
  * @param maxCharsPerLine The maximum number of characters per line that can be displayed in the target output.
  * For printing to System.out 80 characters is a good choice ...
  * @see ch.ralleren.util.arg.HelpConverter
  */
  public void printUsage(PrintStream output, int maxCharsPerLine) {
        buildHelp(maxCharsPerLine);
        output.println(helpConverter_.getUsage());
  }

  /**
  * Adds an argument to the facade.
  * @param arg The argument to be added.
  */
  public void addArgument(Argument arg) throws ArgumentException {
        // Registered under the argument's bare name, not under a "root/name" path.
        mainArgs_.addArgument(arg.getName(),arg);
  }

  /**
  * Adds a shortcut for an argument.
  * It is useful to provide an argument with a long and a short name to
  * simplify parsing.
  * @param name The identifier of the argument.
  * @param shortcut The shortcut for the argument.
  */
  public void addShortcut(String name,String shortcut) throws ArgumentException {
        mainArgs_.addShortcut(name,shortcut);
  }

  /**
  * Fetches the Argument associated to the given name.
  * @param name The name of the argument.
  * @return The requested argument.
  */
  public Argument getArgument(String name) throws ArgumentException {
        return mainArgs_.getArgument(name);
  }

  /**
  * Returns an Enumeration containing all arguments.
  * @return The enumeration of the contained arguments.
  */
  public Enumeration getArguments() {
        return mainArgs_.getArguments();
  }

  /**
  * Returns an IntArg associated to the given name.
  * @param name The identifier of the IntArg.
  * @return The IntArg
  */
  public IntArg getIntArg(String name) throws ArgumentException {
        // An unknown name is reported by getArgument's exception before the type check runs.
        Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof IntArg) {
            return (IntArg)arg;
        } else {
            throw new ArgumentException(arg.toString()+" is not an IntArg!");
        }
  }

  /**
  * Returns a LongArg associated to the given name.
  * @param name The identifier of the LongArg.
  * @return The LongArg
  */
  public LongArg getLongArg(String name) throws ArgumentException {
        Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof LongArg) {
            return (LongArg)arg;
        } else {
            throw new ArgumentException(arg.toString()+" is not an LongArg!");
        }
  }

  /**
  * Returns a StringArg associated to the given name.
  * @param name The identifier of the StringArg.
  * @return The StringArg.
  */
  public StringArg getStringArg(String name) throws ArgumentException {
       Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof StringArg) {
            return (StringArg) arg;
        } else {
            throw new ArgumentException(arg.toString()+" is not an StringArg!");
        }
  }

  /**
  * Returns a FlagArg associated to the given name.
  * @param name The identifier of the FlagArg.
  * @return The FlagArg
  */
  public FlagArg getFlagArg(String name) throws ArgumentException {
        Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof FlagArg) {
            return (FlagArg)arg;
        } else {
            throw new ArgumentException(arg.toString()+" is not an FlagArg!");
        }
  }

  /**
  * Retrives the status of parsing an arguments.
  * @param name The identifier of the argument checked.
  * @return Returns true if the argument was successfully parsed.
  */
  public boolean isParsed(String name) throws ArgumentException {
        return mainArgs_.getArgument(name).isParsed();
  }

  /**
  * Checks whether the given FlagArg or ArgContainer was set.
  *
  * @param: name The identifier of the FlagArg or ArgContainer
  * @return: Returns true if the flag was set.
  */
  public boolean isFlag(String name) throws ArgumentException {
        // For a container, "set" means its own switch was parsed.
        Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof FlagArg) {
            return ((FlagArg)arg).isSet();
        } else if (arg instanceof ArgContainer) {
            return ((ArgContainer)arg).isParsed();
        } else {
            throw new ArgumentException(name+" is not a FlagArg or ArgContainer!");
        }
  }

  /**
  * Returns an enumeration of the values parsed into the ListArg of the given name.
  * @param name The identifier of the ListArg.
  * @return The enumeration of the list values.
  */
  public Enumeration getListArgs(String name) throws ArgumentException {
      Argument arg = mainArgs_.getArgument(name);
      if (arg instanceof ListArg) {
          return ((ListArg)arg).getListEnum();
      } else {
          throw new ArgumentException(name+" is not a ListArg!");
      }
  }

  /**
  * Returns the default value stored in a list argument as string.
  * @param name The identifier of the ListArg.
  * @return The default value.
  */
  public String getDefaultListValue(String name) throws ArgumentException {
        Argument arg = mainArgs_.getArgument(name);
        if (arg instanceof ListArg) {
            return ((ListArg)arg).getDefaultValue();
        } else {
            throw new ArgumentException(name+" is not a ListArg!");
        }
  }

  private static void analyzeConfigurators() throws ArgumentException {
        // Configurators receive a fresh facade, but it works on the same static state.
        ArgFacade facade = new ArgFacade();
        Enumeration confEnum = null;
        ArgConfig conf = null;

        // Order matters: every initArg runs first, then the hashtable is built, then argv is
        // parsed, and only then does checkArg run. This way checks see parsed values.
        if ((configurators_ != null) && (configurators_.size() > 0)) {
            confEnum =  configurators_.elements();

            while (confEnum.hasMoreElements()) {
                conf = (ArgConfig)confEnum.nextElement();
                conf.initArg(facade);
            }
            mainArgs_.updateArgHashtable();
            mainArgs_.parse(argv_);
            facade.checkArguments();

        } else {
            // Thrown when no configurator is registered; argv_ itself is not checked here.
            throw new ArgumentException("argv_ or Argument Configurator not set.");
        }
  }

  private void checkArguments() throws ArgumentException {
        ArgConfig conf = null;
        Enumeration confEnum =  configurators_.elements();

        while (confEnum.hasMoreElements()) {
            conf = (ArgConfig)confEnum.nextElement();
            conf.checkArg(this);
        }
  }

  /**
   * Per instance, unlike the static parsing state below.
   */
  private UsageConverter helpConverter_ = new HelpConverter();

  private static MainArguments mainArgs_ = null;
  private static Vector configurators_ = null;
  private static String[] argv_ = null;

}
