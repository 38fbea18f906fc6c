package ch.ralleren.jms.tool.testkit.arg;

import java.util.Hashtable;

public class StringArg extends ArgAdapter
{
  // Possible strings for values.
  // If null every string is valid.
  Hashtable values_ = null;

  public StringArg(String name, String defaultValue,
                   String values,
                   String synopsis,
                   String usage,
                   boolean mandatory)
  {
    init(name, defaultValue, values, synopsis, usage, mandatory);
  }

  public StringArg(String name, String defaultValue,
                   String synopsis,
                   String usage,
                   boolean mandatory)
  {
    init(name, defaultValue, null, synopsis, usage, mandatory);
  }

  /**
   * Returns the first of "|", ",", ";", ":" and " " that occurs in s, checked in that order, or ""
   * if none occurs. For example, "a,b c" gives ",".
   */
  String determineSeparator(String s)
  {
    String sep = "|";
    int    pos = -1;

    pos = s.indexOf(sep);
    if (pos == -1)
    {
      sep = ","; pos = s.indexOf(sep);
    }
    if (pos == -1)
    {
      sep = ";"; pos = s.indexOf(sep);
    }
    if (pos == -1)
    {
      sep = ":"; pos = s.indexOf(sep);
    }
    if (pos == -1)
    {
      sep = " "; pos = s.indexOf(sep);
    }
    if (pos == -1)
      sep = "";

    return sep;
  }

  /**
   * A null or blank list leaves values_ null, so every string is accepted. Otherwise each piece
   * between separators becomes a key. For example, "x|y|z" gives x, y and z, and "a||b" also
   * stores "".
   */
  private void scanValues(String values)
  {
    if (values == null)
      return;

    values = values.trim();

    if (values.length() == 0)
      return;

    // Create hashtable.
    values_ = new Hashtable();

    String sep = determineSeparator(values);

    if (sep.length() > 0)
    {
      // Separate string.
      int first = -1;
      int last  =  0;

      String val = "";

      while (last >= 0)
      {
        last = values.indexOf(sep, first + 1);
        if (last >= 0)
        {
          val = values.substring(first + 1, last);
          values_.put(val, val);

          first = last;
        }
      } // while.

      // Done with finding the separators,
      // check if first is not the end of string,
      // if not, save last string value.

      if (first < values.length() - 1)
      {
        val = values.substring(first + 1, values.length());
        values_.put(val, val);
      }
    } // if
    else
    {
      values_.put(values, values);
    }

  }

  private void init(String name, String defaultValue,
                    String values,
                    String synopsis,
                    String usage,
                    boolean mandatory)
  {
    setName(name);
    setSynopsis(synopsis);
    setUsage(usage);

    mandatory_ = mandatory;

    defaultValue_ = defaultValue;
    value_ = defaultValue;

    // Distill list of strings.
    scanValues(values);
  } // init().

  /**
   * pos indexes the value token, and the return value is the index of the next unread token. At
   * the end of argv a mandatory argument reports argv[pos - 1], so pos must be at least 1 here.
   */
  public int parse(String[] argv, int pos) throws ArgumentException
  {
    if (pos > argv.length - 1)
    {
      if (mandatory_)
        throw new ArgumentException("Argument missing after: " + argv[pos - 1]);

      // No parse, not an error.
      return pos;
    }

    if (values_ != null)
    {
      // Check if string is valid.
      if (values_.get(argv[pos]) == null)
      {
        // Invalid string.
        if (mandatory_)
          throw new ArgumentException("Invalid argument value: " + argv[pos]);

        // A rejected value on an optional argument is skipped. value_ keeps its previous value and
        // the argument is not marked parsed.
        pos++;
        // Not a parsing error but not mandatory either
        // so assume the string following this option
        // was a parameter or value of something else.
        return pos;
      }
    }

    setParsed();

    value_ = argv[pos]; pos++;

    return pos;
  }

  public void setValue(String value)
  {
    value_ = value;
  }

  public String getValue()
  {
    return value_;
  }

  public void setDefault(String defaultValue)
  {
    defaultValue_ = defaultValue;
  }

  public String getDefault()
  {
    return defaultValue_;
  }

  public String toString()
  {
    return value_;
  }

  /**
   * values_ stays non-null but empty, so parse rejects every value after this.
   */
  public void clear()
  {
    if (values_ != null)
      values_.clear();
  }

  protected void finalize() throws Throwable
  {
    clear();
    super.finalize();
  }

  private String value_        = "";
  private String defaultValue_ = "";

  private String synopsis_ = "";
  private String usage_    = "";

  private boolean mandatory_ = false;

}
