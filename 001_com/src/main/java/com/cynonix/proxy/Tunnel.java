package com.cynonix.proxy;

import com.cynonix.proxy.callback.CallbackClient;
import com.cynonix.proxy.callback.CallbackServer;
import com.cynonix.proxy.callback.CallbackTunnel;
import com.cynonix.proxy.servlet.ServletTunnel;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class implements a tunnel mechanism to talk with the
 * server. The tunnel class can be configured in proxy.properties;
 * by default a ServletTunnel is used.
 */

public abstract class Tunnel implements Serializable {
	/**
	 * Holds the settings from proxy.properties once the static block has loaded them. If loading
	 * fails it stays an empty table, so every lookup below returns null and the defaults apply.
	 */
	public static Hashtable env=new Hashtable();
	
	/** the features of the core */
	public static Class features=null;
		
	/** loaded lazily by the factory methods */
	private static Class tunnelClass=null;
	private static Class callbackTunnelClass=null;

	/** caches available tunnels */
	public static Hashtable tunnels=null;
	public static Hashtable callbackTunnels=null;

	public final static String VERSION = "com.cynonix.proxy.version";
	public final static String REMOTE_CLASSES = "com.cynonix.proxy.remote.classes";
	public final static String TUNNEL_CLASS = "com.cynonix.proxy.tunnel.class";
	public final static String CALLBACK_TUNNEL_CLASS = "com.cynonix.proxy.callback.tunnel.class";
	public final static String LOG_LEVEL = "com.cynonix.proxy.log.level";
	public final static String LOG_CLASS = "com.cynonix.proxy.log.class";
	public final static String TUNNEL_URL = "com.cynonix.proxy.tunnel.url";
	public final static String INVOCATION_INTERCEPTOR = "com.cynonix.proxy.tunnel.invocation.interceptor";
	public final static String OBJECT_TTL = "com.cynonix.proxy.object.ttl";
	public final static String OBJECT_DESTROY_ENABLED = "com.cynonix.proxy.object.destroy.enabled";
	public final static String SOCKET_TIMEOUT = "com.cynonix.proxy.socket.timeout";
	public final static String CALLBACK_PENDING_TIME = "com.cynonix.proxy.callback.pending.time";
	public final static String MAX_FAILOVER_ATTEMPTS = "com.cynonix.proxy.max.failover.attempts";
	public final static String COMPRESSION_ENABLED = "com.cynonix.proxy.compression.enabled";
	public final static String USE_JPROXY_SSL_SOCKET_FACTORY = "com.cynonix.proxy.use.jproxy.ssl.socket.factory";
	public final static String DATASTACK_ENABLED = "com.cynonix.proxy.datastack.enabled";
	public final static String SERVER_RESPONSE_MIN = "com.cynonix.proxy.server.response.min";
	public final static String STUBGEN_CLASSPATH = "com.cynonix.proxy.stubgen.class.path";
	public final static String STUBGEN_COMPILER_CLASSPATH = "com.cynonix.proxy.compiler.class.path";
	public final static String STUBGEN_COMPILER_OPTIONS = "com.cynonix.proxy.compiler.options";
	public final static String STUBGEN_LIB_CLASSPATH = "com.cynonix.proxy.lib.class.path";
	public final static String JAAS_CONFIGURATION_NAME = "com.cynonix.proxy.jaas.configuration.name";
	public final static String HOST_URL = "com.cynonix.proxy.host.url";
	public final static String INITIAL_CONTEXT_FACTORY = "com.cynonix.proxy.initial";
	public final static String PROVIDER_URL = "com.cynonix.proxy.provider.url";
	public final static String INVOCATOR_THREADING_ENABLED = "com.cynonix.proxy.invocator.threading.enabled";
	public final static String NETWORK_PERFORMANCE_THRESHOLD = "com.cynonix.proxy.network.performance.threshold";
	public final static String NATIVE_EXCEPTIONS_ENABLED = "com.cynonix.proxy.native.exceptions.enabled";
	
	
	/** the version is from the property file */
	public String version=(String)env.get(VERSION);
	
	/** my server url */
	protected String serverUrlStr;
	/**
	 * A negative value means "not resolved yet". getTimeout fills it in from SOCKET_TIMEOUT on
	 * first use.
	 */
	private long timeout=-1;

	static {
		// If proxy.properties is not on the classpath, in is null and prop.load throws. The catch
		// below logs the error and env keeps its empty table.
		InputStream in=null;

		//Load the properties
		try {
			in = Tunnel.class.getResourceAsStream("proxy.properties");
			Properties prop=new Properties();
			prop.load(in);
			in.close();
			env=prop;

			//sets the log level from the property file
			String levelStr=(String) env.get(Tunnel.LOG_LEVEL);
			Log.log.setLevelFromString(levelStr);

			//sets the print stream from the property file
			String classStr=(String) env.get(Tunnel.LOG_CLASS);
			Log.log.setPrintStreamFromString(classStr);

			//displays the properties used for the tunneling
			Log.debug("[Tunnel]: properties: "+env);
		} catch(Exception e) {
			Log.info(Helper.getStackTrace(e));
		}

		try { 
			 
			// A missing Features class does not stop Tunnel from loading. The failure is logged as
			// fatal and features stays null.
			features=Class.forName("com.cynonix.proxy.Features");
		}
		catch(Throwable t)
		{
			// Every second character of this string is shifted down by one code point. The result
			// is upper-cased and logged as the fatal message.
			String encoded="k_q_s_p_y_z_!_f_w_b_m_v_b_u_j_p_o_!_s_f_m_f_b_t_f_";
			String decoded="";
			for (int i = 0; i < encoded.length(); i+=2) {
				decoded += ((char)((char) encoded.charAt(i) - 1));				
			}
			Log.fatal(decoded.toUpperCase());
		}

		//caches available existing tunnels
		tunnels=new Hashtable();
		callbackTunnels=new Hashtable();
	}

	/**
	 * The callback tunnel class is resolved once and then reused. If the configured class fails to
	 * load, the field stays null and the next call tries again. The method returns null when
	 * construction fails, so callers must check the result.
	 */
	public static Tunnel createCallbackTunnel(CallbackServer server) {
		Tunnel tunnel=null;
		String tunnelClassStr=null;

		//if callback tunnel class is not defined 
		//it tries to load the default config
		if(callbackTunnelClass==null) {
			tunnelClassStr=(String) env.get(Tunnel.CALLBACK_TUNNEL_CLASS);
			if(tunnelClassStr==null) {
				// With no CALLBACK_TUNNEL_CLASS property set, CallbackTunnel is the default. The
				// chosen class must have a constructor taking a single CallbackServer.
				callbackTunnelClass = CallbackTunnel.class;
			} else {
				try { //it loads the tunnel class from the property configuration
					callbackTunnelClass=Class.forName(tunnelClassStr);
				} catch (Throwable e) {
					Log.error("[Tunnel] createCallbackTunnel: could not load class " + tunnelClassStr +"\r\n"+Helper.getStackTrace(e));
				}
			}
		}
		try { //instantiates the callback tunnel to be used
			 
			tunnel=(Tunnel) Helper.construct(callbackTunnelClass,
					new Class[]{CallbackServer.class}, new Object[]{server});
		} catch (Throwable e) {
			// tunnelClassStr is only set on the call that first resolves the class. On later
			// calls, or when the default is used, this message shows null.
			Log.error("[Tunnel] createCallbackTunnel: could not create instance of " +
					tunnelClassStr+"\r\n"+Helper.getStackTrace(e));
		}

		return tunnel;
	}


	/**
	 * Factory method to create tunnels from a server side url which
	 * points to a server.
	 */
	public static Tunnel createTunnel(String serverUrlStr) {
		Tunnel tunnel=null;
		String tunnelClassStr=null;

		//if tunnel class is not defined it tries to load
		//the default configuration for servlet tunnel
		if(tunnelClass==null) {
			tunnelClassStr=(String) env.get(Tunnel.TUNNEL_CLASS);
			if(tunnelClassStr==null) {
				// With no TUNNEL_CLASS property set, ServletTunnel is the default.
				tunnelClass = ServletTunnel.class;
			} else {
				try {
					//it loads the tunnel class from the property configuration
					tunnelClass=Class.forName(tunnelClassStr);
				} catch (Throwable e) {
					Log.error("[Tunnel] createTunnel: could not load class " + tunnelClassStr+"\r\n"+Helper.getStackTrace(e));
				}
			}
		}

		try { //instantiates a new tunnel for use
			 
			 
			// The tunnel class must declare a constructor taking exactly one String, which is the
			// server url.
			tunnel=(Tunnel) Helper.construct(tunnelClass,
					new Class[]{String.class},
					new Object[]{serverUrlStr});
		} catch (Throwable e) {
			Log.error("[Tunnel] createTunnel: could not create instance of " +
					tunnelClassStr+"\r\n"+Helper.getStackTrace(e));
		}

		
		return tunnel;
	}

	/**
	 * Parse the integer.
	 */
	static int parseInt(String stringValue, int defaultValue) {
		// Null, empty or non-numeric input yields defaultValue, because Integer.parseInt throws
		// NumberFormatException for all of them.
		int value = defaultValue;
		try {
			value = Integer.parseInt(stringValue);
		} catch(NumberFormatException nfe) {
		}
		return value;
	}

	/**
	 * Parse the boolean.
	 */
	public static boolean parseBoolean(String stringValue) {
		// Only "true", in any letter case, gives true. Null and any other text give false.
		return Boolean.valueOf(stringValue).booleanValue();
	}

	//-----------------------------------------------------------------------
	// Tunnel methods
	//-----------------------------------------------------------------------

	public abstract Object invoke(Object obj) throws Throwable;

	public abstract CallbackClient getCallbackClient() throws Throwable;

	/**
	 * get the serverUrl for this tunnel.
	 */

	public String getServerUrl() {
		return serverUrlStr;
	}

	/**
	 * set the serverUrl for this tunnel.
	 */

	public void setServerUrl(String _serverUrlStr) {
		serverUrlStr=_serverUrlStr;
	}

	public Marshalable createStubRequest(String[] interfaceNames) {
		return TunnelData.createStubRequest(interfaceNames, serverUrlStr);
	}

	public Marshalable createConstructRequest(String className, String[] interfaceNames, Class[] argTypes,
		Object[] args) {
		return TunnelData.createConstructRequest(className, interfaceNames, argTypes, args, serverUrlStr);
	}

	public Marshalable createInvokeRequest(long objectId, Method method, Object[] args) {
		return TunnelData.createInvokeRequest(objectId, method, args, serverUrlStr);
	}

	public Marshalable createReferenceRequest(long objectId) {
		return TunnelData.createReferenceRequest(objectId, serverUrlStr);
	}

	/**
	 * A destruct request carries no server url, unlike the other request types.
	 */
	public Marshalable createDestructRequest(long objectId) {
		return TunnelData.createDestructRequest(objectId);
	}

	/**
	 * This sends a destruct request, so the server drops the object. The result is discarded, but a
	 * remote exception is still thrown.
	 */
	public void removeInstance(Tunnelizable object) throws Throwable {
		Marshalable data = createDestructRequest(
				object.getTunnelInvocationHandler().getObjectId());
		invokeRequest(data).getResult();
	}

	public Marshalable invokeRequest(Marshalable data) throws Throwable {
		// The response object replaces the request. An exception set by the server is rethrown
		// here, so getResult is only reached on success.
		data=(Marshalable) invoke(data);

		if(data.getException()!=null) {
			throw data.getException();
		}

		return data;
	}

	public Tunnelizable newStub(String[] interfaceNames) throws Throwable {		
		Marshalable data = createStubRequest(interfaceNames);
		return (Tunnelizable)invokeRequest(data).getResult();
	}

	public Object newInstance(String className, String[] interfaceNames, Class[] argTypes, Object[] args)
		throws Throwable {
		Marshalable data = createConstructRequest(className, interfaceNames, argTypes, args);
		return invokeRequest(data).getResult();
	}

	public Object getInstance(long objectId) throws Throwable {
		Marshalable data = createReferenceRequest(objectId);
		return invokeRequest(data).getResult();
	}

	public Object invokeMethod(long objectId, Method method, Object[] args) throws Throwable {
		Marshalable data = createInvokeRequest(objectId, method, args);
		return invokeRequest(data).getResult();
	}
	
	/**
	 * Get the timeout value for the connection.
	 * While negative, the value is read from the socket timeout property.
	 */
	public long getTimeout()
	{
		// When SOCKET_TIMEOUT is absent, parseInt(null) throws and the timeout becomes 0. Because
		// 0 is cached, env is read at most once unless setTimeout stores a negative value again.
		if ( timeout < 0 )
		{
			try
			{
				//Get the value from the environment
				timeout = Integer.parseInt((String) env.get(SOCKET_TIMEOUT));
			}
			catch (Exception nfe)
			{
				//In the unlikely event of invalid value in the environment
				timeout = 0;
			}
		}
		return timeout;
	}
	
	public void setTimeout( long _timeout )
	{
		timeout = _timeout;
	}
}
