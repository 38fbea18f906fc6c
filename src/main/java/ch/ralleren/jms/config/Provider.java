/*
 * Provider identifiers for connection settings; the lower-case names hold the same two strings.
 */
package ch.ralleren.jms.config;

public class Provider {
  public static final String MESSAGE_BUS = "mbus";    
  public static final String MESSAGE_SERVER = "msrv";      

  public static final String messageBus = MESSAGE_BUS; 
  public static final String messageServer = MESSAGE_SERVER; 
}
