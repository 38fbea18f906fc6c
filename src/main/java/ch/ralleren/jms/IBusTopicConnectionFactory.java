package ch.ralleren.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Creates topic connections through the configured provider
 * (ibusjms.topicConnectionFactory.provider).
 */
public class IBusTopicConnectionFactory extends IBusConnectionFactory
	implements TopicConnectionFactory
{
    public IBusTopicConnectionFactory() throws JMSException
	{
		super(1);
	}

    /**
     * The providers keep local transactions in any case, so the flag changes nothing.
     */
    public IBusTopicConnectionFactory(boolean localTransactions) throws JMSException
	{
		this();
	}

	public TopicConnection createTopicConnection() throws JMSException
	{
		IBusTopicConnection connection = doCreateTopicConnection();
		connection.connect();
		return connection;
	}

	public TopicConnection createTopicConnection(String userName, String password)
		throws JMSException
	{
		IBusTopicConnection connection = doCreateTopicConnection();
		connection.connect(userName, password);
		return connection;
	}

	/**
	 * Creates the connection, not yet connected; subclasses supply their own connection type.
	 */
	public IBusTopicConnection doCreateTopicConnection() throws JMSException
	{
		return new IBusTopicConnection(this);
	}
}
