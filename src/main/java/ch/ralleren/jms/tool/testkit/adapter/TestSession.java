/*
 * Session contract for the test kit, handing out the raw JMS session, its connection, plain
 * messages, and consumer and producer wrappers for a named destination.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface TestSession {
	public Session getJMSSession() throws JMSException;

	public TestConnection getConnection();

	public void close() throws JMSException;
	
	public TestConsumer createConsumer(String inUrl, String inSubID) throws JMSException, ArgumentException;
	
	/**
	 * The parameter is the destination name, not a session.
	 */
	public TestProducer createProducer(String possiblePubSession_) throws JMSException, ArgumentException;
	
	public Message createMessage() throws JMSException;
}
