package ch.ralleren.util.id;

/**
 * Thrown when a required input is null.
 */
public class NullInputException extends Exception
{
}
