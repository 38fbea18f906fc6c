/*
 * Holds one JMS session, queue or topic, opened on a test connection, and creates the consumers,
 * producers and messages built on it. The constructor first reads the command-line flags into
 * fields and then opens the session, so -p2p decides which kind of session exists, and
 * createSession opens only one of the two. The message and factory methods check the topic session
 * first, then the queue session, and throw a JMSException when neither is open, as after close.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class SessionAdapter implements TestSession {
	/**
	 * updateConfig must run before createSession, since the session type and transacted mode come
	 * from the fields it fills.
	 */
	public SessionAdapter(TestConnection con) throws JMSException, ArgumentException {
		connection_ = con;
		updateConfig();
		createSession();
	}
	
	public Session getJMSSession() throws JMSException {
		if (topicSession_ != null) {
			return topicSession_;
		}
		if (queueSession_ != null) {
			return queueSession_;
		}
		throw new JMSException("There is no JMS session.");
	}
	
	public TestConnection getConnection() {
		return connection_;
	}
	
	public Message createMessage() throws JMSException {
		if (topicSession_ != null) {
			return topicSession_.createMessage();
		}
		if (queueSession_ != null) {
			return queueSession_.createMessage();
		}
		throw new JMSException("There is no JMS session.");
	}
	
	/**
	 * Durable subscriptions apply only to topics and use inSubID as the subscription name; a queue
	 * receiver ignores inSubID, durable_ and noLocal_ and uses only the selector. The wrapper
	 * comes from the client factory and is then given the raw consumer.
	 */
	public TestConsumer createConsumer(String inUrl, String inSubID) throws JMSException, ArgumentException {
		MessageConsumer jmsConsumer = null;
		TestConsumer res = null;

		if (topicSession_ != null) {
			if (durable_) {
				jmsConsumer = topicSession_.createDurableSubscriber(
					topicSession_.createTopic(inUrl),
					inSubID,
					msgSelector_,
					noLocal_
				);
			} else {
				jmsConsumer = topicSession_.createSubscriber(
					topicSession_.createTopic(inUrl),
					msgSelector_,
					noLocal_
				);
			}
		} else if (queueSession_ != null) {
			jmsConsumer = queueSession_.createReceiver(
				queueSession_.createQueue(inUrl),
				msgSelector_
			);
		} else {
			throw new JMSException("Can not create a consumer because there is no session!");
		}
		
		res = ClientFactory.getClientFactory().createConsumer();
		res.setJMSConsumer(jmsConsumer);
		return res;
	}
	
	/**
	 * The argument is used as the destination name: a topic or queue of that name is created on
	 * the current session, wrapped in a producer from the client factory, and linked back to this
	 * session so its buildMessage receives it.
	 */
	public TestProducer createProducer(String possiblePubSession_) throws JMSException, ArgumentException {
		TestProducer res = null;
		Topic topic = null;
		Queue queue = null;
		TopicPublisher topicPublisher = null;
		QueueSender queueSender = null;

		if (topicSession_ != null) {
			topic = topicSession_.createTopic(possiblePubSession_);
			topicPublisher = this.topicSession_.createPublisher(topic);
			res = ClientFactory.getClientFactory().createProducer();
			res.setMsgProducer(topicPublisher);
			res.setSession(this);
		} else if (queueSession_ != null) {
			queue = this.queueSession_.createQueue(possiblePubSession_);
			queueSender = this.queueSession_.createSender(queue);
			res = ClientFactory.getClientFactory().createProducer();
			res.setMsgProducer(queueSender);
			res.setSession(this);
		} else {
			throw new JMSException("Can not create a producer because there is no session!");
		}
		return res;
	}

	/**
	 * Each session is closed in its own try block, so a failure on the queue session still lets
	 * the topic session close; errors are only printed. If a close call throws, that field keeps
	 * its reference.
	 */
	public void close() throws JMSException {
		try {
			if (queueSession_ != null) {
				queueSession_.close();
			}
			queueSession_ = null;
		} catch (Throwable t) {
			System.err.println("Exception while trying to close a queue session: " + t);
		}
		
		try {
			if (topicSession_ != null) {
				topicSession_.close();
			}
			topicSession_ = null;
		} catch (Throwable t) {
			System.err.println("Exception while trying to close a topic session: " + t);
		}
	}
	
	private void createSession() throws JMSException, ArgumentException {
		// close the old session before opening a new one
		close();
		
		Connection conJms = connection_.getJMSConnection();
		// The acknowledge mode is looked up again from the -ack argument each time a session is
		// created.
		if (p2p_) {
			if (conJms instanceof QueueConnection) {
				queueSession_ = ((QueueConnection)conJms).createQueueSession(transacted_, SessionArgs.getAcknowledgeMode());
			} else {
				throw new JMSException("Tried to create a QueueSession with a TopicConnection!");
			}
		} else {
			if (conJms instanceof TopicConnection) {
			  	topicSession_ = ((TopicConnection)conJms).createTopicSession(transacted_, SessionArgs.getAcknowledgeMode());
			} else {
				  throw new JMSException("Tried to create a TopicSession with a QueueConnection!");
			}
		}
	}
	
	protected void finalize() throws Throwable {
		close();		
		super.finalize();
	}
	
	/**
	 * Any argument lookup failure ends the process with exit status 1 instead of propagating. The
	 * selector is read from the selector entry inside the -messageSelector container.
	 */
	public void updateConfig() {
		ArgFacade args = new ArgFacade();
		try {
			p2p_ = args.isFlag("-p2p");
			durable_ = args.isFlag("-durable");
			msgSelector_ = args.getStringArg("-messageSelector/selector").getValue();
			noLocal_ = args.isFlag("-noLocal");
			transacted_ = args.isFlag("-transacted");
		} catch (ArgumentException ae) {
			System.err.println(ae);
			ae.printStackTrace();
			System.exit(1);
		}
	}
	
	private boolean p2p_ = false;
	private boolean durable_ = false;
	private boolean noLocal_ = false;
	private boolean transacted_ = false;
	private String msgSelector_ = "";
	
	private TopicSession topicSession_ = null;
	private QueueSession queueSession_ = null;	
	private TestConnection connection_ = null;
}
