package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import java.util.Hashtable;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * IBusQueueReceiver is a consumer for a particular JMS
 * IBusQueue.  Its methods are inherited from
 * ch.ralleren.jms.IBusMessageConsumer.  For more information see
 * there and the documentation in JMS.
 */

public class IBusQueueReceiver extends IBusMessageConsumer 
	implements javax.jms.QueueReceiver {

	private static Log log_ = Log.getLog("IBusQueueReceiver");

    private static Hashtable messageListenersByTopic_ = new Hashtable();

	IBusQueueReceiver(javax.jms.Queue queue, IBusSession session, 
			boolean transacted, int acknowledgeMode) 
		throws javax.jms.JMSException
	{
		this(queue, session, "", transacted, acknowledgeMode);
	}

	IBusQueueReceiver(    javax.jms.Queue queue,
            IBusSession session,
            String messageSelector, 
		boolean transacted,
		int acknowledgeMode) 
		throws javax.jms.InvalidSelectorException, javax.jms.JMSException
	{	
		super(queue, session, messageSelector, transacted, acknowledgeMode);
	}
    
    /**
     * This option is ignored for queues, which have implicit noLocal_ == true.
     */
    public boolean getNoLocal() {
        return true;
    }
    
    public boolean isDurable() {
        return false;
    }
    
    public boolean isNonDurable() {
        return false;
    }
    
    public String getDurableSubscriptionName() {
        return "";
    }

    /**
     * Gets this queue receiver's queue.
     * @return the Queue for this queue receiver.
     */
    public javax.jms.Queue getQueue() throws javax.jms.JMSException {
        return (javax.jms.Queue) getDestination();
    }
}
