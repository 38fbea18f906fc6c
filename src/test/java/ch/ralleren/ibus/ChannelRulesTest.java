/*
 * Checks how ChannelURL splits a URL into qos, address, address parameter and topic. Also checks
 * how ProtocolStackManager expands aliases and edits protocol options, and which operations are
 * refused. Each refusal case calls fail if the call returns, and catches only the one exception
 * type expected.
 */
package ch.ralleren.ibus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.ralleren.ibus.config.InitiBusConfig;

import java.net.MalformedURLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the channels rest on: URL parsing, qos aliases and options, and refusals.
 */
public class ChannelRulesTest {

    /**
     * Runs once for the class, before any test builds a channel or expands an alias.
     */
    @BeforeClass
    public static void initConfig () {
	InitiBusConfig.initConfig ();
    }

    @Test
    public void channelUrlParts () throws Exception {
	ChannelURL url = new ChannelURL ("ibus:alias(streaming)://127.0.0.1:7300/a/b");
	assertEquals ("alias(streaming)", url.getQOS ());
	assertEquals ("DISPATCH:TCP", url.getExpandedQOS ());
	assertEquals ("127.0.0.1", url.getAddress ());
	assertEquals ("7300", url.getAddressParam ());
	assertEquals ("/a/b", url.getTopic ());
	// A URL must survive a round trip through toString and parsing, compared with equals.
	assertEquals (url, new ChannelURL (url.toString ()));

	// With nothing between the slashes, qos and address both come back null, not empty.
	ChannelURL bare = new ChannelURL ("ibus:///topic");
	assertNull (bare.getQOS ());
	assertNull (bare.getAddress ());
	assertEquals ("/topic", bare.getTopic ());
	// a colon in the topic is not an address parameter
	ChannelURL colon = new ChannelURL ("ibus://127.0.0.1/a:b");
	assertEquals ("127.0.0.1", colon.getAddress ());
	assertEquals ("/a:b", colon.getTopic ());

	try {
	    new ChannelURL ("http://host/topic");
	    fail ("accepted a non-ibus URL");
	} catch (MalformedURLException e) {
	    // expected
	}
	// an unknown alias is kept as written and refused when a stack is built for it
	assertEquals ("alias(none)", new ChannelURL ("ibus:alias(none)://host/t").getExpandedQOS ());
	// Parsing accepts the unknown alias. Building the Channel refuses it with the unchecked
	// MalformedURLRtException, not the checked MalformedURLException.
	try {
	    new Channel (new ChannelURL ("ibus:alias(none)://host/t"));
	    fail ("built a stack for an unknown alias");
	} catch (MalformedURLRtException e) {
	    // expected
	}
    }

    @Test
    public void aliasesAndOptions () throws Exception {
	assertEquals ("DISPATCH:PULLSETUP:PULL:FRAG:FIFO:NAK:REACH:IPMCAST",
		      ProtocolStackManager.expandAliases ("alias(reliable-pull)"));
	// An alias may name another alias, which is expanded in place inside the outer expansion.
	ProtocolStackManager.createAlias ("test-nested", "ZIP:alias(loopback-mbus)");
	assertEquals ("ZIP:DISPATCH:REACH:LOCALBUS", ProtocolStackManager.expandAliases ("alias(test-nested)"));
	try {
	    ProtocolStackManager.createAlias ("test-nested", "DISPATCH:LOCALBUS");
	    fail ("alias defined twice");
	} catch (RuntimeException e) {
	    // expected
	}
	try {
	    ProtocolStackManager.expandAliases ("alias(a,b)");
	    fail ("alias with two names");
	} catch (MalformedURLException e) {
	    // expected
	}
	// As expected here, a new option goes before the existing ones, parentheses are added when the
	// protocol had none, and a protocol absent from the stack leaves the string unchanged.
	assertEquals ("DISPATCH:NAK(b=2,a=1):XNAK", ProtocolStackManager.setProtocolOption ("DISPATCH:NAK(a=1):XNAK", "NAK", "b=2"));
	assertEquals ("A:ROAMC(reconnect=1)", ProtocolStackManager.setProtocolOption ("A:ROAMC", "ROAMC", "reconnect=1"));
	assertEquals ("A:B", ProtocolStackManager.setProtocolOption ("A:B", "NAK", "x=1"));
    }

    @Test
    public void refusals () throws Exception {
	try {
	    new Publisher ().publish ("x");
	    fail ("published without a channel");
	} catch (NotRegisteredException e) {
	    // expected
	}
	Channel channel = new Channel (new ChannelURL ("ibus:alias(loopback-mbus)://localhost/rules/refusals"));
	try {
	    // Setting a second URL on a channel that already has one is vetoed as a bean property
	    // change.
	    channel.setChannelURL (new ChannelURL ("ibus:alias(loopback-mbus)://localhost/rules/other"));
	    fail ("channel URL changed");
	} catch (java.beans.PropertyVetoException e) {
	    // expected
	}
    }
}
