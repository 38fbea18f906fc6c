package ch.ralleren.util.id;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a globally unique ID. This id is guaranteed to be globally
 * unique. It does this by combining the following pieces of information:
 * <ul>
 *  <li>Virtual machine ID</li>
 *  <li>Invocation time</li>
 *  <li>Serialnumber that is unique for each JVM invocation</li>
 * </ul>
 * Note that its possible that the random number generator run in the VM
 * generates the same sequence of numbers. Thus the order of the IDs can not
 * be guaranteed.
 */
public class GlobalId implements Serializable
{
 /** The VmId of the gen that created this id. */
 private final VmId vmId_;

 /** The invocation time of the GlobalIdGenerator of VM */
 private final long invocationTime_;

 /** A serial number unique for each virtual machine invocation. */
 private final int serialNumber_;

 /** Random Number in case multiple threads want to use this GlobalId. */
 private final int randomNumber_;

 static final long serialVersionUID = -5025910604871030566L;

 /** <bf>Not for use beyond this package!</bf> */
 GlobalId(VmId vmId, Date invocationTime, int serialNumber, int randomNumber)
 {
  vmId_ = vmId;
  invocationTime_ = invocationTime.getTime();
  serialNumber_ = serialNumber;
  randomNumber_ = randomNumber;
 }

 /** Returnes reference to the VmId of this global id. */
 public VmId getVmId() { return vmId_; }

 /**
  * Returns the time this id was issued.
  * It actaully returns the invocation time of the GlobalIdGenerator when
  * this Global Id was generated.
  */
 public Date getInvocationTime() { return new Date (invocationTime_); }

 /**
  * Returns the creation sequence number.
  * Note that the serial number is not unique! Only the invocation time plus
  * the serial number make the IDs unique.
  */
 public long getSerialNumber() { return serialNumber_; }

 // comparison, hash codes, and printings

 public boolean equals(Object otherObj)
 {
  if (!(otherObj instanceof GlobalId))
   {
    return false;
   }
   GlobalId otherId = (GlobalId)otherObj;
   return (serialNumber_ == otherId.serialNumber_) &&
    (vmId_.equals(otherId.vmId_)) &&
    (invocationTime_ == otherId.invocationTime_) &&
    (randomNumber_ == otherId.randomNumber_);
 }

 public int hashCode()
 {
  return serialNumber_;
 }

 public String toString()
 {
  return vmId_.toString() + "-" +
         Long.toString(getInvocationTime().getTime()) + "-" +
         Integer.toString(serialNumber_) + "-" +
         Integer.toString(randomNumber_);
 }

}
