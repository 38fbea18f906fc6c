package ch.ralleren.jms.naming;

import java.util.Hashtable;

import javax.naming.Context;

public class IBusTopicContextFactory extends IBusContextFactory {

	public Context getInitialContext(Hashtable environment) {
		Context context = super.getInitialContext(environment);
		// Store Topic in Context -- 
		// all Destination names index Topic objects
		IBusContext ibc = (IBusContext)context;
		ibc.setContextDomain(true);

		return context;
	}
}
