/*
 * Declares the consumer's command-line options on an ArgFacade and normalises them. initArg
 * registers flags and value containers. checkArg fills in a default URL and enforces the limit of
 * one URL in polling mode. The -nm and -timeout flags are paired with named values that
 * StringConsumer reads as -nm/msgnr and -timeout/time.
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

public class StringConsumerArgs implements ArgConfig {

    public void initArg (ArgFacade config) throws ArgumentException {
        ArgContainer ct = null;

        config.addArgument (new FlagArg ("-polling", "-polling", "Run the Client in polling mode instead with message listeners."));
        config.addArgument (new FlagArg ("-noClose", "-noClose", "Don\'t explicitly close the connection on exit (for testing)."));

        // basic args
        config.addArgument (new FlagArg ("-?", "-?", "Show help."));
        // -h is registered as a shortcut for -?.
        config.addShortcut ("-?", "-h");
        // /tmp/sproducer is the default URL that checkArg() adds when no -u is given.
        config.addArgument(new ListArg ("-u", "/tmp/sproducer",
                                        "-u 1{urlstring}", "Subscribe to that iBus topic(s).")); 
        ct = new ArgContainer (2,1);
        ct.addArg (new FlagArg ("-nm", "-nm N", "Number of messages to consume."));
        ct.addArg (new IntArg ("msgnr", 0, 0 , Integer.MAX_VALUE, "N", "Number of messages", true));
        config.addArgument (ct);
        ct = new ArgContainer (2,1);
        ct.addArg (new FlagArg ("-timeout", "-timeout N", "Set a timebomb with expiration time in ms (disable the timebomb: -timeout 0)."));
        ct.addArg (new LongArg ("time", Long.MAX_VALUE, 0L , Long.MAX_VALUE, "time", "Expiration Time in ms", true));
        config.addArgument (ct);
    }
    
    public void checkArg (ArgFacade config) throws ArgumentException {

        Argument arg = null;
        
        ListArg    larg = (ListArg)config.getArgument ("-u");
        // With no -u, the default URL is added; with -p2p, the default plus .queue is added
        // instead, for example /tmp/sproducer.queue.
        if (larg.getSize() == 0) {
            if (config.isFlag("-p2p")) {
                larg.addListArg(larg.getDefaultValue() + ".queue");
            } else {
                larg.addListArg(larg.getDefaultValue());
            }
        }
        // This is enforced here because StringConsumer in polling mode uses only the first URL.
        if (config.isFlag("-polling") && larg.getSize() > 1) {
            throw new ArgumentException ("In polling mode is only 1 url allowed!");
        }
    }
}
