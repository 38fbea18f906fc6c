package ch.ralleren.util;

/** 
 *		This class is to be used if an Object could not return
 *		its size
 */

public class SizedObjectException extends java.lang.Exception
{
  public SizedObjectException (String strMessage)
  {
    super(strMessage);
  }

  /**
   * Gives the class name followed by the message.
   */
  public String toString()
  {
    return super.toString();
  }
}
