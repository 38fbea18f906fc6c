/*
 * Producer contract: set the JMS producer and the session first, then doBuildMessage builds
 * messages with that session, as ProducerAdapter does.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

public interface TestProducer {
	void setMsgProducer(MessageProducer p) throws JMSException;
	void setSession(TestSession session) throws JMSException;
	
	void doBuildMessage() throws InterruptedException;
	
	public void close();
}
