/*
 * Registers the consumer's command-line options with the shared ArgFacade: random sleep with low
 * and high bounds, ID checking, a fixed sleep time, quiet mode and header and property printing.
 * checkArg then rejects a random range whose low bound is not below its high bound.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.arg.ArgConfig;
import ch.ralleren.jms.tool.testkit.arg.ArgContainer;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.FlagArg;
import ch.ralleren.jms.tool.testkit.arg.IntArg;
import ch.ralleren.jms.tool.testkit.arg.LongArg;

public class StringMessageListenerArgs implements ArgConfig {
	public void initArg(ArgFacade config) throws ArgumentException {
		ArgContainer ct = null;

		ct = new ArgContainer(3, 1);
		// The flag and its two values form one container, which StringMessageListener reads as
		// -random/low and -random/high.
		ct.addArg(new FlagArg("-random", "-random low high",
				"Use random sleep mode for message consumation."));
		ct.addArg(new IntArg("low", 100, 0, Integer.MAX_VALUE, "low",
				"lower linit", true));
		ct.addArg(new IntArg("high", 200, 0, Integer.MAX_VALUE, "high",
				"higher linit", true));
		config.addArgument(ct);

		config.addArgument(new FlagArg("-checkids", "-checkids",
				"Check message IDs (set in producer AND consumer)."));

		ct = new ArgContainer(2, 1);
		ct.addArg(new FlagArg("-s", "-s N",
				"Sleep N many milliseconds on message receipt."));
		ct
				.addArg(new LongArg("time", 0, 0, Long.MAX_VALUE, "N",
						"Time in milliseconds", true));
		config.addArgument(ct);

		config.addArgument(new FlagArg("-q", "-q", "Quiet mode."));
                config.addArgument(new FlagArg("-header", "-header", "Print the JMS Header."));
                config.addArgument(new FlagArg("-printProperties", "-printProperties",
                                               "Print JMS properties found in received messages."));
                                               
	}

	/**
	 * The check runs on the values even when -random is absent, so the defaults 100 and 200 pass,
	 * while "-random 300 200" is rejected.
	 */
	public void checkArg(ArgFacade config) throws ArgumentException {
		if (config.getIntArg("-random/low").getValue() >= config
				.getIntArg("-random/high").getValue()) {
			throw new ArgumentException("Wrong parameter: -random low < high !");
		}
	}

}
