package ch.ralleren.util.id;

/**
 * Thrown by GlobalIdGenerator.init when the generator is already initialized.
 */
public class AlreadyInitializedException extends Exception
{
}
