/*
 * Checks the Orion interceptor. Once user joe is added to the server's user store, each
 * InitialContext built with OrionNamingContextFactory logs in, and the next home call reports
 * either that user or the login's error. It also checks the error raised when the thread state has
 * no context container, and that OrionNamingContext passes calls on to the context it wraps.
 */
package com.cynonix.proxy.providers;

import static org.junit.Assert.*;

import com.cynonix.proxy.NamingContextFactoryTest;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelServer;
import com.evermind.security.User;
import com.evermind.server.ThreadState;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet configured with the Orion interceptor, on the Orion stand-in. */
public class OrionInvocationInterceptorTest {

    @BeforeClass
    public static void configure() {
        // Tunnel.env is static, so the interceptor set here stays in place for the rest of the
        // JVM's tests.
        Tunnel.env.put(Tunnel.INVOCATION_INTERCEPTOR, OrionInvocationInterceptor.class.getName());
        // joe with password secret is the only user added; bob is never added, so his login must
        // fail.
        ThreadState.server._kob().addUser(new User("joe", "secret"));
    }

    static Hashtable env(String principal, String password) throws Exception {
        Hashtable env = NamingContextFactoryTest.env(TunnelServer.url());
        env.put(Tunnel.INITIAL_CONTEXT_FACTORY, OrionNamingContextFactory.class.getName());
        env.put(Tunnel.PROVIDER_URL, "rmi://localhost:1");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }

    /**
     * The context is made only to log in; a failed login shows up as a RuntimeException from the
     * home call, and its message is returned in place of a user name.
     */
    static String userAfterLogin(IWhoami home, String principal, String password) throws Exception {
        new InitialContext(env(principal, password));
        try {
            return home.user();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void homeCallsRunAsTheSessionsUser() throws Throwable {
        IWhoami home = (IWhoami) Tunnel.createTunnel(TunnelServer.url()).newInstance(Whoami.class.getName(),
                new String[] {IWhoami.class.getName()}, new Class[0], new Object[0]);
        assertEquals("joe", userAfterLogin(home, "joe", "secret"));
        // A wrong password and an unknown user each come back as error messages rather than names.
        assertTrue(userAfterLogin(home, "joe", "wrong").contains("Password for User <joe> is wrong"));
        assertTrue(userAfterLogin(home, "bob", "secret").contains("User <bob> not found"));
    }

    @Test
    public void unsupportedServerVersion() throws Exception {
        // Clearing the current thread's contextContainer makes authenticate report the server
        // version as unsupported; the field stays null on this thread afterwards.
        ThreadState.getCurrentState().contextContainer = null;
        try {
            OrionNamingContextFactory.authenticate(env("joe", "secret"));
            fail();
        } catch (NamingException e) {
            assertEquals("Current Orion server version not supported.", e.getMessage());
        }
    }

    @Test
    public void namingContextHandsCallsToTheWrappedContext() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, "rmi://localhost:1");
        // OrionNamingContext wraps the factory's context as a dynamic proxy's handler, and
        // getEnvironment must return the provider URL given in env.
        Context wrapped = new OrionNamingContextFactory().getInitialContext(env);
        Context context = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                new OrionNamingContext(wrapped, env));
        assertEquals("rmi://localhost:1", context.getEnvironment().get(Context.PROVIDER_URL));
    }
}
