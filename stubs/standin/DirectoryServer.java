/*
 * Stand-in for the LDAP directory that the jndi tool (ch.ralleren.jms.tool.jndi) binds to and
 * looks up in: an in-memory directory of the served package com.unboundid:unboundid-ldapsdk,
 * base dc=example,dc=com, the Manager login the tool uses, and no schema checking, so that the
 * entries the JNDI LDAP provider writes are stored as they come.
 *
 * Start: java -cp <classpath> standin.DirectoryServer [port]   (default 1389, on 127.0.0.1)
 */
package standin;

import ch.ralleren.jms.tool.jndi;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class DirectoryServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 1389;
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials(jndi.MANAGER_NAME, jndi.MANAGER_PASSWORD);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), port, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    server.startListening();
    System.out.println("DirectoryServer listening on ldap://127.0.0.1:" + port);
  }
}
