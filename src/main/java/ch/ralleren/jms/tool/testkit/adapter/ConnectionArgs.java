package ch.ralleren.jms.tool.testkit.adapter;

import ch.ralleren.jms.tool.testkit.arg.ArgConfig;
import ch.ralleren.jms.tool.testkit.arg.ArgContainer;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;
import ch.ralleren.jms.tool.testkit.arg.FlagArg;
import ch.ralleren.jms.tool.testkit.arg.StringArg;

/**
 * These are the connection arguments for the sender/reciever test tools.
 */
public class ConnectionArgs implements ArgConfig {
	/**
	 * initialize all command line arguments.
	 */
	public void initArg(ArgFacade config) throws ArgumentException {
		// Each container groups a flag with its values, which the adapters read as "-flag/value",
		// e.g. "-clientID/id" or "-login/username".
		ArgContainer ct = null;
		config.addArgument(new FlagArg("-p2p", "-p2p",
					       "Use point to point domain (MessageServer only)."));
		//--------------- init ctx
		ct = new ArgContainer();
		ct.addArg(new FlagArg("-initctx",
				      "-initctx classname",
				      "Set the initial context factory [default: ch.ralleren.jms.naming.IBusContextFactory]"));
		ct.addArg(new StringArg("factory", 
					"ch.ralleren.jms.naming.IBusContextFactory",
					"classname", 
					"Fully class name of the initial context factory",
					true));
		config.addArgument(ct);
		//--------------- clientID
		ct = new ArgContainer();
		ct.addArg(new FlagArg("-clientID",
				      "",
				      "Identity for message server"));
		// The client ID is read always but applied only when -clientID is given.
		ct.addArg(new StringArg("id", 
					"defaultID", 
					"ID", 
					"Client Identifier",
					true));
		config.addArgument(ct);
		//--------------- login
		ct = new ArgContainer();
		ct.addArg(new FlagArg("-login",
				      "-login username password",
				      "Create a connection with the given username and password."));
		// Without explicit values both username and password default to "guest"; they are used
		// only with -login.
		ct.addArg(new StringArg("username", 
					"guest", 
					"username", 
					"",
					true));
		ct.addArg(new StringArg("password", 
					"guest", 
					"password", 
					"",
					true));
		config.addArgument(ct);
	}
	/**
	 * Lets a Configurator verify some parameters against other parameters.
	 * If there is a verification error, throw an argument Exception!
	 */
	public void checkArg(ArgFacade config) throws ArgumentException {
		// nothing to do here 
	}
}
