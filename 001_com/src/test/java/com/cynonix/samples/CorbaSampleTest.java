/*
 * Starts a transient CORBA name server in a child JVM on a free port and waits for its Ready.
 * line. It then runs the sample CORBA server and two clients, checking their captured output. One
 * client calls over IIOP directly, and the other reaches naming through the tunnel with a
 * CosNaming factory. The name server is destroyed in finally, even when a step fails.
 */
package com.cynonix.samples;

import static org.junit.Assert.*;

import com.cynonix.proxy.TunnelServer;
import com.cynonix.samples.corba.test.TestCORBAClient;
import com.cynonix.samples.corba.test.TestClient;
import com.cynonix.samples.corba.test.TestServer;
import com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer;

import org.junit.Test;

public class CorbaSampleTest {

    @Test
    public void serverBindsAndClientsCallOverIiopAndThroughTheTunnel() throws Exception {
        String port = "" + Output.freePort();
        String tunnel = TunnelServer.url();
        Process nameServer = Output.java(TransientNameServer.class, "-ORBInitialPort", port);
        try {
            java.io.BufferedReader ready = new java.io.BufferedReader(new java.io.InputStreamReader(nameServer.getInputStream()));
            // Clients must not start before the name server has printed that it is ready.
            while (!"Ready.".equals(ready.readLine()))
                ;
            serverAndClients(port, tunnel);
        } finally {
            nameServer.destroy();
        }
    }

    void serverAndClients(String port, String tunnel) throws Exception {
        Output.capture();
        Output.start(() -> TestServer.main(new String[] {"-ORBInitialPort", port}));
        // The server's banner is checked only after Server started. has been awaited, so the
        // clients below run against a started server.
        assertTrue(Output.await("Server started."), Output.text().contains("CORBA Test \r\nServer Time: "));

        TestCORBAClient.main(new String[] {"-ORBInitialPort", port});
        assertTrue(Output.text(), Output.text().contains("CORBA Test CLIENT\r\nServer Time: "));

        // Makes naming go through the tunnel with the CosNaming factory and the name server's iiop
        // URL, so TestClient reaches the name server by way of the servlet.
        Output.tunnelNaming(tunnel, "org.glassfish.jndi.cosnaming.CNCtxFactory", "iiop://localhost:" + port);
        TestClient.main(new String[0]);
        assertTrue(Output.text(), Output.text().contains("JProxy-CORBA Test CLIENT\r\nServer Time: "));
    }
}
