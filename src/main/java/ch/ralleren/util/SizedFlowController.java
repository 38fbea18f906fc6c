/*
 * Receives a queue's element count and total size after puts and gets.
 */
package ch.ralleren.util;

public interface SizedFlowController
{
   public void handlePut(int numElems, int sizeElems);
   public void handleGet(int numElems, int sizeElems);
   public boolean isStopped();
}
