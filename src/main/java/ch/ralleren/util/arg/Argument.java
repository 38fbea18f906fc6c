package ch.ralleren.util.arg;

/**
 * Arguments form a tree in which containers parse their children in order. Each parse returns the
 * index at which the next argument starts.
 */
public interface Argument {

   public Argument get(int pos) throws ArgumentException;

   /**
    * Returns the usage text of the argument. Usage texts are used to produce usage information
    * in the style of unix man pages.
    * @return The usage text of the argument.
    */
    public String getUsage();

   /**
    * Returns a string containing all formated information of the synopsis of
    * an argument.
    * @return A string containing synopsis information.
    */
    public String getSynopsis();

   /**
    * Generates usage text for this argument.
    * The converter is responsible for the outside representation of the Information.
    * @param converter The converter class responsible for the proper conversion of the argument's name and usage text.
    */
    public void buildHelp( UsageConverter converter);

   /**
    * Implementors of this interface are required to provide a parse method met requirements of their situation.
    * @param argv The array of options.
    * @param pos The position of this (start) fild in the array of options.
    * @return The position of the next parameter in the array.
    */
    public int parse(String[] argv,int pos) throws ArgumentException;


   /**
    * Returns the name which forms the key to the argument.
    * @return The argument name
    */
    public String  getName();

    /**
    * Sets the name of the argument. The name forms the key to the argument.
    * @param name The argument name which forms the key to the argument.
    */
    public void  setName(String name);

   /**
    * This method indicates wether the argument was parsed.
    * @return True if the argument was parsed succesfully.
    */
    public boolean isParsed();

    /**
    * Sets the parsed flag for the argument which keeps its status.
    */
    public void setParsed();

  /**
   * Clears the contents of the argument.
   */
   public void clear();

  /**
   * Registers the argument in the main argument hashtable below the given root.
   *
   */
   public void updateArgHashtable(String root);

}
