package ch.ralleren.ibus;

import ch.ralleren.util.FastDataInputStream;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * A <code>ChannelURL</code> object represents a QOS-specific channel (called the path)
 * uniquely identifying a Channel.
 * The topic portion of the string is used to create the internal topic passed to the
 * QOS implementation.  The internal representation prepends the string <code>/&lt;x&gt;</code>
 * where <code>x</code> is the URL area looked up in {@link Config}.
 * If the path does not begin with an area specification, this area prefix is prepended.
 * The internal representation is available through the {@link #getInternalString} method.
 *
 * <P>The URL has the format
 *
 *<blockquote><code>
 *<b>ibus:</b>[<i>qos</i><b>:</b>]<b>//</b>[<i>address</i>][<b>:</b><i>addr_param</i>]<b>/</b><i>topic</i>
 *</code></blockquote>
 *
 */
public final class ChannelURL implements Externalizable {

	/** The log of this class.
	 * <code>ChannelURL</code> logs irrecoverable serious errors to this log. */
	public static final Log log_ = Log.getLog ("ChannelURL");

	static {
		// Static initializers run in textual order, so log_ is already set when panic may be
		// called here. NULL_URL has no initializer of its own, so the value assigned here stays.
		try {
			NULL_URL = new ChannelURL ("ibus://227.0.0.0/ibus/null");
		}
		catch (Exception e) {
			log_.panic ("nullURL: internal error: "+e);
		}
	}

	/** The string used at the start of a <code>ChannelURL</code>.
	 * The value of this string is "ibus:". */
	public static final transient String IBUS_PROTO = "ibus:";

	/** The name of the configuration variable from which the URL area is read.
	 * The value of this string is "ibus.url.area". */
	public static final String CONFIG_URL_AREA = "ibus.url.area";

	/** The value defined for the URL area used as a prefix for the path.
	 * This string is used if the configuration variable {@link #CONFIG_URL_AREA CONFIG_URL_AREA} is not set.
	 * The value of this string is "dev". */
	public static final String DEFAULT_URL_AREA = "dev";

	/** The topic used by clients as default (return) address. */
	public static final transient String REPLY_TOPIC = "/ibus/reply";

	/** Denotes an undefined path. */
	public static transient ChannelURL NULL_URL;

	/**
	 * This initializer runs after the static block above, so the area cached while building
	 * NULL_URL is cleared again. The next getURLArea call then reads Config again.
	 */
	private static String urlArea_ = null;

	private transient String stack_ = null;
	private transient String address_ = null;
	private transient String addrParam_ = null;
	private transient String externalTopic_ = null;
	private transient String internalTopicPref_ = null;

	private transient boolean stackInit_ = false;
	private transient boolean addressInit_ = false;
	private transient boolean addrParamInit_ = false;
	private transient boolean externalTopicInit_ = false;
	private transient boolean internalTopicPrefInit_ = false;
	private transient boolean internalRepInit_ = false;
	private transient boolean externalRepInit_ = false;
	private transient boolean byteCacheEmpty_ = true;

	// *Cache_ values should never be changed after a call of readExternal.
	// They are used by some other methods to gain a speedup

	private transient byte[] addressCache_ = new byte[0];
	private transient byte[] addrParamCache_ = new byte[0];
	private transient byte[] externalTopicCache_ = new byte[0];
	private transient byte[] internalTopicPrefCache_ = new byte[0];

	/**
	 * After readExternal this holds the value from the stream and is not recomputed. equals
	 * compares it before comparing any bytes.
	 */
	private transient int hashCode_;
	private transient String externalRep_ = null;
	private transient String internalRep_ = null;

	transient boolean readExternal_ = true;
	transient boolean valuesSet_ = false;

	static final long serialVersionUID = -1777144532828918897L;

	/**
	 * Returns the URL area.
	 * This is read from the configuration variable {@link #CONFIG_URL_AREA CONFIG_URL_AREA}.
	 * If this is undefined the value defaults to {@link #DEFAULT_URL_AREA DEFAULT_URL_AREA}.
	 */
	public static synchronized String getURLArea () {
		// The area is read once and cached. If setURLArea runs before the first call, Config is
		// never read. The prefix is fixed when a URL is constructed, so a later change leaves
		// existing URLs as they are.
		if (urlArea_ == null) {
			urlArea_ = Config.getConfig ().getString (CONFIG_URL_AREA, DEFAULT_URL_AREA);
		}
		return urlArea_;
	}

	/**
	 * Set the URL area all to be used internally.
	 * This is a synchronized operation.
	 * @exception java.lang.IllegalArgumentException If <code>URLArea</code> is <code>null</code>.
	 */
	public static synchronized void setURLArea (String area) throws IllegalArgumentException {
		if (area == null) {
			throw new IllegalArgumentException ("URLArea cannot be null");
		}
		urlArea_ = area;
	}

	public ChannelURL (String url) throws MalformedURLException {
		// Use a single operation to fill in all values
		Vector components = parseURLComponents (url);
		stack_ = (String) components.elementAt (0);
		stackInit_ = true;
		address_ = (String) components.elementAt (1);
		addressInit_ = true;
		addrParam_ = (String) components.elementAt (2);
		addrParamInit_ = true;
		externalTopic_ = normalizeExternalTopic ((String) components.elementAt (3));
		externalTopicInit_ = true;

		internalTopicPref_ = createInternalTopicPref (externalTopic_);
		internalTopicPrefInit_ = true;

		externalRep_ = concatParts (stack_, address_, addrParam_, externalTopic_);
		externalRepInit_ = true;

		internalRep_ = concatParts (stack_, address_, addrParam_, internalTopicPref_ + externalTopic_);

		internalRepInit_ = true;
		hashCode_ = computeHashCode ();
		cacheParts ();

		// From here on, readExternal on this instance is reported through panic.
		readExternal_ = false;
		valuesSet_ = true;
	}

	/**
	 * This is the default constructor for externalizing. Do not use.
	 */
	public ChannelURL () {
		readExternal_ = true;
		valuesSet_ = false;
	}

	/**
	 * Returns the QOS specification.
	 * This is the part between <code>ibus:</code> and <code>://</code>.
	 * Returns <code>null</code> if no QOS has been specified.
	 * QOS aliases are not expanded.
	 */
	public String getQOS () {
		return stack_;
	}

	/**
	 * Like {@link #getQOS getQOS}, but expands any QOS aliases.
	 */
	public String getExpandedQOS () {
		try {
			// A missing QOS is expanded as "alias(reliable)". If expansion fails, the raw value is
			// returned, which may be null.
			return
				stack_ == null ?
					ProtocolStackManager.expandAliases("alias(reliable)") :
					ProtocolStackManager.expandAliases(stack_);
		}
		catch (MalformedURLException e) {
			return stack_;
		}
	}

	/**
	 * Return the address portion.
	 * This is the part between <code>//</code>, and <code>/</code> or <code>:</code>.
	 * Returns <code>null</code> if the address is empty.
	 */
	public String getAddress () {
		// After readExternal only the bytes are set, and the string is decoded on first use with
		// the platform default charset. An empty byte array gives null, so an empty part and an
		// absent part read back the same.
		if (!addressInit_ && valuesSet_) {
			address_ = addressCache_.length == 0 ? null : new String (addressCache_);
			addressInit_ = true;
		}
		return address_;
	}

	/**
	 * Return the address parameter.
	 * This is <code>null</code> if there is no address parameter.
	 */
	public String getAddressParam () {
		if (!addrParamInit_ && valuesSet_) {
			addrParam_ = addrParamCache_.length == 0 ? null : new String (addrParamCache_);
			addrParamInit_ = true;
		}
		return addrParam_;
	}

	/**
	 * Return the topic portion.
	 * This may be null if no topic has been specified.
	 */
	public String getTopic () {
		// An area-only topic such as "/<x>" normalizes to "", which reads back as null after
		// deserialization.
		if (!externalTopicInit_ && valuesSet_) {
			externalTopic_ = externalTopicCache_.length == 0 ? null : new String (externalTopicCache_);
			externalTopicInit_ = true;
		}
		return externalTopic_;
	}

	/**
	 * Return the internal URL representation.
	 * The topic actually used for messaging is <code>/&lt;<i>urlArea</i>&gt;</code>
	 * prepended to the topic
	 * specified in the path, where <i>urlArea</i> is the area configured.
	 * If the path specifies a <i>urlArea</i> included in the topic, that value
	 * is not changed.
	 */
	public String getInternalString () {
		if (!internalRepInit_ && valuesSet_) {
			internalRep_ = concatParts (getQOS (), getAddress (), getAddressParam (), getInternalTopic ());
			internalRepInit_ = true;
		}
		return internalRep_;
	}

	/**
	 * Returns a string representation of the path.
	 */
	public String toString () {
		if (!externalRepInit_ && valuesSet_) {
			externalRep_ = concatParts (getQOS (), getAddress (), getAddressParam (), getTopic ());
			externalRepInit_ = true;
		}
		return externalRep_;
	}

	/**
	 * Returns true if and only if this object is the same as the argument.
	 * The argument must also be an <code>ChannelURL</code> object and must have identical
	 * address, address parameter, topic and internal topic prefix.
	 */
	public boolean equals (Object obj) {
		if (obj == null || !(obj instanceof ChannelURL)) return false;
		ChannelURL other = (ChannelURL) obj;
		if (obj == this) return true;
		// QOS takes no part in the hash or in equality, so URLs that differ only in QOS are equal.
		// The byte-wise checks below settle hash collisions. For example, address "ab" and address
		// "a" with parameter "b" hash the same.
		if (hashCode_ != other.hashCode_) return false;
		if (externalTopicCache_.length != other.externalTopicCache_.length ||
				addressCache_.length != other.addressCache_.length ||
				addrParamCache_.length != other.addrParamCache_.length ||
				internalTopicPrefCache_.length != other.internalTopicPrefCache_.length) {

			return false;
		}
		int i;
		for (i = externalTopicCache_.length - 1; i >= 0; i--) {
			if (externalTopicCache_[i] != other.externalTopicCache_[i]) {
				return false;
			}
		}
		for (i = addressCache_.length - 1; i >= 0; i--) {

			if (addressCache_[i] != other.addressCache_[i]) {
				return false;
			}
		}
		for (i = addrParamCache_.length - 1; i >= 0; i--) {
			if (addrParamCache_[i] != other.addrParamCache_[i]) {
				return false;
			}
		}
		for (i = internalTopicPrefCache_.length - 1; i >= 0; i--) {
			if (internalTopicPrefCache_[i] != other.internalTopicPrefCache_[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a hash code value for the object.
	 * This method is supported for the benefit of hashtables such as those provided by <code>java.util.Hashtable</code>.
	 */
	public int hashCode () {
		return hashCode_;
	}

	/**
	 * Returns the number of bytes required by the serialization.
	 */
	public int size () {
		// 12 is 4 bytes for the hash int plus 2 bytes for each of the four length shorts. Example
		// with a single-byte charset: address "h", no parameter, topic "/a" and prefix "/<dev>"
		// give 12+1+0+2+6 = 21.
		return 12
				+ addressCache_.length
				+ addrParamCache_.length
				+ externalTopicCache_.length
				+ internalTopicPrefCache_.length;
	}

	/**
	 * Builds the string representation of a path from its parts.
	 * A <code>null</code> stack or address parameter is left out, a <code>null</code>
	 * address yields an empty address.
	 */
	public static String concatParts (String stack, String address, String addrParam, String topic) {
		return (IBUS_PROTO + (stack == null ? "" : stack + ":")
				+ (address == null ? "/" + "/" : "/" + "/" + address)
				+ (addrParam == null ? "" : ":" + addrParam)
				+ topic);
	}

	/**
	 * Samples about 24 chars: the first 8, the last 8 and every skip-th char between them.
	 * Example: len 40 gives skip 3 and middle indices 29, 26, ..., 8. Below len 16 the head and
	 * tail overlap, so some chars count twice. An empty array hashes to 0, and the int arithmetic
	 * wraps on overflow.
	 */
	public static int computeHashCode (char [] value) {
		int len = value.length;
		int skip = (len-16) / 8;
		if (skip < 1) skip = 1;
		int h = 0;
		int i;
		for (i = 0; i < 8 && i < len; i++) {
			h = h * 39 + value [i];
		}
		i = len;
		for (int j= 8; --i >= 0 && --j >= 0;) {
			h = h * 39 + value [i];
		}
		i = len - 8;
		while ((i = i - skip) >= 8)  {
			h = h * 39 + value [i];
		}
		return h;
	}

	/**
	 * Joins the parts without separators. internalTopicPref_ and externalTopic_ must be non-null,
	 * as they are at the single call in the constructor.
	 */
	private int computeHashCode () {
		int len = internalTopicPref_.length () + externalTopic_.length ()
				+ (address_ == null ? 0 : address_.length ())
				+ (addrParam_ == null ? 0 : addrParam_.length ());

		char [] value = new char [len];
		int index = 0;
		internalTopicPref_.getChars (0, internalTopicPref_.length (), value, 0);
		index += internalTopicPref_.length ();
		if (address_ != null) {
			address_.getChars (0, address_.length (), value, index);
			index += address_.length ();
		}
		if (addrParam_ != null) {
			addrParam_.getChars (0, addrParam_.length (), value, index);
			index += addrParam_.length ();
		}
		externalTopic_.getChars (0, externalTopic_.length (), value, index);
		index += externalTopic_.length ();

		return computeHashCode (value);
	}

	/**
	 * Returns the topic used for internal addressing.
	 */
	public String getInternalTopic () {
		if (!internalTopicPrefInit_) {
			internalTopicPref_ = internalTopicPrefCache_.length == 0 ? null : new String (internalTopicPrefCache_);
			internalTopicPrefInit_ = true;
		}
		return internalTopicPref_ + getTopic ();
	}

	private void cacheParts () {
		// The flag keeps bytes set by readExternal from being replaced. String.getBytes uses the
		// platform default charset, so the writer and the reader must share it.
		if (byteCacheEmpty_) {
			addressCache_ = address_ == null ? new byte [0] : address_.getBytes ();
			addrParamCache_ = addrParam_ == null ? new byte [0] : addrParam_.getBytes ();
			externalTopicCache_ = externalTopic_ == null ? new byte [0] : externalTopic_.getBytes ();
			internalTopicPrefCache_ = internalTopicPref_ == null ?
					new byte [0] : internalTopicPref_.getBytes ();

			byteCacheEmpty_ = false;
		}
	}

	Vector parseURLComponents (String url) throws MalformedURLException {
		String qosPart = null;
		String addrPart = null;
		String paramPart = null;
		String topicPart = null;

		// A null url throws NullPointerException here, not MalformedURLException.
		if (!url.startsWith (IBUS_PROTO)) {
			throw new MalformedURLException ("Not an iBus URL: "+url);
		}
		int end = IBUS_PROTO.length () - 1;
		int begin = end + 1;
		if (begin == url.length ()) {
			throw new MalformedURLException ("Short URL: "+url);
		}

		// Get protocol stack if present
		if ((end = url.indexOf ("://", begin)) > -1) {
			qosPart = url.substring (begin, end); // w/o '://'
			// end points to ':' in '://', begin to the first '/'
			begin = end + 1;
		}

		// Check if address part is introduced by '//'
		if (!url.startsWith ("//", begin)) {
			throw new MalformedURLException ("Missing \"//\": "+url);
		}
		begin = begin + 2;

		// Find the end of the address
		int slash = url.indexOf ("/", begin);
		if ((end = url.indexOf (":", begin)) == -1 || (slash != -1 && slash < end)) {
			end = slash;
		}
		if (end == -1) {
			throw new MalformedURLException ("Malformed address: "+url);
		}
		if (begin != end) { // otherwise an empty address is specified
			addrPart = url.substring (begin, end);
		}

		// Check if the address has an address parameter, and, if so, where the topic starts
		if (url.charAt (end) == '/') {
			end--;
		}
		begin = end + 1;
		if (url.charAt (begin - 1) == ':') {
			// We've got an address parameter
			// end points to the '/' starting the topic
			if ((end = url.indexOf ("/", begin)) == -1) {
				throw new MalformedURLException ("No topic: "+url);
			}
			paramPart = url.substring (begin, end);
			begin = end;
		}

		// The topic part always starts with '/' here.
		topicPart = url.substring (begin);

		Vector ret = new Vector (4);
		ret.addElement (qosPart);
		ret.addElement (addrPart);
		ret.addElement (paramPart);
		ret.addElement (topicPart);
		return ret;
	}

	/**
	 * @return the internal topic prefix, which is the <code>/&lt;<i>area</i>&gt;</code> given
	 * in the topic, or else <code>/&lt;<i>urlArea</i>&gt;</code>.
	 */
	String createInternalTopicPref (String ext) {
		// Example: "/<prod>/a" gives "/<prod>", and "/a" gives "/<dev>" with the default area. If
		// the topic starts with "/<" but has no '>', indexOf returns -1 and the prefix is "".
		String area = getURLArea ();
		if (ext.startsWith ("/<")) {
			return ext.substring (0, ext.indexOf (">") + 1);
		}
		return "/<" + area + ">";
	}

	String normalizeExternalTopic (String ext) {
		// Example: "/<prod>/a" becomes "/a". Without a '>', the topic is kept whole.
		if (ext.startsWith ("/<")) {
			return ext.substring (ext.indexOf (">") + 1);
		}
		return ext;
	}

	public void writeExternal (DataOutput out) throws IOException {
		// Wire form: an int hash, then four parts, each a short length followed by its bytes. The
		// QOS is not written, so getQOS returns null on a URL that was read back. Each part must
		// stay within 32767 bytes, since a larger length reads back negative and fullRead rejects
		// it.
		out.writeInt (hashCode_);
		out.writeShort (addressCache_.length);
		out.write (addressCache_);
		out.writeShort (addrParamCache_.length);
		out.write (addrParamCache_);
		out.writeShort (externalTopicCache_.length);
		out.write (externalTopicCache_);
		out.writeShort (internalTopicPrefCache_.length);
		out.write (internalTopicPrefCache_);
	}

	public void writeExternal (ObjectOutput out) throws IOException {
		writeExternal ((DataOutput) out);
	}

	public void readExternal (DataInput in) throws IOException {
		// Hash and equality depend on the caches, so a URL built from a String or already read
		// must not be read into again.
		if (!readExternal_ || valuesSet_) {
			log_.panic ("readExternal: cannot modify an initialized URL");
		}
		hashCode_ = in.readInt ();
		addressCache_ = fullRead (in);
		addrParamCache_ = fullRead (in);
		externalTopicCache_ = fullRead (in);
		internalTopicPrefCache_ = fullRead (in);

		// Set so that cacheParts never replaces the bytes just read.
		byteCacheEmpty_ = false;

		readExternal_ = false;
		valuesSet_ = true;
	}

	public void fastReadExternal (FastDataInputStream in) throws IOException {
		if (!readExternal_ || valuesSet_) {
			log_.panic ("readExternal: cannot modify an initialized URL");
		}
		hashCode_ = in.fastReadInt ();
		addressCache_ = fastFullRead (in);
		addrParamCache_ = fastFullRead (in);
		externalTopicCache_ = fastFullRead (in);
		internalTopicPrefCache_ = fastFullRead (in);

		byteCacheEmpty_ = false;

		readExternal_ = false;
		valuesSet_ = true;
	}

	public void readExternal (ObjectInput in) throws IOException {
		readExternal ((DataInput) in);
	}

	private byte [] fullRead (DataInput in) throws IOException {
		short len = in.readShort ();
		// The length is a signed short, so a negative value means a corrupt stream or a part over
		// 32767 bytes.
		if (len < 0) {
			throw new IOException ("Invalid URL component length: "+len);
		}
		byte [] data = new byte [len];
		in.readFully (data);
		return data;
	}

	private byte [] fastFullRead (FastDataInputStream in) throws IOException {
		short len = in.fastReadShort ();
		if (len < 0) {
			throw new IOException ("Invalid URL component length: "+len);
		}
		byte [] data = new byte [len];
		in.readFully (data);
		return data;
	}

	private byte [] fullRead (ObjectInput in) throws IOException {
		return fullRead ((DataInput) in);
	}
}
