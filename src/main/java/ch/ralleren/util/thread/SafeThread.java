package ch.ralleren.util.thread;

import ch.ralleren.util.log.Log;

/**
 * A subclass of java.lang.Thread that passes Throwables
 * to ch.ralleren.util.log.Log and exits, except those Throwables that signal
 * thread termination (instances of java.lang.ThreadDeath).
 * <p>
 * 
 * For details, see java.lang.Thread.
 */
public class SafeThread extends Thread {
    public static final Log log_ = Log.getLog("SafeThread");

    public static final String INTRO_MESSAGE = "iBus SafeThread: ";
    public static final String OME_MESSAGE = INTRO_MESSAGE
	+ "Out of memory error.";
    public final int EXIT_STATUS = 1;

    public SafeThread(Runnable target) {
	super(target);
    }
    
    public SafeThread(Runnable target, String name) {
	super(target, name);
    }
    public SafeThread(ThreadGroup group, Runnable target, String name) {
	super(group, target, name);
    }
    

    /**
     * Any Throwable other than ThreadDeath ends the whole process with EXIT_STATUS. Only a normal
     * return from the target, or ThreadDeath, lets the process go on.
     */
    final public void run() {
	try {
	    super.run();
	    return;
	} catch (ThreadDeath td) {
	    // Thread(Group) throws ThreadDeath to terminate a thread
	    // via the deprecated stop() method. We must not exit in
	    // this case.
	    return;
	} catch (OutOfMemoryError ome) {
	    // Printing can fail again while memory is short, so the process exits on both paths.
	    try {
		System.out.println(OME_MESSAGE);
	    } catch (Throwable t) {
		System.exit(EXIT_STATUS);
	    }
	} catch (Throwable t) {
	    log_.panic(INTRO_MESSAGE, t);
	}
	System.exit(EXIT_STATUS); // For other throwables.
    }
}
