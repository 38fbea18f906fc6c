package ch.ralleren.ibus.util;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A class with some useful services<br>
 * Contains important variables depending on operating system and
 * its environment.
 */
public class InetHelper {

 /**
  * First address of the private multicast address range.
  */
  public final static int ADDR_FIRST_PRIVATE = -536870400;

 /**
  * Last address of the private multicast address range.
  */
  public final static int ADDR_LAST_PRIVATE = -536869633;

 /**
  * First address of the public multicast address range.
  */
  public final static int ADDR_FIRST_PUBLIC = -536869632;

 /**
  * Last address of the public multicast address range.
  */
  public final static int ADDR_LAST_PUBLIC = -528482305;

 /**
  * Wildcard IP address.
  */
  public final static String ANY_ADDRESS = "0.0.0.0";

 /**
  * Default address port.
  */
  public final static int DEFAULT_ADDR_PORT = 8733;

 /**
  * Local host address.
  */
  private static String hostAddress_;

 /**
  * Local host name
  */
  private static String hostName_;

 /**
  * Port to be used when a host is specified without a port.
  */
  static int defaultPort_ = DEFAULT_ADDR_PORT;

 /**
  * Trace log for this class.
  */
  public final static Log log_ = Log.getLog( "InetHelper" );

 /**
  * Initializes the class.
  */
  static {
    // Runs once at class load, in this order: the port, then the address, then the host name,
    // which falls back to the address.
    String str;
    // An empty value is reported. A non-numeric one throws NumberFormatException here and fails
    // class initialization.
    if ( (str = Config.getConfig().getString( "ibus.addr.port" ) ) != null ){
      if ( str.equals( "" ) )  log_.panic( "static: malformed ibus.addr.port property" );
      else  defaultPort_ = new Integer( str ).intValue();
    }

    // A configured address takes precedence over the local lookup and is used as given.
    if ( (str = Config.getConfig().getString( "ibus.addr.ip" ) ) != null ){
      if ( str.equals( "" ) ) log_.panic( "static: malformed ibus.addr.ip property" );
      else hostAddress_ = str;
    }else{
      try{
        hostAddress_ = InetAddress.getLocalHost().getHostAddress();
      }catch( UnknownHostException ue ){
        log_.panic(
          "InetAddress.getLocalHost().getHostAddress(): " +
          ue +
          " (You can assign a localhost address using -D" +
          "ibus.addr.ip" + "=IPaddress" );
      }
    }

    try{
      hostName_ = InetAddress.getLocalHost().getHostName();
    }catch( UnknownHostException ue ){
      log_.warn( "InetAddress.getLocalHost().getHostName() failed: " + ue );
      // This may still be null if the address lookup above also failed and panic returned.
      hostName_ = hostAddress_;
    }
  }


 /**
  * Returns the local host name.
  *
  * @return The host name
  */
  public static String getHostName(){
    return hostName_;
  }

 /**
  * Resolve the host name for a given host IP address.
  *
  * @param address Address to resolve
  *
  * @return The host name if resolved, else the IP address in string format
  */
  public static String getHostName( String address ){
    String host;
    try{
      // Unresolvable input comes back unchanged, so callers cannot tell a name from a failed
      // lookup.
      host = InetAddress.getByName( address ).getHostName();
    }catch( UnknownHostException e ){
      host = address;
    }

    return host;
  }

 /**
  * Resolve the IP address for a given host name.
  *
  * @param hostName Name of host.
  *
  * @return IP address of given host name, or the host name if it cannot be resolved.
  */
  public static String getHostAddress( String hostName ){
    String host;
    try{
      host = InetAddress.getByName( hostName ).getHostAddress();
    }catch( UnknownHostException e ){
      host = hostName;
    }

    return host;
  }

 /**
  * Method getHostAddress
  *
  * @return the host address as a String
  */
  public static String getHostAddress(){
    return hostAddress_;
  }

 /**
  * Returns the default port. Note that you can set the default port of
  * the IBus by setting the following property on the JVM:
  *
  * <code>ibus.addr.port</code>. Example: <code>-Dibus.addr.port=3333</code>
  *
  * @return The default port
  */
  public static int getDefaultPort(){
    return defaultPort_;
  }

 /**
  * @param address Address or host name to check
  *
  * @return true if the specified address is a multicast address
  */
  public static boolean isMulticastAddress( String address ){
    InetAddress addr;
    try{
      // Any failure, not just an unknown host, yields false.
      addr = InetAddress.getByName( address );
    }catch( Exception e ){
      InetHelper.log_.warn( "isMulticastAddress: " + e + ": " + address );
      return false;
    }

    return addr.isMulticastAddress();

  }


 /**
  * Creates a public multicast address from the given hash value.
  *
  * @param hashCode Hash code for the address to create
  *
  * @return A multicast address
  */
  public static String createPublicMcast( int hashCode ){
    // The private and public ranges are adjacent. numAddr here is 8387327, and 767 for the private
    // range.
    return createMcast( hashCode, ADDR_LAST_PUBLIC - ADDR_FIRST_PUBLIC, ADDR_FIRST_PUBLIC );
  }


 /**
  * Creates a public multicast string from the given string.
  *
  * @param name Name to use for the multicast address
  *
  * @return A multicast address
  */
  public static String createPublicMcast( String name ){

    String area = ChannelURL.getURLArea();
    log_.info( "createPublicMcast: URL area: ", area );
    // Prefixing the URL area makes the hash, and so the address, depend on the area as well as the
    // name.
    String fullStr = area + name;

    return createMcast( ChannelURL.computeHashCode( fullStr.toCharArray() ),
                        ADDR_LAST_PUBLIC - ADDR_FIRST_PUBLIC, ADDR_FIRST_PUBLIC );
  }

 /**
  * Creates a private multicast address from the given hash value.
  *
  * @param hashCode Hash code for the address to create
  *
  * @return A multicast address
  */
  public static String createPrivateMcast( int hashCode ){
    return createMcast( hashCode,
                        ADDR_LAST_PRIVATE - ADDR_FIRST_PRIVATE,
                        ADDR_FIRST_PRIVATE );
  }

 /**
  * Creates a private multicast string from the given string.
  *
  * @param name Name to use for the multicast address
  *
  * @return A multicast address
  */
  public static String createPrivateMcast( String name ){

    String area = ChannelURL.getURLArea();
    log_.info( "createPrivateMcast: URL area: ", area );
    String fullStr = area + name;

    return createMcast( ChannelURL.computeHashCode( fullStr.toCharArray() ),
                        ADDR_LAST_PRIVATE - ADDR_FIRST_PRIVATE,
                        ADDR_FIRST_PRIVATE );
  }


 /**
  * Formats the specified IP address.
  *
  * @param addr IPv4 address packed into an int, most significant byte first
  *
  * @return the formatted address as a String
  */
  public static String addrToString( int addr ){

    StringBuffer sb = new StringBuffer();

    sb.append( (addr>>>24) & 0xff );
    sb.append( '.' );
    sb.append( (addr>>>16) & 0xff );
    sb.append( '.' );
    sb.append( (addr>>>8) & 0xff );
    sb.append( '.' );
    sb.append( (addr>>>0) & 0xff );

    return sb.toString();
  }


 /**
  * Parses the specified port string. The specified string may be
  * <code>null</code> to use the default port.
  *
  * @param str Port to parse
  *
  * @return the port number
  */
  public static int getPort( String str ){
    // Only null selects the default; an empty or non-numeric string throws NumberFormatException.
    return str == null ? defaultPort_ : new Integer( str ).intValue();
  }


 /**
  * Creates an mcast address describing an mcast interface.
  *
  * @param hashCode Hash code for the address to create
  * @param numAddr How many addresses can be generated?
  * @param first First address
  *
  * @return A multicast address
  */
  private static String createMcast( int hashCode, int numAddr, int first ){
    // Example with numAddr 767: hashCode -6 becomes -5, then 5, giving first + 5. hashCode 1000
    // gives first + 1001 % 767 = first + 234.
    hashCode ++;
    if ( hashCode < 0 ) hashCode = 0 - hashCode ;
    // For a non-negative hashCode the offset runs from 0 to numAddr - 1.
    int addr = first + (int)( ( hashCode & 0xffffffffL ) % numAddr );
    log_.info( "createMcast: first=" + first + ", result=" + addr );
    return addrToString( addr );

  }


}
