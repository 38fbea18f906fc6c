package ch.ralleren.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * this class is the JMS Topic implementation.
 */

public class IBusTopic extends IBusDestination implements Topic,
		Externalizable {
	private static final String myClassName_ = "IBusTopic";

	/**
	 * Used by deserialization engine; despite externalizable it creates an
	 * object out of the blue, and calls the reading function afterwards.
	 */
	public IBusTopic() {
		// The name stays unset until readExternal fills it in.
		super("topic");
	}

	/**
	 * creates a new Topic
	 * 
	 * @param session
	 *            session the topic belongs to
	 * @param name
	 *            Name of the topic
	 */
	public IBusTopic(IBusSession session, String name) throws JMSException {
		super(session, "topic", name);
	}

	/**
	 * creates a new Topic
	 * 
	 * @param name
	 *            Name of the topic
	 */
	public IBusTopic(String name) throws JMSException {
		super("topic", name);
	}

	/**
	 * returns the topic name
	 * 
	 * @return a String representation of this Topic's identity.
	 */
	public synchronized String getTopicName() throws JMSException {
		// A null name means resetTopicName was called.
		if (getName() == null) {
			throw new javax.jms.IllegalStateException("Topic has been deleted.");
		}
		return getName();
	}

	/**
	 * this resets the topic name to null, marking the topic as deleted
	 */
	public synchronized void resetTopicName() throws JMSException {
		setName(null);
	}

	public boolean equals(Object that) {
		if (!(that instanceof IBusTopic))
			return false;
		// The classes must match exactly, so an IBusTopic never equals an IBusTemporaryTopic with
		// the same name. Two deleted topics of the same class are equal.
		if (that.getClass() != this.getClass())
			return false;
		if (getName() == null)
			return ((IBusTopic) that).getName() == null;
		return getName().equals(((IBusTopic) that).getName());
	}

	static int nextTempSubID = 1;

	/**
	 * Yields "TEMP1", "TEMP2", and so on; the counter is static, so all topics share it.
	 */
	private String generateTemporarySubscriptionID() {
		return "TEMP" + nextTempSubID++;
	}

	public void writeExternal(DataOutput out) throws IOException {
		super.writeExternal(out);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// ObjectOutput extends DataOutput, so both stream kinds write the same format. The same
		// holds for the readExternal pair.
		writeExternal((DataOutput) out);
	}

	public void readExternal(DataInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		readExternal((DataInput) in);
	}
}
