/*
 * Remembers the JNDI environment each session uses to build an InitialContext and, before that
 * session's later calls on an EJB home or EJB object, logs in with it through
 * OrionNamingContextFactory. All other constructions and calls pass straight through by
 * reflection, and destroy forgets the environments of the listed sessions.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.IServerInvocationInterceptor;
import com.cynonix.proxy.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Orion server invocation interceptor.
 * For InitialContext construction we remember the JNDI environment of the session.
 * For EJB calls we take this environment and do login with authentication. 
 */
public class OrionInvocationInterceptor implements IServerInvocationInterceptor {
	/**
	 * Maps a session id, as a Long, to the raw environment argument; shared by every instance.
	 */
	static Hashtable envs = new Hashtable();

	public Object construct(long sessionId, Constructor constr, Object[] args) throws InvocationTargetException {
		Log.debug("[OrionInvocationInterceptor]: construct: " + constr.toString() + " sessionId=" + sessionId);
		// Only a one-argument InitialContext constructor is remembered; the argument is stored as
		// is and cast to Hashtable when read in invoke.
		if( InitialContext.class.isAssignableFrom(constr.getDeclaringClass()) && args.length == 1) {
            envs.put(new Long(sessionId), args[0]);
            try {
				Object res = constr.newInstance(args);
				return res;
            } catch (IllegalAccessException iae) {
				throw new InvocationTargetException(iae);
            } catch (InstantiationException ie) {
				throw new InvocationTargetException(ie);
			}
		} else {
            try {
				return constr.newInstance(args);
            } catch (IllegalAccessException iae) {
				throw new InvocationTargetException(iae);
            } catch (InstantiationException ie) {
				throw new InvocationTargetException(ie);
			}
		}
	}

	public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException {
		Log.debug("[OrionInvocationInterceptor]: invoke: " + method.toString() + " sessionId=" + sessionId);
		if (obj instanceof EJBHome || obj instanceof EJBObject) {
			Hashtable env = (Hashtable) envs.get(new Long(sessionId));
            // do login for Orion OC4J
			if (env != null)
				try {
					OrionNamingContextFactory.authenticate(env);
				} catch (NamingException ne) {
					throw new InvocationTargetException(ne);
				}
		}
		try {
			// An exception thrown by the target method already arrives as
			// InvocationTargetException and passes through unchanged.
			return method.invoke(obj, args);
		} catch (IllegalAccessException iae) {
			throw new InvocationTargetException(iae);
		}
	}

	public void destroy(Vector sessionIds, Object obj) throws InvocationTargetException {
		for(int i = 0; i < sessionIds.size(); i++) {
			Log.debug("[OrionInvocationInterceptor]: destroy: sessionId=" + ((Long)sessionIds.elementAt(i)).longValue());
			envs.remove(sessionIds.elementAt(i));
		}
	}
}
