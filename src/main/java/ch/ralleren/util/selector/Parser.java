/*
 * Parses a selector condition from a character stream into a tree of FieldNode, ConstNode and
 * OperatorNode objects by recursive descent, with one static method per grammar rule running from
 * compilationUnit through the boolean, predicate, comparison, arithmetic and literal levels. Every
 * production reads and advances one shared ParserState, __jjstaticstate, which compilationUnit
 * points at the calling instance's own state while it holds the Parser.class lock. Alternatives
 * and repetitions are chosen by trial: a production sets guessing on that state, tries the tokens,
 * and catches GuessSucc or GuessFail. Only after a successful trial does it parse the same tokens
 * again for real. While guessing, productions build no nodes and return null; on the real pass
 * they build nodes, and several reject a null result with SelectorException.
 */
package ch.ralleren.util.selector;

import com.metamata.parse.GuessFail;
import com.metamata.parse.GuessSucc;
import com.metamata.parse.ParseException;
import com.metamata.parse.ParserState;
import com.metamata.parse.ScanError;
import com.metamata.parse.Token;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Each instance owns one ParserState in __jjstate, but the grammar methods are static and work
 * only on __jjstaticstate, so an instance's input reaches them only through compilationUnit, which
 * swaps that state in.
 */
public class Parser  implements Scanner.ScannerConstants 
{
  /**
   * Created by every public constructor and re-pointed at new input by initializeParser;
   * compilationUnit hands this same object to the static productions.
   */
  public ParserState __jjstate;
  /**
   * Read by every static production method. It starts as its own ParserState, fed only by
   * initializeStaticParser, but each compilationUnit call replaces it with the caller's __jjstate,
   * and it keeps that value after the call returns.
   */
  public static ParserState __jjstaticstate = new ParserState();

  /**
   * Leaves __jjstate null; every instance method here dereferences that field, so an object built
   * this way needs __jjstate assigned before any other call.
   */
  private Parser(Parser dummy) { }

  public Parser() 
  {
    // Reads the condition text from standard input.
    this(System.in);
  }

  public Parser(InputStream instream) 
  {
    // An InputStreamReader built without a charset decodes with the platform default charset, so
    // callers whose bytes use another encoding should build the Reader themselves and use the
    // Reader constructor.
    this(new InputStreamReader(instream));
  }

  public Parser(Reader instream) 
  {
    // A fresh state is allocated before a scanner over the reader is installed in it;
    // compilationUnit later shares this object with the static productions.
    __jjstate = new ParserState();
    __jjstate.initialize(Scanner.createNewScanner(instream));
  }

  public Parser(com.metamata.parse.Scanner s) 
  {
    __jjstate = new ParserState();
    // Installs a ready-made scanner as it is, skipping Scanner.createNewScanner.
    __jjstate.initialize(s);
  }
  public void initializeParser() 
  {
    initializeParser(System.in);
  }

  public void initializeParser(InputStream instream) 
  {
    initializeParser(new InputStreamReader(instream));
  }

  public void initializeParser(Reader instream) 
  {
    // Reuses the existing ParserState instead of allocating a new one, so one parser can be
    // pointed at new input between parses; __jjstaticstate is untouched until the next
    // compilationUnit call.
    __jjstate.initialize(Scanner.createNewScanner(instream));
  }

  public void initializeParser(com.metamata.parse.Scanner s) 
  {
    __jjstate.initialize(s);
  }

  public static void initializeStaticParser() 
  {
    initializeStaticParser(System.in);
  }

  public static void initializeStaticParser(InputStream instream) 
  {
    initializeStaticParser(new InputStreamReader(instream));
  }

  public static void initializeStaticParser(Reader instream) 
  {
    // Only the shared static state is re-initialized. The next compilationUnit on any instance
    // replaces __jjstaticstate, so input given here is read only by static productions called
    // directly before that.
    __jjstaticstate.initialize(Scanner.createNewScanner(instream));
  }

  public static void initializeStaticParser(com.metamata.parse.Scanner s) 
  {
    __jjstaticstate.initialize(s);
  }

  public Token getNextToken() 
  {
    // Reads from this instance's state, which is the object the static productions advance only
    // during and after this instance's compilationUnit call.
    return __jjstate.getNextToken();
  }

  public Token getToken(int index) 
  {
    return __jjstate.getToken(index);
  }

  public static Token getNextStaticParserToken() 
  {
    // Reads whichever state __jjstaticstate refers to at the moment; after a compilationUnit call
    // that is the last calling instance's state.
    return __jjstaticstate.getNextToken();
  }

  public static Token getStaticParserToken(int index) 
  {
    return __jjstaticstate.getToken(index);
  }

  private static void checkNodeNonNull(Node node) 
    throws SelectorException 
  {
    // Every caller reaches this only on a real pass, after its guessing check, so null here means
    // the chosen branch left its result unset rather than that a trial was running.
    if (node == null)
      throw new SelectorException("Node null at return from production");
  }

  /** processOptionalNot, given an optional token not and a node, either returns is 
      unmodified unless the not token is present,
  	in which case, returns an OperatorNode containing NOT and node */
  private static Node processOptionalNot(Token not, Node node) throws SelectorException
  {
      // Example: with not null the node comes back untouched; with a token the node becomes the
      // single child of a new tag-3 OperatorNode, the same tag that unaryExpressionNotPlusMinus
      // builds for its own prefix form.
      if (not == null)
          return node;
      return new OperatorNode(3, node);
  }

  /** name parses JMS_Timestamp etc. and returns a FieldNode */
  static Node name() throws SelectorException, com.metamata.parse.ParseException 
  {
      Token t = null;
      // Kind 21 is the only token kind a name accepts; the FieldNode keeps the token's image
      // unchanged.
      t = __jjstaticstate.ematch(21);
      // No node is built during a trial, and callers ignore the null they get back then.
      if (!__jjstaticstate.guessing)
          return new FieldNode(t.image);
      else
          return null;
  }

  /** stringList:
  <pre>
 	stringList ::= stringLiteral ( ',' stringLiteral )*
  </pre>	
  Returns a Hashtable mapping values to values (for efficient lookup) */
  static Hashtable stringList() throws SelectorException, com.metamata.parse.ParseException 
  {
      // Each key maps to itself, so repeated strings collapse: the items a, b, a yield a table
      // with two entries, and lookup by value is a single hash probe.
      Hashtable result = new Hashtable();
      Token t = stringLiteral();
      // In a trial stringLiteral returns null, so the put is guarded to avoid reading an image
      // that does not exist.
      if (!__jjstaticstate.guessing)
          result.put(t.image, t.image);
      // g_1_startOfStar records whether an enclosing production was already guessing. If so, each
      // repetition is only tested inside that outer trial, and la and laToken are saved so a
      // failed repetition can be rewound. If not, this loop starts its own trial at the current
      // token with la 0 and lamax 0.
      boolean g_1_startOfStar = __jjstaticstate.guessing;
      int g_1_startOfStarLa = 0;
      Token  g_1_startOfStarLaToken = null;
      boolean g_1_matchedStar;
      do {
          if (g_1_startOfStar) {
              g_1_startOfStarLa = __jjstaticstate.la;
              g_1_startOfStarLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          g_1_matchedStar = true;
          // each repetition is first tried as a guess, then parsed for real
          while (true) {
              try {
                  // Kind 26 separates items. When the next token is not kind 26, or a kind 26 is
                  // not followed by a string, the trial fails and the loop ends; the trailing
                  // separator then stays unread, and inPredicate's closing match meets it and
                  // fails.
                  __jjstaticstate.ematch(26);
                  t = stringLiteral();
                  if (!__jjstaticstate.guessing)
                      result.put(t.image, t.image);
              } catch (GuessSucc g) {
                  // Inside an outer trial GuessSucc must keep travelling up to whoever started
                  // that trial; on this loop's own trial it simply leaves g_1_matchedStar true.
                  if (g_1_startOfStar)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedStar = false;
                  if (g_1_startOfStar) {
                      // Rewinding to the values saved at the top of the repetition lets the
                      // enclosing trial carry on as though this failed repetition had never been
                      // tried.
                      __jjstaticstate.la = g_1_startOfStarLa;
                      __jjstaticstate.laToken = g_1_startOfStarLaToken;
                  }
              } 
              // Leaves after one pass when nested in an outer trial, after the real pass, or when
              // the trial failed. Only a successful trial of this loop's own falls through,
              // switches guessing off and runs the same tokens again as the real parse.
              if (g_1_startOfStar || !__jjstaticstate.guessing || !g_1_matchedStar) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          // Restores the mode the method was entered with, so the next repetition and the caller
          // see the guessing flag they expect.
          __jjstaticstate.guessing = g_1_startOfStar;
      } while (g_1_matchedStar);
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /** compilationUnit() parses any SelectorCondition and then matches EOF.
      compilationUnit() is the method that should be called to invoke a parse.
      It returns a reference to a Node.
Grammar:
      compilation_unit ::=  select_condition &lt;EOF&gt; */
  public Node compilationUnit() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // The lock on Parser.class is held while __jjstaticstate points at this instance's state and
      // the whole condition is parsed, so parsers sharing the static field cannot interleave their
      // tokens.
      synchronized (Parser.class) {
          __jjstaticstate = __jjstate;
          result = selectCondition();
      }
      // Kind 0 must follow the whole condition. It is matched on __jjstate after the lock is
      // released, but that is the object the static productions just advanced, so leftover input
      // such as a second comparison operator fails here.
      __jjstate.ematch(0);
      if (!__jjstate.guessing)
          return result;
      else
          return null;
  }

  /** select_condition() parses any SelectorCondition.
Grammar:
      select_condition ::= expression
      */
  static Node selectCondition() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // compilationUnit calls this for the whole input and primaryExpression for a bracketed
      // sub-condition, so both enter the grammar at the same top level.
      result = expression();
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }


  /** expression() parses any SelectorCondition.
  expression() directly calls conditionalExpression()
Grammar:
      expression ::= conditional_expression */
  static Node expression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // Forwards to conditionalExpression; the guessing check keeps a trial returning null like
      // every other production.
      result = conditionalExpression();
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /**
<pre>
Grammar:
    conditionalExpression ::= conditionalAndExpression ( OR conditionalAndExpression )*
</pre>	
	*/
  static Node conditionalExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // The first operand is parsed with no leading token; each later operand must be preceded by
      // kind 15.
      result = conditionalAndExpression();
      boolean g_1_startOfStar = __jjstaticstate.guessing;
      int g_1_startOfStarLa = 0;
      Token  g_1_startOfStarLaToken = null;
      boolean g_1_matchedStar;
      do {
          if (g_1_startOfStar) {
              g_1_startOfStarLa = __jjstaticstate.la;
              g_1_startOfStarLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          g_1_matchedStar = true;
          while (true) {
              try {
                  // Left-associative build: operands a, b and c separated by kind 15 give
                  // OperatorNode(1, OperatorNode(1, a, b), c), because result is reused as the
                  // left child on each repetition.
                  __jjstaticstate.ematch(15);
                  Node rhs = conditionalAndExpression();
                  if (!__jjstaticstate.guessing)
                      result = new OperatorNode(1,  result, rhs );
              } catch (GuessSucc g) {
                  // Same propagation rule as in stringList: only this loop's own trial may absorb
                  // GuessSucc.
                  if (g_1_startOfStar)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedStar = false;
                  if (g_1_startOfStar) {
                      __jjstaticstate.la = g_1_startOfStarLa;
                      __jjstaticstate.laToken = g_1_startOfStarLaToken;
                  }
              } 
              // On the real pass guessing is already false, so the loop breaks right after
              // building the node; the outer do loop then begins a fresh trial for the next
              // kind-15 operand.
              if (g_1_startOfStar || !__jjstaticstate.guessing || !g_1_matchedStar) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfStar;
      } while (g_1_matchedStar);
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /** conditional_and_expression 
  <pre>
    conditionalAndExpression ::= relationalExpression   ( AND booleanFactor  )*
  </pre>	
  */
  static Node conditionalAndExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // A kind-13 prefix on this first operand is reached through unaryExpressionNotPlusMinus and
      // wraps only that operand, while booleanFactor, used for the later operands, wraps a whole
      // relational expression.
      result = relationalExpression();
      boolean g_1_startOfStar = __jjstaticstate.guessing;
      int g_1_startOfStarLa = 0;
      Token  g_1_startOfStarLaToken = null;
      boolean g_1_matchedStar;
      do {
          if (g_1_startOfStar) {
              g_1_startOfStarLa = __jjstaticstate.la;
              g_1_startOfStarLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          g_1_matchedStar = true;
          while (true) {
              try {
                  // Kind 6 is also the separator inside a range in relationalExpressionTail, but
                  // that kind-6 token is consumed there inside relationalExpression, so this loop
                  // sees only the kind-6 tokens that follow a complete operand.
                  __jjstaticstate.ematch(6);
                  Node rhs = booleanFactor();
                  if (!__jjstaticstate.guessing)
                      result = new OperatorNode(2, result, rhs);
              } catch (GuessSucc g) {
                  if (g_1_startOfStar)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedStar = false;
                  if (g_1_startOfStar) {
                      __jjstaticstate.la = g_1_startOfStarLa;
                      __jjstaticstate.laToken = g_1_startOfStarLaToken;
                  }
              } 
              if (g_1_startOfStar || !__jjstaticstate.guessing || !g_1_matchedStar) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfStar;
      } while (g_1_matchedStar);
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /** boolean_factor 
<pre>
   booleanFactor ::= (  NOT  )? relationalExpression
</pre>	
   */
  static Node booleanFactor() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      Token not = null;
      // A zero-or-one group: the same trial scheme as the star loops, but it runs once, so not
      // holds the kind-13 token after a real match and stays null otherwise.
      boolean g_0_startOfZeroOrOne = __jjstaticstate.guessing;
      int g_0_startOfZeroOrOneLa = 0;
      Token  g_0_startOfZeroOrOneLaToken = null;
      if (g_0_startOfZeroOrOne) {
          g_0_startOfZeroOrOneLa = __jjstaticstate.la;
          g_0_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedZeroOrOne = true;
      while (true) {
          try {
              not = __jjstaticstate.ematch(13);
          } catch (GuessSucc g) {
              if (g_0_startOfZeroOrOne)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedZeroOrOne = false;
              if (g_0_startOfZeroOrOne) {
                  // Without this rewind an absent prefix would leave la advanced inside an
                  // enclosing trial, and relationalExpression would be tested from the wrong
                  // token.
                  __jjstaticstate.la = g_0_startOfZeroOrOneLa;
                  __jjstaticstate.laToken = g_0_startOfZeroOrOneLaToken;
              }
          } 
          if (g_0_startOfZeroOrOne || !__jjstaticstate.guessing || !g_0_matchedZeroOrOne) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfZeroOrOne;
      // relationalExpression runs whether or not the prefix was present; processOptionalNot then
      // wraps its node only when not was set.
      result = relationalExpression();
      if (!__jjstaticstate.guessing)
          return processOptionalNot(not, result);
      else
          return null;
  }


  /** relational_expression:
<PRE>
  relationalExpression ::=
  		isPredicate
	|	inPredicate
	|	likePredicate
	|	additiveExpression  relationalExpressionTail
</PRE>
   The predicate alternatives are selected by syntactic lookahead on their leading tokens.
  */
  static Node relationalExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // The predicate forms are tried in a fixed order, isPredicate, then inPredicate, then
      // likePredicate, before falling back to an arithmetic comparison. Each test is a trial over
      // only its leading tokens, begun with lamax Integer.MAX_VALUE - 1 instead of the 0 used by
      // the single-token trials.
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = Integer.MAX_VALUE - 1;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              // On this method's own trial only the distinguishing prefix, kind 21 then kind 11,
              // is matched; the real pass, or a trial begun by an enclosing production, runs the
              // full isPredicate instead.
              if (!g_0_startOfSetPrefix && __jjstaticstate.guessing )
              {
                  __jjstaticstate.ematch(21);
                  __jjstaticstate.ematch(11);
              }
              else
              {
                  result = isPredicate();
              }
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      // Reached only when the isPredicate prefix failed; the next trial starts again from the
      // current token, so tokens tested there are not consumed.
      if (! g_0_matchedSetPrefix )
      {
          boolean g_1_startOfSetPrefix = __jjstaticstate.guessing;
          int g_1_startOfSetPrefixLa = 0;
          Token  g_1_startOfSetPrefixLaToken = null;
          if (g_1_startOfSetPrefix) {
              g_1_startOfSetPrefixLa = __jjstaticstate.la;
              g_1_startOfSetPrefixLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = Integer.MAX_VALUE - 1;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          boolean g_1_matchedSetPrefix = true;
          while (true) {
              try {
                  if (!g_1_startOfSetPrefix && __jjstaticstate.guessing )
                  {
                      // The in prefix is kind 21, an optional kind 13, then kind 10. The inner try
                      // catches only GuessFail from the optional token and rewinds la and laToken
                      // to just after the name, so a missing kind 13 does not fail the trial while
                      // a missing kind 10 does.
                      __jjstaticstate.ematch(21);
                      int notStartLa = __jjstaticstate.la;
                      Token notStartLaToken = __jjstaticstate.laToken;
                      boolean notMatched = true;
                      try {
                          // Example: tokens of kinds 21, 13, 10 fail the isPredicate prefix at the
                          // second token and pass this one, so inPredicate parses them.
                          __jjstaticstate.ematch(13);
                      } catch (GuessFail g) {
                          notMatched = false;
                          __jjstaticstate.la = notStartLa;
                          __jjstaticstate.laToken = notStartLaToken;
                      }
                      __jjstaticstate.ematch(10);
                  }
                  else
                  {
                      // The full production also runs here when an outer trial is active, so a
                      // nested test checks the whole list and closing bracket, not just the
                      // prefix.
                      result = inPredicate();
                  }
              } catch (GuessSucc g) {
                  if (g_1_startOfSetPrefix)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedSetPrefix = false;
                  if (g_1_startOfSetPrefix) {
                      __jjstaticstate.la = g_1_startOfSetPrefixLa;
                      __jjstaticstate.laToken = g_1_startOfSetPrefixLaToken;
                  }
              } 
              if (g_1_startOfSetPrefix || !__jjstaticstate.guessing || !g_1_matchedSetPrefix) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfSetPrefix;
          if (! g_1_matchedSetPrefix )
          {
              boolean g_2_startOfSetPrefix = __jjstaticstate.guessing;
              int g_2_startOfSetPrefixLa = 0;
              Token  g_2_startOfSetPrefixLaToken = null;
              if (g_2_startOfSetPrefix) {
                  g_2_startOfSetPrefixLa = __jjstaticstate.la;
                  g_2_startOfSetPrefixLaToken = __jjstaticstate.laToken;
              } else {
                  __jjstaticstate.guessing = true;
                  __jjstaticstate.lamax = Integer.MAX_VALUE - 1;
                  __jjstaticstate.la = 0;
                  __jjstaticstate.laToken = __jjstaticstate.token;
              }
              boolean g_2_matchedSetPrefix = true;
              while (true) {
                  try {
                      if (!g_2_startOfSetPrefix && __jjstaticstate.guessing )
                      {
                          // Same shape as the in prefix with kind 12 as the last token; a name
                          // followed by kind 10 has already been taken by inPredicate before this
                          // trial runs.
                          __jjstaticstate.ematch(21);
                          int notStartLa = __jjstaticstate.la;
                          Token notStartLaToken = __jjstaticstate.laToken;
                          boolean notMatched = true;
                          try {
                              __jjstaticstate.ematch(13);
                          } catch (GuessFail g) {
                              notMatched = false;
                              __jjstaticstate.la = notStartLa;
                              __jjstaticstate.laToken = notStartLaToken;
                          }
                          __jjstaticstate.ematch(12);
                      }
                      else
                      {
                          result = likePredicate();
                      }
                  } catch (GuessSucc g) {
                      if (g_2_startOfSetPrefix)
                          throw g;
                  } catch (GuessFail g) {
                      g_2_matchedSetPrefix = false;
                      if (g_2_startOfSetPrefix) {
                          __jjstaticstate.la = g_2_startOfSetPrefixLa;
                          __jjstaticstate.laToken = g_2_startOfSetPrefixLaToken;
                      }
                  } 
                  if (g_2_startOfSetPrefix || !__jjstaticstate.guessing || !g_2_matchedSetPrefix) 
                      break;
                  __jjstaticstate.guessing = false;
              } 
              __jjstaticstate.guessing = g_2_startOfSetPrefix;
              if (! g_2_matchedSetPrefix )
              {
                  // No predicate prefix matched: the left operand is parsed as arithmetic, and
                  // relationalExpressionTail decides whether a range or a comparison follows.
                  result = additiveExpression();
                  result = relationalExpressionTail(result);
              }
          }
      }
      if (!__jjstaticstate.guessing) {
          // Guards only the real pass, where every branch above should have assigned result.
          checkNodeNonNull(result);
          return result;
      } else
          return null;
  }

  /** Tail of relational expression.  Takes the already parsed left-hand side
      and combines it with either a BETWEEN range or a comparison operator:
<PRE>
      relationalExpressionTail ::= 
      		( NOT )? BETWEEN additiveExpression AND additiveExpression 
      	|	comparison_operator additiveExpression 
</PRE>
      */
  static Node relationalExpressionTail(Node lhs)  throws SelectorException, com.metamata.parse.ParseException 
  {
      // result starts as lhs so it comes back unchanged when neither a range nor a comparison
      // follows; example: a lone name reaches here as its FieldNode and is returned as it is.
      Node result = lhs;
      Token not = null;
      int  operatorTag = 0;
      // Despite the group names, neither alternative repeats: each group makes one trial and at
      // most one real pass, so at most one range or one comparison is attached to lhs.
      boolean g_0_startOfManyTimes = __jjstaticstate.guessing;
      int g_0_startOfManyTimesLa = 0;
      Token  g_0_startOfManyTimesLaToken = null;
      if (g_0_startOfManyTimes) {
          g_0_startOfManyTimesLa = __jjstaticstate.la;
          g_0_startOfManyTimesLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedManyTimes = true;
      while (true) {
          try {
              // The optional kind-13 token is a nested zero-or-one group. During the outer range
              // trial it only records and rewinds la; on the real pass it runs a trial of its own
              // and then matches for real.
              boolean g_1_startOfZeroOrOne = __jjstaticstate.guessing;
              int g_1_startOfZeroOrOneLa = 0;
              Token  g_1_startOfZeroOrOneLaToken = null;
              if (g_1_startOfZeroOrOne) {
                  g_1_startOfZeroOrOneLa = __jjstaticstate.la;
                  g_1_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
              } else {
                  __jjstaticstate.guessing = true;
                  __jjstaticstate.lamax = 0;
                  __jjstaticstate.la = 0;
                  __jjstaticstate.laToken = __jjstaticstate.token;
              }
              boolean g_1_matchedZeroOrOne = true;
              while (true) {
                  try {
                      not = __jjstaticstate.ematch(13);
                  } catch (GuessSucc g) {
                      if (g_1_startOfZeroOrOne)
                          throw g;
                  } catch (GuessFail g) {
                      g_1_matchedZeroOrOne = false;
                      if (g_1_startOfZeroOrOne) {
                          __jjstaticstate.la = g_1_startOfZeroOrOneLa;
                          __jjstaticstate.laToken = g_1_startOfZeroOrOneLaToken;
                      }
                  } 
                  if (g_1_startOfZeroOrOne || !__jjstaticstate.guessing || !g_1_matchedZeroOrOne) 
                      break;
                  __jjstaticstate.guessing = false;
              } 
              __jjstaticstate.guessing = g_1_startOfZeroOrOne;
              // Range form: kind 7, lower bound, kind 6, upper bound. A token after lhs that is
              // not kind 7 or 13 fails this trial, and control moves to the comparison form.
              __jjstaticstate.ematch(7);
              Node lower = additiveExpression();
              __jjstaticstate.ematch(6);
              Node upper = additiveExpression();
              if (!__jjstaticstate.guessing) {
                  // Example: lhs x with bounds 1 and 5 builds OperatorNode(15, x, 1, 5); a kind-13
                  // prefix wraps that in a tag-3 node, so the negation covers the whole range
                  // test.
                  result = new OperatorNode(15, lhs, lower, upper);
                  result = processOptionalNot(not, result);
              }
          } catch (GuessSucc g) {
              if (g_0_startOfManyTimes)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedManyTimes = false;
              if (g_0_startOfManyTimes) {
                  __jjstaticstate.la = g_0_startOfManyTimesLa;
                  __jjstaticstate.laToken = g_0_startOfManyTimesLaToken;
              }
          } 
          if (g_0_startOfManyTimes || !__jjstaticstate.guessing || !g_0_matchedManyTimes) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfManyTimes;
      // Comparison form: exactly one operator token is chosen by a chain of single-token trials.
      // Kind 29 gives tag 7, 28 gives 5, 30 gives 8, 31 gives 6 and 27 gives 4, and kind 32,
      // matched without a trial, gives 9.
      if (! g_0_matchedManyTimes )
      {
          boolean g_2_startOfManyTimes = __jjstaticstate.guessing;
          int g_2_startOfManyTimesLa = 0;
          Token  g_2_startOfManyTimesLaToken = null;
          if (g_2_startOfManyTimes) {
              g_2_startOfManyTimesLa = __jjstaticstate.la;
              g_2_startOfManyTimesLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          boolean g_2_matchedManyTimes = true;
          while (true) {
              try {
                  boolean g_3_startOfSetPrefix = __jjstaticstate.guessing;
                  int g_3_startOfSetPrefixLa = 0;
                  Token  g_3_startOfSetPrefixLaToken = null;
                  if (g_3_startOfSetPrefix) {
                      g_3_startOfSetPrefixLa = __jjstaticstate.la;
                      g_3_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                  } else {
                      __jjstaticstate.guessing = true;
                      __jjstaticstate.lamax = 0;
                      __jjstaticstate.la = 0;
                      __jjstaticstate.laToken = __jjstaticstate.token;
                  }
                  boolean g_3_matchedSetPrefix = true;
                  while (true) {
                      try {
                          __jjstaticstate.ematch(29);
                          // operatorTag is set only on the real pass; during trials it keeps its
                          // previous value, which does no harm because no node is built then.
                          if (!__jjstaticstate.guessing )
                          {
                              operatorTag = 7;
                          }
                      } catch (GuessSucc g) {
                          if (g_3_startOfSetPrefix)
                              throw g;
                      } catch (GuessFail g) {
                          g_3_matchedSetPrefix = false;
                          if (g_3_startOfSetPrefix) {
                              __jjstaticstate.la = g_3_startOfSetPrefixLa;
                              __jjstaticstate.laToken = g_3_startOfSetPrefixLaToken;
                          }
                      } 
                      if (g_3_startOfSetPrefix || !__jjstaticstate.guessing || !g_3_matchedSetPrefix) 
                          break;
                      __jjstaticstate.guessing = false;
                  } 
                  __jjstaticstate.guessing = g_3_startOfSetPrefix;
                  if (! g_3_matchedSetPrefix )
                  {
                      boolean g_4_startOfSetPrefix = __jjstaticstate.guessing;
                      int g_4_startOfSetPrefixLa = 0;
                      Token  g_4_startOfSetPrefixLaToken = null;
                      if (g_4_startOfSetPrefix) {
                          g_4_startOfSetPrefixLa = __jjstaticstate.la;
                          g_4_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                      } else {
                          __jjstaticstate.guessing = true;
                          __jjstaticstate.lamax = 0;
                          __jjstaticstate.la = 0;
                          __jjstaticstate.laToken = __jjstaticstate.token;
                      }
                      boolean g_4_matchedSetPrefix = true;
                      while (true) {
                          try {
                              __jjstaticstate.ematch(28);
                              if (!__jjstaticstate.guessing )
                              {
                                  operatorTag = 5;
                              }
                          } catch (GuessSucc g) {
                              if (g_4_startOfSetPrefix)
                                  throw g;
                          } catch (GuessFail g) {
                              g_4_matchedSetPrefix = false;
                              if (g_4_startOfSetPrefix) {
                                  __jjstaticstate.la = g_4_startOfSetPrefixLa;
                                  __jjstaticstate.laToken = g_4_startOfSetPrefixLaToken;
                              }
                          } 
                          if (g_4_startOfSetPrefix || !__jjstaticstate.guessing || !g_4_matchedSetPrefix) 
                              break;
                          __jjstaticstate.guessing = false;
                      } 
                      __jjstaticstate.guessing = g_4_startOfSetPrefix;
                      if (! g_4_matchedSetPrefix )
                      {
                          boolean g_5_startOfSetPrefix = __jjstaticstate.guessing;
                          int g_5_startOfSetPrefixLa = 0;
                          Token  g_5_startOfSetPrefixLaToken = null;
                          if (g_5_startOfSetPrefix) {
                              g_5_startOfSetPrefixLa = __jjstaticstate.la;
                              g_5_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                          } else {
                              __jjstaticstate.guessing = true;
                              __jjstaticstate.lamax = 0;
                              __jjstaticstate.la = 0;
                              __jjstaticstate.laToken = __jjstaticstate.token;
                          }
                          boolean g_5_matchedSetPrefix = true;
                          while (true) {
                              try {
                                  __jjstaticstate.ematch(30);
                                  if (!__jjstaticstate.guessing )
                                  {
                                      operatorTag = 8;
                                  }
                              } catch (GuessSucc g) {
                                  if (g_5_startOfSetPrefix)
                                      throw g;
                              } catch (GuessFail g) {
                                  g_5_matchedSetPrefix = false;
                                  if (g_5_startOfSetPrefix) {
                                      __jjstaticstate.la = g_5_startOfSetPrefixLa;
                                      __jjstaticstate.laToken = g_5_startOfSetPrefixLaToken;
                                  }
                              } 
                              if (g_5_startOfSetPrefix || !__jjstaticstate.guessing || !g_5_matchedSetPrefix) 
                                  break;
                              __jjstaticstate.guessing = false;
                          } 
                          __jjstaticstate.guessing = g_5_startOfSetPrefix;
                          if (! g_5_matchedSetPrefix )
                          {
                              boolean g_6_startOfSetPrefix = __jjstaticstate.guessing;
                              int g_6_startOfSetPrefixLa = 0;
                              Token  g_6_startOfSetPrefixLaToken = null;
                              if (g_6_startOfSetPrefix) {
                                  g_6_startOfSetPrefixLa = __jjstaticstate.la;
                                  g_6_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                              } else {
                                  __jjstaticstate.guessing = true;
                                  __jjstaticstate.lamax = 0;
                                  __jjstaticstate.la = 0;
                                  __jjstaticstate.laToken = __jjstaticstate.token;
                              }
                              boolean g_6_matchedSetPrefix = true;
                              while (true) {
                                  try {
                                      __jjstaticstate.ematch(31);
                                      if (!__jjstaticstate.guessing )
                                      {
                                          operatorTag = 6;
                                      }
                                  } catch (GuessSucc g) {
                                      if (g_6_startOfSetPrefix)
                                          throw g;
                                  } catch (GuessFail g) {
                                      g_6_matchedSetPrefix = false;
                                      if (g_6_startOfSetPrefix) {
                                          __jjstaticstate.la = g_6_startOfSetPrefixLa;
                                          __jjstaticstate.laToken = g_6_startOfSetPrefixLaToken;
                                      }
                                  } 
                                  if (g_6_startOfSetPrefix || !__jjstaticstate.guessing || !g_6_matchedSetPrefix) 
                                      break;
                                  __jjstaticstate.guessing = false;
                              } 
                              __jjstaticstate.guessing = g_6_startOfSetPrefix;
                              if (! g_6_matchedSetPrefix )
                              {
                                  boolean g_7_startOfSetPrefix = __jjstaticstate.guessing;
                                  int g_7_startOfSetPrefixLa = 0;
                                  Token  g_7_startOfSetPrefixLaToken = null;
                                  if (g_7_startOfSetPrefix) {
                                      g_7_startOfSetPrefixLa = __jjstaticstate.la;
                                      g_7_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                                  } else {
                                      __jjstaticstate.guessing = true;
                                      __jjstaticstate.lamax = 0;
                                      __jjstaticstate.la = 0;
                                      __jjstaticstate.laToken = __jjstaticstate.token;
                                  }
                                  boolean g_7_matchedSetPrefix = true;
                                  while (true) {
                                      try {
                                          __jjstaticstate.ematch(27);
                                          if (!__jjstaticstate.guessing )
                                          {
                                              operatorTag = 4;
                                          }
                                      } catch (GuessSucc g) {
                                          if (g_7_startOfSetPrefix)
                                              throw g;
                                      } catch (GuessFail g) {
                                          g_7_matchedSetPrefix = false;
                                          if (g_7_startOfSetPrefix) {
                                              __jjstaticstate.la = g_7_startOfSetPrefixLa;
                                              __jjstaticstate.laToken = g_7_startOfSetPrefixLaToken;
                                          }
                                      } 
                                      if (g_7_startOfSetPrefix || !__jjstaticstate.guessing || !g_7_matchedSetPrefix) 
                                          break;
                                      __jjstaticstate.guessing = false;
                                  } 
                                  __jjstaticstate.guessing = g_7_startOfSetPrefix;
                                  if (! g_7_matchedSetPrefix )
                                  {
                                      // Last choice, matched outright. If the token is not kind 32
                                      // either, the failure reaches the g_2 group's GuessFail
                                      // handler, which records no comparison and leaves result as
                                      // lhs.
                                      __jjstaticstate.ematch(32);
                                      if (!__jjstaticstate.guessing )
                                      {
                                          operatorTag = 9;
                                      }
                                  }
                              }
                          }
                      }
                  }
                  // Example: lhs a, a kind-31 token, then b builds OperatorNode(6, a, b). Because
                  // this is a single pass, any further operator token after b is left for the
                  // caller's next match, which must accept it or the parse fails.
                  Node rhs = additiveExpression();
                  if (!__jjstaticstate.guessing) {
                      result = new OperatorNode(operatorTag,  result,  rhs);
                  }
              } catch (GuessSucc g) {
                  if (g_2_startOfManyTimes)
                      throw g;
              } catch (GuessFail g) {
                  g_2_matchedManyTimes = false;
                  if (g_2_startOfManyTimes) {
                      __jjstaticstate.la = g_2_startOfManyTimesLa;
                      __jjstaticstate.laToken = g_2_startOfManyTimesLaToken;
                  }
              } 
              if (g_2_startOfManyTimes || !__jjstaticstate.guessing || !g_2_matchedManyTimes) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_2_startOfManyTimes;
      }
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /** is_predicate
<PRE>
      isPredicate ::=  name IS [NOT] NULL
</PRE>	
   */
  static Node isPredicate() throws SelectorException, com.metamata.parse.ParseException 
  {
      Token not = null;
      // Tokens are matched in order: a name of kind 21, kind 11, an optional kind 13, and kind 14.
      Node field = name();
      __jjstaticstate.ematch(11);
      boolean g_1_startOfZeroOrOne = __jjstaticstate.guessing;
      int g_1_startOfZeroOrOneLa = 0;
      Token  g_1_startOfZeroOrOneLaToken = null;
      if (g_1_startOfZeroOrOne) {
          g_1_startOfZeroOrOneLa = __jjstaticstate.la;
          g_1_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_1_matchedZeroOrOne = true;
      while (true) {
          try {
              not = __jjstaticstate.ematch(13);
          } catch (GuessSucc g) {
              if (g_1_startOfZeroOrOne)
                  throw g;
          } catch (GuessFail g) {
              g_1_matchedZeroOrOne = false;
              if (g_1_startOfZeroOrOne) {
                  __jjstaticstate.la = g_1_startOfZeroOrOneLa;
                  __jjstaticstate.laToken = g_1_startOfZeroOrOneLaToken;
              }
          } 
          if (g_1_startOfZeroOrOne || !__jjstaticstate.guessing || !g_1_matchedZeroOrOne) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_1_startOfZeroOrOne;
      // The test node has tag 18 with the field as its only child; a kind-13 token wraps it in a
      // tag-3 node instead of selecting a different tag.
      __jjstaticstate.ematch(14);
      if (!__jjstaticstate.guessing) 
          return processOptionalNot(not, new OperatorNode(18, field));
      else 
          return null;
  }

  /** in_predicate()
      <PRE>
      in_predicate ::= name [NOT] IN '(' string_list ')'
      </PRE>	
   */
  static Node inPredicate() throws SelectorException, com.metamata.parse.ParseException 
  {
      Token not = null;
      Node field = name();
      boolean g_1_startOfZeroOrOne = __jjstaticstate.guessing;
      int g_1_startOfZeroOrOneLa = 0;
      Token  g_1_startOfZeroOrOneLaToken = null;
      if (g_1_startOfZeroOrOne) {
          g_1_startOfZeroOrOneLa = __jjstaticstate.la;
          g_1_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_1_matchedZeroOrOne = true;
      while (true) {
          try {
              not = __jjstaticstate.ematch(13);
          } catch (GuessSucc g) {
              if (g_1_startOfZeroOrOne)
                  throw g;
          } catch (GuessFail g) {
              g_1_matchedZeroOrOne = false;
              if (g_1_startOfZeroOrOne) {
                  __jjstaticstate.la = g_1_startOfZeroOrOneLa;
                  __jjstaticstate.laToken = g_1_startOfZeroOrOneLaToken;
              }
          } 
          if (g_1_startOfZeroOrOne || !__jjstaticstate.guessing || !g_1_matchedZeroOrOne) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_1_startOfZeroOrOne;
      // Kind 10 comes first, then kinds 24 and 25 bracket the list; an empty pair of brackets
      // fails because stringList requires at least one string.
      __jjstaticstate.ematch(10);
      __jjstaticstate.ematch(24);
      Hashtable list = stringList();
      __jjstaticstate.ematch(25);
      if (!__jjstaticstate.guessing) 
          {
              // The node carries the field and the Hashtable from stringList; example: field x
              // with strings a and b gives OperatorNode(16, x, {a=a, b=b}), wrapped in tag 3 when
              // kind 13 was present.
              Node n = new OperatorNode(16, field, list);
              return processOptionalNot(not, n);
          }
      else 
          return null;
  }

  /** like_predicate
<pre>
      likePredicate ::= name  ( NOT )?  LIKE  stringLiteral ( ESCAPE stringLiteral )?
</pre>	
   */
  static Node likePredicate() throws SelectorException, com.metamata.parse.ParseException 
  {
      Token not = null;
      Token escape = null;
      Node field = name();
      boolean g_1_startOfZeroOrOne = __jjstaticstate.guessing;
      int g_1_startOfZeroOrOneLa = 0;
      Token  g_1_startOfZeroOrOneLaToken = null;
      if (g_1_startOfZeroOrOne) {
          g_1_startOfZeroOrOneLa = __jjstaticstate.la;
          g_1_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_1_matchedZeroOrOne = true;
      while (true) {
          try {
              not = __jjstaticstate.ematch(13);
          } catch (GuessSucc g) {
              if (g_1_startOfZeroOrOne)
                  throw g;
          } catch (GuessFail g) {
              g_1_matchedZeroOrOne = false;
              if (g_1_startOfZeroOrOne) {
                  __jjstaticstate.la = g_1_startOfZeroOrOneLa;
                  __jjstaticstate.laToken = g_1_startOfZeroOrOneLaToken;
              }
          } 
          if (g_1_startOfZeroOrOne || !__jjstaticstate.guessing || !g_1_matchedZeroOrOne) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_1_startOfZeroOrOne;
      // The pattern string follows kind 12; the escape clause, kind 8 and then a string, is an
      // optional group tried after it.
      __jjstaticstate.ematch(12);
      Token pattern = stringLiteral();
      boolean g_2_startOfZeroOrOne = __jjstaticstate.guessing;
      int g_2_startOfZeroOrOneLa = 0;
      Token  g_2_startOfZeroOrOneLaToken = null;
      if (g_2_startOfZeroOrOne) {
          g_2_startOfZeroOrOneLa = __jjstaticstate.la;
          g_2_startOfZeroOrOneLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_2_matchedZeroOrOne = true;
      while (true) {
          try {
              __jjstaticstate.ematch(8);
              escape = stringLiteral();
          } catch (GuessSucc g) {
              if (g_2_startOfZeroOrOne)
                  throw g;
          } catch (GuessFail g) {
              g_2_matchedZeroOrOne = false;
              if (g_2_startOfZeroOrOne) {
                  __jjstaticstate.la = g_2_startOfZeroOrOneLa;
                  __jjstaticstate.laToken = g_2_startOfZeroOrOneLaToken;
              }
          } 
          if (g_2_startOfZeroOrOne || !__jjstaticstate.guessing || !g_2_matchedZeroOrOne) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_2_startOfZeroOrOne;
      if (!__jjstaticstate.guessing)
          {
              // pattern.image has already lost its enclosing characters in stringLiteral, so the
              // constant holds only the text between them.
              ConstNode v = new ConstNode(new NodeValue(pattern.image));
              // Without an escape the node has two children, field and pattern; with one it gets
              // the escape string as a third child.
              if (escape == null)
                  return processOptionalNot(not, new OperatorNode(17, field, v));
              // The check runs on the unquoted text, so an empty escape string and one of two
              // characters are both rejected with SelectorException.
              if (escape.image.length() != 1)
                  throw new SelectorException("ESCAPE in LIKE must specify " +
                                                       "a single character.");
              // an odd number of trailing escape characters leaves the last one escaping nothing
              int ct = 0;
              char c = escape.image.charAt(0);
              // Counts only the run of escape characters at the very end of the pattern and stops
              // at the first other character. Example with escape character e: abee ends in a run
              // of 2 and is accepted, abeee ends in 3 and is rejected, and aeb ends in b, so its
              // run is 0.
              for (int i = pattern.image.length() - 1; i >= 0; i--) {
                  if (pattern.image.charAt(i) == c)
                      ct++;
                  else
                      break;
              }
              // ScanError is not in the throws clause, so it is unchecked and passes through
              // callers that catch only SelectorException and ParseException.
              if ((ct % 2) == 1) 
                  throw new ScanError("Extra escape character (" + c + ") in pattern string " +
                                      pattern.image);
              ConstNode vv = new ConstNode(new NodeValue(escape.image));
              return processOptionalNot(not, new OperatorNode(17, field, v, vv));
          }
      else 
          return null;
  }

  /** additive_expression
  <pre>
      additiveExpression ::= multiplicativeExpression  ( ( '+' | '-' ) multiplicativeExpression )*
  </pre>	
   */
  static Node additiveExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      int  operatorTag = 0;
      // The first operand comes from multiplicativeExpression, so the kind-35 and kind-36
      // operators bind tighter than the kind-33 and kind-34 operators handled here.
      result = multiplicativeExpression();
      boolean g_1_startOfStar = __jjstaticstate.guessing;
      int g_1_startOfStarLa = 0;
      Token  g_1_startOfStarLaToken = null;
      boolean g_1_matchedStar;
      do {
          if (g_1_startOfStar) {
              g_1_startOfStarLa = __jjstaticstate.la;
              g_1_startOfStarLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          g_1_matchedStar = true;
          while (true) {
              try {
                  // The operator choice is a nested trial: kind 33 is tried first and gives tag
                  // 13, and otherwise kind 34 is matched outright and gives tag 14. If neither is
                  // present, the failure ends the surrounding star trial and the loop stops.
                  boolean g_2_startOfSetPrefix = __jjstaticstate.guessing;
                  int g_2_startOfSetPrefixLa = 0;
                  Token  g_2_startOfSetPrefixLaToken = null;
                  if (g_2_startOfSetPrefix) {
                      g_2_startOfSetPrefixLa = __jjstaticstate.la;
                      g_2_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                  } else {
                      __jjstaticstate.guessing = true;
                      __jjstaticstate.lamax = 0;
                      __jjstaticstate.la = 0;
                      __jjstaticstate.laToken = __jjstaticstate.token;
                  }
                  boolean g_2_matchedSetPrefix = true;
                  while (true) {
                      try {
                          __jjstaticstate.ematch(33);
                          if (!__jjstaticstate.guessing )
                          {
                              operatorTag = 13;
                          }
                      } catch (GuessSucc g) {
                          if (g_2_startOfSetPrefix)
                              throw g;
                      } catch (GuessFail g) {
                          g_2_matchedSetPrefix = false;
                          if (g_2_startOfSetPrefix) {
                              __jjstaticstate.la = g_2_startOfSetPrefixLa;
                              __jjstaticstate.laToken = g_2_startOfSetPrefixLaToken;
                          }
                      } 
                      if (g_2_startOfSetPrefix || !__jjstaticstate.guessing || !g_2_matchedSetPrefix) 
                          break;
                      __jjstaticstate.guessing = false;
                  } 
                  __jjstaticstate.guessing = g_2_startOfSetPrefix;
                  if (! g_2_matchedSetPrefix )
                  {
                      __jjstaticstate.ematch(34);
                      if (!__jjstaticstate.guessing )
                      {
                          operatorTag = 14;
                      }
                  }
                  Node rhs = multiplicativeExpression();
                  if (!__jjstaticstate.guessing) {
                      // Example: a, kind 34, b, kind 33, c builds OperatorNode(13,
                      // OperatorNode(14, a, b), c).
                      result = new OperatorNode(operatorTag, result, rhs);
                  }
              } catch (GuessSucc g) {
                  if (g_1_startOfStar)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedStar = false;
                  if (g_1_startOfStar) {
                      __jjstaticstate.la = g_1_startOfStarLa;
                      __jjstaticstate.laToken = g_1_startOfStarLaToken;
                  }
              } 
              if (g_1_startOfStar || !__jjstaticstate.guessing || !g_1_matchedStar) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfStar;
      } while (g_1_matchedStar);
      if (!__jjstaticstate.guessing)
          return result;
      else 
          return null;
  }

  /**multiplicative_expression	::= unaryExpression ( ( '*' | '/' ) unaryExpression )*
   */
  static Node multiplicativeExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      int  operatorTag = 0;
      // Same structure as additiveExpression one level down: kind 35 gives tag 11, otherwise kind
      // 36 gives tag 12, with operands from unaryExpression.
      result = unaryExpression();
      boolean g_1_startOfStar = __jjstaticstate.guessing;
      int g_1_startOfStarLa = 0;
      Token  g_1_startOfStarLaToken = null;
      boolean g_1_matchedStar;
      do {
          if (g_1_startOfStar) {
              g_1_startOfStarLa = __jjstaticstate.la;
              g_1_startOfStarLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          g_1_matchedStar = true;
          while (true) {
              try {
                  boolean g_2_startOfSetPrefix = __jjstaticstate.guessing;
                  int g_2_startOfSetPrefixLa = 0;
                  Token  g_2_startOfSetPrefixLaToken = null;
                  if (g_2_startOfSetPrefix) {
                      g_2_startOfSetPrefixLa = __jjstaticstate.la;
                      g_2_startOfSetPrefixLaToken = __jjstaticstate.laToken;
                  } else {
                      __jjstaticstate.guessing = true;
                      __jjstaticstate.lamax = 0;
                      __jjstaticstate.la = 0;
                      __jjstaticstate.laToken = __jjstaticstate.token;
                  }
                  boolean g_2_matchedSetPrefix = true;
                  while (true) {
                      try {
                          __jjstaticstate.ematch(35);
                          if (!__jjstaticstate.guessing )
                          {
                              operatorTag = 11;
                          }
                      } catch (GuessSucc g) {
                          if (g_2_startOfSetPrefix)
                              throw g;
                      } catch (GuessFail g) {
                          g_2_matchedSetPrefix = false;
                          if (g_2_startOfSetPrefix) {
                              __jjstaticstate.la = g_2_startOfSetPrefixLa;
                              __jjstaticstate.laToken = g_2_startOfSetPrefixLaToken;
                          }
                      } 
                      if (g_2_startOfSetPrefix || !__jjstaticstate.guessing || !g_2_matchedSetPrefix) 
                          break;
                      __jjstaticstate.guessing = false;
                  } 
                  __jjstaticstate.guessing = g_2_startOfSetPrefix;
                  if (! g_2_matchedSetPrefix )
                  {
                      __jjstaticstate.ematch(36);
                      if (!__jjstaticstate.guessing )
                      {
                          operatorTag = 12;
                      }
                  }
                  Node rhs = unaryExpression();
                  if (!__jjstaticstate.guessing) {
                      // Example: a, kind 35, b, kind 36, c builds OperatorNode(12,
                      // OperatorNode(11, a, b), c); at the level above, a kind-33 token between
                      // two such products takes the products as its children.
                      result = new OperatorNode(operatorTag, result, rhs);
                  }
              } catch (GuessSucc g) {
                  if (g_1_startOfStar)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedStar = false;
                  if (g_1_startOfStar) {
                      __jjstaticstate.la = g_1_startOfStarLa;
                      __jjstaticstate.laToken = g_1_startOfStarLaToken;
                  }
              } 
              if (g_1_startOfStar || !__jjstaticstate.guessing || !g_1_matchedStar) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfStar;
      } while (g_1_matchedStar);
      if (!__jjstaticstate.guessing)
          return result;
      else
          return null;
  }

  /** unaryExpression:
<pre>
      unary_expression ::= '+'  unaryExpression | '-' unaryExpression | unary_expression_not_plus_minus
</pre>	
   */
  static Node unaryExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      // Three alternatives in order: kind 33 with a recursive unaryExpression, kind 34 with a
      // recursive unaryExpression, or unaryExpressionNotPlusMinus.
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              __jjstaticstate.ematch(33);
              // The kind-33 branch builds no node; the operand's node is returned as it is. During
              // this method's own trial the recursive call sees guessing already set and makes no
              // real pass of its own, so the whole prefix chain is tested once before the real
              // parse repeats it.
              result = unaryExpression();
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      if (! g_0_matchedSetPrefix )
      {
          boolean g_1_startOfSetPrefix = __jjstaticstate.guessing;
          int g_1_startOfSetPrefixLa = 0;
          Token  g_1_startOfSetPrefixLaToken = null;
          if (g_1_startOfSetPrefix) {
              g_1_startOfSetPrefixLa = __jjstaticstate.la;
              g_1_startOfSetPrefixLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          boolean g_1_matchedSetPrefix = true;
          while (true) {
              try {
                  __jjstaticstate.ematch(34);
                  result = unaryExpression();
                  // Each kind-34 prefix adds one tag-10 node; example: two kind-34 tokens before x
                  // give OperatorNode(10, OperatorNode(10, x)), with one recursive call per prefix
                  // token.
                  if (!__jjstaticstate.guessing)
                      result = new OperatorNode(10, result);
              } catch (GuessSucc g) {
                  if (g_1_startOfSetPrefix)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedSetPrefix = false;
                  if (g_1_startOfSetPrefix) {
                      __jjstaticstate.la = g_1_startOfSetPrefixLa;
                      __jjstaticstate.laToken = g_1_startOfSetPrefixLaToken;
                  }
              } 
              if (g_1_startOfSetPrefix || !__jjstaticstate.guessing || !g_1_matchedSetPrefix) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfSetPrefix;
          if (! g_1_matchedSetPrefix )
          {
              result = unaryExpressionNotPlusMinus();
          }
      }
      if (!__jjstaticstate.guessing) {
          // On the real pass result is non-null unless the chosen branch left it unset.
          checkNodeNonNull(result);
          return result;
      } else
          return null;
  }

  /**
   * Handles a kind-13 prefix at operand level by wrapping the following unaryExpression in a tag-3
   * node, and otherwise defers to primaryExpression. Because the operand after kind 13 is a
   * unaryExpression, the negation covers only that operand and not a comparison built around it.
   */
  static Node unaryExpressionNotPlusMinus() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              __jjstaticstate.ematch(13);
              result = unaryExpression();
              if (!__jjstaticstate.guessing)
                  result = new OperatorNode(3, result);
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      if (! g_0_matchedSetPrefix )
      {
          // No prefix was present, so the operand must be a bracketed condition, a literal or a
          // name.
          result = primaryExpression();
      }
      if (!__jjstaticstate.guessing) {
          checkNodeNonNull(result);
          return result;
      } else
          return null;
  }

  /** primary_expression:
<pre>
primaryExpression	::= '(' selectCondition ')'
|	literal
|	name
</pre>
*/
  static Node primaryExpression() throws SelectorException, com.metamata.parse.ParseException 
  {
      Node result = null;
      Token not = null;
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              // Bracketed form: kinds 24 and 25 around a full selectCondition, so the grammar
              // restarts at the top, and this trial covers the whole bracketed text including
              // nested brackets.
              __jjstaticstate.ematch(24);
              result = selectCondition();
              __jjstaticstate.ematch(25);
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      if (! g_0_matchedSetPrefix )
      {
          boolean g_1_startOfSetPrefix = __jjstaticstate.guessing;
          int g_1_startOfSetPrefixLa = 0;
          Token  g_1_startOfSetPrefixLaToken = null;
          if (g_1_startOfSetPrefix) {
              g_1_startOfSetPrefixLa = __jjstaticstate.la;
              g_1_startOfSetPrefixLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 1;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          boolean g_1_matchedSetPrefix = true;
          while (true) {
              try {
                  // The literal trial is begun with lamax 1 instead of 0; if no literal form
                  // matches, control falls through to the name test.
                  result = literal();
              } catch (GuessSucc g) {
                  if (g_1_startOfSetPrefix)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedSetPrefix = false;
                  if (g_1_startOfSetPrefix) {
                      __jjstaticstate.la = g_1_startOfSetPrefixLa;
                      __jjstaticstate.laToken = g_1_startOfSetPrefixLaToken;
                  }
              } 
              if (g_1_startOfSetPrefix || !__jjstaticstate.guessing || !g_1_matchedSetPrefix) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfSetPrefix;
          if (! g_1_matchedSetPrefix )
          {
              boolean g_2_startOfSetPrefix = __jjstaticstate.guessing;
              int g_2_startOfSetPrefixLa = 0;
              Token  g_2_startOfSetPrefixLaToken = null;
              if (g_2_startOfSetPrefix) {
                  g_2_startOfSetPrefixLa = __jjstaticstate.la;
                  g_2_startOfSetPrefixLaToken = __jjstaticstate.laToken;
              } else {
                  __jjstaticstate.guessing = true;
                  __jjstaticstate.lamax = Integer.MAX_VALUE - 1;
                  __jjstaticstate.la = 0;
                  __jjstaticstate.laToken = __jjstaticstate.token;
              }
              boolean g_2_matchedSetPrefix = true;
              while (true) {
                  try {
                      // This method's own trial matches only kind 21; the real pass calls name to
                      // build the FieldNode.
                      if (!g_2_startOfSetPrefix && __jjstaticstate.guessing )
                      {
                          __jjstaticstate.ematch(21);
                      }
                      else
                      {
                          result = name();
                      }
                  } catch (GuessSucc g) {
                      if (g_2_startOfSetPrefix)
                          throw g;
                  } catch (GuessFail g) {
                      g_2_matchedSetPrefix = false;
                      if (g_2_startOfSetPrefix) {
                          __jjstaticstate.la = g_2_startOfSetPrefixLa;
                          __jjstaticstate.laToken = g_2_startOfSetPrefixLaToken;
                      }
                  } 
                  if (g_2_startOfSetPrefix || !__jjstaticstate.guessing || !g_2_matchedSetPrefix) 
                      break;
                  __jjstaticstate.guessing = false;
              } 
              __jjstaticstate.guessing = g_2_startOfSetPrefix;
              if (! g_2_matchedSetPrefix )
              {
                  // None of the three forms matched, so the exception is built from the token
                  // returned by getNextToken together with the state.
                  throw new ParseException(__jjstaticstate.getNextToken(), __jjstaticstate);
              }
          }
      }
      if (!__jjstaticstate.guessing) {
          checkNodeNonNull(result);
          return processOptionalNot(not, result);
      } else
          return null;
  }

  /** literal:
<PRE>
  literal ::= LONG_INTEGER
|	DOUBLE_LITERAL
|	stringLiteral
|	booleanLiteral
</PRE>
    */
  static Node literal() throws SelectorException, com.metamata.parse.ParseException 
  {
      // Four forms are tried in order: kind 17 read as a long, kind 18 read as a double, a string
      // through stringLiteral, and finally booleanLiteral, whose failure becomes the failure of
      // this whole production.
      ConstNode result =  null;
      Token t = null;
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              t = __jjstaticstate.ematch(17);
              if (!__jjstaticstate.guessing )
              {
                  // Long.parseLong throws NumberFormatException when the image does not fit a
                  // long, for example a digit string larger than 9223372036854775807, and that
                  // unchecked exception leaves the parse.
                  result = new ConstNode(new NodeValue(Long.parseLong(t.image)));
              }
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      if (! g_0_matchedSetPrefix )
      {
          boolean g_1_startOfSetPrefix = __jjstaticstate.guessing;
          int g_1_startOfSetPrefixLa = 0;
          Token  g_1_startOfSetPrefixLaToken = null;
          if (g_1_startOfSetPrefix) {
              g_1_startOfSetPrefixLa = __jjstaticstate.la;
              g_1_startOfSetPrefixLaToken = __jjstaticstate.laToken;
          } else {
              __jjstaticstate.guessing = true;
              __jjstaticstate.lamax = 0;
              __jjstaticstate.la = 0;
              __jjstaticstate.laToken = __jjstaticstate.token;
          }
          boolean g_1_matchedSetPrefix = true;
          while (true) {
              try {
                  t = __jjstaticstate.ematch(18);
                  if (!__jjstaticstate.guessing )
                  {
                      // Double.valueOf returns infinity rather than failing for a finite decimal
                      // beyond the double range, so such a literal becomes an infinite constant,
                      // not an error.
                      result = new ConstNode(new NodeValue(Double.valueOf(t.image).doubleValue()));
                  }
              } catch (GuessSucc g) {
                  if (g_1_startOfSetPrefix)
                      throw g;
              } catch (GuessFail g) {
                  g_1_matchedSetPrefix = false;
                  if (g_1_startOfSetPrefix) {
                      __jjstaticstate.la = g_1_startOfSetPrefixLa;
                      __jjstaticstate.laToken = g_1_startOfSetPrefixLaToken;
                  }
              } 
              if (g_1_startOfSetPrefix || !__jjstaticstate.guessing || !g_1_matchedSetPrefix) 
                  break;
              __jjstaticstate.guessing = false;
          } 
          __jjstaticstate.guessing = g_1_startOfSetPrefix;
          if (! g_1_matchedSetPrefix )
          {
              boolean g_2_startOfSetPrefix = __jjstaticstate.guessing;
              int g_2_startOfSetPrefixLa = 0;
              Token  g_2_startOfSetPrefixLaToken = null;
              if (g_2_startOfSetPrefix) {
                  g_2_startOfSetPrefixLa = __jjstaticstate.la;
                  g_2_startOfSetPrefixLaToken = __jjstaticstate.laToken;
              } else {
                  __jjstaticstate.guessing = true;
                  __jjstaticstate.lamax = 0;
                  __jjstaticstate.la = 0;
                  __jjstaticstate.laToken = __jjstaticstate.token;
              }
              boolean g_2_matchedSetPrefix = true;
              while (true) {
                  try {
                      t = stringLiteral();
                      if (!__jjstaticstate.guessing )
                      {
                          // The ConstNode holds the unquoted text produced by stringLiteral.
                          result = new ConstNode(new NodeValue(t.image));
                      }
                  } catch (GuessSucc g) {
                      if (g_2_startOfSetPrefix)
                          throw g;
                  } catch (GuessFail g) {
                      g_2_matchedSetPrefix = false;
                      if (g_2_startOfSetPrefix) {
                          __jjstaticstate.la = g_2_startOfSetPrefixLa;
                          __jjstaticstate.laToken = g_2_startOfSetPrefixLaToken;
                      }
                  } 
                  if (g_2_startOfSetPrefix || !__jjstaticstate.guessing || !g_2_matchedSetPrefix) 
                      break;
                  __jjstaticstate.guessing = false;
              } 
              __jjstaticstate.guessing = g_2_startOfSetPrefix;
              if (! g_2_matchedSetPrefix )
              {
                  result = booleanLiteral();
              }
          }
      }
      if (!__jjstaticstate.guessing) {
          checkNodeNonNull(result);
          return result;
      } else
          return null;
  }

  /** Matches a quoted string literal and strips the enclosing quotes from its image. */
  static Token stringLiteral() throws com.metamata.parse.ParseException 
  {
      Token t = null;
      // Kind 20 is the only string token kind here; the image is trimmed on the real pass only.
      t = __jjstaticstate.ematch(20);
      if (!__jjstaticstate.guessing)
          {
              // Drops the first and last characters in place on the Token object itself, so any
              // other holder of this token sees the trimmed image; a 5-character image becomes its
              // middle 3 characters.
              t.image = t.image.substring(1, t.image.length() - 1);
              return t;
          }
      else
          return null;
  }

  /**
   * Returns ConstNode.trueNode() for kind 16 or ConstNode.falseNode() for kind 9, and returns null
   * only when called while guessing.
   */
  static ConstNode booleanLiteral() throws com.metamata.parse.ParseException 
  {
      boolean g_0_startOfSetPrefix = __jjstaticstate.guessing;
      int g_0_startOfSetPrefixLa = 0;
      Token  g_0_startOfSetPrefixLaToken = null;
      if (g_0_startOfSetPrefix) {
          g_0_startOfSetPrefixLa = __jjstaticstate.la;
          g_0_startOfSetPrefixLaToken = __jjstaticstate.laToken;
      } else {
          __jjstaticstate.guessing = true;
          __jjstaticstate.lamax = 0;
          __jjstaticstate.la = 0;
          __jjstaticstate.laToken = __jjstaticstate.token;
      }
      boolean g_0_matchedSetPrefix = true;
      while (true) {
          try {
              __jjstaticstate.ematch(16);
              if (!__jjstaticstate.guessing )
              {
                  // The return happens inside the loop on the real pass, after the trial has
                  // switched guessing off; skipping the restore below is consistent because a real
                  // pass runs only when the method was entered with guessing false.
                  return ConstNode.trueNode();
              }
          } catch (GuessSucc g) {
              if (g_0_startOfSetPrefix)
                  throw g;
          } catch (GuessFail g) {
              g_0_matchedSetPrefix = false;
              if (g_0_startOfSetPrefix) {
                  __jjstaticstate.la = g_0_startOfSetPrefixLa;
                  __jjstaticstate.laToken = g_0_startOfSetPrefixLaToken;
              }
          } 
          if (g_0_startOfSetPrefix || !__jjstaticstate.guessing || !g_0_matchedSetPrefix) 
              break;
          __jjstaticstate.guessing = false;
      } 
      __jjstaticstate.guessing = g_0_startOfSetPrefix;
      if (! g_0_matchedSetPrefix )
      {
          // Kind 9 is matched without a trial of its own; during an enclosing trial a mismatch
          // here ends literal's last alternative, so primaryExpression goes on to test a name.
          __jjstaticstate.ematch(9);
          if (!__jjstaticstate.guessing )
          {
              return ConstNode.falseNode();
          }
      }
      // Reached only while guessing, since both real paths return earlier.
      return null;
  }

}
