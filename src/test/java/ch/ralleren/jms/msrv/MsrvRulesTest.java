/*
 * Checks two behaviours of the message-server client against the server that MsrvJobsTest starts
 * and stops around the class. Failure replies are turned into JMS exceptions by
 * ServerUtils.throwServerException, and delivery keeps going past a receiver's per-grant credit
 * limit. Both tests use MsrvJobsTest's shared setup, so its start must run before any session is
 * made.
 */
package ch.ralleren.jms.msrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.ralleren.jms.IBusJMSException;
import ch.ralleren.util.jmscommand.Command;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the msrv jobs rest on: failure replies and flow-control credits.
 */
public class MsrvRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        MsrvJobsTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        MsrvJobsTest.stop();
    }

    @Test
    public void failureRepliesBecomeJmsExceptions() throws Exception {
        // types and expected are parallel arrays: failure type 2 must give JMSSecurityException, 3
        // must give InvalidClientIDException, and both 1 and 6 must give IBusJMSException.
        int[] types = {2, 3, 1, 6};
        Class[] expected = {JMSSecurityException.class, InvalidClientIDException.class,
                            IBusJMSException.class, IBusJMSException.class};
        for (int i = 0; i < types.length; i++) {
            Command reply = Command.create(2);
            reply.setInteger(Command.FIELD_FAILURE_TYPE, types[i]);
            reply.setString(Command.FIELD_TEXT, "failure " + types[i]);
            try {
                // The reply text must become the exception message unchanged; reaching fail means
                // the call returned normally for that type.
                ServerUtils.throwServerException(reply);
                fail("no exception");
            } catch (JMSException e) {
                assertEquals(expected[i], e.getClass());
                assertEquals("failure " + types[i], e.getMessage());
            }
        }
    }

    @Test
    public void creditsAreRenewedAsMessagesAreConsumed() throws Exception {
        // a receiver on this queue gets credit for 3 messages at a time
        System.setProperty("ibusjms.queue.rules.credits.consumerQueueEntriesSize", "3");
        QueueSession session = MsrvJobsTest.queueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("rules.credits");
        QueueSender sender = session.createSender(queue);
        // All 20 messages are queued before any receiver exists. With 3 credits per grant, the
        // receiver needs at least seven grants (3+3+3+3+3+3+2) to drain them.
        for (int i = 0; i < 20; i++)
            sender.send(session.createTextMessage("c" + i));
        // The receiver belongs to a second session, separate from the one that sent.
        QueueReceiver receiver = MsrvJobsTest.queueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        for (int i = 0; i < 20; i++) {
            // Messages must arrive in sending order. Each receive waits at most 10 s, so a credit
            // renewal that stalls shows up within that time instead of blocking forever.
            Message m = receiver.receive(10000);
            assertEquals("c" + i, MsrvJobsTest.text(m));
        }
    }
}
