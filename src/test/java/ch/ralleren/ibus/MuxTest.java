/*
 * Runs the server in a child JVM started from this class's main, so the test can kill and restart
 * it, and runs the client in the test JVM. The child prints a line once startServer has returned,
 * and startServerProcess blocks on the first byte of that output before the client connects. The
 * test checks a request and reply, a push from server to client on the requesting connection, and
 * the connection signals that follow the server dying and coming back.
 */
package ch.ralleren.ibus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ralleren.ibus.config.InitiBusConfig;
import ch.ralleren.ibus.protocol.MUX;
import ch.ralleren.ibus.protocol.event.ConnectionEvent;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client-server transport of the msrv provider: a ROAMC/MUX client and a MUX(server=1)
 * server on 127.0.0.1.
 */
public class MuxTest {
    static final String SERVER_QOS = "ibus:DISPATCH:MUX(server=1)://";
    static final String CLIENT_QOS = "ibus:DISPATCH:ROAMC(connectionid=1,reconnect=1,tryinterval=200):MUX://127.0.0.1:7201";

    @BeforeClass
    public static void initConfig () {
	InitiBusConfig.initConfig ();
    }

    /** Listens on 127.0.0.1:7201/topic and answers each request, then pushes "pushed" to its client. */
    static Channel startServer (String topic) throws Exception {
	Channel channel = new Channel (new ChannelURL (SERVER_QOS + "127.0.0.1:7201" + topic));
	Hashtable properties = new Hashtable ();
	properties.put (MUX.PROP_CONNECTION, "yes");
	properties.put (MUX.PROP_STACK_MAX_MESSAGE_SIZE, Integer.valueOf (1 << 20));
	properties.put (MUX.PROP_STACK_MAX_PERCENT_JAVA_MX, Integer.valueOf (50));
	properties.put (MUX.PROP_STACK_MEMORY_THRESHOLD, Integer.valueOf (90));
	properties.put (MUX.PROP_STACK_SLEEP_INTERVAL, Integer.valueOf (10));
	properties.put (MUX.PROP_STACK_SLEEP_COUNT, Integer.valueOf (10));
	channel.setListenerProperties (properties);
	new Replyer (channel).addRequestListener (new RequestListener () {
	    public void handleRequestEvent (RequestEvent event) {
		try {
		    event.getReplyPort ().reply ("re:" + event.getObject ());
		    // the sender is ibus:MUX://<connection>/client: push back on that connection
		    new Publisher (new Channel (new ChannelURL (
			SERVER_QOS + event.getSender ().getAddress () + "/mux/toclient"))).publish ("pushed");
		} catch (Exception e) {
		    throw new RuntimeException (e);
		}
	    }
	});
	return channel;
    }

    /** The server as a process of its own, so that it can go away. */
    public static void main (String[] args) throws Exception {
	InitiBusConfig.initConfig ();
	startServer ("/mux/toserver");
	System.out.println ("started");
	// Keeps main from returning, so the process stays up until the test destroys it.
	Thread.sleep (Long.MAX_VALUE);
    }

    static Process startServerProcess () throws Exception {
	Process server = new ProcessBuilder (ProcessHandle.current ().info ().command ().get (),
	    "-cp", System.getProperty ("java.class.path"), MuxTest.class.getName ())
	    .redirectError (ProcessBuilder.Redirect.INHERIT).start ();
	// Blocks until the child writes the first byte of its start line; the rest of its stdout is
	// never read.
	server.getInputStream ().read ();
	return server;
    }

    @Test
    public void requestPushAndReconnectSignals () throws Exception {
	Process server = startServerProcess ();

	final Vector signals = new Vector ();
	// The push subscription and the request channel share the client qos, host and port, and
	// differ only in topic.
	IBusJobsTest.Collector pushed = IBusJobsTest.subscribe (CLIENT_QOS + "/mux/toclient");
	Channel toServer = new Channel (new ChannelURL (CLIENT_QOS + "/mux/toserver"));
	// Records only ConnectionEvent signals, as their integer codes. The Vector is synchronized, so
	// the listener and the polling loops can share it.
	toServer.getProtocolStack ().registerSignalListener (new SignalListener () {
	    public void handleSignalEvent (SignalEvent event) {
		if (event.getObject () instanceof ConnectionEvent)
		    signals.addElement (Integer.valueOf (((ConnectionEvent) event.getObject ()).getSignal ()));
	    }
	});
	Requester requester = new Requester (toServer);

	Vector responses = requester.request ("q1");
	assertEquals (1, responses.size ());
	assertEquals ("re:q1", ((Response) responses.elementAt (0)).getObject ());
	assertEquals ("pushed", pushed.await (1, 10000).firstElement ());

	// the server goes away: the client is told, and once the server is back it reconnects
	server.destroy ();
	server.waitFor ();
	long end = System.currentTimeMillis () + 10000;
	// Polls up to ten seconds for signal 3 after the server dies, then, once a fresh server
	// process starts, for signal 2. A second request must then succeed on the same Requester.
	while (!signals.contains (Integer.valueOf (3)) && System.currentTimeMillis () < end)
	    Thread.sleep (100);
	assertTrue (signals.toString (), signals.contains (Integer.valueOf (3)));

	server = startServerProcess ();
	end = System.currentTimeMillis () + 10000;
	while (!signals.contains (Integer.valueOf (2)) && System.currentTimeMillis () < end)
	    Thread.sleep (100);
	assertTrue (signals.toString (), signals.contains (Integer.valueOf (2)));
	responses = requester.request ("q2");
	assertEquals ("re:q2", ((Response) responses.elementAt (0)).getObject ());
	server.destroy ();
    }
}
