/*
 * Sends a serialized request object to a tunnel servlet over an HTTP or HTTPS URLConnection and
 * returns the deserialized reply. invoke chooses a path: with a nonzero timeout on a plain HTTP
 * URL it goes through invokeWithThreadTimeout, which stores the call's data and connection in
 * instance fields so run() can do the exchange; otherwise it opens the connection directly. Every
 * path ends in the private invoke(Object, URLConnection), which writes the request, reads the
 * reply and updates the shared static throughput figures. Those figures decide whether later
 * requests ask for compression.
 */
package com.cynonix.proxy.servlet;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.SerializableData;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.callback.CallbackClient;
import com.cynonix.proxy.callback.HttpCallbackClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ServletTunnel extends Tunnel implements Runnable
{
    public static final String DEFAULT_TUNNEL_URL = "http://localhost/proxyservlet/servlet/proxyservlet";

    private static transient boolean useThreadForTimeout = false;
    private static transient boolean isSslAvailable = false;
    private static transient boolean useJProxySSLSocketFactory = false;
    /**
     * Bytes per second; compression is requested while in plus out stays below twice this value.
     */
    private static transient int networkPerformanceThreshold = 1000000;
    /**
     * Highest measured send and receive rates, shared by all instances; they only ever grow, so
     * once compression is switched off it stays off.
     */
    static transient int outPerformance = 1;
    static transient int inPerformance = 1;

    static
    {
        try
        {
            Helper.invoke(features, "stii", new Class[0], new Object[0]);
        }
        catch (Throwable e)
        {
            // don't do anything
        }

        try
        {
            // A missing property makes parseInt(null) throw NumberFormatException, which keeps the
            // default of 1000000.
            networkPerformanceThreshold =
                Integer.parseInt((String)env.get("com.cynonix.proxy.network.performance.threshold"));
        }
        catch (NumberFormatException nfe)
        {
            // assume default value
        }

        try
        {
            // If TunnelHttpHandler cannot be loaded, the flag is set so that timeouts fall back to
            // a separate thread.
            Class.forName("com.cynonix.proxy.servlet.TunnelHttpHandler");
        }
        catch (Throwable t)
        {
            useThreadForTimeout = true;
            Log.info("[ServletTunnel]: Init: Constrain: Thread will be used for URLconnection timeout.");
        }

        String usr = (String)env.get("com.cynonix.proxy.use.jproxy.ssl.socket.factory");

        Boolean.valueOf(usr).booleanValue();
    }

    /**
     * Per-call state handed from invokeWithThreadTimeout to run(); it is reset at the start of
     * each such call.
     */
    private transient URLConnection con = null;
    private transient Object data = null;
    private transient Object res = null;
    private transient Throwable exception = null;
    public transient HelperInputStream helperInputStream = null;

    public ServletTunnel(String url)
    {
        String propertyUrl = (String)env.get("com.cynonix.proxy.tunnel.url");
        serverUrlStr = Helper.constructUrl(url, propertyUrl, DEFAULT_TUNNEL_URL);
        helperInputStream = null;
    }

    public Object invoke(Object data) throws TunnelException
    {
        Object res = null;
        long timeout = getTimeout();

        // Without features the timeout is forced to 0, so the thread-timeout path is never taken.
        if (features == null)
        {
            timeout = 0;
        }

        helperInputStream = null;

        boolean isSsl = serverUrlStr.startsWith("https");

        // The SSL class check runs only for https URLs and repeats on each call until it succeeds,
        // since only success is remembered.
        if ((!isSslAvailable) && isSsl)
        {
            // check Sun SSL availability
            try
            {
                Class.forName("javax.net.ssl.SSLSocketFactory");
                isSslAvailable = true;
                Log.info("[ServletTunnel]: Sun SSL is available.");
            }
            catch (Throwable t)
            {
                isSslAvailable = false;
                Log.error("[ServletTunnel]: Error: Sun SSL is not available. " + t.getMessage());
            }
        }

        Log.debug("[ServletTunnel]: tunnel URL: " + serverUrlStr);

        try
        {
            // Timeouts are applied through a thread only for plain HTTP; https requests take the
            // direct path, where adjustSocketFactory can pass the timeout to the socket factory.
            if ((timeout != 0) && !isSsl)
            {
                res = invokeWithThreadTimeout(data, timeout);
            }
            else
            {
                URL serverUrl = new URL(serverUrlStr);
                URLConnection con = serverUrl.openConnection();

                adjustSocketFactory(con);

                res = invoke(data, con);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // Any failure, checked or not, reaches the caller as a TunnelException carrying only
            // the original message.
            throw new TunnelException("Invoke Error " + ex.getMessage());
        }

        return res;
    }

    private Object invokeWithTunnelHttpTimeout(Object data, long timeout)
        throws Throwable
    {
        Object res = null;

        try
        {
            // The handler receives the timeout in milliseconds, narrowed to int, and serves this
            // URL in place of the default HTTP handler.
            URLStreamHandler timeoutHandler = (URLStreamHandler)Helper.construct("com.cynonix.proxy.servlet.TunnelHttpHandler", new Class[] { Integer.TYPE }, new Object[] { new Integer((int)timeout) });
            URL serverUrl = new URL(null, serverUrlStr, timeoutHandler);
            URLConnection con = serverUrl.openConnection();

            res = invoke(data, con);
        }
        catch (RuntimeException e)
        {
            // TunnelHttpClient.closeServer throws a RuntimeException with the message "timeout"
            // when its input stream has gone unread for longer than the timeout; only that case is
            // turned into a TunnelException.
            if ( (e.getMessage() != null) && (e.getMessage().equals("timeout")) )
            {
                // translate a timeout error into an exception
                
                String msg = "[ServletTunnel]: Invoke Error: HTTP request timeout";
                
                Log.error(msg);
                throw new TunnelException(msg);
            }
            throw e;
        }
            
        return res;
    }
    
     /**
      * The socket factory is replaced only for https URLs once SSL was found available, and only
      * when a timeout is set or the https.proxyHost system property is present. The proxy host and
      * port may be null when only a timeout applies. The factory is installed by reflection and
      * only if the connection really is an HttpsURLConnection.
      */
     public void adjustSocketFactory(URLConnection con) throws Throwable
    {
         if (!isSslAvailable)
        {
             return;
        }

        // adjust socket factory for proxy connection
        if (!con.getURL().getProtocol().toLowerCase().startsWith("https"))
        {
            return;
        }
        
        if ((getTimeout() > 0) || (System.getProperty("https.proxyHost") != null))
        {
            String host = System.getProperty("https.proxyHost");
            String port = System.getProperty("https.proxyPort");

            Class conClass = con.getClass();
            Class httpsConClass = Class.forName("javax.net.ssl.HttpsURLConnection");

            Class.forName("com.cynonix.proxy.servlet.SSLProxySocketFactory");
            Class.forName("javax.net.ssl.SSLSocketFactory");
            Object factory = Helper.construct("com.cynonix.proxy.servlet.SSLProxySocketFactory", new Class[] { String.class, String.class, Integer.TYPE }, new Object[] { host, port, new Integer((int)getTimeout()) });

            if (httpsConClass.isAssignableFrom(conClass))
            {
                Helper.invoke(con, "setSSLSocketFactory", new Class[] { javax.net.ssl.SSLSocketFactory.class }, new Object[] { factory });
                Log.debug("[ServletTunnel]: created SSLProxySocketFactory ");
            }
        }
    }
    
    private Object invokeWithThreadTimeout(Object data, long timeout)
        throws Throwable
    {
        con = null;
        exception = null;
        res = null;

        this.data = data;

        try
        {
            URL serverUrl = new URL(serverUrlStr);

            con = serverUrl.openConnection();

            adjustSocketFactory(con);

            // start a thread
            try
            {
                // features is asked by reflection to carry out the call on this object. Unwrapping
                // the InvocationTargetException lets the real cause reach the caller.
                Helper.invoke(features, "to", new Class[] { ServletTunnel.class }, new Object[] { this });
            }
            catch (InvocationTargetException ite)
            {
                throw ite.getTargetException();
            }
        }
        catch (InterruptedException ie)
        {
            exception = ie;
        }
        catch (Throwable e)
        {
            exception = e;
            e.printStackTrace();
        }

        // run() clears con when it finishes, so a non-null con here means the exchange had not
        // completed and is treated as a timeout; disconnecting closes the socket.
        if (con != null)
        {
            Log.error("[ServletTunnel]: Error: HTTP request timed-out");
            if (con instanceof HttpURLConnection)
            {
                ((HttpURLConnection)con).disconnect();
            }
        }

        if (exception != null)
        {
            throw exception;
        }

        return res;
    }

    /**
     * Runs the exchange with the fields that invokeWithThreadTimeout prepared, storing either the
     * result or the exception. Clearing con last signals completion.
     */
    public void run()
    {
        try
        {
            res = invoke(data, con);
        }
        catch (Throwable ex)
        {
            Log.error("[ServletTunnel]: " + ex.getMessage());
            exception = ex;
        }

        con = null;
    }

    private Object invoke(Object data, URLConnection con) throws Exception
    {
        Object res = null;

        try
        {
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-type", "application/octet-stream");

            // Both rates start at 1, so early requests always ask for compression; with the
            // default threshold it turns off once in plus out reaches 2000000.
            boolean useCompression = (networkPerformanceThreshold * 2 > (inPerformance + outPerformance));

            byte[] buf = Helper.serializeObject(new SerializableData(useCompression, data), null, null);

            // The full payload is serialized before anything is sent, so Content-length is exact.
            con.setRequestProperty("Content-length", "" + buf.length);

            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            long time = System.currentTimeMillis();

            out.write(buf);

            // Adding 1 ms keeps the divisor nonzero when the write finishes within the same
            // millisecond.
            long delay = System.currentTimeMillis() + 1 - time; // assume send time is not zero
            // Adds 10000 bytes of assumed overhead. For example, a 40000-byte body sent in 49 ms
            // gives delay 50 and p = 50000*1000/50 = 1000000.
            int p = (int)((buf.length + 10000) * 1000 / delay);

            if (outPerformance < p)
            {
                outPerformance = p;
            }

            out.flush();

            time = System.currentTimeMillis();

            InputStream in = con.getInputStream();

            // The content length comes from the response header and is -1 when the server does not
            // send one.
            int len = con.getContentLength();

            res = Helper.deserializeObject(in, null, null).object;

            try
            {
                // Reads and discards whatever follows the serialized object, such as padding up to
                // the server's minimum response length, ignoring read errors.
                while (in.read() != -1)
                {
                }
            }
            catch (IOException e)
            {
            }

            delay = System.currentTimeMillis() + 1 - time; // assume receive time is not zero
            p = (int)((len + 10000) * 1000 / delay);

            if (inPerformance < p)
            {
                inPerformance = p;
            }

            if (con instanceof HttpURLConnection)
            {
                ((HttpURLConnection)con).disconnect();
            }
        }
        catch (InterruptedIOException e)
        {
            Log.error("[ServletTunnel]: timeout on socket");
            throw e;
        }

        return res;
    }

    // callback client
    public CallbackClient getCallbackClient() throws Throwable
    {
        // create and return a new callback client
        return HttpCallbackClient.createCallbackClient(serverUrlStr, env);
    }
}
