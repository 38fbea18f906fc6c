/*
 * Wraps a javax.jms.MessageConsumer held in consumer_ so test code can attach a
 * TestMessageListener and close it. setJMSConsumer() must be called first: setMessageListener()
 * rejects a null consumer with a JMSException, and close() and finalize() use the consumer
 * directly.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.TestConsumer;
import ch.ralleren.jms.tool.testkit.adapter.TestMessageListener;

public class JMSConsumer implements TestConsumer {

    public void setMessageListener(TestMessageListener listener) throws javax.jms.JMSException {
        if (consumer_ == null) {
            throw new javax.jms.JMSException ("Impossible to set the listener. No consumer is set.");
        }
        // The listener goes straight to the JMS consumer, so TestMessageListener must itself be a
        // javax.jms.MessageListener.
        consumer_.setMessageListener (listener);
    }

    public void setJMSConsumer (javax.jms.MessageConsumer consumer) {
        consumer_ = consumer;
    }

    public javax.jms.MessageConsumer getJMSConsumer () { 
        return consumer_;
    }

    public void close() throws javax.jms.JMSException {
        consumer_.close();
    }

    protected void finalize() throws Throwable {
        consumer_.close();
        super.finalize();
    }

    // stored field
    javax.jms.MessageConsumer consumer_ = null;

}
