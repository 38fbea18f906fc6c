/*
 * Stand-in for the parse state of the parser runtime that the generated selector parser
 * (ch.ralleren.util.selector.Parser) was built for; no registry serves that runtime.
 */
package com.metamata.parse;

/**
 * The position of a parse. token is the last token consumed by the real pass. While guessing, a
 * trial reads ahead from laToken without consuming anything: la counts the tokens it matched,
 * and once la passes lamax the trial has seen enough and signals GuessSucc.
 */
public class ParserState
{
  public Token token;
  public Token laToken;
  public int la;
  public int lamax;
  public boolean guessing;

  private Scanner scanner_;

  public void initialize (Scanner scanner)
  {
    scanner_ = scanner;
    token = new Token (0, "");
    laToken = token;
    la = 0;
    lamax = 0;
    guessing = false;
  }

  /** The token after t, read from the scanner the first time. */
  private Token next (Token t)
  {
    if (t.next == null)
      t.next = scanner_.getNextToken ();
    return t.next;
  }

  /**
   * Matches the next token against kind: on the real pass it is consumed or a ParseException is
   * thrown; while guessing, a mismatch throws GuessFail.
   */
  public Token ematch (int kind) throws ParseException
  {
    if (!guessing)
    {
      Token t = next (token);
      if (t.kind != kind)
        throw new ParseException (t, this);
      token = t;
      return t;
    }

    Token t = next (laToken);
    if (t.kind != kind)
      throw new GuessFail ();
    laToken = t;
    la++;
    if (la > lamax)
      throw new GuessSucc ();
    return t;
  }

  /** Consumes and returns the next token. */
  public Token getNextToken ()
  {
    token = next (token);
    return token;
  }

  /** The token index places after the last consumed one; 0 gives that one itself. */
  public Token getToken (int index)
  {
    Token t = token;
    for (int i = 0; i < index; i++)
      t = next (t);
    return t;
  }
}
