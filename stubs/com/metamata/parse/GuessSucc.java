/*
 * Stand-in for the parser runtime's signal, used by the generated selector parser, that a trial
 * parse (syntactic lookahead) matched as far as it had to look.
 */
package com.metamata.parse;

public class GuessSucc extends RuntimeException
{
  public GuessSucc ()
  {
    super (null, null, false, false);
  }
}
