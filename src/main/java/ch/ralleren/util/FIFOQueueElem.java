package ch.ralleren.util;

/**
 * One element of a FIFOQueue's doubly linked list.
 */
public class FIFOQueueElem
{
  FIFOQueueElem next_ = null;
  FIFOQueueElem prev_ = null;
  Object        object_;

  public FIFOQueueElem (Object o)
  {
    object_ = o;
  }

  public Object getObject ()
  {
    return object_;
  }
}  //FIFOQueueElem
