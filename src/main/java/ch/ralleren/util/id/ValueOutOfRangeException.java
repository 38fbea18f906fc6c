package ch.ralleren.util.id;

/**
 * Exception that is thrown if an input number is out of the allowed range.
 */
public class ValueOutOfRangeException extends Exception
{

 /** Empty Constructor. */
 public ValueOutOfRangeException()
 {
  super();
 }

 /** Plain Constructor. */
 public ValueOutOfRangeException(String message)
 {
  super(message);
 }

 /**
  * Constructor with parameters.
  * This constructor can be used to clearly carry out the details of the
  * circumstances of the error. It combines this information to the error
  * string.
  */
 public ValueOutOfRangeException(String valueName, long value,
  long maxAllowedValue)
 {
  super("Value " + Long.toString(value) + " is out of range for parameter " +
        valueName + ". Maximum allowd value is " +
        Long.toString(maxAllowedValue) + ".");
 }
}
