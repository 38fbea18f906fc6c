package ch.ralleren.util;

/**
 * Called while the queue's lock is held, with the count after the change.
 */
public interface FlowController
{
   public void handlePut(int numElems);
   public void handleGet(int numElems);
}
