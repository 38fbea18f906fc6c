/*
 * Runs a string-consumer test client either as an applet or, through main, as a command-line
 * program. start() waits until state_ is INITIALIZED or STOPED, selects the consumer client
 * factory, sets the application name and creates the client. As an application the client runs on
 * the calling thread; as an applet, appletStart() parses the ARGV parameter and runs the client on
 * a new thread. stop() stops the client, closes ArgFacade and, for an applet, interrupts that
 * thread. The synchronized methods and state_ order start and stop on this one instance.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.ClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestClient;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.awt.Graphics;

public class SBurstConsumer extends java.applet.Applet implements Runnable {

    public synchronized void start() {
        try {
            // wait for being initialized or stoped for being initialized
            while (state_ != INITIALIZED && state_ != STOPED) {
                wait(100);
            }
            state_ = RUNNING;
            ClientFactory.setStringConsumerFactory ();
            ch.ralleren.ibus.config.Config.setAppName ("SBurstConsumer");
            consumer_ = ClientFactory.getClientFactory().createClient();
            if (applet_) {
                appletStart();
            } else {
                // As an application the client runs on this thread, so start() returns only when
                // the client's start() does, and main then calls stop().
                run();
            }
        } catch (InterruptedException ie) {
            // nothing to do
        } catch (javax.jms.JMSException je) {
            System.err.println("Exception: " + je);
            je.printStackTrace();
            System.exit(1);
        } 
    }

    /**
     * This is the worker thread's body in the applet case and a direct call in the application
     * case. Any exception from the client is printed and swallowed, so the thread ends quietly.
     */
    public void run () {
        try {
            consumer_.start();
        } catch (Exception ex) {
            System.err.println("Exception: run() failed! " + ex.toString());
        }
    }
    

    public synchronized void stop() {
        state_ = STOPING;
        // There is no null check here, so start() must have created the client before stop() is
        // called.
        consumer_.stop();
        ArgFacade.close();
        if (applet_) {
            appletStop();
        }
        state_ = STOPED;
    }

    void setAsApplication() {
        applet_ = false;
    }

    public void usage (String errStr)  {
        // Before start() creates the client there is nothing to print, so an argument error raised
        // by parseArgv in main shows only the exception text printed there.
        if (consumer_ != null)
            consumer_.usage(errStr);
    }

    synchronized void appletStart() {
        String argvStr = null;

        ClientFactory.setStringConsumerFactory ();
        argvStr = getParameter("ARGV");
        if (argvStr == null) {
            argvStr = "";
        }
        // Appending -timeout 0 sets the client's expiration time to 0, which makes
        // StringConsumer.startTimeBomb() return without creating a time bomb.
        argvStr += " -timeout 0";
        ArgFacade.close ();
        try {
            // Arguments are registered and parsed here because, in applet mode, start() does
            // neither.
            ClientFactory.getClientFactory().registerArguments();
            ArgFacade.parseArgv (argvStr);
            System.err.println ("Applet Start: " + argvStr);
            buffer_ = new StringBuffer ();
            buffer_.append ("SBurstConsumer Test Applet.");
            repaint ();
            // The worker thread is named after the application name set in start() and runs run(),
            // so the applet thread returns at once.
            consumerThread_ = new Thread (this, ch.ralleren.ibus.config.Config.getAppName());
            consumerThread_.start();
        } catch (ArgumentException ae) {
            System.err.println("Failure in ARGV Parameter: " + ae.getMessage());
        }    
    }

    synchronized void appletStop() {
        Thread delThread = consumerThread_;
        try {    
            // Interrupting the worker lets a polling client leave its loop, since
            // StringConsumer.poll() tests the interrupt flag before each receive.
            delThread.interrupt();
        } catch (java.security.AccessControlException se) {
            // for running applet and destroy applet viewer even the interrupt fails
        } catch (Exception ex) {
            // it failed: nothing to do
        }
        delThread = null;
        System.out.println("Applet Stop.");
    }

    public synchronized void paint (Graphics g) {
        // Draws a one-pixel border just inside the applet bounds, hence the minus one on width and
        // height, and then the banner set in appletStart().
        g.drawRect (0, 0, getSize().width - 1, getSize().height - 1);
        g.drawString (buffer_.toString(), 5, 15);
    }


    // sconsumer stored fields
    private Thread consumerThread_ = null;
    private TestClient consumer_ = null; 
    /**
     * True until main calls setAsApplication(). It decides whether start() uses appletStart() or a
     * direct run().
     */
    private boolean applet_ = true;
    private StringBuffer buffer_ = new StringBuffer ();

    private static final int CREATED = 0;
    private static final int INITIALIZED = 1;
    private static final int RUNNING = 2;
    private static final int STOPING = 3;
    private static final int STOPED = 4;
    private static final int DESTROYING = 5;
    private static final int DESTROYED = 6;
    /**
     * Starts at INITIALIZED, so the first start() passes the wait loop at once.
     */
    private int state_ = INITIALIZED;


    public static void main (String[] argv) {
        SBurstConsumer sburstconsumer = new SBurstConsumer ();
        sburstconsumer.setAsApplication();
        
        try {
            ClientFactory.setStringConsumerFactory();
            ClientFactory.getClientFactory().registerArguments();
            ArgFacade.parseArgv (argv);
            // start() blocks until the client finishes, and then stop() closes it.
            sburstconsumer.start();
            sburstconsumer.stop();
	} catch (ArgumentException ae) {
            System.err.println(ae.toString());
            if (sburstconsumer != null) {
                sburstconsumer.usage(ae.getMessage());
            }
        }
    }

}
