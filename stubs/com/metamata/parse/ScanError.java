/*
 * Stand-in for the lexical error of the parser runtime that the generated selector parser was
 * built for; no registry serves that runtime.
 */
package com.metamata.parse;

/**
 * Unchecked: raised on input that forms no token.
 */
public class ScanError extends RuntimeException
{
  public ScanError (String message)
  {
    super (message);
  }
}
