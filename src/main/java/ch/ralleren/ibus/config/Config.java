/*
 * Defines the iBus configuration keys, each paired with a default where null means no default, and
 * gathers the pairs into DEFAULTS for loading into a Properties table. It also fixes the library
 * version, which it returns whole or parses into numbers. The serialization stream header size is
 * measured once when the class loads. A process-wide application name sits behind class-level
 * locking. All state is static, so no call order is needed.
 */
package ch.ralleren.ibus.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Config
{
  
  /**
   * Each KEY_ constant is a property name and the VAL_ after it is its default; a null VAL_ leaves
   * the key unset, because null values are skipped when DEFAULTS is copied into properties.
   */
  public static final String      KEY_IBUS_VERSION          = "ibus.version";
  public static final String      VAL_IBUS_VERSION          = null;
  public static final String      KEY_IBUS_APP_NAME         = "ibus.app.name";
  public static final String      VAL_IBUS_APP_NAME         = null;
  public static final String      KEY_IBUS_APP_DUMPLICENSE  = "ibus.app.dumplicense";
  public static final String      VAL_IBUS_APP_DUMPLICENSE  = null;
  public static final String      KEY_IBUS_ADDR_IP          = "ibus.addr.ip";
  public static final String      VAL_IBUS_ADDR_IP          = null;
  public static final String      KEY_IBUS_ADDR_PORT        = "ibus.addr.port";
  public static final String      VAL_IBUS_ADDR_PORT        = "8733";
  public static final String      KEY_IBUS_LOG              = "ibus.log";
  public static final String      VAL_IBUS_LOG              = null;
  public static final String      KEY_IBUS_LOG_LEVEL        = "ibus.log.level";
  public static final String      VAL_IBUS_LOG_LEVEL        = "NOTE";
  public static final String      KEY_IBUS_LOG_FILTER       = "ibus.log.filter";
  public static final String      VAL_IBUS_LOG_FILTER       = null;
  public static final String      KEY_IBUS_LOG_STACKTRACE   = "ibus.log.tracelevel";
  public static final String      VAL_IBUS_LOG_STACKTRACE   = "WARN";
  public static final String      KEY_IBUS_LOG_FILE         = "ibus.log.file";
  public static final String      VAL_IBUS_LOG_FILE         = null;
  public static final String      KEY_IBUS_LOG_FILE_APPEND  = "ibus.log.file.append";
  public static final String      VAL_IBUS_LOG_FILE_APPEND  = null;
  public static final String      KEY_IBUS_LOG_DATEFORMAT   = "ibus.log.dateformat";
  public static final String      VAL_IBUS_LOG_DATEFORMAT   = "dd.MM.yyyy HH:mm:ss.SS";
  public static final String      KEY_IBUS_LOG_CHANNEL      = "ibus.log.channel";
  public static final String      VAL_IBUS_LOG_CHANNEL      = null;
  public static final String      KEY_IBUS_LOG_PERF         = "ibus.log.perf";
  public static final String      VAL_IBUS_LOG_PERF         = null;
  public static final String      KEY_IBUS_LOG_STDERR       = "ibus.log.stderr";
  public static final String      VAL_IBUS_LOG_STDERR       = null;
  public static final String      KEY_IBUS_LOG_HOSTNAME     = "ibus.log.loghostname";
  public static final String      VAL_IBUS_LOG_HOSTNAME     = null;
  public static final String      KEY_IBUS_QOS_ALIAS        = "ibus.qos.alias";
  public static final String      VAL_IBUS_QOS_ALIAS        = null;
  public static final String      KEY_IBUS_QOS_PACKAGE      = "ibus.qos.package";
  public static final String      VAL_IBUS_QOS_PACKAGE      = null;
  public static final String      KEY_IBUS_QOS_TCP_FACTORY  = "ibus.qos.tcp.factory";
  public static final String      VAL_IBUS_QOS_TCP_FACTORY  = "plain";
  public static final String      KEY_IBUS_QOS_TCP_PLAIN_FACTORY
                                                            = "ibus.qos.tcp.plain.factory";
  public static final String      VAL_IBUS_QOS_TCP_PLAIN_FACTORY
                                                            = "ch.ralleren.ibus.protocol.PlainSocketFactory";
  /**
   * Must keep the major.minor.patch shape, because the three number getters split it at its first
   * two dots: "4.1.2" gives 4, 1 and 2.
   */
  public static final String      IBUS_VERSION              = "4.1.2";
  /**
   * Falls back to an empty string when line.separator is absent, so concatenations never insert
   * the text "null".
   */
  public static final String      LINE_SEPARATOR            = System.getProperty("line.separator", "");
  public static final String      IBUS_COPYRIGHT            = "Copyright (C) 1999-2000 Example Vendor. All rights reserved."
      + LINE_SEPARATOR + "http://www.vendor.example";

  /**
   * Rows for InitiBusConfig.arrayToProperties, with the key at index 0 and the default at index 1;
   * a row with a null default adds nothing.
   */
  public static final String[][]  DEFAULTS                  = new String[][] {
      {KEY_IBUS_APP_NAME, VAL_IBUS_APP_NAME},
      {KEY_IBUS_APP_DUMPLICENSE, VAL_IBUS_APP_DUMPLICENSE},
      {KEY_IBUS_ADDR_IP, VAL_IBUS_ADDR_IP},
      {KEY_IBUS_ADDR_PORT, VAL_IBUS_ADDR_PORT},
      {KEY_IBUS_LOG, VAL_IBUS_LOG},
      {KEY_IBUS_LOG_LEVEL, VAL_IBUS_LOG_LEVEL},
      {KEY_IBUS_LOG_FILTER, VAL_IBUS_LOG_FILTER},
      {KEY_IBUS_LOG_FILE, VAL_IBUS_LOG_FILE},
      {KEY_IBUS_LOG_FILE_APPEND, VAL_IBUS_LOG_FILE_APPEND},
      {KEY_IBUS_LOG_CHANNEL, VAL_IBUS_LOG_CHANNEL},
      {KEY_IBUS_LOG_PERF, VAL_IBUS_LOG_PERF},
      {KEY_IBUS_LOG_STDERR, VAL_IBUS_LOG_STDERR},
      {KEY_IBUS_LOG_HOSTNAME, VAL_IBUS_LOG_HOSTNAME},
      {KEY_IBUS_LOG_DATEFORMAT, VAL_IBUS_LOG_DATEFORMAT},
      {KEY_IBUS_QOS_ALIAS, VAL_IBUS_QOS_ALIAS},
      {KEY_IBUS_QOS_PACKAGE, VAL_IBUS_QOS_PACKAGE},
      {KEY_IBUS_QOS_TCP_FACTORY, VAL_IBUS_QOS_TCP_FACTORY},
      {KEY_IBUS_QOS_TCP_PLAIN_FACTORY, VAL_IBUS_QOS_TCP_PLAIN_FACTORY},
      {KEY_IBUS_VERSION, VAL_IBUS_VERSION}};

  public static final String[]    CONFIG_DOMAIN             = new String[] {"ibus.version", "ibus.app", "ibus.addr",
      "ibus.log", "ibus.url", "ibus.qos"};
      
  protected static String appName_ = null;

  /**
   * number of bytes written to an empty ObjectOutputStream excluding any
   * payload.
   */
  public static int               OBJECT_STREAM_HDRSZ;
  static {
    // Constructing an ObjectOutputStream writes the stream header, and flush pushes out anything
    // still buffered, so the buffer size afterwards equals the header length.
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);

      oos.flush();
      OBJECT_STREAM_HDRSZ = bos.size();
    } catch (IOException e) { // Error never to occur with ByteArrayOStream.
      System.err.println("static initializer: internal error:");
      e.printStackTrace();
      // Any IOException prints its trace and ends the JVM with status 1, so the class never
      // finishes loading with the size left at zero.
      System.exit(1);
    }
  }

  //------------------
  // Version Functions
  //------------------
  public static String getVersion()
  {
    return IBUS_VERSION;
  }

  public static int getMajorVersion()
  {
    try {
      // With no dot, indexOf gives -1 and substring throws; the catch then returns 0, as it also
      // does for a non-numeric part.
      int firstDot = IBUS_VERSION.indexOf(".");
      String version = IBUS_VERSION.substring(0, firstDot);
      return Integer.parseInt(version);
    } catch (Exception e) {
      System.err.println( "Version string format error in "+IBUS_VERSION);
      return 0;
    }
  }

  public static int getMinorVersion()
  {
    try {
      int firstDot = IBUS_VERSION.indexOf(".");
      // Takes the text between the first two dots, e.g. indices 1 and 3 in "4.1.2" give "1"; fewer
      // than two dots make substring throw, so the result is 0.
      int nextDot = IBUS_VERSION.indexOf(".", firstDot+1);
      String version = IBUS_VERSION.substring(firstDot+1, nextDot);
      return Integer.parseInt(version);
    } catch (Exception e) {
      System.err.println( "Version string format error in "+IBUS_VERSION);
      return 0;
    }
  }

  public static int getPatchLevel()
  {
    try {
      int firstDot = IBUS_VERSION.indexOf(".");
      int nextDot = IBUS_VERSION.indexOf(".", firstDot + 1);
      String version = IBUS_VERSION.substring(nextDot + 1);
      return Integer.parseInt(version);
    } catch (Exception e) {
      System.err.println( "Version string format error in " + IBUS_VERSION);
      return 0;
    }
  }
  
  /**
   * Set the application name.
   */
  public static synchronized void setAppName(String appName)
  {
    // Uses the Config class lock, the same as getAppName, so a name set on one thread is seen by
    // readers on others.
    appName_ = appName;
  }

  /**
   * Return the application name.
   */
  public static synchronized String getAppName()
  {
    return appName_;
  }

}
