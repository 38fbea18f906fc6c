/*
 * Pairs a message produced in a transacted session with the producer that must publish it when the
 * session commits.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.jms.IBusMessage;

public class QueuedMessage {
    private IBusMessage message_;
    private Producer    producer_;

    QueuedMessage(IBusMessage message, Producer producer) {
        message_  = message;
        producer_ = producer;
    }

    IBusMessage getMessage() {
        return message_;
    }

    Producer getProducer() {
        return producer_;
    }
}
