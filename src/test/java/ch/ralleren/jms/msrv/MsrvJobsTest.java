/*
 * Runs the client with the msrv provider against standin.MessageServer, which runs as a child JVM
 * on port 7301. start sets system properties for the topic provider and for both domains' server
 * name, port and connect try interval, then launches the server; stop kills it and clears name and
 * port. All tests share server_, and reconnectAfterServerRestart replaces it, so stop ends
 * whichever process is current. Both session helpers open and start a new connection on each call.
 */
package ch.ralleren.jms.msrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.ralleren.jms.IBusQueueConnectionFactory;
import ch.ralleren.jms.IBusTopicConnectionFactory;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The msrv jobs: the client against the stand-in message server (stubs/standin), which runs as a
 * process of its own on 127.0.0.1:7301.
 */
public class MsrvJobsTest {
    /**
     * The same value is the server's command-line argument and the clients' serverPort property.
     */
    public static final String PORT = "7301";
    /**
     * The running server process; reconnectAfterServerRestart replaces it with a new one.
     */
    static Process server_;

    static Process startServer() throws Exception {
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), "-Dibus.log.level=WARN",
            "standin.MessageServer", PORT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child writes its first byte to stdout, which is taken as ready; -1
        // means it ended without output and fails the assertion. stderr goes to this process's
        // stderr.
        assertTrue("stand-in server started", p.getInputStream().read() != -1);
        return p;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Only the topic factory's provider is set here; the queue factory takes its provider from
        // the configuration.
        System.setProperty("ibusjms.topicConnectionFactory.provider", "msrv");
        String[] domains = {"topic", "queue"};
        for (int i = 0; i < domains.length; i++) {
            System.setProperty("ibusjms." + domains[i] + "ConnectionFactory.serverName", "127.0.0.1");
            System.setProperty("ibusjms." + domains[i] + "ConnectionFactory.serverPort", PORT);
            System.setProperty("ibusjms." + domains[i] + "ConnectionFactory.connectTryInterval", "500");
        }
        server_ = startServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server_.destroy();
        // waitFor blocks until the child has exited, so the process is gone before its properties
        // are cleared.
        server_.waitFor();
        String[] domains = {"topic", "queue"};
        for (int i = 0; i < domains.length; i++) {
            System.clearProperty("ibusjms." + domains[i] + "ConnectionFactory.serverName");
            System.clearProperty("ibusjms." + domains[i] + "ConnectionFactory.serverPort");
        }
    }

    static QueueSession queueSession(boolean transacted, int ackMode) throws Exception {
        QueueConnection connection = new IBusQueueConnectionFactory().createQueueConnection();
        connection.start();
        return connection.createQueueSession(transacted, ackMode);
    }

    static TopicSession topicSession(boolean transacted, int ackMode) throws Exception {
        TopicConnection connection = new IBusTopicConnectionFactory().createTopicConnection();
        connection.start();
        return connection.createTopicSession(transacted, ackMode);
    }

    static String text(Message m) throws Exception {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    public void queueSendReceive() throws Exception {
        QueueSession session = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("jobs.queue");
        QueueSender sender = session.createSender(queue);
        // expired before the receiver comes: never delivered
        sender.send(session.createTextMessage("expired"), javax.jms.DeliveryMode.PERSISTENT, 4, 1);
        for (int i = 0; i < 5; i++) {
            TextMessage m = session.createTextMessage("m" + i);
            m.setIntProperty("n", i);
            sender.send(m);
        }
        // The receiver is made on a separate connection only after all sends; the queue holds the
        // messages until then and gives them back in send order.
        QueueReceiver receiver = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        for (int i = 0; i < 5; i++) {
            Message m = receiver.receive(10000);
            assertEquals("m" + i, text(m));
            assertEquals(i, m.getIntProperty("n"));
        }
        assertNull(receiver.receive(500));
    }

    @Test
    public void topicPublishSubscribe() throws Exception {
        TopicSession one = topicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSession two = topicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = one.createTopic("jobs.news");
        TopicSubscriber first = one.createSubscriber(topic);
        // noLocal is on the publishing connection, so it gets neither message.
        TopicSubscriber noLocal = one.createSubscriber(topic, null, true);
        TopicSubscriber second = two.createSubscriber(two.createTopic("jobs.news"));
        // The wildcard subscriber is on another connection; of the two messages, n = 0 fails "n >
        // 0" and n = 1 passes, so it gets only news1.
        TopicSubscriber wildcard = two.createSubscriber(two.createTopic("jobs.*"), "n > 0", false);
        TopicPublisher publisher = one.createPublisher(topic);
        for (int i = 0; i < 2; i++) {
            TextMessage m = one.createTextMessage("news" + i);
            m.setIntProperty("n", i);
            publisher.publish(m);
        }
        for (int i = 0; i < 2; i++) {
            assertEquals("news" + i, text(first.receive(10000)));
            assertEquals("news" + i, text(second.receive(10000)));
        }
        assertEquals("news1", text(wildcard.receive(10000)));
        assertNull(noLocal.receive(500));
    }

    @Test
    public void queueReceiversShareAndBrowse() throws Exception {
        QueueSession session = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("jobs.browse");
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("expired"), javax.jms.DeliveryMode.PERSISTENT, 4, 1);
        for (int i = 0; i < 12; i++) {
            TextMessage m = session.createTextMessage("b" + i);
            m.setIntProperty("n", i);
            sender.send(m);
        }
        // The expired message is skipped and the 12 others are listed in send order; browsing does
        // not consume them.
        java.util.Enumeration all = session.createBrowser(queue).getEnumeration();
        int count = 0;
        for (; all.hasMoreElements(); count++)
            assertEquals("b" + count, text((Message) all.nextElement()));
        assertEquals(12, count);
        // The selector relies on integer division: for n = 3, 3 / 2 * 2 is 2, not 3, while for n =
        // 4 it is 4, so only the 6 even numbers b0 to b10 match.
        java.util.Enumeration even = session.createBrowser(queue, "n / 2 * 2 = n").getEnumeration();
        for (count = 0; even.hasMoreElements(); count++)
            assertEquals("b" + 2 * count, text((Message) even.nextElement()));
        assertEquals(6, count);

        // two receivers share the messages without overlap
        QueueReceiver one = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        QueueReceiver two = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        java.util.HashSet seen = new java.util.HashSet();
        // one is polled first and two only when one times out after 1 second; the loop ends when
        // both time out. seen.add returns false for a repeat, which fails the assertion.
        for (Message m; (m = one.receive(1000)) != null || (m = two.receive(1000)) != null;)
            assertTrue(seen.add(text(m)));
        // All 12 messages reach the receivers, which also shows the browsers above removed none.
        assertEquals(12, seen.size());
    }

    @Test
    public void durableSubscription() throws Exception {
        TopicConnection connection = new IBusTopicConnectionFactory().createTopicConnection();
        // A durable subscription needs a client ID, which must be set before the connection is
        // used.
        connection.setClientID("jobs-durable");
        connection.start();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("jobs.durable");
        // "" is no selector: re-attaching without one keeps the stored messages
        session.createDurableSubscriber(topic, "keeper", "", false).close();
        TopicSession publisherSession = topicSession(false, Session.AUTO_ACKNOWLEDGE);
        publisherSession.createPublisher(publisherSession.createTopic("jobs.durable"))
            .publish(publisherSession.createTextMessage("while away"));
        TopicSubscriber back = session.createDurableSubscriber(topic, "keeper");
        assertEquals("while away", text(back.receive(10000)));

        // two subscriptions on one connection: an acknowledgement leaves the other's copy
        TopicSession clientAck = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        TopicSubscriber unacknowledged = clientAck.createDurableSubscriber(topic, "second");
        publisherSession.createPublisher(publisherSession.createTopic("jobs.durable"))
            .publish(publisherSession.createTextMessage("to both"));
        assertEquals("to both", text(back.receive(10000)));
        assertEquals("to both", text(unacknowledged.receive(10000)));
        clientAck.close();
        assertEquals("to both", text(session.createDurableSubscriber(topic, "second").receive(10000)));

        TopicConnection second = new IBusTopicConnectionFactory().createTopicConnection();
        try {
            // The first connection still holds "jobs-durable", so the server refuses it for
            // another connection.
            second.setClientID("jobs-durable");
            org.junit.Assert.fail("client id used twice");
        } catch (javax.jms.InvalidClientIDException e) {
            // expected
        }
        // The active subscriber is closed before unsubscribe; JMS does not allow unsubscribing a
        // subscription that has an active subscriber.
        back.close();
        session.unsubscribe("keeper");
        try {
            // After the first unsubscribe "keeper" no longer exists, so a second one must fail.
            session.unsubscribe("keeper");
            org.junit.Assert.fail("unsubscribed twice");
        } catch (javax.jms.JMSException e) {
            // expected
        }
        connection.close();
    }

    @Test
    public void transactedSession() throws Exception {
        QueueSession transacted = queueSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue queue = transacted.createQueue("jobs.transacted");
        QueueSender sender = transacted.createSender(queue);
        // The receiver is on its own non-transacted connection, so it sees only committed sends.
        QueueReceiver receiver = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        sender.send(transacted.createTextMessage("discarded"));
        transacted.rollback();
        sender.send(transacted.createTextMessage("committed"));
        assertNull(receiver.receive(500));
        transacted.commit();
        assertEquals("committed", text(receiver.receive(10000)));
        // Closing this receiver leaves the transacted consumer below as the only one, so it gets
        // the next message.
        receiver.close();

        QueueReceiver consumer = transacted.createReceiver(queue);
        queueSession(false, Session.AUTO_ACKNOWLEDGE).createSender(queue)
            .send(transacted.createTextMessage("consumed"));
        assertEquals("consumed", text(consumer.receive(10000)));
        // Rolling back the transaction undoes the receive, so the same message is delivered again
        // with JMSRedelivered set.
        transacted.rollback();
        Message again = consumer.receive(10000);
        assertEquals("consumed", text(again));
        assertTrue(again.getJMSRedelivered());
        // The commit consumes the redelivered message, so nothing is left on the queue.
        transacted.commit();
        assertNull(consumer.receive(500));
    }

    @Test
    public void clientAcknowledge() throws Exception {
        QueueSession session = queueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("jobs.ack");
        // Sent from another connection before the receiver exists; the queue keeps it until then.
        queueSession(false, Session.AUTO_ACKNOWLEDGE).createSender(queue)
            .send(session.createTextMessage("ack me"));
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("ack me", text(receiver.receive(10000)));
        // recover redelivers the unacknowledged message to the same receiver with JMSRedelivered
        // set.
        session.recover();
        Message again = receiver.receive(10000);
        assertEquals("ack me", text(again));
        assertTrue(again.getJMSRedelivered());
        // not acknowledged: another receiver gets it once the session closes
        session.close();
        QueueReceiver other = queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        assertEquals("ack me", text(other.receive(10000)));
    }

    @Test
    public void temporaryQueueForRequestReply() throws Exception {
        final QueueSession serverSession = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        // A sender with no destination; each send names its own, here the request's reply-to
        // queue.
        final QueueSender replies = serverSession.createSender(null);
        serverSession.createReceiver(serverSession.createQueue("jobs.service")).setMessageListener(
            new javax.jms.MessageListener() {
                public void onMessage(Message request) {
                    try {
                        replies.send(request.getJMSReplyTo(),
                            serverSession.createTextMessage("re:" + ((TextMessage) request).getText()));
                    } catch (javax.jms.JMSException e) {
                        // onMessage cannot throw JMSException, so a failed reply is wrapped in a
                        // RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            });
        QueueSession client = queueSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TemporaryQueue replyTo = client.createTemporaryQueue();
        TextMessage request = client.createTextMessage("q");
        // The request carries the temporary queue, and the listener above sends its reply there.
        request.setJMSReplyTo(replyTo);
        client.createSender(client.createQueue("jobs.service")).send(request);
        assertEquals("re:q", text(client.createReceiver(replyTo).receive(10000)));
    }

    @Test
    public void reconnectAfterServerRestart() throws Exception {
        QueueConnection connection = new IBusQueueConnectionFactory().createQueueConnection();
        final java.util.Vector problems = new java.util.Vector();
        // The provider calls the listener on its own thread; Vector's synchronised methods let the
        // test thread poll problems safely.
        connection.setExceptionListener(new javax.jms.ExceptionListener() {
            public void onException(javax.jms.JMSException e) {
                problems.addElement(e);
            }
        });
        connection.start();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("jobs.reconnect");
        QueueSender sender = session.createSender(queue);
        QueueReceiver receiver = session.createReceiver(queue);
        sender.send(session.createTextMessage("before"));
        assertEquals("before", text(receiver.receive(10000)));
        // a receiver the server refuses is not restored on the reconnect
        try {
            session.createReceiver(queue, "priority >");
            org.junit.Assert.fail("invalid selector accepted");
        } catch (javax.jms.JMSException e) {
            // expected
        }

        server_.destroy();
        server_.waitFor();
        // The new server listens on the same port, so the client can reconnect with its old
        // settings.
        server_ = startServer();
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 seconds for the connection to report at least one JMSException, which
        // shows it noticed the lost server.
        while (problems.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(problems.size() > 0);
        // The sender and receiver made before the restart are used unchanged, so the reconnect
        // must have restored them; "before" was already consumed, so "after" is the next message.
        sender.send(session.createTextMessage("after"));
        assertEquals("after", text(receiver.receive(30000)));
    }
}
