/*
 * Configurator callbacks: ArgFacade runs each initArg before parsing argv, then each checkArg
 * after parsing.
 */
package ch.ralleren.util.arg;

public interface ArgConfig {

  public abstract void initArg(ArgFacade facade) throws ArgumentException;

  public abstract void checkArg(ArgFacade facade) throws ArgumentException;

}
