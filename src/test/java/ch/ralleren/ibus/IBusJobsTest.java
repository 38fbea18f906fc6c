/*
 * Runs end-to-end scenarios through the public API: publish/subscribe, request/reply, TCP
 * streaming, compression, membership and loss repair. Each subscriber registers a Collector;
 * listener callbacks fill it, and the test thread waits on it with a deadline. Several tests give
 * the subscriber a named protocol stack and subscribe through name(...), while the publisher uses
 * an alias or a bare URL on the same address. All waits are bounded, so a missing message fails an
 * assertion instead of hanging.
 */
package ch.ralleren.ibus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ralleren.ibus.config.InitiBusConfig;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ibus jobs, each through the public API over the real protocol stacks. Multicast stacks run
 * in the test namespace (see .ci/netns/bin/java).
 */
public class IBusJobsTest {

    @BeforeClass
    public static void initConfig () {
	InitiBusConfig.initConfig ();
    }

    /** Collects what a subscriber receives. */
    static class Collector implements PublishListener {
	Vector objects_ = new Vector ();

	public synchronized void handlePublishEvent (PublishEvent event) {
	    objects_.addElement (event.getObject ());
	    notifyAll ();
	}

	/**
	 * Returns the live vector, not a copy, once count items have arrived or the timeout has
	 * passed. The 100 ms wait limits how late a missed notify is noticed. A timeout shows up as a
	 * content mismatch in the caller's assertion.
	 */
	synchronized Vector await (int count, long timeout) throws InterruptedException {
	    long end = System.currentTimeMillis () + timeout;
	    while (objects_.size () < count && System.currentTimeMillis () < end)
		wait (100);
	    return objects_;
	}
    }

    static Collector subscribe (String url) throws Exception {
	Collector collector = new Collector ();
	new Subscriber (new Channel (new ChannelURL (url))).addPublishListener (collector);
	return collector;
    }

    static String text (int length, char c) {
	char[] chars = new char [length];
	Arrays.fill (chars, c);
	return new String (chars);
    }

    /** Publishes the objects on url and checks they arrive whole and in order at the collector. */
    static void publishAndReceive (String url, Collector collector, Serializable[] objects) throws Exception {
	Publisher publisher = new Publisher (new Channel (new ChannelURL (url)));
	for (int i = 0; i < objects.length; i++)
	    publisher.publish (objects[i]);
	// List equality checks count, order and each object's equals, so a truncated or reordered
	// large string fails here.
	assertEquals (Arrays.asList (objects), collector.await (objects.length, 20000));
    }

    static void replyWith (String url, final String prefix) throws Exception {
	new Replyer (new Channel (new ChannelURL (url))).addRequestListener (new RequestListener () {
	    public void handleRequestEvent (RequestEvent event) {
		try {
		    event.getReplyPort ().reply (prefix + event.getObject ());
		} catch (BaseException e) {
		    throw new RuntimeException (e);
		}
	    }
	});
    }

    @Test
    public void inProcessPublishSubscribe () throws Exception {
	String url = "ibus:alias(loopback-mbus)://localhost/jobs/inprocess";
	publishAndReceive (url, subscribe (url), new Serializable[] {"one", Integer.valueOf (2), "three"});

	// the README's example as a program of its own, here on the TCP stack
	String readme = new String (Files.readAllBytes (Paths.get ("README.md")));
	// Adding 7, the length of the opening fence marker, starts the substring just after it; it
	// ends at the next fence.
	int start = readme.indexOf ("```java") + 7;
	File folder = Files.createTempDirectory ("example").toFile (), example = new File (folder, "Example.java");
	folder.deleteOnExit ();
	example.deleteOnExit ();
	Files.write (example.toPath (), readme.substring (start, readme.indexOf ("```", start))
		     .replace ("alias(loopback-mbus)://localhost", "alias(streaming)://127.0.0.1:7106").getBytes ());
	// Runs the current JVM's executable, with the test class path, on the single source file in
	// source-file mode. Merged stdout and stderr become the assertion messages.
	Process p = new ProcessBuilder (ProcessHandle.current ().info ().command ().get (), "-cp",
	    System.getProperty ("java.class.path"), example.getPath ()).redirectErrorStream (true).start ();
	String out = new String (p.getInputStream ().readAllBytes ());
	assertEquals (out, 0, p.waitFor ());
	assertTrue (out, out.contains ("received hello"));
    }

    @Test
    public void requestReply () throws Exception {
	// The same Replyer and Requester pair is checked over a loopback stack and a pull stack. Each
	// answer must be the prefix plus the request.
	String[] urls = {"ibus:alias(loopback)://localhost/jobs/request", "ibus:alias(reliable-pull)://239.7.7.1:7101/jobs/request"};
	for (int i = 0; i < urls.length; i++) {
	    replyWith (urls[i], "re:");
	    Vector responses = new Requester (new Channel (new ChannelURL (urls[i]))).request ("q" + i);
	    assertEquals (urls[i], 1, responses.size ());
	    assertEquals ("re:q" + i, ((Response) responses.elementAt (0)).getObject ());
	}

	// nobody answers: the request ends empty after its timeout
	long start = System.currentTimeMillis ();
	// No Replyer listens on this topic, so the request must come back empty once the PULL timeout
	// set in the URL expires. The elapsed-time check fails if it blocks far longer.
	Vector none = new Requester (new Channel (new ChannelURL (
	    "ibus:DISPATCH:PULL(timeout=500):REACH:LOCALBUS://localhost/jobs/nobody"))).request ("q");
	assertEquals (0, none.size ());
	assertTrue (System.currentTimeMillis () - start < 5000);
    }

    @Test
    public void tcpStreaming () throws Exception {
	// The named stack must exist before subscribing through name(...). The middle message of
	// 200000 characters must arrive whole.
	ProtocolStackManager.createNamedProtocolStack ("tcpSubscriber", "alias(streaming)");
	Collector collector = subscribe ("ibus:name(tcpSubscriber)://127.0.0.1:7102/jobs/tcp");
	publishAndReceive ("ibus:alias(streaming)://127.0.0.1:7102/jobs/tcp", collector,
			   new Serializable[] {"a", text (200000, 't'), "c"});
    }

    @Test
    public void reliableMulticastWithLargeMessages () throws Exception {
	ProtocolStackManager.createNamedProtocolStack ("reliableSubscriber", "alias(reliable)");
	Collector collector = subscribe ("ibus:name(reliableSubscriber)://239.7.7.2:7103/jobs/reliable");
	// The publisher's URL gives no qos, unlike the subscriber's named reliable stack.
	publishAndReceive ("ibus://239.7.7.2:7103/jobs/reliable", collector,
			   new Serializable[] {"first", text (100000, 'r'), "last"});
    }

    @Test
    public void compression () throws Exception {
	String url = "ibus:DISPATCH:ZIP:REACH:LOCALBUS://localhost/jobs/zip";
	publishAndReceive (url, subscribe (url), new Serializable[] {text (50000, 'z')});
    }

    @Test
    public void membershipSeesListenerJoin () throws Exception {
	final Vector joined = new Vector ();
	Channel channel = new Channel (new ChannelURL ("ibus://239.7.7.3:7104/jobs/view"));
	channel.addChannelViewChangeListener (new ChannelViewChangeListener () {
	    public synchronized void handleChannelViewChangeEvent (ChannelViewChangeEvent event) {
		// Only view changes reporting at least one listener add their joined members; the test
		// thread polls joined.
		if (event.getNumListener () > 0)
		    joined.addAll (event.getMembersJoined ());
		notifyAll ();
	    }
	});
	new Publisher (channel);
	ProtocolStackManager.createNamedProtocolStack ("viewListener", "alias(reliable)");
	subscribe ("ibus:name(viewListener)://239.7.7.3:7104/jobs/view");
	long end = System.currentTimeMillis () + 20000;
	while (joined.isEmpty () && System.currentTimeMillis () < end)
	    Thread.sleep (100);
	assertTrue (joined.size () > 0);
    }

    @Test
    public void lossIsRepairedByRetransmission () throws Exception {
	// The lossy BADNET layer is only in the subscriber's named stack, between NAK and REACH; the
	// publisher uses a bare URL.
	ProtocolStackManager.createNamedProtocolStack ("lossySubscriber",
	    "DISPATCH:FRAG:FIFO:NAK(retrinterval=100):BADNET(lossrate=5,lossbatch=2):REACH:IPMCAST");
	Collector collector = subscribe ("ibus:name(lossySubscriber)://239.7.7.4:7105/jobs/loss");
	Publisher publisher = new Publisher (new Channel (new ChannelURL ("ibus://239.7.7.4:7105/jobs/loss")));
	Vector sent = new Vector ();
	for (int i = 0; i < 60; i++) {
	    sent.addElement ("m" + i);
	    publisher.publish ("m" + i);
	}
	// the stream the receiver knows of starts at the first message that reached it; from
	// there on every lost datagram is retransmitted, so nothing is missing up to the last one
	Vector received = collector.await (1, 20000);
	// If the first message to arrive is m3, first is 3. The test then waits for 57 messages and
	// expects exactly m3 through m59 in order.
	int first = sent.indexOf (received.firstElement ());
	collector.await (60 - first, 20000);
	assertTrue (first < 10);
	assertEquals (sent.subList (first, 60), received);
    }
}
