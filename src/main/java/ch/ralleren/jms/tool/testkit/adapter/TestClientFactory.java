/*
 * Abstract factory for the test-kit objects: connections, sessions, clients, consumers, producers
 * and listeners, plus hooks to register command-line arguments, release resources and build topic
 * argument adapters. createSession takes the connection the new session is opened on.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import java.util.Enumeration;

import javax.jms.JMSException;

public interface TestClientFactory {
	public abstract void registerArguments();

	public abstract void close();
	
	// ==== Connection/Producer/Consumer Handling ====================================	
	public abstract TestConnection createConnection() throws JMSException;
	public abstract TestSession createSession(TestConnection con) throws JMSException;
	public abstract TestClient createClient() throws JMSException;
	public abstract TestConsumer createConsumer() throws JMSException;	
	public abstract TestProducer createProducer() throws JMSException;
	public abstract TestMessageListener createListener() throws JMSException;
	
	// ==== Argument Utilities =======================================================	
	public abstract Enumeration createTopicArgAdapter()	throws JMSException;	
}
