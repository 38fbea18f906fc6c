package ch.ralleren.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 *	Interface to be implemented by Objects which should be serialized by JMS.
 *	It is an alternative to java.io.Serializable (or java.io.Externalizable) which avoids
 *	using ObjectStreams. The implementor of this interface is responsible for the layout,
 *	the serial version and the output- and input-processing of its data.
 */
public interface DataExternalizable extends Serializable {

	/** 
	 *	store internal data in Stream
	 */
	 void writeExternal(DataOutputStream stream) throws IOException;
	
	/** 
	 *	restore instance data from Stream
	 */
	 void readExternal(DataInputStream stream) throws IOException, ClassNotFoundException;	
}
