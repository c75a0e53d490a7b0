/*
 * Starts an RMI registry in this JVM holding an exported Echo and resolves it through
 * NamingContextFactory. The provider URL is the tunnel server, while
 * Tunnel.INITIAL_CONTEXT_FACTORY and Tunnel.PROVIDER_URL name the context to open on the server's
 * side. bindEcho runs once before the tests; env builds the client environment that CallbackTest
 * reuses.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.BeforeClass;
import org.junit.Test;

public class NamingContextFactoryTest {
    static String registryUrl;
    static Registry registry;
    static Echo echo = new Echo.Impl();
    static final String RMI_FACTORY = "com.sun.jndi.rmi.registry.RegistryContextFactory";

    @BeforeClass
    public static void bindEcho() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which the registry then takes.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        registry = LocateRegistry.createRegistry(port);
        // Exporting on port 0 uses an anonymous port; rebind replaces any earlier "echo".
        registry.rebind("echo", UnicastRemoteObject.exportObject(echo, 0));
        registryUrl = "rmi://localhost:" + port;
    }

    public static Hashtable env(String providerUrl) {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.cynonix.proxy.NamingContextFactory");
        // With null, no provider URL is set, which namingErrors relies on.
        if (providerUrl != null)
            env.put(Context.PROVIDER_URL, providerUrl);
        return env;
    }

    @Test
    public void lookupGoesThroughTheNextLiveUrl() throws Exception {
        // Nothing listens on localhost:1, so the lookup must fall through to the tunnel server's
        // URL.
        Hashtable env = env("localhost:1," + TunnelServer.url());
        env.put(Tunnel.INITIAL_CONTEXT_FACTORY, RMI_FACTORY);
        env.put(Tunnel.PROVIDER_URL, registryUrl);
        env.put(Context.SECURITY_PRINCIPAL, "joe");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        Context context = new InitialContext(env);
        assertEquals("hi", ((Echo) context.lookup("echo")).echo("hi"));
        // The environment comes from the remote context and holds the factory and credentials
        // passed from the client.
        Hashtable remote = context.getEnvironment();
        assertEquals(RMI_FACTORY, remote.get(Context.INITIAL_CONTEXT_FACTORY));
        assertEquals("joe", remote.get(Context.SECURITY_PRINCIPAL));
        assertEquals("secret", remote.get(Context.SECURITY_CREDENTIALS));
    }

    @Test
    public void remoteContextFromSystemPropertiesAndProxyProperties() throws Exception {
        // The factory comes from a system property and the provider URL from Tunnel.env; finally
        // removes both so that later tests do not inherit them.
        System.setProperty(Tunnel.INITIAL_CONTEXT_FACTORY, RMI_FACTORY);
        Tunnel.env.put(Tunnel.PROVIDER_URL, registryUrl);
        try {
            Context context = new InitialContext(env(TunnelServer.url()));
            assertEquals("hi", ((Echo) context.lookup("echo")).echo("hi"));
        } finally {
            System.clearProperty(Tunnel.INITIAL_CONTEXT_FACTORY);
            Tunnel.env.remove(Tunnel.PROVIDER_URL);
        }
    }

    @Test
    public void objectInstanceFromAReferenceUrl() throws Exception {
        Hashtable env = env(TunnelServer.url());
        env.put(Tunnel.INITIAL_CONTEXT_FACTORY, RMI_FACTORY);
        env.put(Tunnel.PROVIDER_URL, registryUrl);
        // The reference's URL address, "echo", is the name looked up on the remote context.
        Reference ref = new Reference(Echo.class.getName(), new StringRefAddr("URL", "echo"));
        Echo echo = (Echo) new NamingContextFactory().getObjectInstance(ref, null, null, env);
        assertEquals("hi", echo.echo("hi"));
    }

    @Test
    public void namingErrors() {
        try {
            // Both semicolon-separated URLs are unreachable, and the error reports the last
            // failure.
            new NamingContextFactory().getInitialContext(env("localhost:1;localhost:2"));
            fail();
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Last error"));
        }
        try {
            // Without a provider URL, the error names Context.PROVIDER_URL.
            new NamingContextFactory().getInitialContext(env(null));
            fail();
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Context.PROVIDER_URL));
        }
    }
}
