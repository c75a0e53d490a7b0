package com.cynonix.proxy;

import com.cynonix.proxy.servlet.TunnelServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The tunnel servlet in an embedded Jetty, mapped as web.xml maps it; one per test JVM.
 */
public class TunnelServer {
    /**
     * Started lazily by url() and shared by every test class in this JVM; never stopped.
     */
    private static Server server;
    private static int port;

    /** "localhost:port", the partial URL a client hands to Tunnel.createTunnel */
    public static synchronized String url() throws Exception {
        // Synchronized check so concurrent callers start only one server.
        if (server == null) {
            server = new Server();
            // A connector with no port set binds a free one; start reports which.
            port = start(server, new ServerConnector(server));
        }
        return "localhost:" + port;
    }

    /** starts the servlet in the server on the connector, on 127.0.0.1; gives its port */
    public static int start(Server server, ServerConnector connector) throws Exception {
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/proxyservlet");
        context.addServlet(TunnelServlet.class, "/servlet/proxyservlet");
        server.setHandler(context);
        server.start();
        // Read only after server.start(), since the port is bound when the server starts.
        return connector.getLocalPort();
    }

    public static int port() throws Exception {
        // Called first so the server is running before its port is read.
        url();
        return port;
    }

    public static String servletUrl() throws Exception {
        return "http://" + url() + "/proxyservlet/servlet/proxyservlet";
    }
}
