/*
 * Parses command-line words into one JNDI operation, opens an LDAP directory context, then either
 * looks up a name or binds a destination or connection-factory object under it. main fills the
 * static flags and bindMethod plus the locals name, dest and factory. It then calls setupJNDI, and
 * finishEntry picks the operation from that state. bindEntry tries up to three ways of binding, in
 * a fixed order, chosen by bindMethod. After any successful bind it looks the name up again and
 * dumps what comes back.
 */
package ch.ralleren.jms.tool;

import ch.ralleren.jms.IBusConnectionFactory;
import ch.ralleren.jms.IBusDestination;
import ch.ralleren.jms.IBusTopicConnectionFactory;
import ch.ralleren.jms.naming.IBusQueueConnectionFactoryJNDI;
import ch.ralleren.jms.naming.IBusQueueJNDI;
import ch.ralleren.jms.naming.IBusTopicConnectionFactoryJNDI;
import ch.ralleren.jms.naming.IBusTopicJNDI;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Small utility program for binding entries into JNDI.
 */
public class jndi {
	private static final String programName = "jndi";

	private static String JNDI_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	public static String DEFAULT_PROVIDER = "ldap://ldap-test.example:389";

	/**
	 * The JNDI provider URL to connect to
	 */
	static String provider = DEFAULT_PROVIDER;

	/**
	 * The username to use when authenticating against LDAP with JNDI. If you
	 * want a different access, you must edit this code.
	 */
	public static String MANAGER_NAME = "cn=Manager, dc=example, dc=com";

	/**
	 * The password to use when authenticating against LDAP with JNDI. If you
	 * want a different access, you must edit this code.
	 */
	public static String MANAGER_PASSWORD = "REPLACE_WITH_PASSWORD";

	private static boolean lookup = false;

	private static boolean delete = false;

	/**
	 * BIND_ANY_METHOD makes bindEntry try attributes first, then a Reference, then the object
	 * itself, stopping at the first that succeeds; each of the other three values limits bindEntry
	 * to the matching approach.
	 */
	public static final int BIND_ANY_METHOD = 0;

	public static final int BIND_REFERENCE = 1;

	public static final int BIND_ATTRIBUTES = 2;

	public static final int BIND_SERIALIZABLE = 3;

	private static int bindMethod = BIND_ANY_METHOD;

	/**
	 * Determine if we are running with a version of Java which supports all the
	 * naming operations. This is a bit kludgey.
	 * 
	 * @return true if binds to DirContext work
	 */
	private static boolean java2FeaturesAvailable() {
		// Detection rests only on whether this CORBA class can be loaded; if loading it throws an
		// Exception, the answer is false and main prints a warning but carries on.
		try {
			Class.forName("org.omg.CORBA.portable.ObjectImpl");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Determine whether or not an entry exists in the directory.
	 */
	public static boolean entryExists(DirContext ctx, String name) {
		// Any NamingException from the lookup, not only a missing name, is reported as the entry
		// not existing.
		try {
			ctx.lookup(name);
			return true;
		} catch (NamingException e) {
			System.err.println("Entry '" + name + "' does not exist.");
			return false;
		}
	}

	private static void usage(String error) {
		if (error != null) {
			System.err.println("ERROR: " + error);
		}
		System.err.println("Usage: " + programName + " [ args ]");
		System.err.println(programName + " [options] lookup NAME");
		System.err.println("\tLooks up the specified NAME via JNDI");
		System.err.println(programName + " [options] bind [as TYPE] CLASS NAME");
		System.err.println("\tTYPE is one of reference, attributes, serializable");
		System.err.println("\tCLASS is one of Topic, Queue, TopicConnectionFactory, QueueConnectionFactory");
		System.err.println();
		System.err.println("Options:");
		System.err.println("-provider URL\tWhich JNDI provider to use.");
		System.err.println(
				"(Other details of the provider (like LDAP name & password) are hardcoded...modify the code.)");
		System.exit(1);
	}

	private static String nextArg(String flag, String[] argv, int i) {
		// Callers pass an already incremented index, so running past the end of argv reaches
		// usage, which exits before argv[i] is read.
		if (i >= argv.length) {
			usage("No argument found for flag.");
		}
		return argv[i];
	}

	public static void main(String[] argv) {
		// Create a throwaway factory up front; errors are ignored.
		try {
			// The constructor's JMSException is swallowed, so a failure here never stops argument
			// parsing.
			new IBusTopicConnectionFactory(true);
		} catch (JMSException jmse) {}

		if (!java2FeaturesAvailable()) {
			System.err.println("Some JNDI providers require Java 1.2 and greater; upgrade your JDK or expect errors.");
		}
		String name = null;
		String destName = null;
		IBusDestination dest = null;
		IBusConnectionFactory factory = null;
		for (int i = 0; i < argv.length; i++) {
			String arg = argv[i];
			System.err.println("Processing arg " + arg);
			try {
				if (arg.equals("-help")) {
					usage(null);
				} else if (arg.equals("-provider")) {
					provider = nextArg("JNDI provider URL", argv, ++i);
				} else if (arg.equals("lookup")) {
					// A later bind resets this flag, so with several operations on the command
					// line, the last lookup or bind decides what runs.
					lookup = true;
					name = nextArg("Name for lookup", argv, ++i);
				} else if (arg.equals("bind")) {
					delete = false;
					lookup = false;
					// The "as TYPE" pair is optional; for "bind as reference Queue q1", i moves
					// from bind to "as", bindType is "reference", type is "Queue" and name is
					// "q1".
					if (i + 1 < argv.length && argv[i + 1].equals("as")) {
						i++;
						String bindType = nextArg("Bind type", argv, ++i);
						if (bindType.equals("reference"))
							bindMethod = BIND_REFERENCE;
						else if (bindType.equals("attributes"))
							bindMethod = BIND_ATTRIBUTES;
						else if (bindType.equals("serializable"))
							bindMethod = BIND_SERIALIZABLE;
						else
							usage("Expecting one of 'reference', 'attributes', 'serializable' following 'as'");
					}
					String type = nextArg("Object type for bind", argv, ++i);
					name = nextArg("Name for bind", argv, ++i);
					if (type.equals("Topic")) {
						dest = new IBusTopicJNDI(name);
					} else if (type.equals("Queue")) {
						dest = new IBusQueueJNDI(name);
					} else if (type.equals("TopicConnectionFactory")) {
						// Factories are built without the name; the name is used only later as the
						// bind key.
						factory = new IBusTopicConnectionFactoryJNDI(false);
					} else if (type.equals("QueueConnectionFactory")) {
						factory = new IBusQueueConnectionFactoryJNDI(false);
					} else {
						usage("Expected Topic/Queue/TopicConnectionFactory/QueueConnectionFactory after " + arg);
					}
				} else {
					usage("Unexpected argument: " + arg);
				}
			} catch (JMSException e) {
				// A JMSException from a constructor is printed and parsing continues with the next
				// word, leaving dest or factory as it was.
				System.err.println("Error while processing argument " + arg + ": " + e);
			}
		}

		// connect only now, so that -provider takes effect
		DirContext ctx = setupJNDI();
		// With no lookup or bind word given, finishEntry falls through to the internal-error
		// message.
		finishEntry(ctx, name, dest, factory);
	}

	private static void finishEntry(DirContext ctx, String name, IBusDestination dest, IBusConnectionFactory factory) {
		// Depending upon operation, 'dest' object or 'factory' may be null.
		if (lookup) {
			lookupEntry(ctx, name);
		} else if (delete) {
			destroyEntry(ctx, name);
		} else if (dest != null) {
			System.err.println("dest=" + dest);
			bindEntry(ctx, name, dest);
			dest = null;
		} else if (factory != null) {
			bindEntry(ctx, name, factory);
			factory = null;
		} else {
			System.err.println("Not sure what to bind - internal error.");
		}
	}

	/**
	 * JNDIconnect to LDAP and return the 'root' directory context.
	 * 
	 * @return DirContext of 'root' context
	 */
	private static DirContext setupJNDI() {
		// Set up the environment for creating the initial context
		Hashtable env = new Hashtable(5, 0.75f);

		// Simple authentication sends MANAGER_NAME and MANAGER_PASSWORD to the provider; a
		// provider given with -provider replaces only the URL.
		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
		env.put(Context.PROVIDER_URL, provider);

		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, MANAGER_NAME);
		env.put(Context.SECURITY_CREDENTIALS, MANAGER_PASSWORD);

		DirContext ctx = null;
		// Create the initial context
		try {
			ctx = new InitialDirContext(env);
			System.out.println("Got InitialDirContext");
		} catch (NamingException e) {
			System.err.println(programName + ": problem getting initial context: " + e);
			// Exiting here means callers never receive a null context.
			System.exit(1);
		}

		return ctx;
	}

	private static void lookupEntry(Context ctx, String dn) {
		try {
			System.out.println("Trying lookup of " + dn);
			Object o2 = ctx.lookup(dn);
			System.out.print("lookup returned");
			ObjectDumper.dumpObject("o2", o2);
			System.out.println();
		} catch (NamingException e) {
			System.err.println(programName + ": problem looking up entry." + e);
		}
	}

	private static void destroyEntry(Context ctx, String dn) {
		try {

			// NameNotFoundException must be caught before NamingException because it is a
			// subclass; a missing entry therefore ends quietly, while other naming errors are
			// printed.
			ctx.destroySubcontext(dn);
			System.out.println("Deleted entry " + dn + ".");
		} catch (NameNotFoundException e) {
			// Not a problem
		} catch (NamingException e) {
			System.err.println(programName + ": problem deleting entry." + e);
		}
	}

	private static void bindEntry(DirContext ctx, String dn, Object o) {
		try {
			System.out.println("Trying bind of object " + o);
			// Bind the object
			boolean bound = false;

			// Try to bind via attributes
			if (bindMethod == BIND_ANY_METHOD || bindMethod == BIND_ATTRIBUTES) {
				if (ctx instanceof DirContext) {
					Attributes attr = null;
					// Only these four JNDI types supply Attributes; any other object is bound
					// plainly, without attributes.
					if (o instanceof IBusTopicJNDI)
						attr = ((IBusTopicJNDI) o).getAttributes();
					else if (o instanceof IBusQueueJNDI)
						attr = ((IBusQueueJNDI) o).getAttributes();
					else if (o instanceof IBusQueueConnectionFactoryJNDI)
						attr = ((IBusQueueConnectionFactoryJNDI) o).getAttributes();
					else if (o instanceof IBusTopicConnectionFactoryJNDI)
						attr = ((IBusTopicConnectionFactoryJNDI) o).getAttributes();
					// A NamingException from either bind here is not caught locally, so it jumps
					// to the outer handler and skips the reference and serializable attempts, even
					// under BIND_ANY_METHOD.
					if (attr == null)
						ctx.bind(dn, o);
					else
						ctx.bind(dn, o, attr);
					bound = true;
					System.out.println("Bound entry " + dn + ".");
				} else {
					System.err.println("Couldn't bind via attributes because Context is not a DirContext.");
					if (bindMethod == BIND_ANY_METHOD) {
						System.err.println("Will try other approaches.");
					} else {
						System.err.println("Try specifying another binding method.");
						System.exit(1);
					}
				}
			}
			// Try to bind by reference.
			if ((!bound && bindMethod == BIND_ANY_METHOD) || bindMethod == BIND_REFERENCE) {
				try {
					// The object is cast to Referenceable and the Reference it returns is stored
					// instead of the object; a failure is printed and leaves bound false so that
					// the next step can try.
					ctx.bind(dn, ((Referenceable) o).getReference());
					bound = true;
				} catch (NamingException e) {
					System.err.println("Error in bind by reference: " + e);
				}
			}
			// Try to bind via o directly
			if ((!bound && bindMethod == BIND_ANY_METHOD) || bindMethod == BIND_SERIALIZABLE) {
				try {
					// This stores the object itself; the provider decides how to encode it.
					ctx.bind(dn, o);
					bound = true;
				} catch (NamingException e) {
					System.err.println("Error in bind: " + e);
				}
			}
			if (bound) {
				System.out.println("Try lookup on " + dn);
				// Reading the entry straight back shows what a later client lookup would receive
				// for this name.
				Object o2 = ctx.lookup(dn);
				System.out.print("lookup returned");
				ObjectDumper.dumpObject("o2", o2);
				System.out.println();
			} else {
				System.out.println("Object not bound.");
			}
		} catch (NamingException e) {
			System.err.println("NamingException adding entry: " + e);
			e.printStackTrace();
			System.err.println(programName + ": problem adding entry: " + e);
		}
	}
}
