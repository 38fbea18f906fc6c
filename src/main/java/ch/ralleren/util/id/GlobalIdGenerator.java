package ch.ralleren.util.id;

import java.util.Date;
import java.util.Random;

/**
 * Global Id Generator.
 *
 * Generates Globally Unique IDs at request. The class is implemented as
 * Singleton, this means that within the virtual machine in which it is used
 * there is only one instance of this class. The instance needs to be
 * created with init(VmId) before it can be used.
 *
 * @see GlobalId
 * @see VmId
 */
public class GlobalIdGenerator
{

 private Date invocationTime_ = new Date();  /* Invocation time of the VM */

 private final VmId vmId_;

 /** This is the next serial number that is planned to be used. */
 private int nextFreeSerialNumber_;

 /** Pseudo Random number generator to generate unique IDs. */
 private final Random randomNumberGenerator_;

 private static GlobalIdGenerator theInstance_ = null;

 private static Object initLock = new Object();

 /**
  * This method is used to initialize the instance of this Singleton class.
  * This method checks that it is not yet called!
  */
 public static void init(VmId vmId)
  throws AlreadyInitializedException,
  NullInputException
 {
  if (vmId == null)
  {
   throw new NullInputException();
  }
  synchronized (initLock)
  {
   if (theInstance_ == null)
   {
    theInstance_ = new GlobalIdGenerator(vmId);
   }
   else
   {
    throw new AlreadyInitializedException();
   }
  }
 }


 /**
  * Does shut down the GlobalIdGenerator.
  */
 public static void close()
 {
  synchronized (initLock)
  {
   if (theInstance_ != null)
   {
    synchronized (theInstance_)
    {
     theInstance_ = null;
    }
   }
  }
 }


 /**
  * Get the only instance of this class. The instance has to be created before
  * though by method init(Vmid).
  * @exception UninitializedException (unchecked) if Singleton is not yet initiallized
  * @see #init
  */
 public static GlobalIdGenerator getInstance()
  throws UninitializedException
 {
  if (theInstance_ == null)
  {
   throw new UninitializedException();
  }
  return theInstance_;
 }


 /** Method to get a new unique Id as a high performance. */
 public synchronized GlobalId getNextId()
 {
  int sn = nextFreeSerialNumber_;

  if (sn == Integer.MAX_VALUE)
  {
   invocationTime_ = new Date();
   nextFreeSerialNumber_ = Integer.MIN_VALUE;
  }
  else
  {
   nextFreeSerialNumber_++;
  }
  return new GlobalId(vmId_, invocationTime_, sn,
         randomNumberGenerator_.nextInt());
 }


 /**
  * Method to get a block containing a certain number of Global Ids.
  * This is the preferred method to get larger block of GlobalIDs out of the
  * IdGenerator. This is much more efficient than to use the getNextId method.
  * If the serial numbers left before the next clock update do not suffice,
  * the invocation time is renewed and the serial numbers start again.
  * @return GlobalIdBlock that contains the desired number of GlobalIds
  */
 public synchronized GlobalIdBlock getBlockOfGlobalIds(int count)
 {
  if ((Integer.MAX_VALUE - count) <= nextFreeSerialNumber_)
  {
   invocationTime_ = new Date();
   nextFreeSerialNumber_ = Integer.MIN_VALUE;
  }

  int sn = nextFreeSerialNumber_;
  nextFreeSerialNumber_ += count;
  return new GlobalIdBlock(vmId_, invocationTime_, sn,
                           nextFreeSerialNumber_ - 1);
 }


 /*
  * Private constructor for Singleton.
  * Start serial numbers from the bottom to make use of the whole range
  * of the serial number during one invocation of the VM.
  */
 private GlobalIdGenerator(VmId vmId)
 {
  vmId_ = vmId;
  nextFreeSerialNumber_ = Integer.MIN_VALUE;

  // Choose a skip size for the random number generator.
  // It should be a very big number that is constant, but different if the
  // generator is started again in the same clock window when it had run before.
  // For this reason we compute a long seed from the invocation time to
  // skip the random number generator.
  randomNumberGenerator_ = new Random();
  // Compute new seed
  long tmpTime = (new Date()).getTime();
  long seed = ((tmpTime & 0xFFFFFFFFL) << (int)(32 + (invocationTime_.getTime() & 0xFFFFFFFFL))) ^ tmpTime;
  randomNumberGenerator_.setSeed(seed);
 }
}
