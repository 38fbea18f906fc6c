package ch.ralleren.ibus.util;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;

/**
 * This class helps to format <code>ChannelURL</code> instances
 * according to the tibrv topic definition:
 *
 * <br><code>/&lt;$(service)&gt;/&lt;$(version)&gt;&lt;$(subtopic)&gt;</code>
 *
 * <br>For example:
 * <pre>
 * // to send a message to newsradio.USA
 * ChannelURL cu = ChannelURLHelper.create( "rv://", "myAddr", "eth0", "newsradio", "1.0", ".USA" );
 * ... // send message to channel "cu"
 *
 * // receive messages dedicated to the city "Chicago"
 * ChannelURL cu = ChannelURLHelper.create( "rv://", "myAddr", "eth0", "weather", "1.2", ".*.Chicago" );
 * ... // wait for messages on channel "cu"
 *
 * // receive messages from anywhere
 * ChannelURL cu = ChannelURLHelper.create( "rv://", "myAddr", "eth0", ".*.*" );
 * ... // wait for messages on channel "cu"
 * </pre>
 *
 */
public class ChannelURLHelper {


 /**
  * Trace log for this class.
  */
  public static final Log log_ = Log.getLog( "ChannelURLHelper" );


 /**
  * Creates a channel url out of the specified arguments.
  *
  * @param qos The QOS to use
  * @param addr The adresse to use
  * @param addrParam The address parameter
  * @param topic Topic for this channel
  *
  * @return the created channel url
  */
  public static ChannelURL create( String qos, String addr, String addrParam, String topic ){

    ChannelURL ret = null;
    try{
      ret = new ChannelURL( ChannelURL.concatParts( qos, addr, addrParam, topic ) );
    }catch( MalformedURLException e ){
      // If panic returns, null is returned, and callers must check for it.
      log_.panic( "create failed: ", e );
    }

    return ret;
  }

 /**
  * Creates a channel url out of the specified arguments.
  *
  * @param qos The QOS to use
  * @param addr The adresse to use
  * @param addrParam The address parameter
  * @param service Description of service
  * @param version Description of version
  * @param subtopic Description of the sub-topic
  *
  * @return Created channel url (topic)
  */
  public static ChannelURL create( String qos, String addr,
                                          String addrParam, String service,
                                          String version, String subtopic ){

    return create( qos, addr, addrParam, formatTopic( service, version, subtopic ) );
  }

 /**
  * Creates a topic out of the specified strings.
  *
  * @param service Description of service
  * @param version Description of version
  * @param subtopic Description of the sub-topic
  *
  * @return Formatted topic
  */
  protected static String formatTopic( String service, String version, String subtopic ){

    // If panic returns, formatting goes on and StringBuffer writes the text "null" for the missing
    // part.
    if ( service == null ) log_.panic( "create: service is null" );
    if ( version == null ) log_.panic( "create: version is null" );
    if ( subtopic == null ) log_.panic( "create: subtopic is null" );

    StringBuffer buf = new StringBuffer();
    // ("newsradio", "1.0", ".USA") gives "/<newsradio>/<1.0>.USA". The subtopic is appended with
    // no separator, so it must carry its own leading dot.
    buf.append( "/<" ).append( service ).append( ">/<" ).append( version ).append( ">" );
    buf.append( subtopic );

    return buf.toString();
  }
}
