/*
 * Exercises a Tunnel against the test server. It covers constructing, finding and removing objects
 * and stubs, how results and exceptions come back, how partial URLs are completed, and a limit on
 * client hosts checked with raw HTTP requests from different loopback addresses. newSample and id
 * are shared with other test classes.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.naming.Context;

import org.junit.Test;

public class TunnelRequestsTest {

    static final String[] SAMPLE = {"com.cynonix.proxy.ISample"};

    static ISample newSample(Tunnel tunnel) throws Throwable {
        // Constructs Sample on the server with no arguments and returns a proxy implementing
        // ISample.
        return (ISample) tunnel.newInstance("com.cynonix.proxy.Sample", SAMPLE, new Class[0], new Object[0]);
    }

    static long id(Object proxy) {
        // The id the proxy's handler uses to name its server object.
        return ((Tunnelizable) proxy).getTunnelInvocationHandler().getObjectId();
    }

    @Test
    public void constructInvokeReferenceStubAndDestruct() throws Throwable {
        Tunnel tunnel = Tunnel.createTunnel(TunnelServer.url());
        ISample sample = newSample(tunnel);
        int count = sample.count();
        // Equal to the local counter because the server runs in this JVM.
        assertEquals(Sample.constructed, count);

        // getInstance makes a new proxy for an existing id, so both proxies reach the same object.
        ISample again = (ISample) tunnel.getInstance(id(sample));
        assertEquals(count, again.count());
        ISample other = newSample(tunnel);
        java.util.List classes = (java.util.List) tunnel.newInstance("java.util.ArrayList", new String[] {"java.util.List"},
                new Class[] {java.util.Collection.class}, new Object[] {java.util.Arrays.asList(int.class, String[].class)});
        assertEquals("arguments may hold primitive and array types", 2, classes.size());

        Object stub = tunnel.newStub(SAMPLE);
        assertTrue(stub instanceof ISample && stub instanceof Tunnelizable);
        // A stub is bound to no server object, so its id is 0.
        assertEquals(0, id(stub));

        // Removing through again also removes the object that sample uses, since they share an id.
        tunnel.removeInstance((Tunnelizable) again);
        try {
            sample.count();
            fail("a removed object must be gone");
        } catch (Exception e) {
            // The message may be on the exception or on its cause.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            assertTrue(cause.getMessage(), cause.getMessage().contains("is not found"));
        }
        try {
            tunnel.getInstance(id(sample));
            fail("a removed object must be gone");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not found"));
        }
        // other was constructed after count was read, so it sees one more instance.
        assertEquals(count + 1, other.count());
    }

    @Test
    public void remoteResultsComeBackAsProxiesOthersAsNull() throws Throwable {
        ISample sample = newSample(Tunnel.createTunnel(TunnelServer.url()));
        Context context = sample.context();
        assertTrue(context instanceof Tunnelizable);
        try {
            // The Context result came back as a proxy, and the call fails on the server, whose
            // InitialContext has no factory.
            context.getEnvironment(); // runs on the server's InitialContext, which has no factory
            fail();
        } catch (javax.naming.NoInitialContextException e) {
        }
        // A Thread result comes back as null.
        assertNull(sample.thread());
    }

    @Test
    public void objectMethodsAreAnsweredLocally() throws Throwable {
        ISample sample = newSample(Tunnel.createTunnel(TunnelServer.url()));
        ((Tunnelizable) sample).getTunnelInvocationHandler().getTunnel().setServerUrl("http://localhost:1/none");
        assertEquals(System.identityHashCode(sample), sample.hashCode());
        assertTrue(sample.equals(sample));
        assertTrue(sample.toString().endsWith("@" + Integer.toHexString(sample.hashCode())));
    }

    @Test
    public void createTunnelCompletesPartialUrls() {
        assertEquals("http://localhost:8080/proxyservlet/servlet/proxyservlet", Tunnel.createTunnel("localhost:8080").getServerUrl());
        assertEquals("https://host/proxyservlet/servlet/proxyservlet", Tunnel.createTunnel("HTTPS://host").getServerUrl());
        assertEquals("http://localhost/other", Tunnel.createTunnel("/other").getServerUrl());
        // With TUNNEL_URL set, a bare host takes that URL's port and path.
        Tunnel.env.put(Tunnel.TUNNEL_URL, "http://server:81/tunnel");
        try {
            assertEquals("http://host:81/tunnel", Tunnel.createTunnel("host").getServerUrl());
        } finally {
            Tunnel.env.remove(Tunnel.TUNNEL_URL);
        }
    }

    @Test
    public void exceptionsReachTheCaller() throws Throwable {
        ISample sample = newSample(Tunnel.createTunnel(TunnelServer.url()));
        try {
            sample.fail();
            fail();
        } catch (IOException e) {
            assertEquals("sample failure", e.getMessage());
        }
        try {
            sample.undeclared();
            fail();
        } catch (RuntimeException e) {
            // By default an undeclared exception arrives as a plain RuntimeException with its
            // message; NATIVE_EXCEPTIONS_ENABLED delivers IllegalStateException itself.
            assertEquals(RuntimeException.class, e.getClass());
            assertEquals("undeclared failure", e.getMessage());
        }
        Tunnel.env.put(Tunnel.NATIVE_EXCEPTIONS_ENABLED, "true");
        try {
            sample.undeclared();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("undeclared failure", e.getMessage());
        } finally {
            Tunnel.env.remove(Tunnel.NATIVE_EXCEPTIONS_ENABLED);
        }
        try {
            // Object id 1 called from a new tunnel is expected to be reported as not found.
            Tunnel.createTunnel(TunnelServer.url()).invokeMethod(1L, ISample.class.getMethod("count"), new Object[0]);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not found"));
        }
    }

    /** Sends a request from the given local address, as a client on that host does. */
    static Marshalable sendFrom(String host, Marshalable request) throws Exception {
        try (Socket socket = new Socket()) {
            // Binding the local address makes the server see the request as coming from that host.
            socket.bind(new InetSocketAddress(host, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", TunnelServer.port()));
            byte[] body = Helper.serializeObject(new SerializableData(false, request), null, null);
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0, with the body length given in the header.
            out.write(("POST /proxyservlet/servlet/proxyservlet HTTP/1.0\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes());
            out.write(body);
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // matched counts how much of CRLF CRLF has been read, and a stray '\r' restarts at 1.
            // For "\r\n\r\r\n\r\n", the count goes 1,2,3, back to 1, then 2,3,4.
            for (int matched = 0; matched < 4; ) {
                int c = in.read();
                matched = (c == "\r\n\r\n".charAt(matched)) ? matched + 1 : (c == '\r' ? 1 : 0);
            }
            // The serialized response starts right after the blank line.
            return (Marshalable) Helper.deserializeObject(in, null, null).object;
        }
    }

    @Test
    public void evaluationLimitRefusesAThirdClientHost() throws Exception {
        Tunnel tunnel = Tunnel.createTunnel(TunnelServer.url());
        String[] hosts = {"127.0.0.1", "127.0.0.2"};
        for (int i = 0; i < hosts.length; i++) {
            Marshalable served = sendFrom(hosts[i], tunnel.createConstructRequest("com.cynonix.proxy.Sample", SAMPLE, new Class[0], new Object[0]));
            assertNull(served.getException());
        }
        int constructed = Sample.constructed;
        Marshalable refused = sendFrom("127.0.0.3", tunnel.createConstructRequest("com.cynonix.proxy.Sample", SAMPLE, new Class[0], new Object[0]));
        // The third host is refused with a RuntimeException, and the unchanged counter shows that
        // no Sample was made.
        assertTrue(refused.getException() instanceof RuntimeException);
        assertEquals(constructed, Sample.constructed);
    }
}
