/*
 * Receives serialized calls from tunnel clients over HTTP, runs them through a shared invocator
 * and writes back the serialized result. The first request that is not a test lazily sets up the
 * static state: it copies the init parameters into Tunnel.env, derives this server's URL, creates
 * a Tunnel and a SynchronousInvocator and starts it. destroy releases the invocator, so the next
 * request repeats the setup. Any request whose path or query contains "test" gets a small HTML
 * page instead.
 */
package com.cynonix.proxy.servlet;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.SerializableData;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.server.SynchronousInvocator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TunnelServlet extends HttpServlet
{
    /**
     * Lower bound, in bytes, for the declared response Content-Length.
     */
    static final int MIN_RESPOND_LENGTH = 64;

    static Invocator invocator = null;
    static int minResponseLength = MIN_RESPOND_LENGTH;
    /**
     * Maps a client's remote host to the time it was first seen, stored as a string of
     * milliseconds.
     */
    static Hashtable clientTimestamps = new Hashtable();
    static String serverUrlStr = null;

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Matches "test" anywhere in the path or query, so "?selftest" also returns the test page.
        if ((req.getPathInfo() != null && req.getPathInfo().indexOf("test") != -1)
                || (req.getQueryString() != null && req.getQueryString().indexOf("test") != -1))
        {
            serviceTest(req, resp);
            return;
        }

        if (invocator == null)
        {
            Tunnel.env.get("a");

            String name;
            String value;
            
            for (Enumeration e = getInitParameterNames(); e.hasMoreElements();)
            {
                name = (String)e.nextElement();
                value = getInitParameter(name);
                Tunnel.env.put(name, value);
                Log.info("[TunnelServlet]: name: " + name + " value: " +  value);
            }

            try
            {
                // When the property is absent, parseInt(null) throws and the length stays at 64.
                minResponseLength = Integer.parseInt((String)Tunnel.env.get("com.cynonix.proxy.server.response.min"));
            }
            catch (NumberFormatException nfe)
            {
                // set default minimal respond length
            }

            // The port is appended only when it is not 80; for example, host srv on port 8080 with
            // URI /app/tunnel gives "srv:8080/app/tunnel".
            String port = (req.getServerPort() != 80) ? (":" + req.getServerPort()) : "";

            serverUrlStr = InetAddress.getLocalHost().getHostName() + port + req.getRequestURI();

            String propertyUrl = (String)Tunnel.env.get("com.cynonix.proxy.tunnel.url");
            String defaultUrl = "http://localhost/proxyservlet/servlet/proxyservlet";

            serverUrlStr = Helper.constructUrl(serverUrlStr, propertyUrl, defaultUrl);

            // Other code can read this server's own tunnel URL from the environment under this
            // key.
            Tunnel.env.put("com.cynonix.proxy.host.url", serverUrlStr);

            Log.info("[TunnelServlet]: serverUrl: " + serverUrlStr);

            Tunnel tunnel = Tunnel.createTunnel(serverUrlStr);

            try
            {
                invocator = new SynchronousInvocator(tunnel);
            }
            catch (Throwable t)
            {
                // Invocator construction failures surface as an IOException whose message is the
                // full stack trace.
                throw new IOException(Helper.getStackTrace(t));
            }

            invocator.start();
        }

        String clientUrlStr = req.getRemoteHost();

        Log.debug("[TunnelServlet]: clientUrl: " + clientUrlStr);

        try
        {
            ServletInputStream servletIn = req.getInputStream();
            // Deserializes with the invocator's class loader, so argument classes resolve the same
            // way the invoked code sees them.
            SerializableData data = Helper.deserializeObject(servletIn, ((SynchronousInvocator)invocator).getClassLoader(), invocator);

            // Applies only when no features object exists and the host URL lacks the given
            // substring. Once two client hosts are recorded, a Marshalable request from any
            // further new host has its request type set to 5 instead of being recorded.
            if (Tunnel.features == null)
            {
                if (serverUrlStr.indexOf("lora") == -1)
                {
                    if (clientTimestamps.get(clientUrlStr) == null)
                    {
                        if (clientTimestamps.size() >= 2 && data.object instanceof Marshalable)
                        {
                            ((Marshalable)data.object).setRequestType(5);
                        }
                        else
                        {
                            clientTimestamps.put(clientUrlStr, ""+new Long(System.currentTimeMillis()));
                        }
                    }
                }
            }

            // Only the payload is replaced, so the reply keeps the wrapper's other settings, such
            // as the compression flag sent by the client.
            data.object = invocator.invokeAll(data.object);

            resp.setContentType("application/octet-stream");
            resp.setStatus(HttpServletResponse.SC_OK);

            byte[] buf = Helper.serializeObject(data, ((SynchronousInvocator)invocator).getClassLoader(), invocator);

            // The declared length is never below minResponseLength: a 40-byte reply is declared as
            // 64, while 200 bytes are declared as 200.
            resp.setContentLength((buf.length > minResponseLength) ? buf.length : minResponseLength);

            ServletOutputStream servletOut = resp.getOutputStream();

            servletOut.write(buf);
        }
        catch (Exception e)
        {
            // Failures are only logged; no error status is set here.
            Log.error("[TunnelServlet]: " + e.getMessage());
            Log.error(Helper.getStackTrace(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }

    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);
    }

    public void destroy()
    {
        super.destroy();

        // Clearing the static invocator makes the next doGet rebuild it from the init parameters.
        if (invocator != null)
        {
            invocator.destroy();
        }
        invocator = null;
    }
    
    public void serviceTest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Test</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("Success! JProxy Tunnel Servlet works!<br>");
        String uri = req.getRequestURI();
        String pathInfo = req.getPathInfo();
        
        if (pathInfo != null)
        {
            // Strips the path info to show the servlet's base URI, so "/app/tunnel/test" with path
            // info "/test" gives "/app/tunnel"; if the path info is not found in the URI, the
            // context and servlet paths are used.
            int i = uri.lastIndexOf(pathInfo);
            uri = (i >= 0) ? uri.substring(0, i) : req.getContextPath() + req.getServletPath();
        }
        out.println("JProxy Tunnel URI:     " + uri + "<br>");
 
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }
}
