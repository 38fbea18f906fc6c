/*
 * Exercises topic publish/subscribe, message selectors and no-local, every message body type,
 * temporary topics with request/reply, transactions and client acknowledgement, JNDI lookups and
 * configuration, all through IBusTopicConnectionFactory. useTestProvider runs once before the
 * tests and sets JVM-wide system properties, so every factory made later picks the mbustest
 * provider and the loopback qos alias; some tests set further properties that stay set for the
 * rest of the run. The session helper opens and starts a new connection on each call, so a test
 * that calls it twice gets a publisher and a receiver on different connections. Listener collects
 * messages delivered on the provider's thread and lets the test thread wait for a count until a
 * deadline. mbusProviderNeedsALicence runs LicenceProbe in a child JVM, so the real mbus provider
 * is chosen only there.
 */
package ch.ralleren.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.xml.tree.XmlDocument;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.InvalidSelectorException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The JMS jobs over the real mbus classes, through the test-only provider "mbustest" (the real
 * mbus provider stops at its licence check, see mbusProviderNeedsALicence).
 */
public class JmsJobsTest {
    /**
     * The qos alias that useTestProvider gives every topic as its default.
     */
    static final String LOOPBACK = "alias(loopback-mbus)";

    /**
     * JmsRulesTest calls this method as well, so both classes get the same provider and qos
     * settings before any factory is created.
     */
    @BeforeClass
    public static void useTestProvider() {
        System.setProperty("ibusjms.topicConnectionFactory.provider", "mbustest");
        // topics are in-process unless a test names another stack for one
        System.setProperty("ibusjms.topic.qos", LOOPBACK);
    }

    /**
     * Each call makes and starts a fresh connection; without start a connection would not deliver
     * to its subscribers. The connections made here are never closed.
     */
    static TopicSession session(boolean transacted, int ackMode) throws Exception {
        TopicConnection connection = new IBusTopicConnectionFactory().createTopicConnection();
        connection.start();
        return connection.createTopicSession(transacted, ackMode);
    }

    /**
     * messages_ is guarded by this object's monitor: onMessage adds under the lock and wakes any
     * thread waiting in await.
     */
    static class Listener implements MessageListener {
        Vector messages_ = new Vector();

        public synchronized void onMessage(Message message) {
            messages_.addElement(message);
            notifyAll();
        }

        /**
         * Waits in slices of at most 100 ms until count messages are in or 10 seconds have passed,
         * and returns the vector either way. A caller that then takes firstElement of an empty
         * vector gets NoSuchElementException, which fails the test.
         */
        synchronized Vector await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // wait(100) rather than wait() lets the loop re-check the deadline even when no
            // message arrives to notify it.
            while (messages_.size() < count && System.currentTimeMillis() < end)
                wait(100);
            return messages_;
        }
    }

    /**
     * A null message, which is what receive returns on a timeout, gives null, so timeouts can be
     * checked with assertNull; any non-text message throws ClassCastException.
     */
    static String text(Message m) throws Exception {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    public void topicPublishSubscribe() throws Exception {
        TopicSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        // the second topic is on the default qos, reliable multicast
        System.setProperty("ibusjms.topic.jobs.multicast.qos", "alias(reliable)");
        // The qos property for jobs.multicast is set before createTopic, so the per-topic key
        // ibusjms.topic.<name>.qos applies to that topic in place of the loopback default.
        Topic[] topics = {session.createTopic("jobs.pubsub"), session.createTopic("jobs.multicast")};
        for (int i = 0; i < topics.length; i++) {
            Listener listener = new Listener();
            session.createSubscriber(topics[i]).setMessageListener(listener);
            // Each topic gets an asynchronous listener on the publishing session and a synchronous
            // subscriber on a second connection, so delivery is checked both ways and across
            // connections.
            TopicSubscriber receiver = session(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topics[i]);
            // Only the second, reliable-multicast topic waits 3 seconds before publishing; the
            // loopback topic is published to at once after its subscribers are made.
            Thread.sleep(i == 0 ? 0 : 3000);
            session.createPublisher(topics[i]).publish(session.createTextMessage("hello " + i));
            assertEquals("hello " + i, text((Message) listener.await(1).firstElement()));
            assertEquals("hello " + i, text(receiver.receive(10000)));
        }
    }

    @Test
    public void selectorsAndNoLocal() throws Exception {
        TopicSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("jobs.selector");
        // Of the two messages published below, size 5 fails "size > 10" and size 20 passes, so big
        // gets only "size 20". local is on the same connection as the publisher and has no-local
        // set, so it gets neither message.
        TopicSubscriber big = session.createSubscriber(topic, "size > 10 AND color = 'red'", false);
        TopicSubscriber local = session.createSubscriber(topic, null, true);
        TopicSubscriber all = session.createSubscriber(topic);
        try {
            // The selector ends after the operator, so the provider must reject it when the
            // subscriber is created, not later at delivery.
            session.createSubscriber(topic, "size >", false);
            fail("invalid selector accepted");
        } catch (InvalidSelectorException e) {
            // expected
        }
        TopicPublisher publisher = session.createPublisher(topic);
        int[] sizes = {5, 20};
        for (int i = 0; i < sizes.length; i++) {
            TextMessage m = session.createTextMessage("size " + sizes[i]);
            m.setIntProperty("size", sizes[i]);
            m.setStringProperty("color", "red");
            publisher.publish(m);
        }
        assertEquals("size 20", text(big.receive(5000)));
        assertNull(big.receive(500));
        assertNull(local.receive(500));
        // all has no selector and gets both messages in publish order, so the first one it reads
        // is "size 5".
        assertEquals("size 5", text(all.receive(5000)));
    }

    @Test
    public void everyMessageTypeRoundTrips() throws Exception {
        TopicSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("jobs.types");
        // Both subscribers get their own copy of each message; second is used below to check that
        // one subscriber's reads do not move the other's position.
        TopicSubscriber subscriber = session.createSubscriber(topic);
        TopicSubscriber second = session.createSubscriber(topic);
        TopicPublisher publisher = session.createPublisher(topic);

        publisher.publish(session.createTextMessage("text"));
        BytesMessage bytes = session.createBytesMessage();
        // The body holds a 4-byte int and 3 bytes, which is the body length of 7 checked on
        // receipt.
        bytes.writeInt(42);
        bytes.writeBytes(new byte[] {1, 2, 3});
        publisher.publish(bytes);
        MapMessage map = session.createMapMessage();
        map.setString("text", "mapped");
        map.setDouble("d", 1.5);
        publisher.publish(map);
        StreamMessage stream = session.createStreamMessage();
        stream.writeString("s");
        stream.writeLong(7);
        publisher.publish(stream);
        publisher.publish(session.createObjectMessage(new Vector(java.util.Arrays.asList("o"))));
        // createXmlMessage is an IBusSession method outside the JMS interfaces, so the session is
        // cast to reach it.
        IBusXmlMessage xml = ((IBusSession) session).createXmlMessage();
        XmlDocument document = new XmlDocument();
        Element root = document.createElement("order");
        root.setAttribute("id", "7");
        document.appendChild(root);
        xml.setDocument(document);
        publisher.publish(xml);
        IBusXmlMessage validated = ((IBusSession) session).createXmlMessage();
        validated.setText("<a><b>x</b></a>", false);
        try {
            // The malformed text is rejected with a JMSException at setText, and the message keeps
            // the earlier well-formed body, which the last assertion reads back as "x".
            validated.setText("<a><b>", false);
            fail("malformed XML accepted");
        } catch (javax.jms.JMSException e) {
            // expected
        }
        publisher.publish(validated);

        // Messages arrive in publish order: text, bytes, map, stream, object, xml, then the
        // validated xml.
        assertEquals("text", text(subscriber.receive(5000)));
        BytesMessage b = (BytesMessage) subscriber.receive(5000);
        assertEquals(7, b.getBodyLength());
        assertEquals(42, b.readInt());
        byte[] three = new byte[3];
        assertEquals(3, b.readBytes(three));
        assertArrayEquals(new byte[] {1, 2, 3}, three);
        MapMessage m = (MapMessage) subscriber.receive(5000);
        assertEquals("mapped", m.getString("text"));
        assertEquals(1.5, m.getDouble("d"), 0);
        StreamMessage s = (StreamMessage) subscriber.receive(5000);
        assertEquals("s", s.readString());
        assertEquals(7, s.readLong());
        // the second subscriber's copies read their bodies from the start
        second.receive(5000);
        assertEquals(42, ((BytesMessage) second.receive(5000)).readInt());
        second.receive(5000);
        assertEquals("s", ((StreamMessage) second.receive(5000)).readString());
        // The sent Vector and the expected list compare equal because List.equals compares
        // elements in order.
        assertEquals(java.util.Arrays.asList("o"), ((ObjectMessage) subscriber.receive(5000)).getObject());
        Document received = ((IBusXmlMessage) subscriber.receive(5000)).getDocument(false);
        assertEquals("7", received.getDocumentElement().getAttribute("id"));
        assertEquals("x", ((IBusXmlMessage) subscriber.receive(5000)).getDocument(false)
                     .getDocumentElement().getTextContent());
    }

    @Test
    public void temporaryTopicAndRequestReply() throws Exception {
        final TopicSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Topic temporary = session.createTemporaryTopic();
        // The temporary topic's subscriber, and the replyer cache lookup further down, both use
        // the same temporary topic.
        TopicSubscriber subscriber = session.createSubscriber(temporary);
        session.createPublisher(temporary).publish(session.createTextMessage("temp"));
        assertEquals("temp", text(subscriber.receive(5000)));

        Topic service = session.createTopic("jobs.service");
        TopicSession replySession = session(false, Session.AUTO_ACKNOWLEDGE);
        // The replyer listens on jobs.service through its own session on a separate connection and
        // answers each request with "re:" and the request text through reply.
        IBusTopicReplyer replyer = new IBusTopicReplyer(replySession.createTopic("jobs.service"), replySession) {
            public void onRequest(Message msg) throws javax.jms.JMSException {
                reply(getSession().createTextMessage("re:" + ((TextMessage) msg).getText()));
            }
        };
        IBusTopicRequestor requestor = new IBusTopicRequestor(session, service);
        // Two requests in a row check that one requestor can be reused and pairs each reply with
        // its own request within the 10-second timeout.
        assertEquals("re:q1", text(requestor.request(session.createTextMessage("q1"), 10000)));
        assertEquals("re:q2", text(requestor.request(session.createTextMessage("q2"), 10000)));
        // a publisher dropped from the replyer's cache is closed
        TopicPublisher cached = replyer.getPublisherForTopic(temporary);
        replyer.reduceCache(-1);
        try {
            cached.publish(replySession.createTextMessage("after eviction"));
            fail("evicted publisher still open");
        } catch (javax.jms.IllegalStateException e) {
        }
        // a request that cannot be published fails instead of waiting for a reply
        Message unsent = session.createTextMessage("q3");
        // Closing the requestor's session makes publishing the request fail; the test expects a
        // JMSException rather than a null reply after the 1-second timeout.
        session.close();
        try {
            requestor.request(unsent, 1000);
            fail("request on a closed session returned");
        } catch (javax.jms.JMSException e) {
        }
    }

    @Test
    public void transactionsAndClientAcknowledge() throws Exception {
        // The acknowledge mode is ignored for a transacted session; publications stay pending
        // until commit or rollback.
        TopicSession transacted = session(true, Session.AUTO_ACKNOWLEDGE);
        Topic topic = transacted.createTopic("jobs.transacted");
        // The subscriber is on its own non-transacted connection, so it sees only what the
        // transacted session commits.
        TopicSubscriber subscriber = session(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
        TopicPublisher publisher = transacted.createPublisher(topic);
        publisher.publish(transacted.createTextMessage("discarded"));
        transacted.rollback();
        assertNull(subscriber.receive(500));
        publisher.publish(transacted.createTextMessage("committed"));
        // The second message is published but not yet committed, so it must not be visible yet.
        assertNull(subscriber.receive(500));
        transacted.commit();
        assertEquals("committed", text(subscriber.receive(5000)));
        // JMS 1.1 names the acknowledge mode of a transacted session
        session(true, Session.SESSION_TRANSACTED).commit();

        TopicSession clientAck = session(false, Session.CLIENT_ACKNOWLEDGE);
        TopicSubscriber acking = clientAck.createSubscriber(clientAck.createTopic("jobs.ack"));
        TopicSession sender = session(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher acked = sender.createPublisher(sender.createTopic("jobs.ack"));
        // recover restarts with the oldest unacknowledged message, whatever its priority
        acked.setPriority(6);
        acked.publish(sender.createTextMessage("again"));
        acked.publish(sender.createTextMessage("later"));
        Message first = acking.receive(5000);
        assertEquals("again", text(first));
        Thread.sleep(200);
        // recover makes the session deliver its unacknowledged messages again, starting with
        // "again", which is then marked as redelivered.
        clientAck.recover();
        Message redelivered = acking.receive(5000);
        assertEquals("again", text(redelivered));
        assertTrue(redelivered.getJMSRedelivered());
        Message later = acking.receive(5000);
        assertEquals("later", text(later));
        // In client acknowledge mode, acknowledging one message acknowledges every message the
        // session has consumed so far, so the next recover has nothing to redeliver.
        later.acknowledge();
        clientAck.recover();
        assertNull(acking.receive(500));
    }

    @Test
    public void jndiLookups() throws Exception {
        Hashtable env = new Hashtable();
        // IBusContextFactory serves both connection factory types and resolves any other name,
        // here jobs.jndi, to a topic with that name.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "ch.ralleren.jms.naming.IBusContextFactory");
        Context context = new InitialContext(env);
        assertTrue(context.lookup("TopicConnectionFactory") instanceof javax.jms.TopicConnectionFactory);
        assertTrue(context.lookup("QueueConnectionFactory") instanceof javax.jms.QueueConnectionFactory);
        assertEquals("jobs.jndi", ((Topic) context.lookup("jobs.jndi")).getTopicName());
        // a queue context keeps its domain when a topic context is made after it
        env.put(Context.INITIAL_CONTEXT_FACTORY, "ch.ralleren.jms.naming.IBusQueueContextFactory");
        Context queues = new InitialContext(env);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "ch.ralleren.jms.naming.IBusTopicContextFactory");
        new InitialContext(env).lookup("jobs.jndi");
        // The queue context still returns a Queue after a topic context was made, so the domain
        // belongs to each context and not to state shared between them.
        assertTrue(queues.lookup("jobs.jndi") instanceof javax.jms.Queue);

        // IBusJMSContext supplies sessions and topics through static calls, without a JNDI lookup.
        TopicSession session = IBusJMSContext.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = IBusJMSContext.getTopic("jobs.context");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        session.createPublisher(topic).publish(session.createTextMessage("via context"));
        assertEquals("via context", text(subscriber.receive(5000)));
    }

    @Test
    public void configurationFileSystemPropertiesAndProvider() throws Exception {
        // a system property overrides the file
        assertEquals("mbustest", new IBusTopicConnectionFactory().getProvider());
        System.setProperty("ibusjms.queueConnectionFactory.serverName", "elsewhere");
        try {
            assertEquals("elsewhere", new IBusQueueConnectionFactory().getServerName());
        } finally {
            // Cleared in finally so the server name does not leak into later factories, including
            // MsrvJobsTest, which sets the same key.
            System.clearProperty("ibusjms.queueConnectionFactory.serverName");
        }
        // the provider name picks the provider class
        IBusTopicConnectionFactory factory = new IBusTopicConnectionFactory();
        // The provider name is only resolved when a connection is created, so the unknown name
        // fails at createTopicConnection with an IBusJMSException.
        factory.setProvider("none");
        try {
            factory.createTopicConnection();
            fail("unknown provider accepted");
        } catch (IBusJMSException e) {
            // expected
        }
    }

    @Test
    public void mbusProviderNeedsALicence() throws Exception {
        // Starts a child JVM with the same java executable and class path; the -D option switches
        // the provider to mbus only in the child. info().command() is an Optional, and get throws
        // if the platform cannot report the command.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"),
            "-Dibusjms.topicConnectionFactory.provider=mbus", LicenceProbe.class.getName())
            .redirectErrorStream(false).start();
        BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        StringBuffer text = new StringBuffer();
        // stderr is read to its end before waitFor, so the child cannot block on a full pipe;
        // stdout is not read.
        for (String line; (line = err.readLine()) != null;)
            text.append(line).append('\n');
        // Exit status 1 is what the java launcher returns when main ends with an uncaught
        // exception, here the failed licence check.
        assertEquals(1, p.waitFor());
        // The collected stderr is the assertion message, so a failure shows what the child
        // printed.
        assertTrue(text.toString(), text.indexOf("IBUS LICENSE FAILURE") != -1);
    }

    /** Creates a topic connection with the configured provider. */
    public static class LicenceProbe {
        /**
         * Prints "connected" only if the connection is created; with the mbus provider the licence
         * check is expected to throw first.
         */
        public static void main(String[] args) throws Exception {
            new IBusTopicConnectionFactory().createTopicConnection();
            System.out.println("connected");
        }
    }
}
