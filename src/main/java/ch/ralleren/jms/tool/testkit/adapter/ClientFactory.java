package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.StringConsumerFactory;
import ch.ralleren.jms.tool.testkit.StringProducerFactory;

/**
 * Holds the TestClientFactory of the running test program: the producer or the consumer one.
 */
public class ClientFactory {
	private static TestClientFactory factory_ = null;

	public static synchronized void setStringProducerFactory() {
		factory_ = StringProducerFactory.getStringProducerFactory();
	}

	public static synchronized void setStringConsumerFactory() {
		factory_ = StringConsumerFactory.getStringConsumerFactory();
	}

	public static synchronized TestClientFactory getClientFactory() {
		return factory_;
	}
}
