package ch.ralleren.util.id;

/**
 * Thrown (unchecked) when GlobalIdGenerator is used before init.
 */
public class UninitializedException extends RuntimeException
{
}
