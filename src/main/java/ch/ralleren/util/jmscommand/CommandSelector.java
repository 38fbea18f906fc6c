/*
 * Compiles a selector expression into a parse tree once, at construction, and then evaluates that
 * tree against Command objects to decide whether each one matches. Syntax errors surface as
 * InvalidSelectorException from the constructor.
 */
package ch.ralleren.util.jmscommand;

import ch.ralleren.util.log.Log;
import ch.ralleren.util.selector.InvalidSelectorException;
import ch.ralleren.util.selector.Node;
import ch.ralleren.util.selector.NodeValue;
import ch.ralleren.util.selector.Parser;
import ch.ralleren.util.selector.SelectorException;

import com.metamata.parse.ParseException;
import com.metamata.parse.ScanError;

import java.io.StringReader;

public class CommandSelector
{

 private Node parseTree_;

 private static Log log_ = Log.getLog("CommandSelector");

 public CommandSelector(String expression)
  throws InvalidSelectorException
 {
  synchronized (Parser.class)
  {
   try
   {
    /* The javacc generated parser can't run in multiple
     * threads simultaneously, so we have to access it
     * in a synchronized way.
     */
    Parser parser = new Parser(new StringReader(expression));
    parseTree_ = parser.compilationUnit();
   }
   catch (ParseException e)
   {
    // Scanner, parser and selector errors are all turned into InvalidSelectorException carrying
    // the original message.
    throw new InvalidSelectorException(e.getMessage());
   }
   catch (ScanError e)
   {
    throw new InvalidSelectorException(e.getMessage());
   }
   catch (SelectorException e)
   {
    throw new InvalidSelectorException(e.getMessage());
   }
  }
 }

 /**
  * An evaluation error is logged and treated as no match.
  */
 public boolean select(Command command)
 {
  try
  {
   NodeValue result = parseTree_.evaluate(command);
   return result.booleanValue();
  }
  catch (SelectorException e)
  {
   log_.warn("Error evaluating message selector: ", e.getMessage());
   return false;
  }
 }

 /**
  * Same evaluation as select, but the SelectorException propagates, so callers can tell an error
  * apart from a false result.
  */
 public boolean select0(Command command)
  throws SelectorException
 {
  NodeValue result = parseTree_.evaluate(command);
  return result.booleanValue();
 }
}
