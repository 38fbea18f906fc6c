package ch.ralleren.util.thread;

/**
 * SingleTasker's model of a runnable task.
 * <p>
 */
public abstract class Task implements Runnable {

    /**
     * Set by ThreadPool.removeTask while the task runs. A task that is neither removed nor ready
     * to exit goes back to the pool's paused list after each turn; a removed task is dropped.
     */
    private boolean removed_ = false;

    /**
     * Returns this task's priority. Implementations should
     * make this method quick.
     */
    public abstract int getPriority();

    /**
     * Returns whether this task is ready to exit.
     */
    public abstract boolean isReadyToExit();

    /**
     * Implementations must keep this method very quick, as
     * SingleTasker calls it frequently during scheduling.
     *
     * @returns whether this task currently has any work ready.
     */
    public abstract boolean hasWork();

    /**
     * Marks <em>only</em> this task as removed; the pool then drops it
     * instead of pausing it again.
     */
    void setRemoved() {
	removed_ = true;
    }
    
    boolean isRemoved() {
	return removed_;
    }

    /**
     * Does the work that this task is scheduled to do.
     * This method should return &quot;quickly&quot;, i.e., its execution 
     * should take only a few microseconds. 
     * This enables accurate scheduling using System.currentTimeMillis().
     */
    public abstract void run();
}
