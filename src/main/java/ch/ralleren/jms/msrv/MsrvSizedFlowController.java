package ch.ralleren.jms.msrv;

import ch.ralleren.jms.strategy.CreditBasedFlowController;
import ch.ralleren.util.SizedFlowController;
import ch.ralleren.util.log.Log;

/**
   This class handles both throughput limits, i.e. how many messages
   and how many bytes the client should receive before sending new
   credit to the server.

   @see SizedFlowController
*/
class MsrvSizedFlowController implements SizedFlowController, CreditBasedFlowController
{
    /**
     * Credits count messages and bytes taken from the queue since credits were last reset; they
     * are granted back to the sender.
     */
    private static final Log log_ = Log.getLog("MsrvSizedFlowController");

    private int entriesHighWaterMark_;
    private int entriesLowWaterMark_;
    private int entriesLastQueueSize_ = 0;
    private int entryCredit_ = 0;

    private int bytesHighWaterMark_;
    private int bytesLowWaterMark_;
    private int bytesLastQueueSize_ = 0;
    private int byteCredit_ = 0;

    private boolean stopped_ = false;
    private boolean connected_ = true;

    private Object aSyncObj_ = new Object();

/**
  Create a new SizedFlowController
@param entriesHighWaterMark Initial entry credit and the queue size
   above which a warning is logged.
@param entriesLowWaterMark Entry credit above which credits are sent.
@param bytesHighWaterMark Initial byte credit.
@param bytesLowWaterMark Byte credit above which credits are sent.
*/

    public MsrvSizedFlowController(int entriesHighWaterMark,
				   int entriesLowWaterMark,
				   int bytesHighWaterMark,
				   int bytesLowWaterMark)
    {
	entriesHighWaterMark_ = entriesHighWaterMark;
	entriesLowWaterMark_ = entriesLowWaterMark;
	// The low mark is clamped to the high one, e.g. high 100 and low 150 become 100 and 100.
	if (entriesLowWaterMark_ > entriesHighWaterMark_)
	{
	    log_.warn("MsrvSizedFlowController: entries low water "
                            + "mark of " + entriesLowWaterMark_ + " higher than high, set "
                            + "it to " + entriesHighWaterMark_);
	    entriesLowWaterMark_ = entriesHighWaterMark_;
	}
	bytesHighWaterMark_ = bytesHighWaterMark;
	bytesLowWaterMark_ = bytesLowWaterMark;
	if (bytesLowWaterMark_ > bytesHighWaterMark_)
	{
	    log_.warn("MsrvSizedFlowController: bytes low water "
                            + "mark of " + bytesLowWaterMark_ + " higher than high, set "
                            + "it to " + bytesHighWaterMark_);
	    bytesLowWaterMark_ = bytesHighWaterMark_;
	}
	setInitialCredits();
    }

    /**
     * Starting credit equals the high marks; a high mark of 100 entries gives 100 entry credits.
     */
    public void setInitialCredits()
    {
	byteCredit_  = bytesHighWaterMark_;
	entryCredit_ = entriesHighWaterMark_;
    }

    public void setConnected(boolean value)
    {
	// Only the change to disconnected resets credits; setting the current value again does
	// nothing.
	synchronized(aSyncObj_)
	{
	    if (connected_ == value)
		return;

	    connected_ = value;
	    if (! connected_)
		setInitialCredits();
	}
    }


/**
  A message has been retrieved from the queue and given to the
  application. This affects the credit computation.
@param newEntriesSize New queue size in entries
@param newByteSize Queue size in bytes
*/
    public void handleGet(int newEntriesSize, int newByteSize)
    {
	// Each get earns one entry credit. Byte credit grows by how far the queue shrank, e.g. 5000
	// bytes before and 3800 after adds 1200.
	entryCredit_ ++;
	int newBytes = bytesLastQueueSize_ - newByteSize;
	byteCredit_ += (bytesLastQueueSize_ - newByteSize);
	entriesLastQueueSize_ = newEntriesSize;
	bytesLastQueueSize_ = newByteSize;
    }

/***
  Get the credit in entries that we may send to our sender.
@return Number of credits
***/
    public int getEntryCredits()
    {
	return entryCredit_;
    }

/***
  Get the credit in entries that we may send to our sender.
  Reset the credit to zero.
@return Number of credits
***/
    public int getAndResetEntryCredits()
    {
	int result = entryCredit_;
	entryCredit_ = 0;
	return result;
    }

/***
  Get the credit in bytes that we may send to our sender.
@return Number of credits
***/
     public int getByteCredits()
    {
	return byteCredit_;
    }

/***
  Get the credit in bytes that we may send to our sender.
  Reset the credit to zero.

@return Number of credits
***/
    public int getAndResetByteCredits()
    {
	log_.info("getAndResetByteCredits = " + byteCredit_);
	int result = byteCredit_;
	byteCredit_ = 0;
	return result;
    }

/***
  Tells whether enough credit has built up to be sent.
@return True if we should send credits to our sender
***/
    public boolean needSendCredits()
    {
	// Either limit suffices: with an entry low mark of 10, eleven entry credits trigger sending
	// whatever the byte credit is.
	return (entryCredit_ > entriesLowWaterMark_ ||
		byteCredit_ > bytesLowWaterMark_);
    }

/***
  A message has been put into the queue.
@param newEntriesSize Size of the queue in entries
@param newByteSize Size of the queue in bytes
***/
    public void handlePut(int newEntriesSize, int newByteSize)
    {
	// Puts only record sizes and never change credits; exceeding the high mark just logs.
	int newBytes = newByteSize - bytesLastQueueSize_;

	entriesLastQueueSize_ = newEntriesSize ;
	bytesLastQueueSize_ = newByteSize;
	if (newEntriesSize > entriesHighWaterMark_)
	{
	    log_.warn("Queue entries now > high allowed, "
		  + newEntriesSize + " > " + entriesHighWaterMark_);
	}
    }

    public boolean isStopped()
    {
	synchronized(aSyncObj_)
	{
	    return stopped_;
	}
    }

    public void revokeCredits(int numEntries, int numBytes)
    {
	entryCredit_ -= numEntries;
	byteCredit_ -= numBytes;
	// In case of reconnects, this can become negative.

	log_.info("After recovering " + numEntries + " messages of "
		  + numBytes + ", credits are now " + entryCredit_
		  + " messages, " + byteCredit_ + " bytes (may be "
		  + "negative).");
    }
}
