/*
 * Callback pair run by ArgFacade: initArg defines arguments before parsing, and checkArg validates
 * them afterwards.
 */
package ch.ralleren.jms.tool.testkit.arg;

public interface ArgConfig
{
	public void initArg(ArgFacade argFacade) throws ArgumentException;

	public void checkArg(ArgFacade argFacade) throws ArgumentException;
}
