/*
 * Builds Orion client naming contexts and authenticates users on the Orion server's current thread
 * state. authenticate(Hashtable) looks up the principal through the server's UserManager, checks
 * the password and installs the user on the thread. add and authenticate(Long) cache a session's
 * environment and thread state, so a later call can reuse the stored user while it still matches
 * the session's credentials; remove forgets the session.
 */
package com.cynonix.proxy.providers;

import com.evermind.security.User;
import com.evermind.security.UserManager;
import com.evermind.server.ContextContainer;
import com.evermind.server.ThreadState;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

public class OrionNamingContextFactory implements InitialContextFactory, ObjectFactory {
	static Hashtable envs = new Hashtable();
	Hashtable env = null;

	public OrionNamingContextFactory() {
	}

	public Context getInitialContext(Hashtable _env)
			throws NamingException {
		env=_env;
		// Overwrites the factory setting in the caller's own table, so the table keeps Orion's
		// application client factory afterwards.
		env.put(InitialContext.INITIAL_CONTEXT_FACTORY, "com.evermind.server.ApplicationClientInitialContextFactory");
		Context context = new InitialContext(env);
		// The key is the table's hash code, taken after the factory entry was added.
		envs.put(new Integer(env.hashCode()),env);

		return context;
	}

	static public void authenticate(Hashtable env)
		throws NamingException {
		String password = (String) env.get(Context.SECURITY_CREDENTIALS);
		String principal = (String) env.get(Context.SECURITY_PRINCIPAL);

		ThreadState threadState = ThreadState.getCurrentState();
		ContextContainer contextContainer = threadState.contextContainer;
		UserManager userManager=null;
		User user=null;

		// different Orion versions expose the user manager under different method names
		try {
			// Each attempt swallows any Throwable, and a later attempt that succeeds replaces the
			// manager found by an earlier one.
			Object obj = Helper.invoke(contextContainer,"_cf",null,new Object[0]);
			userManager = (UserManager)Helper.invoke(obj,"_kob",null,new Object[0]);
		} catch (Throwable t) {};
		try {
			Object obj = Helper.invoke(contextContainer,"_cd",null,new Object[0]);
			userManager = (UserManager)Helper.invoke(obj,"_jrb",null,new Object[0]);
		} catch (Throwable t) {};
		try {
			Object obj = Helper.invoke(contextContainer,"_au",null,new Object[0]);
			userManager = (UserManager)Helper.invoke(obj,"_oj",null,new Object[0]);
		} catch (Throwable t) {};
		if(userManager==null) throw new NamingException("Current Orion server version not supported.");
		user = userManager.getUser(principal);

		if(user==null) throw new NamingException("Authentication Error. User <"+principal+"> not found. ");
		if(!user.authenticate(password)) throw new NamingException("Authentication Error. Password for User <"+principal+"> is wrong. ");
		threadState.user = user;
		Log.debug("[OrionNamingContextFactory]: User: <"+threadState.getUser().getName()+"> authenticated.");
	}

	/**
	 * Treats obj as a Reference and looks up the string content of its "URL" address in a context
	 * built from environment.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		Context ctx = getInitialContext(environment);
        Reference ref = (Reference)obj;
		return ctx.lookup((String) ref.get("URL").getContent());
	}

	static Hashtable users = new Hashtable();
	static Hashtable userEnvs = new Hashtable();

	/**
	 * Must run on the caller's thread before authenticate(Long), which reads both tables; obj is
	 * later cast to Hashtable.
	 */
	static public void add (Long sessionId, Object obj) {
		userEnvs.put(sessionId,obj);

		// remember the caller's thread state
		ThreadState threadState = ThreadState.getCurrentState();
		users.put(sessionId,threadState);
	}

	static public void authenticate (Long sessionId)
			throws NamingException {
		Hashtable env = (Hashtable)userEnvs.get(sessionId);
		// Sessions never added, or whose saved state has no user, are left untouched.
		if(env==null) return;
		ThreadState savedState = (ThreadState)users.get(sessionId);
		User user = savedState.user;
		if(user==null) return;

		String password = (String) env.get(Context.SECURITY_CREDENTIALS);
		String principal = (String) env.get(Context.SECURITY_PRINCIPAL);
		// the saved thread may since have served another user: then the session's own credentials decide
		if(!user.getName().equals(principal) || !user.authenticate(password)) { authenticate(env); return; }

		// A match reuses the stored User object without another lookup.
		ThreadState threadState = ThreadState.getCurrentState();
		threadState.user = user;
        Log.debug("[OrionNamingContextFactory]: User: <"+threadState.getUser().getName()+"> authenticated.");
	}

	static public void remove(Long sessionId) {
		users.remove(sessionId);
		userEnvs.remove(sessionId);
	}

}
