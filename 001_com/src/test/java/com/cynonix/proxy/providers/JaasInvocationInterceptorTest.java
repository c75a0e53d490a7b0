/*
 * Checks that calls through the tunnel run as the JAAS subject of the session's login. The
 * configure method builds a keystore with keytool and a JAAS config that names it, then puts the
 * interceptor and the configuration name into the static Tunnel.env. The test logs in through an
 * InitialContext whose factory runs on the server, calls Whoami there, and destroys the object to
 * see the subject logged out.
 */
package com.cynonix.proxy.providers;

import static org.junit.Assert.*;

import com.cynonix.proxy.NamingContextFactoryTest;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelServer;
import com.cynonix.proxy.Tunnelizable;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The servlet configured with the JAAS interceptor and the JDK's KeyStoreLoginModule over a keystore made here. */
public class JaasInvocationInterceptorTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void configure() throws Exception {
        File keystore = new File(dir.getRoot(), "users.p12");
        // keytool writes a key pair for alias joe into a PKCS12 file, with store and key password
        // secret; any exit code other than 0 fails the setup.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "joe",
                "-keyalg", "RSA", "-dname", "CN=joe", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File config = new File(dir.getRoot(), "jaas.config");
        try (FileWriter w = new FileWriter(config)) {
            // Defines one login configuration named jproxy, with KeyStoreLoginModule required and
            // reading the keystore by its file URL; the name matches the JAAS_CONFIGURATION_NAME
            // set below.
            w.write("jproxy {\n com.sun.security.auth.module.KeyStoreLoginModule required keyStoreURL=\"" + keystore.toURI() + "\";\n};\n");
        }
        // The JDK's default JAAS configuration reads its file from this property, so the property
        // must be set before any LoginContext is made.
        System.setProperty("java.security.auth.login.config", config.getPath());
        Tunnel.env.put(Tunnel.INVOCATION_INTERCEPTOR, JaasInvocationInterceptor.class.getName());
        Tunnel.env.put(Tunnel.JAAS_CONFIGURATION_NAME, "jproxy");
    }

    /**
     * Constructing the context sends the principal and password in its environment to the server,
     * so a wrong password makes the construction itself fail.
     */
    static Context login(String password) throws Exception {
        Hashtable env = NamingContextFactoryTest.env(TunnelServer.url());
        env.put(Tunnel.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        env.put(Tunnel.PROVIDER_URL, "rmi://localhost:1");
        env.put(Context.SECURITY_PRINCIPAL, "joe");
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialContext(env);
    }

    @Test
    public void callsOfTheSessionRunAsItsSubjectUntilDestroy() throws Throwable {
        Tunnel tunnel = Tunnel.createTunnel(TunnelServer.url());
        try {
            // A wrong password surfaces as a NamingException naming the failed construction of
            // InitialContext on the server.
            login("wrong");
            fail();
        } catch (javax.naming.NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exception during construction of id: 0 class: javax.naming.InitialContext"));
        }
        IWhoami whoami = (IWhoami) tunnel.newInstance(Whoami.class.getName(), new String[] {IWhoami.class.getName()}, new Class[0], new Object[0]);
        int calls = Whoami.calls;
        assertEquals("after a failed login the session's calls run directly", "none", whoami.principals());
        // Whoami.calls rising by one shows that the call still reached the object even though no
        // subject was set.
        assertEquals(calls + 1, Whoami.calls);

        // After a successful login the next call on whoami runs as the keystore entry's principal,
        // CN=joe.
        login("secret");
        assertEquals("[CN=joe]", whoami.principals());

        // A destruct request with the object's id removes the object on the server; a new object
        // made afterwards runs its calls without a subject.
        tunnel.invokeRequest(tunnel.createDestructRequest(((Tunnelizable) whoami).getTunnelInvocationHandler().getObjectId()));
        IWhoami other = (IWhoami) tunnel.newInstance(Whoami.class.getName(), new String[] {IWhoami.class.getName()}, new Class[0], new Object[0]);
        assertEquals("after destroy the session's calls run directly", "none", other.principals());
        // The test takes the first value in JaasInvocationInterceptor.logins to be the login
        // above, and after the destroy its subject has no principals.
        javax.security.auth.login.LoginContext login = (javax.security.auth.login.LoginContext) JaasInvocationInterceptor.logins.values().iterator().next();
        assertTrue("and its subject is logged out", login.getSubject().getPrincipals().isEmpty());
    }
}
