/*
 * Runs construct, invoke and destroy calls through a DefaultInvocationInterceptor, logging a
 * session in through JAAS when it constructs an InitialContext with an environment table. Each
 * public method claims the shared data slot with doSync, then calls run() either directly or, in
 * invoke, via perform(), which uses Subject.doAs when the session has both an environment and a
 * login. run() stores the result or exception in that InvokeData and reclaims the slot. The caller
 * reads it before setting sync back to false.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.DefaultInvocationInterceptor;
import com.cynonix.proxy.InvocationInterceptor;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Tunnel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class JaasInvocationInterceptor implements InvocationInterceptor, PrivilegedAction, CallbackHandler  {
	public static String jaasConfigurationName = null;

	static {
        // This name is given to every LoginContext; an empty value selects the "others" entry.
        jaasConfigurationName = (String) Tunnel.env.get("com.cynonix.proxy.jaas.configuration.name");
		if(jaasConfigurationName.length()==0) jaasConfigurationName="others"; 
	}

	static final int CONSTRUCT = 1;
	static final int INVOKE    = 2;
	static final int DESTROY   = 3;
	/**
	 * True while a call owns data; doSync spins on it, and each public method sets it to false
	 * after reading the result.
	 */
	private Boolean sync       = new Boolean(false);

	boolean stop = false;
	boolean available = true;
	InvocationInterceptor interceptor = new DefaultInvocationInterceptor();
	// shared by the instances that the invocator makes for each call
	static Hashtable envs = new Hashtable();
	static Hashtable logins = new Hashtable();
	InvokeData data = null;

	/**
	 * Yields until sync is false, then stores the call as data and marks the slot taken; run()
	 * calls it again with the finished data so that data stays in place for the caller.
	 */
	void doSync(InvokeData _data) {
		while(true) {
			synchronized(sync) {
				if(!sync.booleanValue()) {
					data = _data;
					sync = new Boolean(true);
					return;
				}
			}
			Thread.yield();
		}
	}

	public Object construct(long _sessionId, Constructor _constr, Object[] _args)
		throws InvocationTargetException {
		doSync(new InvokeData(CONSTRUCT,_sessionId,null,null,_constr,_args));
		// A null environment skips the login, and the constructor still runs.
		if(InitialContext.class.isAssignableFrom(data.constructor.getDeclaringClass()) && data.arguments.length == 1) {
			Hashtable env = (Hashtable)data.arguments[0];
			if(env!=null) {
				envs.put(new Long(data.sessionId),env);
				authenticate();
			}
		}
		run();

		InvokeData d = data;
		sync = new Boolean(false);
		if(d.exception!=null) throw d.exception;
		return d.result;
	}

	public Object invoke(long _sessionId, Object _obj, Method _method, Object[] _args)
		throws InvocationTargetException {
		doSync(new InvokeData(INVOKE,_sessionId,_obj,_method,null,_args));
		sync = new Boolean(true);
		perform();

		InvokeData d = data;
		sync = new Boolean(false);
		if(d.exception!=null) throw d.exception;
		return d.result;
	}

	public void destroy(Vector _sessionIds, Object _obj)
		throws InvocationTargetException {
		// the session that created the object logs out
		doSync(new InvokeData(DESTROY,((Long)_sessionIds.firstElement()).longValue(),_obj,null,null,null));
		data.sessionIds=_sessionIds;
		sync = new Boolean(true);
		run();

		// Each listed session loses its environment, so later calls for those ids run directly.
		for(int i=0;i<_sessionIds.size();i++) {
			Log.debug("[JaasInvocationInterceptor]: destroy: sessionId="+((Long)_sessionIds.elementAt(i)).longValue());
			envs.remove(_sessionIds.elementAt(i));
		}
		InvokeData d = data;
		sync = new Boolean(false);
		if(d.exception!=null) throw d.exception;
	}

	private void authenticate()
		throws InvocationTargetException {
		try {
			// This object is the CallbackHandler, so handle() answers from the environment stored
			// just before.
			LoginContext login = new LoginContext(jaasConfigurationName, this);
			login.login();
			// The login is kept so perform() can use its Subject and run() can log out on DESTROY.
			logins.put(new Long(data.sessionId),login);
		} catch (LoginException le) {
			// a failed login leaves the session's calls to run directly
			envs.remove(new Long(data.sessionId));
			throw new InvocationTargetException(le);
		}
	}

	public void perform()
		throws InvocationTargetException {
			Hashtable env = (Hashtable)envs.get(new Long(data.sessionId));
			if(env!=null) {
				// perform as the logged in subject
				LoginContext login = (LoginContext)logins.get(new Long(data.sessionId));
				if(login!=null) Subject.doAs(login.getSubject(),this);
			} else {
				// perform directly
				run();
			}
	}

	public Object run() {
		InvokeData d = data;
		String principals = "";
		LoginContext login = (LoginContext)logins.get(new Long(d.sessionId));
		if(login!=null) principals+=""+login.getSubject().getPrincipals();
		// Releasing the slot here and taking it back at the end lets doSync put the finished
		// InvokeData into data again.
		sync = new Boolean(false);
		try {
			switch(d.command) {
				case CONSTRUCT:
					Log.debug("[JaasInvocationInterceptor]: construct: "+d.constructor.toString()
						+" sessionId="+d.sessionId+" principals: "+principals);
					d.result = interceptor.construct(d.sessionId,d.constructor,d.arguments);
					break;
				case INVOKE:
					Log.debug("[JaasInvocationInterceptor]: invoke: "+d.method.toString()
						+" sessionId="+d.sessionId+" principals: "+principals);
					d.result = interceptor.invoke(d.sessionId,d.object,d.method,d.arguments);
					break;
				case DESTROY:
					interceptor.destroy(d.sessionIds,d.object);
					if(login!=null) login.logout();
					break;
			}
		} catch (InvocationTargetException ite) {
			// Exceptions are kept in d rather than thrown, so the caller rethrows them after
			// reading data; other exception types are wrapped.
			d.exception=ite;
		} catch (Exception e) {
			// unexpected
			d.exception=new InvocationTargetException(e);
		}
		doSync(d);
		return null;
	}

	/**
	 * Fills password callbacks from SECURITY_CREDENTIALS and name callbacks from
	 * SECURITY_PRINCIPAL of the session's environment; other callback types are skipped.
	 */
	public void handle(Callback[] cb) {
		Hashtable env = (Hashtable)envs.get(new Long(data.sessionId));
		for (int j = 0; j < cb.length; j++) {
			if (cb[j] instanceof PasswordCallback) {
				String password = (String) env.get(Context.SECURITY_CREDENTIALS);
				((PasswordCallback)cb[j]).setPassword(password.toCharArray());
			} else if (cb[j] instanceof NameCallback) {
				String name = (String) env.get(Context.SECURITY_PRINCIPAL);
				((NameCallback)cb[j]).setName(name);
			}
		}
	}

	/**
	 * Holds one call's command, target and arguments going in, and its result or exception coming
	 * back.
	 */
	class InvokeData {
		int command;
		long sessionId;
		Object object;
		Method method;
		Object[] arguments;
		InvokeData(int _command, long _sessionId, Object _obj, Method _method, Constructor _constr, Object[] _args) {
			command=_command;sessionId=_sessionId;object=_obj;method=_method;arguments=_args;constructor=_constr;
		}
		Constructor constructor = null;
		Object result = null;
		InvocationTargetException exception=null;
		Vector sessionIds = null;
	};

}
