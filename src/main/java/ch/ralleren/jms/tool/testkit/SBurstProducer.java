/*
 * Producer counterpart of the burst test runner. As an applet or from main, it selects the string
 * producer factory, creates a client and runs it, either on the calling thread or on a new worker
 * thread. start() waits for state_ to be INITIALIZED or STOPED, marks it RUNNING and dispatches.
 * stop() stops the client, closes ArgFacade and, for an applet, interrupts the worker, ending at
 * STOPED.
 */
package ch.ralleren.jms.tool.testkit;

import ch.ralleren.jms.tool.testkit.adapter.ClientFactory;
import ch.ralleren.jms.tool.testkit.adapter.TestClient;
import ch.ralleren.jms.tool.testkit.arg.ArgFacade;
import ch.ralleren.jms.tool.testkit.arg.ArgumentException;

import java.awt.Graphics;

public class SBurstProducer extends java.applet.Applet implements Runnable {

    public synchronized void start() {
        try {
            // wait for being initialized or stoped for being initialized
            while (state_ != INITIALIZED && state_ != STOPED) {
                // Polls state_ every 100 ms. In the normal flow state_ is already INITIALIZED or
                // STOPED, so the loop is skipped.
                Thread.sleep(100);
            }
            state_ = RUNNING;
            ClientFactory.setStringProducerFactory ();
            ch.ralleren.ibus.config.Config.setAppName ("SBurstProducer");
            producer_ = ClientFactory.getClientFactory().createClient();
            if (applet_) {
                appletStart();
            } else {
                // In application mode the producer client runs on this thread, and main calls
                // stop() once it returns.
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
     * Entry point for both the worker thread and the direct call. A failure of the client is
     * reported on stderr and not rethrown.
     */
    public void run () {
        try {
            producer_.start();
        } catch (Exception ex) {
            System.err.println("Exception: run() failed! " + ex.toString());
        }
    }
    

    public synchronized void stop() {
        state_ = STOPING;
        // The client is expected to exist here, created by start().
        producer_.stop();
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
        if (producer_ != null) {
            // Nothing is printed before start() has created the client.
            producer_.usage(errStr);
        }
    }

    synchronized void appletStart() {
        String argvStr = null;

        // The ARGV applet parameter carries the command line and is handed to parseArgv unchanged.
        argvStr = getParameter("ARGV");
        try {
            // Arguments are registered before parsing because, in applet mode, parsing happens
            // only here and not in start().
            ClientFactory.getClientFactory().registerArguments();
            ArgFacade.parseArgv (argvStr);
            System.err.println ("Applet Start: " + argvStr);
            buffer_ = new StringBuffer ();
            buffer_.append ("SBurstProducer Test Applet.");
            repaint ();  
            // The worker is named after the application name set in start(). run() executes on
            // this worker, so the applet thread returns immediately.
            consumerThread_ = new Thread (this, ch.ralleren.ibus.config.Config.getAppName());
            consumerThread_.start();
        } catch (ArgumentException ae) {
            System.err.println("Failure in ARGV Parameter: " + ae.getMessage());
        }    
    }

    synchronized void appletStop() {
        Thread delThread = consumerThread_;
        try {    
            // The interrupt is the only signal sent to the worker. Security and other exceptions
            // are ignored so that stop() can still finish.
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
        g.drawRect (0, 0, getSize().width - 1, getSize().height - 1);
        // buffer_ stays null until appletStart() runs, so the banner is drawn only after that.
        if (buffer_ != null) {
            g.drawString (buffer_.toString(), 5, 15);
        }
    }


    // sproducer stored fields
    private Thread consumerThread_ = null;
    private TestClient producer_ = null; 
    private boolean applet_ = true;
    private StringBuffer buffer_;

    private static final int CREATED = 0;
    private static final int INITIALIZED = 1;
    private static final int RUNNING = 2;
    private static final int STOPING = 3;
    private static final int STOPED = 4;
    private static final int DESTROYING = 5;
    private static final int DESTROYED = 6;
    /**
     * The initial INITIALIZED value lets the first start() skip the wait loop.
     */
    private int state_ = INITIALIZED;


    public static void main (String[] argv) {
        SBurstProducer sburstproducer = new SBurstProducer ();
        sburstproducer.setAsApplication();
        
        try {
            ClientFactory.setStringProducerFactory();
            ClientFactory.getClientFactory().registerArguments();
            // main parses the command line before start(), since in application mode start() only
            // creates and runs the client.
            ArgFacade.parseArgv (argv);
            sburstproducer.start(); 
            sburstproducer.stop();
	} catch (ArgumentException ae) {
            System.err.println(ae.toString());
            if (sburstproducer != null) {
                sburstproducer.usage(ae.getMessage());
            }
        }
    }

}
