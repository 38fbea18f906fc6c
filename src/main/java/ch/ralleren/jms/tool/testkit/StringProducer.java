/*
 * Sends test messages as a TestClient. start reads the options, prints usage and exits on -?, and
 * opens a connection and session from the client factory. It then creates one producer per
 * destination from the factory's enumeration and runs rounds in which every producer builds and
 * sends a message, with an optional delay after each round. stop closes the producers, session and
 * connection in that order unless -noClose was given, and clears the fields so a repeated close
 * does nothing more.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.ibus.config.Config;
import ch.ralleren.jms.tool.testkit.adapter.ClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestClient;
import ch.ralleren.jms.tool.testkit.adapter.TestClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestConnection;
import ch.ralleren.jms.tool.testkit.adapter.TestConsumer;
import ch.ralleren.jms.tool.testkit.adapter.TestMessageListener;
import ch.ralleren.jms.tool.testkit.adapter.TestProducer;
import ch.ralleren.jms.tool.testkit.adapter.TestSession;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

public class StringProducer implements TestClient {

	public StringProducer() {
		arguments_ = new ArgFacade();
	}
	
	/**
	 * Always exits with status 1 after printing, including when called for -?.
	 */
	public void usage(String error) {
		System.err.println(Config.getAppName() +": " +error);
		System.err.print("\nUsage:\n"+Config.getAppName() +" ");
		arguments_.printSynopsis(System.err, 60);
		System.err.println("\n\nDesctription:");
		arguments_.printUsage(System.err);		
		System.err.println("\n");
		System.exit(1);
	}
	
	private void createProducers() throws JMSException, ArgumentException {
		String url = null;
		TestProducer producer = null;
		Enumeration urlEnum = null;
		
		// Each element's toString is used as the destination URL, so every listed destination gets
		// its own producer.
		urlEnum = factory_.createTopicArgAdapter();
	
		while(urlEnum.hasMoreElements()) {
			url = urlEnum.nextElement().toString();
			producer = session_.createProducer(url);
			producers_.addElement(producer);
		}
	}
	
	private void produceMessages() throws InterruptedException {
		msgCount_ = 0;
		
		TestProducer producer = null;
		Enumeration producerEnum = null;

		try{
			if (initialDelay_ > 0) {
				Thread.sleep(initialDelay_);
			}

			// Because && binds tighter than ||, this reads as "count below nrOfMsgs_, or unbounded
			// (0) and not interrupted". With -nm 5 it runs five rounds, and with 0 it runs until
			// the thread is interrupted. Thread.interrupted also clears the flag.
			while (msgCount_ < nrOfMsgs_
				   || nrOfMsgs_ == 0 && !Thread.interrupted()) {
				// msgCount_ counts rounds, not messages, so three rounds over two destinations
				// send six messages.
				msgCount_++;
				// isInterrupted does not clear the flag, so an interrupt that cuts a round short
				// still ends the unbounded loop at its next check.
				for (producerEnum = producers_.elements();
					 producerEnum.hasMoreElements()
					 && !Thread.currentThread().isInterrupted();) {
					producer = (TestProducer) producerEnum.nextElement();
					producer.doBuildMessage();
				}
				// An interrupt during this sleep throws InterruptedException, which start catches
				// and ignores.
				if (delay_ > 0) {
					Thread.sleep(delay_);
				}
			}
		}
		catch (java.lang.NullPointerException npe){
			return;
		}
	}
	
	private void close() throws JMSException {
		TestProducer producer = null;
		Enumeration producerEnum = null;
		
		if (producers_ != null) {
			for (producerEnum = producers_.elements();
				producerEnum.hasMoreElements();) {
				producer = (TestProducer) producerEnum.nextElement();
				producer.close();
			}
			producers_.removeAllElements();
			producers_ = null;
		}
		if (session_ != null)
			session_.close();
		session_ = null;
		if (connection_ != null)
			connection_.close();
		connection_ = null;
	
	}
	
	/**
	 * updateConfig must run before the help check and before the connection is opened, because
	 * both depend on the fields it sets.
	 */
	public void start() {
		try {
			updateConfig();
			if (showHelp_) {
				usage("Help");
			}

			if (nrOfMsgsSet_) {
				System.out.println("Will produce " +nrOfMsgs_ +" messages.");
			}
		
			connection_ = factory_.createConnection();
			session_ = connection_.createSession();
			createProducers();
			produceMessages();
		} catch (JMSException e) {
			System.err.println("Exception: "+e);
			e.printStackTrace();
			System.exit(1);
		} catch (InterruptedException e) {
		}
		catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public void stop() {
		try {
			if (!noClose_)
				close();
		} catch (JMSException e) {
			System.err.println("Exception: "+e);
			e.printStackTrace();
			System.exit(1);
		}
		catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * The delay values are read even without their flags, so the registered defaults apply (1000
	 * ms between rounds and no initial delay).
	 */
	public void updateConfig() {
			
		try{
			showHelp_ = arguments_.isFlag("-?");
			nrOfMsgs_ = arguments_.getIntArg("-nm/msgnr")
					.getValue();
			nrOfMsgsSet_ = arguments_.isFlag("-nm");
			noClose_ = arguments_.isFlag("-noClose");
			initialDelay_ = arguments_
					.getIntArg("-initialDelay/delay").getValue();
			delay_ = arguments_.getIntArg("-d/delay")
					.getValue();
		}
		catch(ArgumentException e) {
			System.err.println(e);
			e.printStackTrace();
			System.exit(1);
		}
	}


	private boolean showHelp_ = false;
	private int nrOfMsgs_ = 0;
	private boolean nrOfMsgsSet_ = false;
	private boolean noClose_ = false;
	private int initialDelay_ = 0;
	/**
	 * Initial values are replaced by updateConfig at start.
	 */
	private int delay_ = 1000;
	private long startUpMillis_ = 20000;
	private long millisPerMessage_ = 2000;
	private int msgCount_ = 0;
	
	private TestClientFactory factory_ = ClientFactory.getClientFactory();
	
	private ArgFacade arguments_ = null;
	
	/**
	 * The producers are built in createProducers, one for each destination.
	 */
	Vector producers_ = new Vector(1, 2);
	TestConsumer pollConsumer_ = null;
	TestMessageListener sconsumerListener_ = null;
	TestConnection connection_ = null;
	TestSession session_ = null;
	
}
