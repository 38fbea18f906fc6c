/*
 * Sends messages to a point-to-point queue by passing each send overload straight to the matching
 * produce method inherited from IBusMessageProducer. A sender can be bound to one queue or built
 * with none. createMessageProducer lets the parent build further senders of this type for a given
 * destination.
 */
package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * IBusQueueSender is a producer for a particular JMS
 * IBusQueue.  Its methods are inherited from
 * ch.ralleren.jms.IBusMessageProducer.  For more information see
 * there and the documentation in JMS.
 */

public class IBusQueueSender extends IBusMessageProducer
	implements javax.jms.QueueSender
{
	private static final Log log_ = Log.getLog("IBusQueueSender");

	private final String PUBLISHING_PERSISTENT = "Point to point send() must use delivery mode PERSISTENT, fixing (will not be logged again)";
	private static boolean warnedRePublishingPersistent = false;

	/**
	 * Builds an unbound sender. The cast on null picks the three-argument constructor below.
	 */
	IBusQueueSender(boolean transacted, IBusSession session) 
		throws javax.jms.JMSException
	{
		this((IBusQueue)null, session, transacted);
    }
	
	IBusQueueSender(IBusQueue queue,
					IBusSession session, 
					boolean transacted)
		throws javax.jms.JMSException
	{
		super(queue, session, transacted);
	}


	/**
	 * Factory the parent calls. dest must be an IBusQueue or null, otherwise the cast throws
	 * ClassCastException.
	 */
	IBusMessageProducer createMessageProducer(IBusDestination dest, IBusSession session,
		boolean transacted) 
		throws JMSException
	{
		return new IBusQueueSender((IBusQueue)dest, session, transacted);
	} 


	/**
	 * Gets this queue sender's Queue.
	 */
	public Queue getQueue() throws JMSException {
		return (Queue)getDestination();
	}


    public void send(Message message) throws JMSException {
         produce(message);
    }

    public void send(Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive)
		throws JMSException
    {
         produce(message, deliveryMode,priority,timeToLive);
    }

    /**
     * These overloads pass the given target queue through to produce, which decides how it
     * combines with the bound destination.
     */
    public void send(Queue queue,
                     Message message)
		throws JMSException
    {
         produce(queue, message);
    }

    public void send(Queue queue,
                     Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive) 
		throws JMSException
    {
         produce(queue,message,deliveryMode,priority,timeToLive);
    }
}
