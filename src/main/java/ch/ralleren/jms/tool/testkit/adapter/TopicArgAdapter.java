/*
 * Reads the -u list from the argument facade once, when constructed, and afterwards only delegates
 * to that list's enumeration. A missing argument surfaces as a JMSException carrying the facade's
 * message.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.ListArg;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * Enumerates the destination URLs given with -u.
 */
public class TopicArgAdapter implements Enumeration {
	private Enumeration urls_;

	public TopicArgAdapter() throws JMSException {
		try {
			// If -u was parsed as something other than a ListArg, this cast throws
			// ClassCastException, which is not converted to JMSException.
			urls_ = ((ListArg) new ArgFacade().getArgument("-u")).getListEnum();
		} catch (ArgumentException e) {
			throw new JMSException("No -u argument: " + e.getMessage());
		}
	}

	public boolean hasMoreElements() {
		return urls_.hasMoreElements();
	}

	public Object nextElement() {
		return urls_.nextElement();
	}
}
