package ch.ralleren.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Creates queue connections through the configured provider
 * (ibusjms.queueConnectionFactory.provider).
 */
public class IBusQueueConnectionFactory extends IBusConnectionFactory
	implements QueueConnectionFactory
{
    public IBusQueueConnectionFactory() throws JMSException
	{
		super(2);
	}

    /**
     * The providers keep local transactions in any case, so the flag changes nothing.
     */
    public IBusQueueConnectionFactory(boolean localTransactions) throws JMSException
	{
		this();
	}

	public QueueConnection createQueueConnection() throws JMSException
	{
		IBusQueueConnection connection = doCreateQueueConnection();
		connection.connect();
		return connection;
	}

	public QueueConnection createQueueConnection(String userName, String password)
		throws JMSException
	{
		IBusQueueConnection connection = doCreateQueueConnection();
		connection.connect(userName, password);
		return connection;
	}

	/**
	 * Creates the connection, not yet connected; subclasses supply their own connection type.
	 */
	protected IBusQueueConnection doCreateQueueConnection() throws JMSException
	{
		return new IBusQueueConnection(this);
	}
}
