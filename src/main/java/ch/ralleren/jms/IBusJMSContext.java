/*
 * Process-wide entry point for JMS connections: static methods forward to one context instance
 * picked when the class loads. init tries to instantiate the JNDI subclass by reflection and falls
 * back to this base class. The context lazily creates and caches one topic and one queue
 * connection factory and one connection of each kind. Sessions are not cached: each call makes a
 * new one, and getTopic and getQueue open a session only to create the destination and then close
 * it. Subclasses change behaviour by overriding the protected create and get methods.
 */
package ch.ralleren.jms;

import ch.ralleren.util.log.Log;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/*
 * Default JMS context for creating connections.  Replaced by
 * ch.ralleren.jms.naming.IBusJMSContextJNDI if that class can be loaded.
 */
public class IBusJMSContext
{
    /**
     * @return the initial context of the active context; null for the default context.
     */
    public static final Object getInitialContext()
    { return CONTEXT.getInitialContextImpl(); }

    /**
     * The base context has no naming context; a subclass may override this to supply one.
     */
    public Object getInitialContextImpl() { return null; }

    ///////////////////////////////////////////////////////////////////////

    public static final Log log_ = Log.getLog("IBusJMSContext");

    /**
     * Runs during class initialisation after log_ is assigned, because init() logs; declaring
     * CONTEXT above log_ would make init() call a null logger.
     */
    private static final IBusJMSContext CONTEXT = init();

    private static final IBusJMSContext init()
    {
        try {
          // newInstance needs a public no-argument constructor; a class that is not an
          // IBusJMSContext fails the cast with a ClassCastException, which the Exception handler
          // catches.
          Class clazz = Class.forName("ch.ralleren.jms.naming.IBusJMSContextJNDI");
          log_.info("init: using JNDI context");
          return (IBusJMSContext)clazz.newInstance();
        } catch (Exception e) {
          log_.info("init: no JNDI available using regular context (" + e + ")");
        } catch (java.lang.NoClassDefFoundError e) {
          log_.info("init: no JNDI available using regular context (" + e + ")");
        }
        return new IBusJMSContext();
    }

    ///////////////////////////////////////////////////////////////////////

    private IBusTopicConnectionFactory  topicConnectionFactory_  = null;
    private TopicConnection             topicConnection_         = null;

    /**
     * Synchronized, so concurrent first callers still create only one factory.
     */
    private synchronized IBusTopicConnectionFactory getTopicConnectionFactoryImpl()
        throws JMSException
    {
        if (topicConnectionFactory_ == null) {
            topicConnectionFactory_ = createTopicConnectionFactoryImpl();
        }
        return topicConnectionFactory_;
    }

    protected IBusTopicConnectionFactory createTopicConnectionFactoryImpl()
        throws JMSException
    {
        return new IBusTopicConnectionFactory();
    }

    private synchronized TopicConnection getTopicConnectionImpl()
        throws JMSException
    {
        if (topicConnection_ == null) {
            // The one connection is cached and shared by every caller of getTopicConnection and by
            // every session made through this context.
            topicConnection_ = getTopicConnectionFactory().createTopicConnection();
        }
        return topicConnection_;
    }

    private TopicSession createTopicSessionImpl(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        // A new session on the shared connection each call; nothing here keeps or closes it.
        return getTopicConnection().createTopicSession(transacted, acknowledgeMode);
    }

    protected Topic getTopicImpl(String name)
        throws JMSException
    {
        // The finally closes this temporary session even when createTopic throws; the returned
        // Topic is used after the session is gone.
        TopicSession session = createTopicSessionImpl(false, Session.CLIENT_ACKNOWLEDGE);
        try {
            return session.createTopic(name);
        } finally {
            session.close();
        }
    }

    /*--------------------------*/

    private IBusQueueConnectionFactory  queueConnectionFactory_  = null;
    private QueueConnection             queueConnection_         = null;

    private synchronized IBusQueueConnectionFactory getQueueConnectionFactoryImpl()
        throws JMSException
    {
        if (queueConnectionFactory_ == null) {
            queueConnectionFactory_ = createQueueConnectionFactoryImpl();
        }
        return queueConnectionFactory_;
    }

    protected IBusQueueConnectionFactory createQueueConnectionFactoryImpl()
        throws JMSException
    {
        return new IBusQueueConnectionFactory();
    }

    private synchronized QueueConnection getQueueConnectionImpl()
        throws JMSException
    {
        if (queueConnection_ == null) {
            // Goes straight to the instance's factory method, whereas the topic side passes
            // through the static accessor; both reach the same CONTEXT object.
            queueConnection_ = getQueueConnectionFactoryImpl().createQueueConnection();
        }
        return queueConnection_;
    }

    /**
     * Protected, unlike the private topic counterpart, so a subclass may replace how queue
     * sessions are made.
     */
    protected QueueSession createQueueSessionImpl(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        return getQueueConnection().createQueueSession(transacted, acknowledgeMode);
    }

    protected Queue getQueueImpl(String name)
        throws JMSException
    {
        QueueSession session = createQueueSessionImpl(false, Session.CLIENT_ACKNOWLEDGE);
        try {
            return session.createQueue(name);
        } finally {
            session.close();
        }
    }

    /*--------------------------*/
    // Endpoints to proxy calls to the Singleton

    public static final TopicConnectionFactory getTopicConnectionFactory() throws JMSException
    { return CONTEXT.getTopicConnectionFactoryImpl(); }

    /**
     * Every static endpoint calls through CONTEXT, so the overrides of the JNDI subclass apply
     * when it was loaded.
     */
    public static final TopicConnection getTopicConnection() throws JMSException
    { return CONTEXT.getTopicConnectionImpl(); }

    public static final TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    { return CONTEXT.createTopicSessionImpl(transacted, acknowledgeMode); }

    public static final Topic getTopic(String name) throws JMSException
    { return CONTEXT.getTopicImpl(name); }



    public static final QueueConnectionFactory getQueueConnectionFactory() throws JMSException
    { return CONTEXT.getQueueConnectionFactoryImpl(); }

    public static final QueueConnection getQueueConnection() throws JMSException
    { return CONTEXT.getQueueConnectionImpl(); }

    public static final QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    { return CONTEXT.createQueueSessionImpl(transacted, acknowledgeMode); }

    public static final Queue getQueue(String name) throws JMSException
    { return CONTEXT.getQueueImpl(name); }
}
