/*
 * Registers the session-related command-line arguments (durable, acknowledge, transaction, message
 * selector, noLocal) and offers static lookups that turn them into JMS settings. SessionAdapter
 * reads the flags and getAcknowledgeMode when it opens a session, while nrMessagesToAck exposes
 * the -ack message count.
 */
package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgConfig;
import ch.ralleren.jms.tool.testkit.arg.ArgContainer;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.FlagArg;
import ch.ralleren.jms.tool.testkit.arg.IntArg;
import ch.ralleren.jms.tool.testkit.arg.StringArg;

import javax.jms.Session;

public class SessionArgs implements ArgConfig {
	public void initArg(ArgFacade config) throws ArgumentException {
		ArgContainer ct = null;
		
		config.addArgument(
			new FlagArg(
				"-durable",
				"-durable",
				"Replay via message server."
			)
		);
		
		// acknowledge
		ct = new ArgContainer(3, 1);
		ct.addArg(new FlagArg("-ack", "-ack [auto|ok|client N]",
			"Acknowledge Mode: [auto] acknowledge, dups [ok] acknowledge, " +
			"or [client N] acknowledge N messages."));
		// The mode defaults to auto; getAcknowledgeMode matches its value exactly, so any other
		// spelling ends up as auto acknowledge.
		ct.addArg(new StringArg("mode", "auto", "auto|ok|client", "auto|ok|client",
			"Acknowledge Mode: auto | ok | client", true));
		// N defaults to 10 and must lie between 1 and Integer.MAX_VALUE.
		ct.addArg(new IntArg("msgnr", 10, 1, Integer.MAX_VALUE,
			"N", "Number of messages per acknowledgement", false));
		config.addArgument(ct);
								
		// transaction
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-transacted", "-transacted (N)",
			"Use transactions, commit every N messages."));
		// Defaults to committing every 2 messages; SessionAdapter itself reads only the
		// -transacted flag, not this count.
		ct.addArg(new IntArg("msgnr", 2, 1, Integer.MAX_VALUE,
			"N", "Number of messages to commit", false));						
		config.addArgument(ct);
		
		// message selector
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-messageSelector", "-messageSelector selectstring",
			"Specify the message selector."));
		ct.addArg(new StringArg("selector", "", "selector", "Message selector string",
			true));
		config.addArgument(ct);
		
		// noLocal (managed as flag as opposed to container)
		config.addArgument(
			new FlagArg(
				"-noLocal",
				"-noLocal",
				"Ignoring postings you send (producer+consumer apps only)"
			)
		);
	}

	/**
	 * No cross-argument checks are made; every combination is accepted.
	 */
	public void checkArg(ArgFacade config) throws ArgumentException { }
	
	/**
	 * Example: -ack client gives CLIENT_ACKNOWLEDGE, -ack ok gives DUPS_OK_ACKNOWLEDGE, and auto
	 * or any other value reaches the final return and gives AUTO_ACKNOWLEDGE.
	 */
	public static int getAcknowledgeMode() throws ArgumentException {
		ArgFacade cfg = new ArgFacade();
		if (cfg.getStringArg("-ack/mode").getValue().equals("client")) {
			return Session.CLIENT_ACKNOWLEDGE;
		}
		if (cfg.getStringArg("-ack/mode").getValue().equals("ok")) {
			return Session.DUPS_OK_ACKNOWLEDGE;
		}
		return Session.AUTO_ACKNOWLEDGE;
	}
	
	/**
	 * Returns the number of messages per acknowledgement, 10 unless given on the command line.
	 */
	public static int nrMessagesToAck() throws ArgumentException {
		ArgFacade args = new ArgFacade();
		return args.getIntArg("-ack/msgnr").getValue();
	}
}
