package ch.ralleren.jms.naming;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Provide an initial JNDI context in which Destination object names
 * refer to Queue objects.
 */
public class IBusQueueContextFactory extends IBusContextFactory {

	public Context getInitialContext(Hashtable environment) {
		Context context = super.getInitialContext(environment);
		// Store Queue in Context -- 
		// all Destination names index Queue objects
		IBusContext ibc = (IBusContext)context;
		ibc.setContextDomain(false);

		return context;
	}
}
