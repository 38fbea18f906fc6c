/*
 * Session for the mbus provider. It creates producers and consumers after making sure each
 * destination carries an mbus Destination implementation. In a transacted session it also buffers
 * the produced messages until commit publishes them or rollback drops them. Acknowledgement and
 * post-dispatch hooks do nothing, queue browsing is refused, and unsubscribe only logs a warning.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.jms.strategy.QueueBrowser;
import ch.ralleren.util.log.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

public class Session extends ch.ralleren.jms.strategy.Session {

    private static Log log_ = Log.getLog("mbus.Session");

    /**
     * Holds the messages of a transacted session in produce order; it is created only when the
     * session is transacted and stays null otherwise.
     */
    private Vector /* of QueuedMessage */ queuedMessages_ = null;

    public Session(Connection connection, boolean transacted)
                                                throws JMSException {
        super(connection, transacted);

        if (transacted)
            queuedMessages_ = new Vector( 10 );
    }

    /**
     * Attaches a new mbus Destination only when the IBusDestination has no implementation yet, so
     * later producers and consumers on the same destination reuse the existing one.
     */
    private void hackDestination(IBusDestination dest) {
        Destination mbusDest = (Destination) dest.getImpl();

        if (mbusDest == null)
            dest.setImpl(new Destination(dest));
    }

    public ch.ralleren.jms.strategy.Producer createProducer(IBusDestination dest)
                            throws JMSException {
        hackDestination(dest);

        return new Producer(this, dest);
    }

    public ch.ralleren.jms.strategy.Consumer createConsumer(
					IBusMessageConsumer messageConsumer,
					IBusDestination dest,
                                        String durSubName,
                                        String messageSelector,
                                        boolean noLocal)
					throws JMSException {

        hackDestination(dest);

        return new Consumer(messageConsumer, this, dest,
                            durSubName, messageSelector, noLocal);
    }

    public QueueBrowser createQueueBrowser(IBusQueue dest, String messageSelector) {
        // No point-to-point support in mbus
        throw new IllegalStateException("No point-to-point (Queue) support in " +
                                        "this product.");
    }

    public ch.ralleren.jms.strategy.Destination createDestination(IBusDestination dest) {
        return new Destination(dest);
    }

    public void acknowledge(Vector acknowledgedMessages, int numToAck,
                            Dictionary consumersMap) {
        // do nothing
    }

    public void handlePostDispatch(Dictionary consumersMap) {
    }

    public void noteTransactedProduce(IBusMessage message, ch.ralleren.jms.strategy.Producer producer){
        // The cast expects an mbus Producer, which is what createProducer returns; commit later
        // calls commitMessage on that same producer.
        queuedMessages_.addElement(new QueuedMessage(message,
                                   (Producer) producer));
    }

    /**
     * If a publish throws, messages already published are removed from the list and only
     * the unpublished ones stay queued.
     */
    public void commit(Vector consumedMessages, Dictionary consumersMap)
                                                    throws JMSException {
        // Each message is published and only then removed from the head of the queue. For example,
        // with three queued messages where the second publish throws, the first is gone and the
        // second and third remain queued.
        while (!queuedMessages_.isEmpty()) {
            QueuedMessage qm = (QueuedMessage) queuedMessages_.firstElement();
            qm.getProducer().commitMessage(qm.getMessage());
            queuedMessages_.removeElementAt(0);
        }
    }

    public void rollback() {
        // Drops the queued messages without publishing them; messages already published by an
        // earlier, partly failed commit are not affected.
        queuedMessages_.removeAllElements();
    }

    public void topicUnsubscribe(String topic) {
    log_.warn("topicUnsubscribe: ", "JMS unsubscribe not implemented in ",
                     getConnection().getProductName());
    }

    protected void doClose() {
        // Only warns about messages left uncommitted; it neither publishes nor clears them.
        if (queuedMessages_ != null
               &&
            queuedMessages_.size() > 0)
            log_.warn("doClose: " + queuedMessages_.size(), " not committed before Session.close");
    }

    public boolean hasWildcardSupport() {
    	return false;
    }
}
