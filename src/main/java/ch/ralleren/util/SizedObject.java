package ch.ralleren.util;

/** 
*		This Interface should be implemented by all Objects that
*		wish to determine the size of themselves.
*/

public interface SizedObject
{
  	/** 
  	*		Indicates the Size of an Object.
  	*		@return the Size in bytes
  	*		@exception SizedObjectException if the Size of an Object could not
  	*		be evaluated.
  	*/
	public int getObjectSize() throws SizedObjectException;
}
