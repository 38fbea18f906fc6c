/*
 * Stand-in for the parser runtime's signal, used by the generated selector parser, that a trial
 * parse (syntactic lookahead) did not match.
 */
package com.metamata.parse;

public class GuessFail extends RuntimeException
{
  public GuessFail ()
  {
    super (null, null, false, false);
  }
}
