/*
 * Registers the producer's command-line options with the shared ArgFacade. These are typed message
 * properties given as name=val, send delays, persistence, ID checking, help and quiet flags, and
 * the destination list. They also cover message count, priority, time to live, message text and
 * the shortcuts -prop, -h and -m. Each option that takes a value is an ArgContainer holding a flag
 * followed by its value, which other code reads by path, such as -d/delay in StringProducer.
 * checkArg runs after parsing and supplies a default destination when none was given.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.arg.ArgConfig;
import ch.ralleren.jms.tool.testkit.arg.ArgContainer;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.Argument;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.FlagArg;
import ch.ralleren.jms.tool.testkit.arg.IntArg;
import ch.ralleren.jms.tool.testkit.arg.ListArg;
import ch.ralleren.jms.tool.testkit.arg.LongArg;
import ch.ralleren.jms.tool.testkit.arg.StringArg;

public class StringProducerArgs implements ArgConfig {
	public void initArg(ArgFacade config) throws ArgumentException {
		ArgContainer ct = null;
		
		ct = new ArgContainer(2, 1);
		// Each typed property option uses the same flag-plus-"nameval" layout and differs only in
		// the type named by its flag.
		ct.addArg(new FlagArg("-doubleProp", "-doubleProp name=val",
			"Set a double property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
		
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-floatProp", "-floatProp name=val",
			"Set a float property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
                
                ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-longProp", "-longProp name=val",
			"Set a long property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
		
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-intProp", "-intProp name=val",
			"Set a int property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
		
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-shortProp", "-shortProp name=val",
			"Set a short property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
                
                ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-byteProp", "-byteProp name=val",
			"Set a byte property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
                
                ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-booleanProp", "-booleanProp name=val",
			"Set a boolean property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
		
		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-stringProp", "-stringProp name=val",
			"Set a string property on the message."));
		ct.addArg(new StringArg("nameval", "", "", "name=val",
			"Name=Value Pair.", true));
		config.addArgument(ct);
		// -prop is accepted as a shorter form of -stringProp.
		config.addShortcut("-stringProp", "-prop");

		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-d", "-d delay", "Delay (msc) in between send."));
		// A delay of 0 is allowed and makes StringProducer skip the sleep between rounds.
		ct.addArg(new IntArg("delay", 1000, 0, Integer.MAX_VALUE, "delay",
			"delaytime [msc]", true));
		config.addArgument(ct);

		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-initialDelay", "-initialDelay delay",
			"Initial delay (msc) before sending first message."));
		// The initial delay is slept once, before the first round, and only when greater than 0.
		ct.addArg(new IntArg("delay", 0, 0, Integer.MAX_VALUE, "delay",
			"delaytime [msc]", true));
		config.addArgument(ct);

		config.addArgument(new FlagArg("-mixedPers", "-mixedPers",
			"Send mixed persistent and non-persistent messages."));

		config.addArgument(new FlagArg("-?", "-?", "Show help."));
		config.addShortcut("-?", "-h");

		config.addArgument(new FlagArg("-q", "-q", "Quiet mode."));
		
		// The default value is not placed in the list here. checkArg adds it only when -u gave no
		// destination.
		config.addArgument(new ListArg("-u", "/tmp/sproducer", "-u 1{urlstring}",
			"Subscribe to that iBus topic(s)."));

		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-nm", "-nm N",
			"Number of messages to consume."));
		// StringProducer counts rounds against this value and treats 0 as unbounded, while
		// StringMessageListener reads the same -nm/msgnr path as its stop count.
		ct.addArg(new IntArg("msgnr", 0, 0, Integer.MAX_VALUE, "N",
			"Number of messages", true));
		config.addArgument(ct);

		config.addArgument(new FlagArg("-noClose", "-noClose",
			"Don't explicitly close the connection on exit (for testing)."));
		config.addArgument(new FlagArg("-persistent", "-persistent",
			"Publish persistent messages."));
		config.addArgument(new FlagArg("-checkids", "-checkids",
			"Check message IDs (set in producer AND consumer)."));
                
                ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-priority", "-priority int",
			"Send messages with this priority."));
		ct.addArg(new IntArg("value", 4, 0, Integer.MAX_VALUE, "int",
			"priority.", true));
		config.addArgument(ct);
                
                ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-ttl", "-ttl long",
			"Life of messages in ms."));
		ct.addArg(new LongArg("value", 0, 0, Long.MAX_VALUE, "long",
			"time to live.", true));
		config.addArgument(ct);
                
                ct = new ArgContainer(2,1);
                ct.addArg(new FlagArg("-messageText", "-messageText text",
                        "String message."));
                // When -messageText or -m is not given, this text is the default message body.
                ct.addArg(new StringArg("text", "this is a test message", "",
                        "text", "text to send.", true));
                config.addArgument(ct);
                config.addShortcut("-messageText", "-m");

	}
	
	public void checkArg(ArgFacade config) throws ArgumentException {
		Argument arg = null;
		ListArg larg = (ListArg) config.getArgument("-u");
		// fall back to the default destination if none was given
		if (larg.getSize() == 0) {
			// Under -p2p the default destination gets ".queue" appended, so "/tmp/sproducer"
			// becomes "/tmp/sproducer.queue" and queue runs use a different name from topic runs.
			if (config.isFlag("-p2p")) {
				larg.addListArg(larg.getDefaultValue() + ".queue");
			}
			else {
				larg.addListArg(larg.getDefaultValue());
			}
		}
	}

}
