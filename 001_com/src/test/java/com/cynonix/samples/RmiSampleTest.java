/*
 * Runs the RMI sample end to end against a real rmiregistry process. The client looks up through
 * the tunnel before anything is bound, then the server binds directly in the registry, then the
 * client looks up through the tunnel again. All three steps write into one captured buffer that is
 * never cleared, so each assertion checks for text that only its own step prints.
 */
package com.cynonix.samples;

import static org.junit.Assert.*;

import com.cynonix.proxy.TunnelServer;
import com.cynonix.samples.rmi.test.TestClient;
import com.cynonix.samples.rmi.test.TestServer;

import java.io.File;

import org.junit.Test;

public class RmiSampleTest {

    @Test
    public void serverBindsAndClientCallsThroughTheTunnel() throws Exception {
        int port = Output.freePort();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/rmiregistry", "" + port);
        // The registry process gets target/classes as its class path.
        builder.environment().put("CLASSPATH", new File("target/classes").getAbsolutePath());
        Process registry = builder.start();
        try {
            // A fixed pause gives the registry time to start listening; nothing else checks that
            // it is up.
            Thread.sleep(1500);
            String tunnel = TunnelServer.url();
            Output.capture();
            Output.tunnelNaming(tunnel, "com.sun.jndi.rmi.registry.RegistryContextFactory", "rmi://localhost:" + port);
            TestClient.main(new String[0]);
            // Nothing is bound yet, so the lookup of "test" fails and the client prints the
            // exception.
            assertTrue(Output.text(), Output.text().contains("javax.naming.NameNotFoundException: test"));

            // The server binds straight into the registry, not through the tunnel.
            System.setProperty("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
            System.setProperty("java.naming.provider.url", "rmi://localhost:" + port);
            TestServer.main(new String[0]);
            assertTrue(Output.text(), Output.text().contains("RMI Test \r\nServer Time: "));

            System.setProperty("java.naming.factory.initial", "com.cynonix.proxy.NamingContextFactory");
            System.setProperty("java.naming.provider.url", tunnel);
            TestClient.main(new String[0]);
            assertTrue(Output.text(), Output.text().contains("RMI Test CLIENT\r\nServer Time: "));
        } finally {
            // The registry process is killed even when an assertion fails.
            registry.destroy();
        }
    }
}
