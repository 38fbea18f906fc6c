/*
 * Raises the unchecked java.lang IllegalStateException, naming the operation, for a call made
 * after close.
 */
package ch.ralleren.jms.strategy;

public class OperationWhileClosed {

  public void
  throwException (String operation)
    throws IllegalStateException
  {
    throw new IllegalStateException (operation + " operation after close.");
  } // throwException

} // OperationWhileClosed
