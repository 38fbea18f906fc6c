/*
 * Runs each command-line program in ch.ralleren.jms.tool as a separate JVM pointed at the message
 * server from MsrvJobsTest, and checks the text they print. tool starts a program and sends its
 * output to a temp file recorded in outputs_. output waits for the program and returns that text
 * plus an exit line, and run chains the two. consume does not start the consumer: the caller
 * passes one already running, consume gives it time to subscribe, runs the producer to completion,
 * and then collects the consumer. Each test gives its topics or queues their own names so every
 * consumer sees only its own producer's messages.
 */
package ch.ralleren.jms.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.ralleren.jms.msrv.MsrvJobsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line programs, each run as its own process the way the README starts them,
 * against the stand-in message server.
 */
public class ToolsJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MsrvJobsTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        MsrvJobsTest.stop();
    }

    /** Starts ch.ralleren.jms.tool.<name> with the server settings, output and errors to a file. */
    static Process tool(String name, String... args) throws Exception {
        // Child JVM options: the same executable and classpath as this JVM, logging at WARN to
        // keep output short, and LDAP deserialization allowed for tools that look objects up.
        List command = new ArrayList(Arrays.asList(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), "-Dibus.log.level=WARN", "-Djava.awt.headless=false", "-Dcom.sun.jndi.ldap.object.trustSerialData=true"));
        String[] domains = {"topic", "queue"};
        for (int i = 0; i < domains.length; i++) {
            command.add("-Dibusjms." + domains[i] + "ConnectionFactory.serverName=127.0.0.1");
            command.add("-Dibusjms." + domains[i] + "ConnectionFactory.serverPort=" + MsrvJobsTest.PORT);
        }
        command.add("ch.ralleren.jms.tool." + name);
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile(name, ".out");
        out.deleteOnExit();
        // Merging stderr into the file keeps usage and error text in the same output the tests
        // search.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // The file is remembered per process so that output can find it later.
        outputs_.put(p, out);
        return p;
    }

    /**
     * Maps each started Process to the File its output goes to; it is static, so all tests in the
     * class share it.
     */
    static java.util.Hashtable outputs_ = new java.util.Hashtable();

    /** Waits at most a minute for the program's end; its output, ending with "exit <status>". */
    static String output(Process p) throws Exception {
        // After 60 s the program is killed and waited for, so exitValue below cannot throw; a
        // killed program reports a non-zero status, which fails any exit 0 check.
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        // The file is read only after the process has ended, and the status is appended as text,
        // for example exit 0, so assertions can look for it like any other output.
        return new String(Files.readAllBytes(((File) outputs_.get(p)).toPath())) + "exit " + p.exitValue();
    }

    static String run(String name, String... args) throws Exception {
        return output(tool(name, args));
    }

    static void assertContains(String output, String[] parts) {
        // Each part may appear anywhere in the output; on failure the message shows the whole
        // output.
        for (int i = 0; i < parts.length; i++)
            assertTrue(parts[i] + " not in:\n" + output, output.indexOf(parts[i]) != -1);
    }

    /** Starts a consumer, waits until it listens, runs the producer and returns the consumer's output. */
    static String consume(Process consumer, String producer, String... args) throws Exception {
        // A fixed 3 s pause gives the consumer time to connect and subscribe before anything is
        // sent; on a topic, messages sent before a consumer subscribes would not reach it.
        Thread.sleep(3000);
        // The producer must finish with exit 0 before the consumer is waited for.
        assertContains(run(producer, args), new String[] {"exit 0"});
        return output(consumer);
    }

    @Test
    public void sproducerToSconsumer() throws Exception {
        // -s is in milliseconds
        String topic = consume(tool("sconsumer", "-u", "tools.t", "-nm", "3", "-checkids", "-d", "-s", "100"),
            "sproducer", "-u", "tools.t", "-nm", "3", "-checkids", "-prop", "color=red");
        assertContains(topic, new String[] {"on topic tools.t", "color: red", "Got all 3 messages", "exit 0"});
        // -p2p repeats the same pair of programs on a queue named tools.q.
        String queue = consume(tool("sconsumer", "-p2p", "-u", "tools.q", "-nm", "2"),
            "sproducer", "-p2p", "-u", "tools.q", "-nm", "2");
        assertContains(queue, new String[] {"Got all 2 messages", "exit 0"});
    }

    @Test
    public void durableSconsumerAndUnsubscribe() throws Exception {
        String[] consumer = {"-durable", "-clientID", "tools-durable", "-u", "tools.durable", "-nm", "1"};
        consume(tool("sconsumer", consumer), "sproducer", "-u", "tools.durable", "-nm", "1");
        // one without -nm, ended as a user ends it: the stand-in frees its client id
        Process ended = tool("sconsumer", Arrays.copyOf(consumer, 5));
        Thread.sleep(3000);
        ended.destroy();
        ended.waitFor();
        // This message is sent while no consumer runs; the durable subscription must hold it for
        // the next run with the same client id.
        assertContains(run("sproducer", "-u", "tools.durable", "-nm", "1", "-m", "sent while away"),
                       new String[] {"exit 0"});
        assertContains(run("sconsumer", consumer), new String[] {"sent while away", "exit 0"});
        // Unsubscribe runs with the same client id, which removes the subscription this test made.
        assertContains(run("unsubscribe", "tools-durable", "durable0"), new String[] {"exit 0"});
    }

    @Test
    public void selectorsAndMessageTypes() throws Exception {
        // Only a message whose string property color is blue matches the selector color = 'blue';
        // the consumer exits after that one message.
        String selected = consume(tool("sconsumer", "-u", "tools.sel", "-nm", "1", "-messageSelector", "color = 'blue'"),
            "sproducer", "-u", "tools.sel", "-nm", "1", "-stringProp", "color=blue", "-m", "blue one");
        assertContains(selected, new String[] {"blue one", "exit 0"});
        String[] types = {"BytesMessage", "MapMessage", "StreamMessage", "ObjectMessage", "XmlMessage"};
        for (int i = 0; i < types.length; i++) {
            // XmlMessage gets a well-formed XML body; the other four types get plain text.
            String text = types[i].equals("XmlMessage") ? "<a>x</a>" : "typed";
            // Each type uses its own topic, tools.type0 to tools.type4, so no consumer can see
            // another iteration's message.
            String out = consume(tool("sconsumer", "-u", "tools.type" + i, "-nm", "1"),
                "sproducer", "-u", "tools.type" + i, "-nm", "1", "-messageType", types[i], "-m", text);
            assertContains(out, new String[] {"on topic tools.type" + i, "Got all 1 messages", "exit 0"});
        }
        // a bytes body past writeUTF's 64 kB
        assertContains(run("sproducer", "-u", "tools.big", "-nm", "1", "-messageType", "BytesMessage", "-ms", "70000"),
                       new String[] {"exit 0"});
    }

    @Test
    public void burstproducerToBurstconsumer() throws Exception {
        String out = consume(tool("burstconsumer", "-u", "tools.burst", "-nm", "20"),
            "burstproducer", "-u", "tools.burst", "-nm", "20");
        // The space after localID=20 makes the match exact, so neither localID=2 nor localID=200
        // would pass.
        assertContains(out, new String[] {"Message received (localID=20 ", "exit 0"});
    }

    @Test
    public void perfproducerToPerfconsumer() throws Exception {
        String push = consume(tool("perfconsumer", "-topic", "tools.perf", "-nm", "10"),
            "perfproducer", "-topic", "tools.perf", "-nm", "10");
        assertContains(push, new String[] {"TOTAL 10 messages", "exit 0"});
        // -p is given on both sides and runs on its own topic with 5 messages.
        String pull = consume(tool("perfconsumer", "-p", "-topic", "tools.pull", "-nm", "5"),
            "perfproducer", "-p", "-topic", "tools.pull", "-nm", "5");
        assertContains(pull, new String[] {"TOTAL 5 messages", "exit 0"});
        // a transacted queue run commits its last partial batch too
        assertContains(run("perfproducer", "-p2p", "-transacted", "2", "-topic", "tools.perfq", "-nm", "3"),
                       new String[] {"exit 0"});
        // 3 messages with -transacted 2 make one full batch of 2 and a partial batch of 1; the
        // queue consumer must still find all 3.
        assertContains(run("sconsumer", "-p2p", "-u", "tools.perfq", "-nm", "3"), new String[] {"Got all 3 messages", "exit 0"});
    }

    @Test
    public void dumperPrintsAndBrowses() throws Exception {
        // On a topic the dumper must already be listening when sproducer sends, so it goes through
        // consume.
        String topic = consume(tool("dumper", "-t", "tools.dump", "-s", "6"),
            "sproducer", "-u", "tools.dump", "-nm", "1", "-m", "dumped");
        assertContains(topic, new String[] {"dumped", "exit 0"});
        assertContains(run("sproducer", "-p2p", "-u", "tools.dumpq", "-nm", "2", "-m", "queued"), new String[] {"exit 0"});
        // On a queue the messages are produced first and the dumper starts afterwards, so it must
        // find the messages already waiting.
        assertContains(run("dumper", "-p2p", "-t", "tools.dumpq", "-s", "2"), new String[] {"queued", "exit 0"});
    }

    @Test
    public void sredistributorResends() throws Exception {
        // The redistributor listens on two topics; a message on tools.redist must reappear on
        // tools.redist.redist, which is the source name with .redist appended.
        Process redistributor = tool("sredistributor", "-srv", "-u", "tools.redist", "-u", "tools.other", "-nm", "1");
        Process consumer = tool("sconsumer", "-u", "tools.redist.redist", "-nm", "1");
        // consume's 3 s pause covers the start of both the redistributor and the consumer.
        String out = consume(consumer, "sproducer", "-u", "tools.redist", "-nm", "1", "-m", "passed on");
        assertContains(out, new String[] {"passed on", "on topic tools.redist.redist", "exit 0"});
        redistributor.destroy();
        // on queues, a message waiting before the start is passed on as well
        assertContains(run("sproducer", "-p2p", "-u", "tools.rq", "-nm", "1", "-m", "queued early"), new String[] {"exit 0"});
        redistributor = tool("sredistributor", "-srv", "-p2p", "-u", "tools.rq", "-nm", "1");
        // The message was queued before this redistributor started and must still turn up on
        // tools.rq.redist.
        assertContains(run("sconsumer", "-p2p", "-u", "tools.rq.redist", "-nm", "1"), new String[] {"queued early", "exit 0"});
        redistributor.destroy();
    }

    @Test
    public void testkitBurstProducerToConsumer() throws Exception {
        // The testkit programs sit in a subpackage, so the testkit. prefix becomes part of the
        // class name that tool builds.
        String out = consume(tool("testkit.SBurstConsumer", "-u", "tools.kit", "-nm", "5"),
            "testkit.SBurstProducer", "-u", "tools.kit", "-nm", "5", "-m", "kit text");
        // The consumer must print the body in quotes after a colon.
        assertContains(out, new String[] {": \"kit text\"", "Got all 5 messages", "exit 0"});
    }

    @Test
    public void mistakesGiveUsage() throws Exception {
        // -u without its value, or an unknown message type in either program, must end with exit
        // 1; the sproducer case must also print no stack trace.
        assertContains(run("sproducer", "-u"), new String[] {"usage", "exit 1"});
        assertContains(run("sconsumer", "-messageType", "NoSuchMessage"), new String[] {"usage", "exit 1"});
        String out = run("sproducer", "-messageType", "NoSuchMessage");
        assertContains(out, new String[] {"exit 1"});
        assertEquals(-1, out.indexOf("\tat "));
    }
}
