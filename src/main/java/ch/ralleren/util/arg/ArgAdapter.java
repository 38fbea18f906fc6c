package ch.ralleren.util.arg;

public abstract class ArgAdapter implements Argument {
  /**
   * Leaf arguments have no children, so positional access always fails here; ArgContainer
   * overrides this.
   */
  public Argument get(int pos) throws ArgumentException {
    throw new ArgumentException("Argument component is not an ArgContainer!");
  }

  public ArgAdapter() {
  }

  public String getName() {
    return name_;
  }

  public void setName(String name) {
    name_ = name;
  }

  public void setUsage(String usage) {
    usage_ = usage;
  }

  public String getSynopsis() {
    return name_;
  }

  public String getUsage() {
    return usage_;
  }

  /**
   * The synopsis is also passed as the name, so a subclass that overrides getSynopsis, such as
   * ListArg, shows that text in the name column too.
   */
  public void buildHelp(UsageConverter converter) {
    converter.convertArgSynopsis(getSynopsis());
    converter.convertArgName(getSynopsis());
    converter.convertArgUsage(getUsage());
  }

  public boolean isParsed() {
    return parsed_;
  }

  public void setParsed() {
    parsed_ = true;
  }

  /**
   * Implements dummy method from interface Argument; will be overridden by ArgContainers ....
   *
   */
  public void clear() {
  }


 /**
  * Registers this argument in the main argument hashtable under "root/name",
  * or under its name alone if no root is given.
  *
  */
  public void updateArgHashtable(String root) {
    // With root "net" and name "port" the key is "net/port"; with a null or empty root it is just
    // "port".
    String url = null;
    if ((root != null) && (root.length() != 0)) {
      url = root + "/" + name_;
    } else {
      url = name_;
    }
    MainArguments.getMainArgs().setArgHash(url, this);
  }

  public abstract int parse(String[] argv,int pos) throws ArgumentException;

  private boolean parsed_ = false;
  private String name_ = "";
  private String usage_ = "";

}
