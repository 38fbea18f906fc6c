package ch.ralleren.jms.tool.testkit.adapter;

import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * A message listener that knows the session of its consumer and counts what it received.
 */
public interface TestMessageListener extends MessageListener {
	public void setSession(Session session);

	public int getMsgCount();
}
