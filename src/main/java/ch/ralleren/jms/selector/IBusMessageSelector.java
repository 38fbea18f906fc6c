package ch.ralleren.jms.selector;

import ch.ralleren.jms.IBusMapMessage;
import ch.ralleren.util.log.Log;
import ch.ralleren.util.selector.Node;
import ch.ralleren.util.selector.NodeValue;
import ch.ralleren.util.selector.Parser;
import ch.ralleren.util.selector.SelectorException;

import com.metamata.parse.ParseException;
import com.metamata.parse.ScanError;

import java.io.StringReader;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

/**
 * Compiled message selector: the expression is parsed once and the tree is then evaluated against
 * each message.
 */
public class IBusMessageSelector {
  private Node parseTree_;
  private static Log log_ = null;
  private static Object synch_ = new Object ();

  public
  IBusMessageSelector (String expression) throws InvalidSelectorException
  {
    try {
      // ParseException, ScanError and SelectorException all surface as InvalidSelectorException,
      // carrying only the message text.
      parseTree_ = createParseTree (expression);
    }
    catch (ParseException e) {
      throw new InvalidSelectorException (e.getMessage ());
    }
    catch (ScanError e) {
      throw new InvalidSelectorException (e.getMessage ());
    }
    catch (SelectorException e) {
      throw new InvalidSelectorException (e.getMessage ());
    }
  }

  /**
   * Synchronized on the Parser class, as every user of the parser is, so only one expression is
   * parsed at a time across all selectors.
   */
  private static Node
  createParseTree (String expression) throws ParseException, ScanError, SelectorException
  {
    synchronized (Parser.class) {
      Parser parser = new Parser (new StringReader (expression));
      return parser.compilationUnit ();
    }
  }

  /**
   *  Lazily creates the log.
   */
  public static Log
  log ()
  {
    if (log_ == null) {
      synchronized (synch_) {
        log_ = Log.getLog ("IBusMessageSelector");
      }
    } // if
    return log_;
  } // log

  /**
   *  Applies the selector to the header fields and properties of a
   *  JMS Message.
   */
  public boolean
  select (Message message)
  {
    try {
      // Evaluates against headers and properties; an evaluation error is logged and the message
      // counts as not selected.
      HeaderMap prop = new HeaderMap (message);
      NodeValue result = parseTree_.evaluate (prop);
      return result.booleanValue ();
    }
    catch (SelectorException e) {
      log ().warn ("Error evaluating message selector: ", e.getMessage ());
      return false;
    }
  } // select

  /**
   *  Checks whether the message is of the correct type so that it
   *  can be selected on by applying <A>selectOnBody</A>.
   *  @return true if the message is of a type to which <A>selectOnBody</A>
   *  can be successfully applied, that is, if the message is a
   *  MapMessage.
   */
  public static boolean
  messageTypeBodySelectable (Message m)
  {
    return (m instanceof IBusMapMessage);
  }

  /**
   *  Applies the selector to body-selectable messages.  The message
   *  must be of a compatible type, as tested by <A>messageTypeBodySelectable</A>. 
   */
  public boolean
  selectOnBody (Message message)
  {
    try {
      // Evaluates over the map body instead; a non-map message fails in the BodyMap cast with
      // ClassCastException, which is not caught here.
      BodyMap prop = new BodyMap (message);
      NodeValue result = parseTree_.evaluate (prop);
      return result.booleanValue ();
    }
    catch (SelectorException e) {
      log ().warn ("Error evaluating message body selector: ", e.getMessage ());
      return false;
    }
  }
}
