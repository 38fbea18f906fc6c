/*
 * Wraps a JMS connection with session creation and start, stop and close; SessionAdapter casts
 * getJMSConnection's result to a queue or topic connection.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import javax.jms.Connection;
import javax.jms.JMSException;

public interface TestConnection {
	public Connection getJMSConnection() throws JMSException, ArgumentException;
	public TestSession createSession() throws JMSException, ArgumentException;
	public void start() throws JMSException;
	public void stop() throws JMSException;
	public void close() throws JMSException;
}
