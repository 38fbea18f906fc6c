package ch.ralleren.jms.tool.testkit.adapter;

import javax.jms.Message;
import javax.jms.Session;

/**
 * This is the MessageListener-Adapter which every TestMessageListener of
 * the testtool-kit can extend. This class is the driver to call the onJMSMessage
 * method on all under laying TestMessageListener.
 */
public abstract class MessageListenerAdapter implements TestMessageListener {
    /**
     * creates a new MessageListener.
     */
    public MessageListenerAdapter() {
	count_ = 0;
    }
    public void setSession(Session inSession) {
        // This session is handed to every onJMSMessage call and stays null until set.
        session_ = inSession;
    }
    
    public int getMsgCount() {
	return count_;
    }
    
    /**
     * this method catches all messages from the server and
     * counts them.
     */
    public void onMessage(Message msg) {
	// Wraps before incrementing, so after Integer.MAX_VALUE the count restarts at 1 and never goes
	// negative.
	if (count_ == Integer.MAX_VALUE) count_ = 0;
	count_++;
        try {
            // Every Throwable from the subclass is swallowed, so onMessage never throws back to
            // the provider.
            onJMSMessage(msg, session_);
        } catch (Throwable e) {
            // errors of the listener are ignored
        }
    }

    public abstract void onJMSMessage(Message msg, Session session) throws InterruptedException;
    
    private int count_ = 0;
    private Session session_ = null;
}
