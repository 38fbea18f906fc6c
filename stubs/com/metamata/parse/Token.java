/*
 * Stand-in for the token class of the parser runtime that the generated selector parser
 * (ch.ralleren.util.selector.Parser) was built for; no registry serves that runtime.
 */
package com.metamata.parse;

/**
 * One token of the input. Tokens read ahead stay linked through next.
 */
public class Token
{
  public int kind;
  public String image;
  public Token next;

  public Token (int kind, String image)
  {
    this.kind = kind;
    this.image = image;
  }

  public String toString ()
  {
    return image;
  }
}
