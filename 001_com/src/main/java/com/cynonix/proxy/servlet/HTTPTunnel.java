/*
 * Sends call data to a servlet over HTTP or HTTPS as one serialized request body and returns the
 * deserialized reply. invoke either performs the transfer on the caller's thread or, when a
 * timeout applies to a plain HTTP URL, passes this Runnable to the reflective method "to" on
 * features. In that case run does the transfer and leaves its outcome in the res and exception
 * fields, which invokeWithThreadTimeout reads afterwards. Static fields hold settings read once at
 * class load, plus the best measured transfer rates that decide whether the next payload is
 * compressed. Because con, data, res and exception are instance fields, an instance can carry only
 * one call at a time.
 */
package com.cynonix.proxy.servlet;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.IClientInvocationInterceptor;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.SerializableData;
import com.cynonix.proxy.StubHelper;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelData;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.callback.CallbackClient;
import com.cynonix.proxy.callback.HttpCallbackClient;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP tunneling implementation.
 */
public class HTTPTunnel extends Tunnel implements Runnable {
	public final static String DEFAULT_TUNNEL_URL = "http://localhost/proxyservlet/servlet/proxyservlet";
	private static transient boolean useThreadForTimeout = false;
	private static transient boolean isSslAvailable = false;
	private static transient boolean useJProxySSLSocketFactory = false;

	/**
	 * Compared with the average of inPerformance and outPerformance to decide on compression.
	 */
	private static transient int networkPerformanceThreshold = 1000000;
	/**
	 * Highest upload rate seen so far, shared by every instance. It starts at 1, like
	 * inPerformance, so the first calls are compressed.
	 */
	static transient int outPerformance = 1;
	static transient int inPerformance = 1;

	private transient Object data = null;
	private transient Object res = null;
	private transient Throwable exception = null;
	private transient URL serverUrl = null;
	private transient URLConnection con = null;
	public transient Thread thread = null;
	static transient Class invocationInterceptorClass = null;
	private transient boolean useCompression = false;

	static {
		// A failure to load or instantiate the interceptor is only logged, so class initialisation
		// still completes.
		String raw = (String) env
				.get("com.cynonix.proxy.client.invocation.interceptor");
		if (raw != null) {
			try {
				invocationInterceptorClass = Class.forName(raw);
				TunnelInvocationHandler
						.setClientInvocationInterceptor((IClientInvocationInterceptor) invocationInterceptorClass
								.newInstance());
			} catch (Exception e) {
				Log.error("[Invocator] init: "
						+ "com.cynonix.proxy.client.invocation.interceptor="
						+ raw + "  " + e.getMessage());
			}
		}
		Log.debug("[Invocator] init: InvocationInterceptor="
				+ (invocationInterceptorClass == null ? null
						: invocationInterceptorClass.getName()));

		try {
			// parseInt(null) throws NumberFormatException, so a missing property also keeps the
			// default of 1000000.
			networkPerformanceThreshold = Integer
					.parseInt((String) env
							.get("com.cynonix.proxy.network.performance.threshold"));
		} catch (final NumberFormatException nfe) {
			// use default threshold
		}

		try {
			// If TunnelHttpHandler cannot be loaded, useThreadForTimeout is set; nothing in this
			// class reads that flag afterwards.
			Class.forName("com.cynonix.proxy.servlet.TunnelHttpHandler");
		} catch (final Throwable t) {
			useThreadForTimeout = true;
			Log
					.debug("[HTTPTunnel]: Init: Constrain: Thread will be used for URLConnection timeout.");
		}

		// Boolean.valueOf(null) yields false, so the custom SSL factory is off unless the property
		// is set.
		useJProxySSLSocketFactory = Boolean
				.valueOf((String) env
						.get("com.cynonix.proxy.use.jproxy.ssl.socket.factory"))
				.booleanValue();

	}

	public HTTPTunnel(final Object[] args) {
		// args[0] must be the URL string; any other type fails the cast.
		this((String) args[0]);
	}

	private HTTPTunnel(final String url) {
		setServerUrl(url);
		// Check for system property override.
		final String propertyUrl = (String) env
				.get("com.cynonix.proxy.tunnel.url");

		final String defaultUrl = DEFAULT_TUNNEL_URL;

		serverUrlStr = Helper.constructUrl(url, propertyUrl, defaultUrl);
	}

	public Object invoke(Object data) throws TunnelException {
		Object res = null;
		long timeout = getTimeout();
		// Without features, the direct path below is always taken.
		if (features == null) {
			// only use proxy timeout if feature is detected
			timeout = 0;
		}
		final boolean isSsl = serverUrlStr.startsWith("https");
		if (!isSslAvailable && isSsl) {
			try {
				Class.forName("javax.net.ssl.SSLSocketFactory");
				isSslAvailable = true;
				Log.info("[HTTPTunnel]: Sun SSL is available.");
			} catch (final Throwable t) {
				isSslAvailable = false;
				Log
						.error("[HTTPTunnel]: Error: Sun SSL is not available. "
								+ t.getMessage());
			}
		}
		Log.debug("[HTTPTunnel]: tunnel URL: " + serverUrlStr);

		try {
			// HTTPS always takes the direct path, even when a timeout is set. serverUrl is cached
			// only on this path.
			if (timeout == 0 || isSsl) {
				if (serverUrl == null) {
					serverUrl = new URL(serverUrlStr);
				}
				con = serverUrl.openConnection();
				adjustSocketFactory(con);
				res = invoke(data, con);
			} else {
				res = invokeWithThreadTimeout(data, timeout);
			}
		} catch (final TunnelException e) {
			// TunnelExceptions pass through unchanged; everything else is wrapped along with its
			// stack trace.
			throw e;
		} catch (final Throwable e) {
			throw new TunnelException("[HTTPTunnel, invoke, client]: \r\n"
					+ Helper.getStackTrace(e));
		}
		return res;
	}

	public void adjustSocketFactory(final URLConnection con) throws Throwable {
		if (!useJProxySSLSocketFactory) {
			return;
		}
		if (!isSslAvailable) {
			return;
		}
		if (!con.getURL().getProtocol().toLowerCase().startsWith("https")) {
			return;
		}
		// check proxy settings
		if (getTimeout() <= 0 && System.getProperty ("https.proxyHost") == null) {
			return;
		}
		final String host = System.getProperty("https.proxyHost");
		final String port = System.getProperty("https.proxyPort");
		final Class conClass = con.getClass();
		// If this class is absent, ClassNotFoundException propagates and invoke wraps it in a
		// TunnelException.
		final Class httpsConClass = Class
				.forName("com.sun.net.ssl.HttpsURLConnection");
		// con is HttpsURLConnection
		if (httpsConClass.isAssignableFrom(conClass)) {
			Class.forName("com.cynonix.proxy.servlet.SSLProxySocketFactory");
			Class.forName("javax.net.ssl.SSLSocketFactory");
			final Object factory = StubHelper.construct(
					"com.cynonix.proxy.servlet.SSLProxySocketFactory",
					new Class[] {
							String.class,
							String.class,
							int.class
					},
					new Object[] {
							host,
							port,
							new Integer((int) getTimeout())
					});
			StubHelper.invoke(con, "setSSLSocketFactory", new Class[] {
				factory.getClass()
			}, new Object[] {
				factory
			});
			Log.debug("[HTTPTunnel]: created SSLProxySocketFactory ");

		}
	}

	private Object invokeWithThreadTimeout(Object data, final long timeout)
			throws Throwable {
		// These fields are cleared first so a result or error from an earlier call cannot be
		// mistaken for this one.
		con = null;
		exception = null;
		res = null;
		this.data = data;
		try {
			final URL serverUrl = new URL(serverUrlStr);
			con = serverUrl.openConnection();
			adjustSocketFactory(con);

			try {
				StubHelper.invoke(features, "to", new Class[] {
					HTTPTunnel.class
				}, new Object[] {
					this
				});
			} catch (final InvocationTargetException ite) {
				// The reflective wrapper is removed so the real cause is recorded.
				throw ite.getTargetException();
			}
		} catch (final InterruptedException e) {
			exception = e;
		} catch (final Throwable e) {
			exception = e;
			e.printStackTrace();
		}
		// Neither a result nor an error means the transfer did not finish within the timeout.
		if (res == null && exception == null) {
			exception = new TunnelException(
					"[HTTPTunnel, invoke, timeout]: HTTP Connection timeout");
		}

		if (exception != null) {
			// On this path errors are returned inside the data object rather than thrown, which
			// requires data to be a TunnelData.
			final TunnelData td = (TunnelData) data;
			td.setException(exception);
			td.setArguments(null);
			td.setResult(null);
			return data;
		}
		return res;
	}

	public void run() {
		try {
			// Runs with the data and connection prepared by invokeWithThreadTimeout. Any failure
			// is stored in exception instead of being thrown.
			final Object res = invoke(data, con);
			this.res = res;
		} catch (final Throwable e) {
			Log.error("[HTTPTunnel, run, error]: " + e.getMessage());
			exception = e;
		}
		con = null;
	}

	private Object invoke(final Object data, final URLConnection con)
			throws Exception {
		Object res = null;
		try {
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty(
					"Content-type",
					"application/octet-stream");

			// Compression is used while the average of the best rates is below the threshold. For
			// example, with in = 1,500,000 and out = 600,000, the sum of 2,100,000 is not below
			// 2,000,000, so compression is off.
			useCompression = networkPerformanceThreshold * 2 > inPerformance
					+ outPerformance;
			final URL cbUrl = Helper.getCodebase();
			// The reply location sent to the server is the codebase when one is known, and
			// otherwise the tunnel URL.
			byte buf[] = Helper.serializeObject(new SerializableData(data,
					useCompression, (cbUrl == null) ? getServerUrl() : cbUrl
							.toString()), null);
			con.setRequestProperty("Content-length", ""
					+ buf.length);

			final DataOutputStream out = new DataOutputStream(con
					.getOutputStream());
			long time = System.currentTimeMillis();
			out.write(buf);

			// 1 ms added to avoid div by zero
			long delay = (System.currentTimeMillis() + 1 - time);
			// Rate in bytes per second, padded by 10000 bytes. For example, 40000 bytes in 50 ms
			// gives 50000 * 1000 / 50 = 1,000,000. Only increases are kept.
			int p = (int) ((buf.length + 10000) * 1000 / delay);
			if (outPerformance < p) {
				outPerformance = p;
			}
			out.close();

			// The download timing starts after the request body is closed.
			time = System.currentTimeMillis();
			// connect after writing the data
			con.connect();
			final InputStream in = con.getInputStream();
			// Is -1 when the server sends no length, which makes the padded size 9999.
			int len = con.getContentLength();
			res = Helper.deserializeObject(in, null).object;
			// 1 ms added to avoid div by zero
			delay = (System.currentTimeMillis() + 1 - time);
			p = (int) ((len + 10000) * 1000 / delay);
			if (inPerformance < p) {
				inPerformance = p;
			}
			in.close();
		} catch (final InterruptedIOException e) {
			// A socket timeout is logged and rethrown unchanged.
			Log.error("[HTTPTunnel]: timeout on socket");
			throw e;
		}
		return res;
	}

	/**
	 * Creates an HTTP callback client for the tunnel URL.
	 */
	public CallbackClient getCallbackClient() throws Throwable {
		return HttpCallbackClient.createCallbackClient(serverUrlStr, env);
	}

	public void setServerUrl(String _serverUrlStr) {
		super.setServerUrl(_serverUrlStr);
		// Keeps constructorParameters in the same single-element Object[] form that the public
		// constructor accepts.
		constructorParameters = new Object[] {
			getServerUrl()
		};
	}

	/**
	 * Returns true if HTTP compression has been used for the last call. This
	 * call is valid only after the call's response has been received.
	 * 
	 * @return true if HTTP compression has been used for last call
	 */
	public boolean isCompressionInUse() {
		// Reflects only the most recent call made through this instance.
		return useCompression;
	}

}
