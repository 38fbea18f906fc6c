/*
 * Blocking FIFO queue that keeps one doubly linked list per priority, with priority 1 at index 0
 * served first. put appends to its priority's tail and waits while a bounded queue is full; get
 * takes the head of the first non-empty list and waits while the queue is empty. Lists and count
 * are guarded by the queue's monitor, and waitTillEmpty uses a separate monitor that get signals
 * when the count reaches zero. An optional FlowController receives the count after each put and
 * get.
 */
package ch.ralleren.util;

import ch.ralleren.util.log.Log;

public class FIFOQueue
{
  public static int DEFAULT_PRIORITY = 1;
  public static int HIGHEST_PRIORITY = 1;

  public static int UNLIMITED_CAPACITY = -1;

  int maxCapacity_ ;

  public FIFOQueue (int maxCapacity)
  {
    maxCapacity_   = maxCapacity;
    numPriorities_ = 1;
    // A capacity of -1 (UNLIMITED_CAPACITY) means put never waits.
    isBounded_     = (maxCapacity != -1);

    first_ = new FIFOQueueElem [numPriorities_];
    last_  = new FIFOQueueElem [numPriorities_];
  }

  public FIFOQueue (int maxCapacity, int numPriorities)
  {
    maxCapacity_   = maxCapacity;
    numPriorities_ = numPriorities;
    isBounded_     = (maxCapacity != -1);

    first_ = new FIFOQueueElem [numPriorities];
    last_  = new FIFOQueueElem [numPriorities];
  }

  public FIFOQueue (FlowController flowController)
  {
    this(UNLIMITED_CAPACITY);
    flowController_ = flowController;
  }

  public FIFOQueue (FlowController flowController, int numPriorities)
  {
    this(UNLIMITED_CAPACITY, numPriorities);
    flowController_ = flowController;
  }

  public void put (Object o)
  {
    put (o, DEFAULT_PRIORITY);
  }

  public synchronized void put (Object o, int prio)
  {
    if (disposed_)
      throw new RuntimeException("FIFOQueue.put called on a disposed queue.");

    // Out-of-range priorities are reported through log_.panic before the index is used.
    int ix = prio - 1;
    if (prio > numPriorities_)
      log_.panic ("put: priority " + prio + " is greater than max. priority " + numPriorities_);
    if (prio < HIGHEST_PRIORITY)
      log_.panic ("put: priority is < " + HIGHEST_PRIORITY + ": " + prio);

    // Loops because notifyAll also wakes on unrelated changes; an interrupt is logged and the wait
    // resumes, while disposal ends it.
    while (isBounded_ && numElems_ >= maxCapacity_ && !disposed_)
    {
      log_.info ("put: max capacity reached. waiting...");
      try { wait(); }
      catch (InterruptedException i)
      {
          log_.warn ("put: caught InterruptedException: " + i);
      }
      log_.info ("put: resuming.");
    }

    // If disposed during the wait, the object is dropped, but waiters are still notified below.
    if (disposed_)
        log_.info("put: queue was disposed while waiting for it to drain.");
    else
    {
        numElems_ ++;

        FIFOQueueElem elem = new FIFOQueueElem (o);

        if (first_[ix] == null)
            first_[ix] = last_[ix] = elem;
        else
        {
            elem.prev_        = last_[ix];
            (last_[ix]).next_ = elem;
            last_[ix]         = elem;
        }

        if (flowController_ != null)
          flowController_.handlePut(numElems_);
    } // not disposed

    notifyAll();
  } // put()

  /** Puts objects back at the front of the queue.
    */
  public void putBack (Object[] objects)
  {
      // A single-entry priorities array makes every object use DEFAULT_PRIORITY, since putBack
      // falls back to the last entry.
      int[] priorities = new int [1];
      priorities[0] = DEFAULT_PRIORITY;
      this.putBack (objects, priorities);
  }

  public void putBack (Object[] objects, int[] priorities)
  {
    this.putBack (objects, priorities, objects.length);
  }

  public synchronized void putBack(Object[] objects, int[] priorities, int nObjects)
  {
    if (disposed_)
		    log_.panic("putBack: ", "you cannot call put on a disposed FIFOQueue");

    if (nObjects > objects.length)
        log_.panic ("putBack: ", "nObjects larger than array");

    // Walks backwards and inserts each object at its list head, so for {a, b} the list becomes a,
    // b, then the older entries.
    for (int i = nObjects - 1; i >= 0; i --)
    {
        // Object i uses priorities[i], or the last entry when the array is shorter.
        int prio = i < priorities.length ? i : priorities.length - 1;
        this.putBack (objects[i], priorities[prio]);
    }

    notifyAll();
  }  // putBack

  /**
   * Runs with the monitor held by the public putBack; unlike put it neither waits for capacity nor
   * informs the flow controller.
   */
  private void putBack (Object o, int prio)
  {
    int ix = prio - 1;

    if (prio > numPriorities_)
      log_.panic ("put: priority " + prio + " is greater than max. priority " + numPriorities_);
    if (prio < HIGHEST_PRIORITY)
      log_.panic ("put: priority is < " + HIGHEST_PRIORITY + ": " + prio);

    numElems_ ++;

    FIFOQueueElem elem = new FIFOQueueElem (o);

    if (first_[ix] == null)
        first_[ix] = last_[ix] = elem;
    else
    {
        elem.next_         = first_[ix];
        (first_[ix]).prev_ = elem;
        first_[ix]         = elem;
    }
  } // putBack (Object, int)

  public Object get ()
  {
    return get (0);
  }

  /**
   * A timeout of 0 waits without limit; a positive timeout returns null once it elapses with the
   * queue still empty, and disposal also yields null.
   */
  public synchronized Object get (long timeout)
  {
    if (disposed_)
      log_.panic("get: you cannot call get on a disposed FIFOQueue");

    FIFOQueueElem ret = null;

    if (numElems_ < 0)
        log_.panic ("get: internal error 1");

    long endTime = 0;
    if (timeout > 0)
        endTime = System.currentTimeMillis() + timeout;

    while (numElems_ == 0)
    {
        log_.junk ("get: queue is empty. Waiting...");
        try
        {
            wait (timeout);

            if (disposed_)
                return null;

            if ( timeout > 0 && numElems_ == 0 )
            {
                // Remaining time is measured against the fixed deadline, so extra wakeups do not
                // extend the wait: a 500 ms timeout woken after 200 ms waits 300 ms more.
                timeout = endTime - System.currentTimeMillis();
                if (timeout <= 0)
                {
                    log_.junk ("get: timed out");
                    return null;
                }
            }
        }
        catch (InterruptedException i)
        {
          log_.warn ("get: caught InterruptedException: " + i);
        }
        log_.junk ("get: resuming");
    }

    numElems_ --;

    if (flowController_ != null)
      flowController_.handleGet(numElems_);

    int ix = 0;
    while (ix < numPriorities_)
    {
        if (first_[ix] == null)
            ix ++;
        else
        {
            ret       = first_[ix];
            first_[ix] = (first_[ix]).next_;

            if (first_[ix] == null)
                last_[ix] = null;
            else
                (first_[ix]).prev_ = null;

            break;
        }
    }

    if (ret == null)
        log_.panic ("get: internal error 2");

    ret.next_ = null;
    ret.prev_ = null;

    // Wakes producers that put blocked on a full bounded queue.
    if (isBounded_)
       notifyAll();

    if (numElems_ == 0)
    {
      // Nested lock taken after the queue monitor; waitTillEmpty takes only waitTillEmpty_, so the
      // two never lock in reverse order.
      synchronized (waitTillEmpty_) {
        waitTillEmpty_.notifyAll();
      }
    }

    return ret.getObject();
  } // get ()

  public synchronized Object tryGet ()
  {
    // The monitor is held across the check and get, so no other thread can take the element and
    // get(0) does not block.
    if (numElems_ == 0)
      return null;

    return get (0);
  }

  public void waitTillEmpty ()
  {
      // Waits for a single notification, sent when get empties the queue or on dispose.
      synchronized (waitTillEmpty_)
      {
          if (numElems_ == 0)
              return;
          else
            try
            {
                waitTillEmpty_.wait();

                if (disposed_)
                  return;
            }
            catch (InterruptedException ie)
            {
                log_.warn ("waitTillEmpty: " + ie);
            }
      }
  }

  public int getCapacity () {
	   return maxCapacity_;
  }

  public int getPriorities ()
  {
    return numPriorities_;
  }

  public boolean isBounded ()
  {
    return isBounded_;
  }

  public synchronized int size ()
  {
    return numElems_;
  }

  public synchronized void dispose ()
  {
    log_.junk ("dispose");
    disposed_ = true;
    notifyAll ();
    synchronized (waitTillEmpty_)
    {
        waitTillEmpty_.notifyAll ();
    }
  }

  public boolean isDisposed ()
  {
    return disposed_;
  }

  FlowController flowController_ = null;
  boolean        isBounded_;
  int            numElems_       = 0;
  FIFOQueueElem []first_;
  FIFOQueueElem []last_;
  int            numPriorities_;
  // Separate monitor used by waitTillEmpty()
  final Object   waitTillEmpty_ = new Object ();
  boolean        disposed_   = false;

  public final static Log log_ = Log.getLogModule("FIFOQueue");
}  //FIFOQueue
