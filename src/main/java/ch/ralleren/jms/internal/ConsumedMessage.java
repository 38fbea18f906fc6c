package ch.ralleren.jms.internal;

import ch.ralleren.jms.IBusMessage;
import ch.ralleren.jms.IBusMessageConsumer;

/** For internal use only.
 * Holds a message together with the consumer that received it.
 */
public class ConsumedMessage {
  private IBusMessage         message_;
  private IBusMessageConsumer consumer_;

  /** Called internally */
  public ConsumedMessage(IBusMessage msg, IBusMessageConsumer cons) {
    // Both references are stored as given, with no null check; nothing else in this class
    // reassigns them.
    message_ = msg;
    consumer_ = cons;
  }

  public IBusMessage getMessage() {
    return message_;
  }

  public IBusMessageConsumer getConsumer() {
    return consumer_;
  }


}
