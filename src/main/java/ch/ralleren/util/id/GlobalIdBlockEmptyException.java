package ch.ralleren.util.id;

/**
 * Thrown when all Global Ids of a GlobalIdBlock are used up.
 */
public class GlobalIdBlockEmptyException extends Exception
{
}
