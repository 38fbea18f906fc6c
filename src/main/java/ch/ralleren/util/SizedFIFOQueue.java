/*
 * FIFOQueue that also bounds the summed SizedObject sizes of its elements, tracked in sizeElems_.
 * put adds an element's size and blocks while either the count bound or the size bound is reached;
 * get subtracts the removed element's size and wakes blocked producers. The inherited get(),
 * tryGet and put(Object) reach these overrides, and only the SizedFlowController, not the
 * inherited FlowController, is told the new count and size.
 */
package ch.ralleren.util;

public class SizedFIFOQueue extends FIFOQueue
{
  int maxSize_;
  boolean isSizeBounded_;
  
  
  public  SizedFIFOQueue (SizedFlowController sizedFlowController, int maxCapacity, int numPriorities, int maxSize)
  {
    super (maxCapacity, numPriorities);
    // A maxSize of -1 turns the size bound off.
    isSizeBounded_ = maxSize != -1;
    maxSize_  =  maxSize;
    sizedFlowController_ = sizedFlowController;
  }
  
  public SizedFIFOQueue (int maxCapacity, int numPriorities, int maxSize)
  {
    super (maxCapacity, numPriorities);
    isSizeBounded_ = maxSize != -1;
    maxSize_  =  maxSize;
    sizedFlowController_ = null;
  }
  
  public synchronized void put (Object o, int prio)
  {
    // Every object must implement SizedObject; anything else fails this cast with a
    // ClassCastException.
    put((SizedObject) o, prio);
  }
  
  public synchronized void put (SizedObject o, int prio)
  {
    if (disposed_)
      log_.panic("put: you cannot call put on a disposed SizedFIFOQueue");
    
    int ix = prio - 1;
    if (prio > numPriorities_)
      log_.panic ("put: priority " + prio + " is greater than max. priority " + numPriorities_);
    if (prio < HIGHEST_PRIORITY)
      log_.panic ("put: priority is < " + HIGHEST_PRIORITY + ": " + prio);
    
    // Checked before adding, so one element may push the total past maxSize_: with maxSize 100 and
    // 90 queued, a put of size 50 proceeds to 140, and the next put waits until gets bring the
    // total below 100.
    while ((isBounded_ && numElems_ >= maxCapacity_   && !disposed_)  ||
           (isSizeBounded_ && sizeElems_ >= maxSize_ && !disposed_))
    {
      log_.info ("put: max capacity/size reached. waiting...");
      try { wait(); }
      catch (InterruptedException i)
      {
        log_.warn ("put: caught InterruptedException: " + i);
      }
      log_.info ("put: resuming.");
    }
    
    if (disposed_)
      log_.info("put: queue was disposed while waiting for it to drain.");
    else
    {
      numElems_ ++;
      
      try
      {
        // Size is read here and again in get, so an object must report the same size while queued
        // or the total drifts.
        sizeElems_  +=  o.getObjectSize();
      }
      catch (SizedObjectException e) 
      {
        log_.panic("put: cannot get Object size " + e.toString());
      }
      
      FIFOQueueElem elem = new FIFOQueueElem (o);
      
      if (first_[ix] == null)
        first_[ix] = last_[ix] = elem;
      else
      {
        elem.prev_        = last_[ix];
        (last_[ix]).next_ = elem;
        last_[ix]         = elem;
      }
      
      if (sizedFlowController_ != null)
        sizedFlowController_.handlePut(numElems_, sizeElems_);
    } // not disposed
    notifyAll();
  }
  
  public synchronized Object get (long timeout)
  {
    if (disposed_)
      log_.panic("get: you cannot call get on a disposed SizedFIFOQueue");
    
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
    
    // Unlinking matches FIFOQueue.get: the first non-empty list, lowest index, supplies the
    // element.
    numElems_ --;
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
    else
    {
      try
      {
        sizeElems_ -=  ( (SizedObject) ( ret.getObject())).getObjectSize();
      }
      catch (SizedObjectException e) 
      {
        log_.panic("get: internal error 3, cannot get get object size. " +  e.toString());
      }
    }

    // Called after both count and size are updated, so the controller sees totals without the
    // removed element.
    if (sizedFlowController_ != null)
      sizedFlowController_.handleGet(numElems_, sizeElems_);
    
    ret.next_ = null;
    ret.prev_ = null;
    
    if (isBounded_)
      notifyAll();
    
    // Producers can be blocked on size alone, so they are woken even when the count is unbounded.
    if (isSizeBounded_)
      notifyAll();
    
    if (numElems_ == 0)
    {
      synchronized (waitTillEmpty_)
      {
        waitTillEmpty_.notifyAll();
      }
    }
    
    return ret.getObject();
  } // get ()
  
  SizedFlowController sizedFlowController_;
  int  sizeElems_     = 0;
  
}  // SizedFIFOQueue
