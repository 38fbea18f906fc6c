package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.log.Log;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A layer in a protocol stack. Downward calls forward to the layer below and events forward to the
 * layer above; at the ends of the stack they do nothing.
 */
public abstract class ProtocolObject implements Serializable {

	protected String name_;
	/**
	 * Links, the stack and the name-value list are transient, so deserialization does not restore
	 * them.
	 */
	protected transient ProtocolObject above_;
	protected transient ProtocolObject below_;
	private transient ProtocolStack stack_ = null;
	private transient Hashtable nameValueList_ = new Hashtable ();

	/**
	 * Build a ProtocolObject with the given name.
	*/
	public ProtocolObject (String name) {
		name_ = name;
		above_ = null;
		below_ = null;
		stack_ = null;
	}

	/**
	 * Garbage collection of a layer terminates it and every layer below it.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		dnTerminate ();
	}

	public String toString () {
		StringBuffer sb = new StringBuffer ("ProtocolObject ");
		sb.append (name_);
		return new String (sb);
	}

	/**
	* Is called at the beginning of a protocol stack start.
	* One should overwrite this method for layer-specific initialization.
	*/
	public void dnInit () {
		if (below() != null)
			below().dnInit ();
	}

	/**
	* Is called at the end of a protocol stack.
	*/
	public void dnTerminate() {
		// Detaching from above first means the layer above no longer reaches this one. Termination
		// then proceeds downward through the whole stack.
		if (above_ != null) {
			above_.below_ = null;
			above_ = null;
		}
		if (below_ != null) {
			ProtocolObject b = below_;
			below_ = null;
			b.dnTerminate ();
		}
	}

	/**
	* Passes a flush request to the layers below.
	*/
	public void dnFlush () {
		if (below() != null) below().dnFlush ();
	}

	/**
	* Throttle the IO: stop sending (true) or resume sending (false).
	*/
	public void dnThrottle (boolean stop) {
		if (below() != null) below().dnThrottle (stop);
	}

	/**
	* Handle protocol events from below.
	*/
	public void upHandleEvent (ProtocolEvent e) {
		if (above() != null) above().upHandleEvent (e);
	}


	/**
	* Translates a URL to a URL that gets processed by lower layers.
	*/
	public ChannelURL dnNormalize (ChannelURL url) throws NormalizationException {
		if (below() != null) {
			return below().dnNormalize(url);
		} else return url;
	}


	/**
	* Push is used to push a MessageEvent, normally at channel-level.
	*/
	public void dnPush (ChannelURL url, MessageEvent msg) throws CommunicationException, NotRegisteredException {
		if (below() != null)
			below().dnPush (url, msg);
	}

	/**
	* Request a reply
	*/
	public MessageEvent [] dnPull (ChannelURL url, MessageEvent msg) throws CommunicationException, NotRegisteredException {
		// Without a layer below, a pull gets no replies.
		if (below() != null)
			return below().dnPull (url, msg);
		else return new MessageEvent [0];
	}

	/**
	* Send a pull reply
	*/
	public void dnPullReply(MessageEvent msg, PullContext pctx, MessageEvent request) throws CommunicationException {
		if (below() != null)
			below().dnPullReply (msg, pctx, request);
	}

	public void dnSubscribe (ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
		if (below() != null)
			below().dnSubscribe (url, prop);
	}


	public void dnUnsubscribe (ChannelURL url, Dictionary prop) throws NotRegisteredException, CommunicationException {
		if (below() != null)
			below().dnUnsubscribe (url, prop);
	}


	public void dnRegisterTalker (ChannelURL url, Dictionary prop) throws AlreadyRegisteredException, CommunicationException {
		if (below() != null)
			below().dnRegisterTalker (url, prop);
	}


	public void dnUnregisterTalker (ChannelURL url, Dictionary prop) throws NotRegisteredException, CommunicationException {
		if (below() != null)
			below().dnUnregisterTalker (url, prop);
	}

	/**
	* Returns the stack URL reported by the lowest layer,
	* or NULL_URL if there is no layer below.
	*/
	public ChannelURL dnGetStackURL () {
		return below() == null ? ChannelURL.NULL_URL : below().dnGetStackURL ();
	}

	/**
	* Used for flow control. Returns the number of bytes
	* added to the message given on downward request.
	* Returns always 0, unless particular layers
	* write a value != 0.
	* @param message message to consider for adding bytes
	*/
	public int dnBytesAdded (MessageEvent message) {
		int myBytesAdded = 0;
		// Sums over all lower layers, and this base layer adds 0.
		return below() == null ? myBytesAdded : myBytesAdded + below().dnBytesAdded (message);
	}

	/**
	* Stack building
	*/
	public ProtocolObject attach (ProtocolObject below) {
		// Returns the lower layer so a stack can be built top-down in one chain, e.g.
		// a.attach(b).attach(c). Links the lower layer previously had are not cleared.
		below_ = below;
		below_.above_ = this;
		return below;
	}

	public ProtocolObject above () {
		return above_;
	}

	public ProtocolObject below () {
		return below_;
	}

	/**
	* Some generic methods
	*/

	public String getName () {
		return name_;
	}

	public void setStack (ProtocolStack s) {
		stack_ = s;
	}
	
	public ProtocolStack getStack () {
		return stack_;
	}

	/**
	* Checks if the name-value list contains only the specified fields.
	*/
	public void checkNameValueList (String names_allow) {
		// names_allow is space-separated, and any configured key outside it panics. An empty
		// name-value list always passes.
		Hashtable allow = new Hashtable();
		StringTokenizer st = new StringTokenizer (names_allow);
		while (st.hasMoreTokens ()) {
			allow.put (st.nextToken(), new String ());
		}

		Enumeration e = nameValueList_.keys();
		String elem;
		while (e.hasMoreElements ()) {
			if (!allow.containsKey (elem = (String) e.nextElement ())) {
				log_.panic ("checkNameValueList: malformed field in protocol string: " + elem
					+ ". This protocol object supports: " + allow.toString());
			}
		}
	}

	/**
	* Returns the Object for the given name. this list is
	* derived from the layer's properties list in the stack string spec.
	*/
	public String getValueAsString (String name) {
		return (String) nameValueList_.get (name);
	}

	/**
	* Converts the corresponding string value to an integer.
	* Returns null if name not found.
	*/
	public Integer getValueAsInt (String name) {
		String s;
		// A non-numeric value throws NumberFormatException.
		if ((s = (String) nameValueList_.get (name)) != null) 
			return new Integer (s);	
		else return null;
	}

	/**
	* Sets the Name-Value List. There is normally no
	* need to call this method.
	*/
	public void setNameValueList (Hashtable nvlist) {
		nameValueList_ = nvlist;
	}
	
	/**
	* Returns the Name-Value List
	*/
	public Hashtable getNameValueList () {
		return nameValueList_;	
	}

	/**
	 *	Returns true if protocolObjectName describes a protocol object located
	 *	beneath this.
	 */
	protected boolean isBelow (String protocolObjectName) {
		ProtocolObject po;
		// The search starts below this layer, so its own name never matches.
		for (po = below(); po != null; po = po.below ()) {
			if (po.getName ().equals (protocolObjectName))
				return true;
		}
		return false;
	}

	/**
	 *	Returns true if protocolObjectName describes a protocol object located
	 *	above this.
	 */
	protected boolean isAbove (String protocolObjectName) {
		ProtocolObject po;
		for (po = above(); po != null; po = po.above ()) {
			if (po.getName ().equals (protocolObjectName))
				return true;
		}
		return false;
	}


	public static final Log log_ = Log.getLog ("ProtocolObject");
}
