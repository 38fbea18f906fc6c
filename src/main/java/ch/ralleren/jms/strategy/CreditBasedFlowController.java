package ch.ralleren.jms.strategy;

/**
 * Tracks entry credits and byte credits separately; the getAndReset methods return the current
 * count and reset it.
 */
public interface CreditBasedFlowController {

  /**
   *  Current number of entry credits.
   */
  public int
  getEntryCredits ();

  /**
   *  Returns the number of entry credits and resets it.
   */
  public int
  getAndResetEntryCredits ();

  /**
   *  Current number of byte credits.
   */
  public int
  getByteCredits ();

  /**
   *  Returns the number of byte credits and resets it.
   */
  public int
  getAndResetByteCredits ();

  public boolean
  needSendCredits ();

  /**
   *  Revoke the given numbers of entry and byte credits.
   */
  public void
  revokeCredits (int numEntries, int numBytes);

} // CreditBasedFlowController
