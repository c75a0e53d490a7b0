/*
 * Tests the tunnel servlet inside the shared embedded server. A plain request with the test query
 * must return a status page, and a tunnel must refuse that page as a reply. A proxy built on a
 * tunnel must return the bean's server time and rethrow the bean's own RemoteException.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import com.cynonix.samples.ejb.test.ISession;

import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;

import org.junit.Test;

public class TunnelServletTest {

    @Test
    public void testPageSaysTheServletWorks() throws Throwable {
        // With the ?test query the servlet answers with an HTML page rather than a tunnel reply,
        // and the page names the servlet's own path.
        try (InputStream in = new URL(TunnelServer.servletUrl() + "?test").openStream()) {
            String page = new String(in.readAllBytes());
            assertTrue(page, page.contains("Success! JProxy Tunnel Servlet works!"));
            assertTrue(page, page.contains("/proxyservlet/servlet/proxyservlet"));
        }
        try {
            // A tunnel pointed at that page must fail, because the page lacks the header the
            // client looks for in a tunnel reply.
            Tunnel.createTunnel(TunnelServer.servletUrl() + "?test").newInstance(Sample.class.getName(), new String[] {ISample.class.getName()}, new Class[0], new Object[0]);
            fail();
        } catch (TunnelException e) {
            assertTrue("a page is no tunnel response: " + e.getMessage(), e.getMessage().contains("JProxy header was not found"));
        }
    }

    @Test
    public void constructedObjectAnswersThroughItsProxy() throws Throwable {
        long before = System.currentTimeMillis();
        ISession session = (ISession) Tunnel.createTunnel(TunnelServer.url()).newInstance(
                "com.cynonix.samples.ejb.test.SessionEJB",
                new String[] {"com.cynonix.samples.ejb.test.ISession"}, new Class[0], new Object[0]);
        long time = session.getServerTime();
        // The server reads its clock between the two local readings, so on one machine the result
        // must fall between them.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        try {
            // The bean rejects a null argument with a RemoteException, and the test expects that
            // exception type to reach the client through the proxy.
            session.echoBytes(null);
            fail("the bean's RemoteException was expected");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("wrong parameter: null"));
        }
    }
}
