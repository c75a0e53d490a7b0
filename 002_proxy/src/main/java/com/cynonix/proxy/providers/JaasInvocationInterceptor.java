/*
 * Logs a client session in through JAAS when it builds a JNDI InitialContext from an environment
 * table, then runs that session's later calls as the logged-in Subject before passing them to a
 * DefaultServerInvocationInterceptor. Each call is packed into an InvokeData and placed in the
 * shared data field, guarded by the sync flag: doSync waits until the flag is false, then claims
 * it. run releases the flag while the delegate works and claims it again with the same InvokeData,
 * so the caller reads the result or exception back from data. Logins are kept per session id in
 * the static logins map and dropped on destroy.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.DefaultServerInvocationInterceptor;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.IServerInvocationInterceptor;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.StubHelper;
import com.cynonix.proxy.Tunnel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * JAAS invocation interceptor.
 * <br> For each specific JNDI properties we call authentication.
 * <br> For WLS we run the invocation as the JAAS Subject
 * via Security.runAs()
 * <br> For JBoss we explictly set subject, principal and credentials
 * via SecurityAssociation class and then use Subject.doAs()
 */
public class JaasInvocationInterceptor implements IServerInvocationInterceptor, PrivilegedAction, CallbackHandler {
	static final int UNKNOWN = 0, JBOSS = 1, WEBLOGIC = 2;
	private static int APP_SERVER = UNKNOWN;
	public static String jaasConfigurationName = null;
	static final int CONSTRUCT = 1, INVOKE = 2, DESTROY = 3;
	/**
	 * True while a call owns the data field; doSync reads it under this object's monitor.
	 */
	private volatile Boolean sync = new Boolean(false);
	boolean stop = false;
	boolean available = true;
	IServerInvocationInterceptor interceptor = new DefaultServerInvocationInterceptor();

	/**
	 * Maps a session id, as a Long, to its LoginData; shared by every instance.
	 */
	static HashMap	logins = null;
	LoginData loginData = null;
	InvokeData data = null;

	// detect AS type to be able to use SecurityAssociation for JBoss
	static {
		// A missing or empty configuration name in Tunnel.env falls back to "other".
		jaasConfigurationName = (String)Tunnel.env.get("com.cynonix.proxy.jaas.configuration.name");
		if( jaasConfigurationName==null || jaasConfigurationName.length() == 0 )
			jaasConfigurationName = "other";

		try {
			Class.forName("weblogic.security.Security");
			JaasInvocationInterceptor.APP_SERVER = WEBLOGIC;
			Log.info("[JaasInvocationInterceptor]: WLS environment.");
		} catch(Throwable t) {}
		// JBoss is probed after WebLogic, so when both classes load, JBOSS wins; a failed lookup
		// keeps the earlier value.
		try {
			Class.forName("org.jboss.security.SecurityAssociation");
			JaasInvocationInterceptor.APP_SERVER = JBOSS;
			Log.info("[JaasInvocationInterceptor]: JBoss environment.");
		} catch(Throwable t) {}

		logins = new HashMap();
	}

	/**
	 * Login data.
	 * <br> The class keeps info about logged or logging client.
	 */
	public class LoginData {
		public LoginContext loginContext;
		public Hashtable env;
		public long sessionId;
		public AccessControlContext securityContext;

		public LoginData(long sessionId, Hashtable env, LoginContext loginContext, AccessControlContext securityContext) {
			this.sessionId = sessionId;
			this.env = env;
			this.loginContext = loginContext;
			this.securityContext = securityContext;
		}
	}
	/**
	 * One pending call: command, target and arguments, plus the slots run fills with the result or
	 * exception; sessionIds is set only for DESTROY.
	 */
	class InvokeData {
		int command;
		long sessionId;
		Object object;
		Method method;
		Object[] arguments;
		InvokeData(int command, long sessionId, Object obj, Method method, Constructor constr, Object[] args) {
			this.command = command;
			this.sessionId = sessionId;
			this.object = obj;
			this.method = method;
			this.arguments = args;
			this.constructor = constr;
		}
		Constructor constructor = null;
		Object result = null;
		InvocationTargetException exception = null;
		Vector sessionIds = null;
	}

	/**
	 * Yields and retries until no call owns data, then stores invokeData and marks it owned. It
	 * returns with sync true, so the caller must set it back to false.
	 */
	void doSync(InvokeData invokeData) {
		while(true) {
			synchronized(this) {
				if(sync == false) {
					data = invokeData;
					sync = new Boolean(true);
					break;
				}
			}
			Thread.yield();			
		}	
	}
	public Object construct(long sessionId, Constructor constr, Object[] args) throws InvocationTargetException {
		doSync(new InvokeData(CONSTRUCT, sessionId, null, null, constr, args));
		// Only an InitialContext constructor with exactly one non-null Hashtable argument triggers
		// a login; other constructions run without one.
		if( InitialContext.class.isAssignableFrom(data.constructor.getDeclaringClass()) ) {
			if (data.arguments.length == 1) {
				Hashtable env = (Hashtable)data.arguments[0];
            	if(env!=null) {
					// this is InitialContext for authentication
					authenticate(env);
            	}
			}
		} 
		// Construction is not wrapped in a Subject. run releases and reclaims the slot, so data
		// here again refers to this call's InvokeData.
		run();
		InvokeData d = data;
		sync = new Boolean(false);
		if (d.exception != null) throw d.exception;
		return d.result;
	}

	public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException {
		doSync(new InvokeData(INVOKE, sessionId, obj, method, null, args));
		sync = new Boolean(true);
		// perform picks the server-specific way to run as the session's Subject; each path that
		// runs the call goes through run, which fills data with the outcome.
		perform();
		InvokeData d = data;
		sync = new Boolean(false);
		if (d.exception != null) throw d.exception;
		return d.result;
	}

	public void destroy(Vector sessionIds, Object obj) throws InvocationTargetException {
		if (obj != null) {
			doSync(new InvokeData(DESTROY, 0, obj, null, null, null));
			// The list is attached after doSync so run can pass it to the delegate's destroy.
			data.sessionIds = sessionIds;
			sync = new Boolean(true);
			run();
			sync = new Boolean(false);
		}
		// Login entries are dropped for every listed session even when obj is null and the
		// delegate is not called.
		for(int i = 0; i < sessionIds.size(); i++)
			logins.remove(sessionIds.elementAt(i));
	}

/**
 * Authenticate Client request.
 * <br> Here we create a LoginContext object and proceed
 * with authentication via JAAS. The callback takes
 * principal and credentials from the JNDI properties.
 *
 * @param env - JNDI properties
 */
	private void authenticate(Hashtable env) throws InvocationTargetException
	{
		try {
			// This object is the callback handler, so handle reads the name and password from
			// loginData.env during login; that is why loginData must be set before login is
			// called.
			LoginContext loginContext = new LoginContext(JaasInvocationInterceptor.jaasConfigurationName, this);
			loginData = new LoginData(data.sessionId, env, loginContext, null);
			logins.put(new Long(data.sessionId), loginData);
			loginContext.login();
			loginData.securityContext = AccessController.getContext();
		} catch (LoginException le) {
			// a failed login leaves no entry, and the call's sync is released
			logins.remove(new Long(data.sessionId));
			loginData = null;
			sync = new Boolean(false);
			throw new InvocationTargetException(le);
		}
	}

/**
 * Perform final invocation at AS. We use AS specific
 * support if available to run the invocation as the
 * authenticated Subject.
 */
	public void perform() throws InvocationTargetException
	{
		// Keeps the cached loginData when it belongs to this session, otherwise looks it up by
		// session id.
		if(null == loginData || loginData.sessionId != data.sessionId)
			loginData = (LoginData) logins.get(new Long(data.sessionId));

		// Sessions with no login entry, or whose entry has no environment, run directly without a
		// Subject.
		if(null != loginData && loginData.env != null) {
			if(loginData.loginContext != null) {
				// WebLogic: Security.runAs is called by reflection with the Subject and this, so
				// run executes as that Subject; failures are only logged at debug level.
				if(APP_SERVER == WEBLOGIC) {
					try {
						StubHelper.invoke("weblogic.security.Security", "runAs",
								new Class[] {
									Subject.class, 
									PrivilegedAction.class 
								},
								new Object[] {
									loginData.loginContext.getSubject(), this
								});
					} catch (Throwable t) {
						Log.debug(Helper.getStackTrace(t));
					}
				} else {
					// JBoss: the Subject, its first principal and the plain credential string are
					// set on SecurityAssociation before the doAs below; any failure there is
					// printed and doAs still runs.
					if(APP_SERVER == JBOSS) {
						// set subject, principal and credential via SecurityAssociation
						try {
							Subject subject = loginData.loginContext.getSubject();
							Principal[] principals = (Principal[])subject.getPrincipals().toArray(new Principal[0]);
							String credential = (String) loginData.env.get("java.naming.security.credentials");

							StubHelper.invoke("org.jboss.security.SecurityAssociation", "setSubject",
									new Class[] { Subject.class },
									new Object[] { subject } );
							StubHelper.invoke("org.jboss.security.SecurityAssociation", "setPrincipal",
									new Class[] { Principal.class },
									new Object[] { principals[0] } );
							StubHelper.invoke("org.jboss.security.SecurityAssociation", "setCredential",
									new Class[] { Object.class },
									new Object[] { credential } );

						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					try {
						Subject.doAs(loginData.loginContext.getSubject(), this);
					} catch (AccessControlException ace) {
						ace.printStackTrace();
					}
				}
			}
		} else
			run();
	}

/**
 * Run command on local server.
 */
	public Object run() {
		// Kept in a local because sync is released below and another thread may replace data while
		// the delegate runs.
		InvokeData d = data;
    	if(null == loginData || loginData.sessionId != d.sessionId)
    		loginData = (LoginData) logins.get(new Long(data.sessionId));
		String principals = "";
		if(null != loginData && loginData.loginContext != null) {
			principals += loginData.loginContext.getSubject().getPrincipals();
		}
		// Releasing here lets another call claim the slot during the delegate call.
		sync = new Boolean(false);

		try {
			switch(d.command) {
			case CONSTRUCT: 
				Log.debug("[JaasInvocationInterceptor]: construct: " + d.constructor.toString() + " sessionId: " + d.sessionId + " principals: " + principals);
				d.result = interceptor.construct(d.sessionId, d.constructor, d.arguments);
				break;
			case INVOKE: 
				Log.debug("[JaasInvocationInterceptor]: invoke: " + d.method.toString() + " sessionId: " + d.sessionId + " principals: " + principals);
				d.result = interceptor.invoke(d.sessionId, d.object, d.method, d.arguments);
				break;
			case DESTROY:
				interceptor.destroy(d.sessionIds, d.object);
				break;
			}
		} catch (InvocationTargetException ite) {
			d.exception = ite;
		} catch (Exception e) {
			d.exception = new InvocationTargetException(e);
		} finally {
			// Reclaims the slot with this call's InvokeData, so on return data is d again; the
			// caller then reads it and releases the flag.
			doSync(d);
		}

		// The outcome travels in d.result or d.exception, not in the return value.
		return null;
	}

	/**
	 * Fills NameCallback and PasswordCallback from the JNDI principal and credentials entries of
	 * loginData.env; a missing key leaves that callback unset, and other callback types are
	 * ignored.
	 */
	public void handle(Callback[] callbacks) {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof PasswordCallback) {
				if(loginData.env.containsKey("java.naming.security.credentials")) {
					String password = (String) loginData.env.get("java.naming.security.credentials");
					((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
				}
            } else if(callbacks[i] instanceof NameCallback) {
				if(loginData.env.containsKey("java.naming.security.principal")) {
					String name = (String) loginData.env.get("java.naming.security.principal");
					((NameCallback)callbacks[i]).setName(name); 
				}
			}
        }		
	}
}
