package ch.ralleren.util.id;

import java.io.Serializable;

/**
 * Class implements the virtual machine ID.
 * This identification is unique for each virtual machine in the network.
 * VmId fullfills the following requirements:
 * <ul>
 *  <li>site identifier and IP address of the host,</li>
 *  <li>portnumber in case there are additional dispatchers in the machine.</li>
 * </ul>
 */
public class VmId implements Serializable
{
 /** The range where bits of the port field are. */
 static final short portShift_ = 0;
 static final short portBits_ = 16;

 /** The range where bits of the host identification are. */
 static final short siteIdShift_ = portShift_ + portBits_;
 static final short siteIdBits_ = 48;

 /**
  * The siteId and the port number are combined within this long field.
  */
 private final long siteIdAndPortId_;

 /** The host id, IP address is enough. */
 private final int hostId_;

 static final long serialVersionUID = 8337083731230383452L;

 /**
  * Public constructor that takes a byte array as IP address.
  */
 public VmId(long siteId, byte[] rawAddress, int port)
  throws ValueOutOfRangeException
 {
  int hostId = rawAddress[0];
  for (int i = 1 ; i < 4; i++)
  {
   hostId = (hostId << 8) | (0xFF & rawAddress[i]);
  }
  checkInputs(siteId, hostId, port);
  hostId_ = hostId;
  siteIdAndPortId_ = (siteId << siteIdShift_) | (port << portShift_);
 }


 /**
  * Public constructor that takes an integer as IP address.
  */
 public VmId(long siteId, int hostId, int port)
  throws ValueOutOfRangeException
 {
  checkInputs(siteId, hostId, port);
  hostId_ = hostId;
  siteIdAndPortId_ = (siteId << siteIdShift_) | (port << portShift_);
 }


 /** Some simple sanity checks of the input parameters */
 void checkInputs(long siteId, int hostId, int port)
  throws ValueOutOfRangeException
 {
  if (siteId >= (1L << siteIdBits_))
  {
   throw new ValueOutOfRangeException("siteId", siteId, (1L << siteIdBits_));
  }
  if (port >= (1 << portBits_))
  {
   throw new ValueOutOfRangeException("port", port, (1 << portBits_));
  }
 }

 /** Private helper method that makes up a nice standard ip adress. */
 String hostIdToString()
 {
  return Integer.toString((hostId_ & 0xFF000000) >>> 24) + "."
   + Integer.toString((hostId_ & 0x00FF0000) >>> 16) + "."
   + Integer.toString((hostId_ & 0x0000FF00) >>> 8) + "."
   + Integer.toString(hostId_ & 0x000000FF);
 }


 /**
  * Helper method that extracts the right bits out of the big siteIdAndPortId_
  * number.
  */
 private long exctractBits(long value, int numBits, int rightShift)
 {
  long mask = (1L << numBits) - 1;
  return (value >>> rightShift) & mask;
 }


 /** The string representation of the Class. Usefull for applications  */
 public String toString()
 {
  long siteId = exctractBits(siteIdAndPortId_, siteIdBits_, siteIdShift_);
  long port = exctractBits(siteIdAndPortId_, portBits_, portShift_);
  return Long.toString(siteId) + "@" + hostIdToString() + ":" + Long.toString(port);
 }


 /**
  * Method to compare Java classes with each other.
  * It checks the hostId and the siteId and the port number.
  */
 public boolean equals(Object otherObj)
 {
  return ((otherObj instanceof VmId) &&
          (hostId_ == ((VmId)otherObj).hostId_) &&
          (siteIdAndPortId_ == ((VmId)otherObj).siteIdAndPortId_));

 }

 /** Method to obtain a good Hash Code for the object */
 public int hashCode()
 {
  return hostId_;
 }
}
