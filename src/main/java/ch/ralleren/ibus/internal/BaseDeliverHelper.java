package ch.ralleren.ibus.internal;

import ch.ralleren.util.log.Log;

import java.util.Vector;

  /**
   * This class implements the simple demultiplexer mechanism.
   *
   * Objects are added to and removed from a Vector.
   */

  public class BaseDeliverHelper {

    /** Module logger instance. */
    public static final Log log_ = Log.getLog("BaseDeliverHelper");
    /** Vector holding listeners. */
    protected Vector receiver_ = new Vector();

    /** Number of registered listeners or senders. */
    public final int getSize() {
      // Vector.size locks the Vector itself, the same monitor that doAdd and doRemove hold, so no
      // extra lock is needed here.
      int size = receiver_.size();
      if (size < 0)
        log_.panic("getSize: Vector reported negative size.");
      return size;
    }

    // ==================================================================
    // All Methods below are for internal usage by subclasses only.
    // ==================================================================

    /**
     * Remove listener from list of listeners.
     *
     * @return Number of listeners registered for this Channel.
     */
    protected final int doRemove(Object deliverer) {
      // Locking receiver_ makes the removal and the returned size one atomic step with respect to
      // doAdd.
      synchronized (receiver_) {
        // removeElement removes only the first equal entry. A deliverer added twice stays
        // registered once after one removal.
        if (!receiver_.removeElement(deliverer))
          log_.warn("doRemove: Attempt to remove a non-existent Deliverer.");
        return receiver_.size();
      }
    }
    
    /**
     * Add listener to list of listeners. A duplicate is logged but
     * still added.
     *
     * @return Number of listeners registered for this Channel.
     */
    protected final int doAdd(Object deliverer) {
      synchronized (receiver_) {
        // The duplicate check uses identity (==), while doRemove matches with equals.
        for (int i = 0; i < receiver_.size(); i++)
          if (receiver_.elementAt(i) == deliverer) {
            log_.warn("add: Deliverer has been added twice.");
            break;
          }
        // Duplicates are stored, so each add must be paired with its own remove before the count
        // reaches 0.
        receiver_.addElement(deliverer);
        return receiver_.size();
      }
    }
  } //end class BaseDeliverHelper
