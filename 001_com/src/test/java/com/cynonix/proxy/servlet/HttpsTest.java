/*
 * Runs the servlet on a separate Jetty server with a TLS connector, whose key pair keytool makes
 * for CN=localhost, and trusts that same keystore JVM-wide. It checks calls to a Sample object
 * over HTTPS directly, then through ConnectProxy without and with Basic proxy authentication. The
 * proxy settings are JVM-wide, so each proxy test clears https.proxyHost in finally, which lets
 * later tests connect directly.
 */
package com.cynonix.proxy.servlet;

import static org.junit.Assert.*;

import com.cynonix.proxy.ISample;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelServer;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The servlet behind Jetty's TLS connector, with a self-signed key that the client trusts. */
public class HttpsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    static String url;

    @BeforeClass
    public static void startHttps() throws Exception {
        File keystore = new File(dir.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The self-signed certificate is its own issuer, so trusting the server's keystore is
        // enough; the properties have to be set before the JVM's default SSL context is first
        // made.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(keystore.getPath());
        tls.setKeyStorePassword("secret");
        Server server = new Server();
        // TunnelServer.start puts the same servlet mapping on this separate server, so url points
        // at the TLS port.
        url = "https://localhost:" + TunnelServer.start(server, new ServerConnector(server, tls));
    }

    static int count() throws Throwable {
        // Builds a new tunnel and Sample object on every call, so each test's proxy settings apply
        // to the connections it makes.
        ISample sample = (ISample) Tunnel.createTunnel(url).newInstance("com.cynonix.proxy.Sample",
                new String[] {ISample.class.getName()}, new Class[0], new Object[0]);
        return sample.count();
    }

    @Test
    public void callsGoThroughHttps() throws Throwable {
        assertTrue(count() > 0);
    }

    static ConnectProxy useProxy(String user, String password) throws Exception {
        ConnectProxy proxy = new ConnectProxy(user, password);
        // https.proxyHost and https.proxyPort are the JDK's proxy properties for HTTPS URL
        // connections; the port stays set, but without the host no proxy is used.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.port());
        return proxy;
    }

    @Test
    public void callsGoThroughAConnectProxy() throws Throwable {
        ConnectProxy proxy = useProxy(null, null);
        try {
            assertTrue(count() > 0);
            // The first log entry must show a CONNECT to the server's localhost port that was
            // answered with 200.
            assertTrue(proxy.log.toString(), proxy.log.get(0).matches("CONNECT localhost:\\d+ HTTP/1.0 -> 200"));
        } finally {
            System.clearProperty("https.proxyHost");
        }
    }

    @Test
    public void proxyAuthenticationWithTheAuthenticatorsCredentials() throws Throwable {
        ConnectProxy proxy = useProxy("joe", "secret");
        // The client is expected to meet the 407 by asking this default Authenticator and sending
        // the CONNECT again, so the log holds a 407 followed by a 200.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("joe", "secret".toCharArray());
            }
        });
        try {
            assertTrue(count() > 0);
            assertTrue(proxy.log.toString(), proxy.log.get(0).endsWith("-> 407"));
            assertTrue(proxy.log.toString(), proxy.log.get(1).endsWith("-> 200"));
        } finally {
            System.clearProperty("https.proxyHost");
            // Clearing the default authenticator keeps these credentials away from later
            // connections.
            Authenticator.setDefault(null);
        }
    }
}
