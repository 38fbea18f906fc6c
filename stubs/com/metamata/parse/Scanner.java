/*
 * Stand-in for the token source interface of the parser runtime that the generated selector
 * parser was built for; no registry serves that runtime.
 */
package com.metamata.parse;

/**
 * Hands out the tokens of an input one by one; after the last one, a token of kind 0 (end of
 * input) for every further call.
 */
public interface Scanner
{
  public Token getNextToken ();
}
