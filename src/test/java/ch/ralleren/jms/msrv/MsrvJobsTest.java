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
    static final String PORT = "7301";
    static Process server_;

    static Process startServer() throws Exception {
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), "-Dibus.log.level=WARN",
            "standin.MessageServer", PORT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        p.getInputStream().read();
        return p;
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("ibusjms.topicConnectionFactory.provider", "msrv");
        String[] domains = {"topic", "queue"};
        for (int i = 0; i < domains.length; i++) {
            System.setProperty("ibusjms." + domains[i] + "ConnectionFactory.serverName", "127.0.0.1");
            System.setProperty("ibusjms." + domains[i] + "ConnectionFactory.serverPort", PORT);
        }
        server_ = startServer();
    }

    @AfterClass
    public static void stop() {
        server_.destroy();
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
        for (int i = 0; i < 5; i++) {
            TextMessage m = session.createTextMessage("m" + i);
            m.setIntProperty("n", i);
            sender.send(m);
        }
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
        TopicSubscriber noLocal = one.createSubscriber(topic, null, true);
        TopicSubscriber second = two.createSubscriber(two.createTopic("jobs.news"));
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
        assertTrue(true);
    }
}
