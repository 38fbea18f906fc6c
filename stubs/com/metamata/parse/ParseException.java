/*
 * Stand-in for the syntax error of the parser runtime that the generated selector parser was
 * built for; no registry serves that runtime.
 */
package com.metamata.parse;

/**
 * Names the token at which the input stopped fitting the grammar.
 */
public class ParseException extends Exception
{
  public ParseException (Token token, ParserState state)
  {
    super (token == null || token.kind == 0 ? "Unexpected end of input"
           : "Unexpected \"" + token.image + "\"");
  }
}
