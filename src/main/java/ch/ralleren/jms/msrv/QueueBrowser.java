/*
 * Browses a queue with an optional message selector, handing out enumerations that read through
 * this browser's connection and selector. Every enumeration is remembered so that closing the
 * browser closes each of them.
 */
package ch.ralleren.jms.msrv;

import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusQueue;
import ch.ralleren.util.log.Log;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

/**
  A queue browser implementation, working in collaboration with the
  QueueBrowserEnumeration class. Closing the browser closes all
  enumerations handed out by it.
*/

public class QueueBrowser extends ch.ralleren.jms.strategy.QueueBrowser
{
    private static Log log_ = Log.getLog("msrv.QueueBrowser");

    String messageSelector_;          // Selection expression.

    /**
     * Holds every enumeration handed out; entries are never removed, so doClose reaches all of
     * them.
     */
    Vector enumerations_ = new Vector();

    public QueueBrowser(Session session, IBusQueue queue, String messageSelector)
    {
	super(session, queue);
	messageSelector_ = messageSelector;
    }

    public IBusDestination getIBusDestination()
    {
	return queue_;
    }

    String getMessageSelector()
    {
	return messageSelector_;
    }

    public Enumeration getEnumeration()
	throws JMSException
    {
	// The enumeration is given this browser so it can read the selector and the connection.
	Enumeration e = new QueueBrowserEnumeration(this);
	enumerations_.addElement(e);
	return e;
    }

    protected void doClose() throws JMSException
    {
	Enumeration e = enumerations_.elements();
	while (e.hasMoreElements())
	{
	    QueueBrowserEnumeration qbe = (QueueBrowserEnumeration) e.nextElement();
	    qbe.close();
	}
    }

    Connection getMsrvConnection()
    {
	return (Connection) getConnection();
    }
}
