/*
 * Runs the jndi command-line tool in child JVMs against a directory server that also runs as a
 * child process on port 7389. It then reads the bound entries back through an LDAP
 * InitialDirContext to check what a program would find. The class starts the message server first
 * and the directory second, and stops them in reverse order. The jndi helper always puts the
 * provider URL first, and lookup signs in with the tool class's manager name and password, so both
 * sides see the same directory.
 */
package ch.ralleren.jms.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ralleren.jms.IBusTopicConnectionFactory;
import ch.ralleren.jms.msrv.MsrvJobsTest;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jndi tool, run as its own process, against the stand-in directory (stubs/standin).
 */
public class JndiToolTest {
    /**
     * Must match the port argument given to the directory process in start.
     */
    static final String PROVIDER = "ldap://127.0.0.1:7389";
    static Process directory_;

    @BeforeClass
    public static void start() throws Exception {
        MsrvJobsTest.start();
        // Uses the running JVM's own executable and classpath, so the child sees the same classes.
        directory_ = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), "standin.DirectoryServer", "7389").start();
        // Blocks until the directory process writes its first byte, which serves as the signal
        // that it is ready; -1 would mean it exited without printing anything.
        assertTrue(directory_.getInputStream().read() != -1);
        // Lets the JDK's LDAP provider rebuild serialized Java objects on lookup, which the
        // serializable binding check reads back.
        System.setProperty("com.sun.jndi.ldap.object.trustSerialData", "true");
    }

    @AfterClass
    public static void stop() throws Exception {
        directory_.destroy();
        // Waits for the child to end before the message server is stopped.
        directory_.waitFor();
        MsrvJobsTest.stop();
    }

    static String jndi(String... args) throws Exception {
        // Builds -provider, PROVIDER, then the caller's arguments; for example, lookup with one
        // name becomes four arguments.
        String[] all = new String[args.length + 2];
        all[0] = "-provider";
        all[1] = PROVIDER;
        System.arraycopy(args, 0, all, 2, args.length);
        return ToolsJobsTest.run("jndi", all);
    }

    /** What a program finds in the directory under name. */
    static Object lookup(String name) throws Exception {
        // Simple authentication with the manager name and password constants of the jndi tool
        // class.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, PROVIDER);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, jndi.MANAGER_NAME);
        env.put(Context.SECURITY_CREDENTIALS, jndi.MANAGER_PASSWORD);
        return new InitialDirContext(env).lookup(name);
    }

    /** The tool names a destination by the name it is bound under. */
    @Test
    public void bindAndLookupDestinations() throws Exception {
        ToolsJobsTest.assertContains(jndi("bind", "Topic", "cn=T1,dc=example,dc=com"), new String[] {"Bound entry", "exit 0"});
        ToolsJobsTest.assertContains(jndi("lookup", "cn=T1,dc=example,dc=com"), new String[] {"IBusTopicJNDI", "exit 0"});
        // A destination's name must equal the DN it was bound under, checked both in the tool's
        // output and through a direct lookup.
        assertEquals("cn=T1,dc=example,dc=com", ((Topic) lookup("cn=T1,dc=example,dc=com")).getTopicName());
        jndi("bind", "Queue", "cn=Q1,dc=example,dc=com");
        assertEquals("cn=Q1,dc=example,dc=com", ((Queue) lookup("cn=Q1,dc=example,dc=com")).getQueueName());
    }

    @Test
    public void factoryBoundAsReferenceConnects() throws Exception {
        // A factory bound as a reference must come back with the same provider, server name and
        // port as a newly built factory, and must open a real connection.
        jndi("bind", "as", "reference", "TopicConnectionFactory", "cn=TCF,dc=example,dc=com");
        IBusTopicConnectionFactory factory = (IBusTopicConnectionFactory) lookup("cn=TCF,dc=example,dc=com");
        IBusTopicConnectionFactory configured = new IBusTopicConnectionFactory();
        assertEquals(configured.getProvider(), factory.getProvider());
        assertEquals(configured.getServerName(), factory.getServerName());
        assertEquals(configured.getServerPort(), factory.getServerPort());
        TopicConnection connection = factory.createTopicConnection();
        connection.close();
    }

    @Test
    public void bindAsAttributesAndSerializable() throws Exception {
        jndi("bind", "as", "attributes", "Topic", "cn=T2,dc=example,dc=com");
        assertEquals("cn=T2,dc=example,dc=com", ((Topic) lookup("cn=T2,dc=example,dc=com")).getTopicName());
        jndi("bind", "as", "serializable", "Queue", "cn=Q2,dc=example,dc=com");
        assertEquals("cn=Q2,dc=example,dc=com", ((Queue) lookup("cn=Q2,dc=example,dc=com")).getQueueName());
    }

    @Test
    public void mistakesAreReportedWithoutStackTrace() throws Exception {
        String unknown = jndi("bind", "as", "nothing", "Topic", "cn=T3,dc=example,dc=com");
        ToolsJobsTest.assertContains(unknown, new String[] {"ERROR", "exit 1"});
        String missing = jndi("lookup", "cn=none,dc=example,dc=com");
        ToolsJobsTest.assertContains(missing, new String[] {"problem looking up entry"});
        // A tab followed by at starts each frame line of a printed Java stack trace, so its
        // absence in both outputs means errors were reported as messages only.
        assertEquals(-1, (unknown + missing).indexOf("\tat "));
    }
}
