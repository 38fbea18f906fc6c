/*
 * Removes durable subscriptions: the first argument is the client ID and each later argument is a
 * subscription name to unsubscribe, in order, on a non-transacted topic session. Fewer than two
 * arguments print usage and exit with status 1.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.IBusJMSContext;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * The unsubscribe class makes it possible to selectively unsubscribe
 * from durable topics that are no longer in use.
 */
 
public class unsubscribe {

	private static void usage(String message) {
		System.err.println(Config.getAppName() + ": " + message);
		System.err.println("usage: " + Config.getAppName() + " clientID subscriptionID...");
		System.err.println("Cleans up information about durable subscriptions that are no longer used.");
		System.err.println();
		System.exit(1);
	}

	public static void main(String[] argv) throws Exception {
		Config.setAppName("unsubscribe");
		
		if (argv.length < 2)
			usage("At least two arguments required");

		TopicConnection connection = IBusJMSContext.getTopicConnection();
		// Durable subscriptions belong to a client ID, so it is set before the session is created
		// and any unsubscribe call is made.
		connection.setClientID(argv[0]);
		TopicSession session = 
		  connection.createTopicSession(
		  	false,
			Session.AUTO_ACKNOWLEDGE);
			
		for(int i = 1; i < argv.length; i++) {
			System.out.println("Unsubscribing from " + argv[i]);
			session.unsubscribe(argv[i]);
		}
		
		session.close();
		connection.close();
	}
}
