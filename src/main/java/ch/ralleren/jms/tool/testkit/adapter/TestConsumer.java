/*
 * Wraps a raw JMS message consumer, set through setJMSConsumer, so a test listener can be attached
 * and the consumer closed.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

public interface TestConsumer {
	public void close() throws JMSException;	
	public void setMessageListener(TestMessageListener ml) throws JMSException;
	
	public void setJMSConsumer(MessageConsumer consumer);
	public MessageConsumer getJMSConsumer();
}
