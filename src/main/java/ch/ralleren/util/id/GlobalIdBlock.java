package ch.ralleren.util.id;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Random;

/**
 * Container class of global IDs.
 * This class is used to pass around block of global IDs that are produced by
 * an Global Id Generator.
 */
public class GlobalIdBlock implements Serializable
{
 /**
  * The serial number to be assigned to the next Global ID that is supposed to
  * be handed out.
  */
 private int nextFreeSerialNumber_;

 /** The minimum serial number that this IdBlock accepts. */
 final int lowSerialNumber_;

 /** The maximum serial number that this IdBlock accepts. */
 final int highSerialNumber_;

 /** The start time of the Global Id Generator that created this ID block. */
 final Date invocationTime_;

 /** The virtual machine ID to which the generator is assigned. */
 final VmId vmId_;

 /**
  * The random number generator to generate a part of an id that should
  * ensure that the whole Id is different in all cases where the generator
  * is stopped and restarted incorrectly within the same clock window.
  */
 private transient Random randomNumberGenerator_;

 static final long serialVersionUID = -674215334638267679L;

 /*
  * Circumvent Java peculiarities regarding constructors not being invoked
  * at deserialization.
  */
 private void readObject( ObjectInputStream stream )
 throws NotActiveException, ClassNotFoundException, IOException
 {
  stream.defaultReadObject();
  // The random number generator is transient and must be recreated
  randomNumberGenerator_ = new Random(new Date().getTime());
 }

 /** <bf>Not for use beyond this package!</bf> */
 GlobalIdBlock(VmId vmId, Date invocationTime, int lowSerialNumber,
  int highSerialNumber)
 {
  vmId_ = vmId;
  invocationTime_ = invocationTime;
  lowSerialNumber_ = lowSerialNumber;
  highSerialNumber_ = highSerialNumber;
  nextFreeSerialNumber_ = lowSerialNumber_;
  randomNumberGenerator_ = new Random(new Date().getTime());
 }

 /**
  * Method to get a Global Id from the idBlock.
  * When all the Global Ids that are included in the Block are used up, this
  * method throws an GlobalIdBlockEmptyException.
  * @throws GlobalIdBlockEmptyException if all the global Ids in the block are used up
  */
 public synchronized GlobalId getNextId() throws GlobalIdBlockEmptyException
 {
  if (nextFreeSerialNumber_ > highSerialNumber_)
  {
   throw new GlobalIdBlockEmptyException();
  }

  return new GlobalId(vmId_, invocationTime_, nextFreeSerialNumber_++,
                      randomNumberGenerator_.nextInt());
 }

 /** Returns the number of unused Global Ids in this block. */
 public int getUnusedIdCount() { return highSerialNumber_ - nextFreeSerialNumber_ + 1; }

 /**
  * Returns the total number of Global Ids in this block.
  */
 public int getTotalIdCount() { return highSerialNumber_ - lowSerialNumber_ + 1; }
}
