package ch.ralleren.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * 
 * IBusQueue implements the <code>javax.jms.Queue</code> interface.
 * An IBusQueue is typically not instantiated directly but is created by an
 * IBusQueueSession.
 * 
 * @see javax.jms.QueueSession#createQueue
 */
public class IBusQueue extends IBusDestination implements javax.jms.Queue {

  public IBusQueue() {
    super("queue");
  }

    /**
     * Create a new IBusQueue object with given name.
     * @param name the name of the queue to be created 
     *    (see <code>ch.ralleren.jms.IBusDestination</code> for constraints)
     */
	public IBusQueue(String name) throws javax.jms.JMSException {
		super("queue", name);
		if (isWildcard()) {
			throw new JMSException("Queues are not allowed to contain wildcard characters.");
		}
    }
        
    /**
     * Gets the name of this queue.
     * @return the queue's name
     */
    public String getQueueName() throws javax.jms.JMSException {
        return getName();
    }
}
