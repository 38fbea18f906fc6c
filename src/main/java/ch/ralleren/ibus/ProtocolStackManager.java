package ch.ralleren.ibus;

import ch.ralleren.ibus.protocol.ProtocolObject;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.protocol.TOP;
import ch.ralleren.util.config.Config;
import ch.ralleren.util.log.Log;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class keeps track of all protocol stacks, named protocol stacks
 * and aliases. It manages the cached protocol stacks.
 */

public class ProtocolStackManager {

    /**
     * Alias names are looked up exactly as written inside "alias(...)" in a qos string.
     */
    public static final String ALIAS_RELIABLE = "reliable";
    public static final String ALIAS_RELIABLE_PULL = "reliable-pull";
    public static final String ALIAS_UNRELIABLE = "unreliable";
    public static final String ALIAS_STREAMING = "streaming";
    public static final String ALIAS_LOOPBACK = "loopback";
    public static final String ALIAS_LOOPBACK_MBUS = "loopback-mbus";

    /**
     * Used when createProtocolStack gets a null qos; it expands through the alias table like any
     * caller-given qos.
     */
    public static final String DEFAULT_QOS = "alias(" + ALIAS_RELIABLE + ")";

    public static final String TOKEN_ALIAS = "alias";
    public static final String TOKEN_NAME = "name";

    /**
     * Default package in which protocol objects are searched, after the
     * extra packages and before the plain class name.
     */
    public static final String PROTOCOL_PACKAGE =
        "ch.ralleren.ibus.protocol.";

    /** Static hashtable containing all aliases  */
    private static final Hashtable aliases_ = new Hashtable();

    /** Hashtable containing all protocol stacks indexed by qos  */
    private static final Hashtable stackCache_ = new Hashtable();

    /** Hashtable containing all named protocol stacks indexed by name  */
    private static final Hashtable namedStackCache_ = new Hashtable();

    /** Additional packages to search protocol objects in  */
    private static final Vector extraPackages_ = new Vector();

    /** Logging */
    public static final Log log_ = Log.getLog("ProtocolStackManager");

    /**
     * Creates a new <code>ProtocolStackManager</code> instance.
     */
    public ProtocolStackManager() {
    }

    static {

        // initialize table of aliases to default values
        createAlias(ALIAS_RELIABLE,
            "DISPATCH:FRAG:FIFO:NAK:REACH:IPMCAST");
        // Alias values are stored unexpanded and may themselves contain "alias(...)";
        // expandAliases resolves them recursively at stack creation.
        createAlias(ALIAS_RELIABLE_PULL,
            "DISPATCH:PULLSETUP:PULL:FRAG:FIFO:NAK:REACH:IPMCAST");
        createAlias(ALIAS_UNRELIABLE, "DISPATCH:IPMCAST");
        createAlias(ALIAS_STREAMING, "DISPATCH:TCP");
        createAlias(ALIAS_LOOPBACK, "DISPATCH:PULL:REACH:LOCALBUS");
        createAlias(ALIAS_LOOPBACK_MBUS, "DISPATCH:REACH:LOCALBUS");

        // read additional aliases from configuration
        String s;

        // The property holds comma-separated name=value pairs, for example
        // "fast=DISPATCH:IPMCAST".
        if ((s = Config.getConfig().getString("ibus.qos.alias")) != null) {

            StringTokenizer pairs = new StringTokenizer(s, ",");

            // No tokens means the property is empty or holds only commas.
            if (pairs.countTokens() == 0) {
                log_.panic("static initializer: malformed ",
                    "ibus.qos.alias", " property");
            }

            while (pairs.hasMoreTokens()) {
                String token = pairs.nextToken();
                StringTokenizer st = new StringTokenizer(token, "=");
                // A pair needs both a name and a value, so "fast" or "fast=" is rejected.
                if (st.countTokens() < 2) {
                    log_.panic("static initializer: malformed ",
                        "ibus.qos.alias", " property");
                }

                String name = st.nextToken();
                // The value is cut from the original token rather than taken from the tokenizer,
                // so '=' inside it survives: "x=NAK(a=1)" gives "NAK(a=1)".
                String value = token.substring(token.indexOf(st.nextToken()));

                log_.info("static initializer: creating alias ", name,
                          "->", value);

                try {
                    // createAlias refuses duplicates, so a configured alias cannot replace one of
                    // the built-in defaults above.
                    createAlias(name, value);
                } catch (RuntimeException e) {
                    log_.panic("static initializer: alias already exists or ",
                        "malformed qos: ", name, " / " + value);
                }
            }
        }

        // read extra packages where protocol stack objects are located
        s = Config.getConfig().getString("ibus.qos.package");
        if (s != null) {

            // Packages may be separated by tabs, spaces or commas, and are searched in the order
            // given here.
            StringTokenizer st = new StringTokenizer(s, "\t ,");
            while (st.hasMoreTokens()) {
                extraPackages_.addElement(st.nextToken());
            }
        }
    }

    /**
     * Creates a protocol stack. If a stack for this qos already exists in
     * the stack cache or the named stack cache, it is shared.
     *
     * @param qos quality of service
     *
     * @return ProtocolStack
     *
     * @exception MalformedURLException if an error occurs
     */
    public static synchronized ProtocolStack createProtocolStack(String qos)
        throws MalformedURLException {
        ProtocolStack ret;

        // A null qos selects the default reliable stack.
        if (qos == null) {
            qos = DEFAULT_QOS;
        }

        // The cache key is the qos exactly as passed, unexpanded, so "alias(reliable)" and its
        // expansion build two separate stacks.
        if ((ret = (ProtocolStack) stackCache_.get(qos)) != null) {

            log_.info("createProtocolStack: taking from stackCache for ", qos);
            return ret;
        }

        // Named stacks are keyed as "name(x)", so passing that form as qos returns the named
        // stack.
        if ((ret = (ProtocolStack) namedStackCache_.get(qos)) != null) {

            log_.info("createProtocolStack: taking from namedStackCache for ",
                      qos);
            return ret;
        }

        log_.info("createProtocolStack: creating new stack for ", qos);

        String expanded = expandAliases(qos);

        ret = parseAndCreate(expanded);
        // The stack records the fully expanded qos, while the cache key stays the caller's string.
        ret.setQOS(expandAliases(qos));

        // Later calls with the same string share this instance.
        stackCache_.put(qos, ret);

        return ret;
    }

    /**
     * Returns a protocol stack from the stack cache, if it exists.
     *
     * @param qos quality of service
     *
     * @return ProtocolStack if it exists, null otherwise
     */
    public static synchronized ProtocolStack getProtocolStack(String qos) {
        if (qos == null) {
            throw new IllegalArgumentException("null QOS string passed");
        }

        // Only the unnamed cache is searched, with the key unexpanded, as used in
        // createProtocolStack.
        return (ProtocolStack) stackCache_.get(qos);
    }

    /**
     * Returns a Hashtable containing all the protocol stacks from the
     * protocol stack cache.
     *
     * @return Hashtable containing all the protocol stacks
     */
    protected static Hashtable getStackCache() {
        // This is the live table, not a copy, and access to it bypasses this class's lock.
        return stackCache_;
    }

    /**
     * Removes a protocol stack from the cache, if it exists, and disposes it.
     *
     * @param qos quality of service
     *
     * @return ProtocolStack if the stack existed, null otherwise
     */
    public static synchronized ProtocolStack removeProtocolStack(String qos) {

        if (qos == null) {
            throw new IllegalArgumentException("null QOS string passed");
        }

        log_.info("removeProtocolStack: removing stack ", qos);

        // The stack is disposed even though earlier createProtocolStack callers may still hold it.
        ProtocolStack ps = (ProtocolStack) stackCache_.remove(qos);

        if (ps != null) {
            ps.dispose();
        }

        return ps;
    }

    /**
     * Creates a new named protocol stack.
     *
     * @param name name of the new protocol stack
     * @param qos quality of service
     *
     * @return ProtocolStack
     *
     * @exception MalformedURLException if an error occurs
     * @exception RuntimeException if the named stack already exists in the cache
     */
    public static synchronized ProtocolStack createNamedProtocolStack(
        String name, String qos) throws MalformedURLException, RuntimeException {

        // The name is wrapped so it matches the "name(x)" form that createProtocolStack also looks
        // up.
        name = TOKEN_NAME + "(" + name + ")";

        if (namedStackCache_.containsKey(name)) {

            log_.warn("A stack named " + name + " already exists");
            throw new RuntimeException("A stack named " + name +
                " already exists");
        }

        // Unlike the unnamed cache, the key here does not depend on qos, so two names may hold
        // stacks with equal qos.
        qos = expandAliases(qos);

        ProtocolStack ps = parseAndCreate(qos);

        // The stack's qos is set to its wrapped name, not to the protocol string.
        ps.setQOS(name);
        namedStackCache_.put(name, ps);

        log_.info("createNamedProtocolStack: created named stack ", name,
                  "/", qos);
        return ps;
    }

    /**
     * Returns a named protocol stack from the stack cache, if it
     * exists.
     *
     * @param name name of the named stack
     *
     * @return ProtocolStack if it exists, null otherwise
     */
    public static synchronized ProtocolStack getNamedProtocolStack(String name) {

        name = TOKEN_NAME + "(" + name + ")";

        return (ProtocolStack) namedStackCache_.get(name);
    }

    /**
     * Removes a protocol stack from the cache, if it exists.
     *
     * @param name name of the named stack
     *
     * @exception RuntimeException if the named stack is not present in the cache
     */
    public static synchronized void removeNamedProtocolStack(String name)
        throws RuntimeException {

        name = TOKEN_NAME + "(" + name + ")";

        // Unlike removeProtocolStack, this only drops the entry and does not dispose the stack.
        if (namedStackCache_.remove(name) == null) {
            throw new RuntimeException("no stack named " + name + " exists");
        }

        log_.info("removeNamedProtocolStack: removing named stack ",
                  name);
    }

    /**
     * Creates a new alias entry in the alias table.
     *
     * @param name name of the alias
     * @param qos quality of service
     *
     * @exception RuntimeException if the alias already exists
     */
    public static synchronized void createAlias(String name, String qos)
        throws RuntimeException {

        // Adding the same name twice is an error; the value is stored unchecked, so a bad qos
        // fails only when it is expanded.
        if (aliases_.containsKey(name)) {
            throw new RuntimeException("The alias " + name +
                " already exists");
        }
        aliases_.put(name, qos);
        log_.info("createAlias: created alias ", name, "/", qos);
    }

    /**
     * Removes an alias from the alias table.
     *
     * @param name name of the alias
     *
     * @exception RuntimeException if the alias does not exist
     */
    public static synchronized void removeAlias(String name)
        throws RuntimeException {

        // Removing an alias does not affect stacks already built from it.
        if (aliases_.remove(name) == null)  {
            throw new RuntimeException("The alias " + name +
                " does not exist");
        }
        log_.junk("removeAlias: removed alias ", name);
    }

    /**
     * Returns an alias from the alias table.
     *
     * @param name name of the alias
     *
     * @return String corresponding to the alias (expanded one level)
     */
    public static String getAlias(String name) {
        // The value is returned unexpanded and may still contain further aliases.
        return (String) aliases_.get(name);
    }

    /**
     * Returns the internal alias table.
     *
     * @return Hashtable containing all aliases
     */
    public static Hashtable getAliases() {
        // This is the live table; changes made through it bypass createAlias's duplicate check.
        return aliases_;
    }

    /**
     * Expands all aliases in the given qos string.
     *
     * @param qos quality of service
     *
     * @return String that is the full expansion of the input, if no errors occurred
     *
     * @exception MalformedURLException if an error occurs
     */
    public static String expandAliases(String qos) throws MalformedURLException {

        // ':' is returned as a token, so separators pass through parseParams unchanged and are
        // copied into the result.
        StringTokenizer strtok = new StringTokenizer(qos, ":", true);
        String expanded = "";

        while (strtok.hasMoreTokens()) {

            String protoObj = strtok.nextToken();
            Hashtable nvlist = new Hashtable();

            // add nvlist for just this protocol object
            String nextName = parseParams(protoObj, nvlist);

            // Non-alias elements, parameters included, are appended as written.
            if (nextName.equals(TOKEN_ALIAS)) {

                String s;

                // An alias element must carry exactly one parameter, the alias name, which
                // parseParams stores under the empty key.
                if (nvlist.size() != 1) {
                    throw new MalformedURLException("malformed alias");
                }

                // expand alias
                if ((s = getAlias((String) nvlist.get(""))) == null) {
                    throw new MalformedURLException("nonexisting alias: " +
                        nvlist.get(""));
                }
                // Expansion is recursive, so "alias(reliable)" becomes
                // "DISPATCH:FRAG:FIFO:NAK:REACH:IPMCAST".
                protoObj = expandAliases(s);
            }

            expanded += protoObj;
        }
        return expanded;
    }

    /**
     * Adds a parameter to a protocol in a qos string, if the protocol
     * exists.
     *
     * @param qos input quality of service string
     * @param protocolObjectName name of the protocol including its old parameters
     * @param option new parameter to add
     *
     * @return String containing the new line
     */
    public static String setProtocolOption(String qos, String protocolObjectName,
        String option) {

        int where = 0, whereFound = 0;
        char nextChar;

        // Only the first whole-element match is changed; if there is none, qos comes back
        // unchanged.
        whereFound = qos.indexOf(protocolObjectName, where);

        do {

            if (whereFound == -1) {
                return qos;
            }

            where = whereFound + protocolObjectName.length();
            // the name may end the string; treat the end like a separator
            nextChar = where < qos.length() ? qos.charAt(where) : ':';

            // A match counts only at the start or after ':', and when not followed by an
            // identifier character, so "NAK" does not match inside "XNAK" or "NAKX".
            if ((whereFound == 0 || qos.charAt(whereFound - 1) == ':') &&
                (!Character.isJavaIdentifierPart(nextChar))) {
                break;
            }
            // Searching resumes after the rejected match.
            whereFound = qos.indexOf(protocolObjectName, where);
        } while (true);

        // Existing parameters get the new option in front: "NAK(a=1)" plus "b=2" gives
        // "NAK(b=2,a=1)".
        if (nextChar == '(') {

            return qos.substring(0, where + 1) + option + "," +
                qos.substring(where + 1);

        } else {

            // Without parameters, a list is added: "DISPATCH:NAK:IPMCAST" with "b=2" gives
            // "DISPATCH:NAK(b=2):IPMCAST".
            return qos.substring(0, where) + "(" + option + ")" +
                qos.substring(where);
        }
    }

    /**
     * Given a qos string, this method creates a chain of objects that implement
     * each of the protocol, and then links them below the topmost protocol
     * object.
     *
     * @param qos quality of service
     *
     * @return the topmost protocol object (should be an instance of TOP)
     *
     * @exception MalformedURLException if an error occurs creating the
     * protocol chain
     */
    private static ProtocolStack parseAndCreate(String qos) throws
        MalformedURLException {

        ProtocolStack  ret = null;
        ProtocolObject po = null, top = null,
                       prev = null;
        Class c = null;
        int i;

        // Elements run top-down: the first one named becomes the topmost object of the chain.
        StringTokenizer strtok = new StringTokenizer(qos, ":");

        while (strtok.hasMoreTokens()) {

            String nextName = strtok.nextToken();
            c = null;

            Hashtable nvlist = new Hashtable();
            nextName = parseParams(nextName, nvlist);

            // try to load the protocol object
            for (i = 0; i < extraPackages_.size(); i++) {
                // Extra packages are tried first, in configured order, then PROTOCOL_PACKAGE, then
                // the bare name; the first class found wins.
                if ((c = loadProtocolObject(extraPackages_.elementAt(i) +
                    "." + nextName)) != null) {
                    break;
                }
            }

            if (c == null && (c = loadProtocolObject(PROTOCOL_PACKAGE +
                nextName)) == null) {

                if ((c = loadProtocolObject(nextName)) == null) {
                    log_.warn("parseAndCreate: protocol object ",
                              nextName, " cannot be loaded");
                    throw new MalformedURLException(
                        "cannot load protocol object " + nextName);
                }
            }

            // create a new instance
            try {
                // This needs a public no-argument constructor, and any failure, including a failed
                // cast, is reported as a malformed qos.
                po = (ProtocolObject) c.newInstance();
            } catch (Exception e) {
                log_.warn("parseAndCreate: cannot instantiate ", nextName,
                          ": ", e);
                throw new MalformedURLException(
                    "cannot instantiate protocol object " + nextName);
            }

            if (po == null) {
                log_.warn("parseAndCreate: empty protocol stack ", qos);
                throw new MalformedURLException("empty protocol stack");
            }

            // set-up stack and top
            if (ret == null) {

                // If the first element is itself a ProtocolStack it becomes the root; otherwise a
                // TOP is created to head the chain.
                if (po instanceof ProtocolStack) {
                    ret = (ProtocolStack) po;
                    prev = po;
                } else {
                    prev = new TOP();
                    ret = (ProtocolStack) prev;
                }
            }

            // only stack objects set the stack, the top is not a real
            // protocol stack object
            if (po != ret) {
                // Every object except the root is told which stack it belongs to.
                po.setStack(ret);
            }

            po.setNameValueList(nvlist);
            // Each object is attached below the previous one, keeping the qos order.
            if (prev != po) {
                prev.attach(po);
            }
            prev = po;
        }

        if (ret == null) {
            log_.warn("parseAndCreate: empty protocol stack ", qos);
            throw new MalformedURLException("empty protocol stack");
        }

        // init runs once, only after the whole chain is linked.
        ret.init();
        return ret;
    }

    /**
     * This is a helper method to retrieve the name of the protocol,
     * and parameters for this protocol. Any malformed parameter strings
     * for individual protocol objects are detected here and an exception
     * is thrown.
     *
     * @param proto name of the protocol
     * @param nvlist the name/value pair list for the protocol in question
     *
     * @return the name of the protocol without its parameters
     *
     * @exception MalformedURLException if parameter syntax contains any errors
     */
    private static String parseParams(String proto, Hashtable nvlist)
        throws MalformedURLException {

        int paramStart = -1, paramEnd = -1, index = 0;
        String ret = null;

        // Only the first '(' and first ')' are considered; a missing ')' or a ')' before '(' is
        // rejected.
        if ((paramStart = proto.indexOf('(')) > -1 &&
            ((paramEnd = proto.indexOf(')')) == -1 || paramStart >= paramEnd)) {
            throw new MalformedURLException(
            "parseParams: missing a brace in stack string: " + proto);
        }

        // Without '(' the whole element, trimmed, is the protocol name.
        if (paramStart == -1) {
            return proto.trim();
        }

        ret = proto.substring(0, paramStart);
        // Any text after the first ')' is dropped; "NAK()" yields an empty parameter list.
        StringTokenizer br =
            new StringTokenizer(proto.substring(paramStart + 1, paramEnd), ",");

        while (br.hasMoreTokens()) {
            // Both '=' and spaces split, so "a=1" and "a 1" are the same name/value pair.
            StringTokenizer eq = new StringTokenizer(br.nextToken(), "= ");

            // A field with three parts, such as "a=b=c", is rejected.
            if (eq.countTokens() != 1 && eq.countTokens() != 2) {

                throw new MalformedURLException("malformed QOS parameter field");

            } else if (eq.countTokens() == 1) {

                // A bare value is stored under the empty key, and a later bare value in the same
                // list replaces it.
                nvlist.put("", eq.nextToken().trim());

            } else {

                nvlist.put(eq.nextToken().trim(), eq.nextToken().trim());
            }
        }

        return ret.trim();
    }

    /**
     * Loads the class of a protocol object by its fully qualified name.
     *
     * @param name name of the protocol to be loaded
     *
     * @return the new Class if loading was successful, null otherwise
     */
    private static Class loadProtocolObject(String name) {

        Class c = null;

        log_.junk("loadProtocolObject: " + name);

        try {
            // Class.forName also initializes the loaded class.
            c = Class.forName(name);
        } catch (final ClassNotFoundException ce) {

            log_.junk("loadProtocolObject: ", name, " cannot be loaded: ", ce);
            // Only a missing class yields null, so the caller moves on to the next candidate
            // package; other loading errors propagate.
            return null;
        }
        return c;
    }
}
