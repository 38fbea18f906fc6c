/*
 * Checks the JMS rules the IBus classes keep: client IDs are set once and unique among open
 * connections, closed publishers, sessions and connections refuse work, topics survive
 * serialisation, and message bodies switch between write-only and read-only modes. useTestProvider
 * reuses JmsJobsTest's settings, so connections here come from the mbustest provider. The
 * message-body test builds IBus messages directly, without a session or connection.
 */
package ch.ralleren.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the JMS jobs rest on.
 */
public class JmsRulesTest {

    @BeforeClass
    public static void useTestProvider() {
        JmsJobsTest.useTestProvider();
    }

    @Test
    public void clientIdRules() throws Exception {
        TopicConnection first = new IBusTopicConnectionFactory().createTopicConnection();
        first.setClientID("rules-client");
        // Setting the same ID again is accepted; only a different value counts as a second
        // setting.
        first.setClientID("rules-client");
        try {
            first.setClientID("another");
            fail("client id set twice");
        } catch (IllegalStateException e) {
            // expected
        }
        TopicConnection second = new IBusTopicConnectionFactory().createTopicConnection();
        try {
            // While the first connection is open it holds "rules-client", so another connection
            // may not take it.
            second.setClientID("rules-client");
            fail("client id used by two connections");
        } catch (InvalidClientIDException e) {
            // expected
        }
        first.close();
        // Closing the first connection releases the ID, so the second connection can now take it.
        second.setClientID("rules-client");
        second.close();
    }

    @Test
    public void closedObjectsRefuseWork() throws Exception {
        TopicConnection connection = new IBusTopicConnectionFactory().createTopicConnection();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("rules.closed");
        TopicPublisher publisher = session.createPublisher(topic);
        // Each object is closed in turn, from publisher to session to connection, and each later
        // call on it must throw IllegalStateException.
        publisher.close();
        try {
            publisher.publish(session.createTextMessage("x"));
            fail("published on a closed publisher");
        } catch (IllegalStateException e) {
            // expected
        }
        session.close();
        try {
            session.createPublisher(topic);
            fail("used a closed session");
        } catch (IllegalStateException e) {
            // expected
        }
        connection.close();
        try {
            connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            fail("used a closed connection");
        } catch (IllegalStateException e) {
            // expected
        }
        // JMS 1.1 calls of the other domain
        TopicSession open = new IBusTopicConnectionFactory().createTopicConnection()
            .createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            // createQueue belongs to the JMS 1.1 Session interface; on a topic session it must
            // throw IllegalStateException.
            open.createQueue("q");
            fail("queue on a topic session");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void destinationsSerialise() throws Exception {
        IBusTopic topic = new IBusTopic("rules.serial");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(topic);
        // Deserialising gives a new instance, so the equality check below relies on equals and not
        // on identity.
        Topic copy = (Topic) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("rules.serial", copy.getTopicName());
        assertEquals(topic, copy);
    }

    @Test
    public void messageBodiesAreWriteOnlyThenReadOnly() throws Exception {
        // A new bytes message starts in write-only mode; writeObject stores the Boolean so that
        // readBoolean can read it back.
        BytesMessage bytes = new IBusBytesMessage();
        bytes.writeInt(1);
        bytes.writeObject(Boolean.TRUE);
        try {
            bytes.readInt();
            fail("read a message being written");
        } catch (MessageNotReadableException e) {
            // expected
        }
        // reset switches the body to read-only mode at its start, so the values come back in write
        // order: 1, then true.
        bytes.reset();
        assertEquals(1, bytes.readInt());
        assertTrue(bytes.readBoolean());
        try {
            bytes.writeInt(2);
            fail("wrote a message being read");
        } catch (MessageNotWriteableException e) {
            // expected
        }
        // clearBody empties the body and returns it to write-only mode, so writeInt(3) is
        // accepted.
        bytes.clearBody();
        bytes.writeInt(3);

        // a stream message of typed values copies whole
        StreamMessage stream = new IBusStreamMessage();
        stream.writeInt(4);
        stream.writeString("s");
        // reset puts the copy into read-only mode at its start before its values are read back in
        // write order.
        StreamMessage copy = IBusStreamMessage.copy(stream);
        copy.reset();
        assertEquals(4, copy.readInt());
        assertEquals("s", copy.readString());

        // setWriteable(false) marks the message as a received one, so setText must throw
        // MessageNotWriteableException.
        TextMessage text = new IBusTextMessage();
        text.setText("t");
        ((IBusMessage) text).setWriteable(false);
        try {
            text.setText("u");
            fail("changed a received message");
        } catch (MessageNotWriteableException e) {
            // expected
        }
    }
}
