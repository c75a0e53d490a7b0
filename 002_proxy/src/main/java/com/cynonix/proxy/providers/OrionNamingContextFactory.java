/*
 * Supplies JNDI contexts for an Orion application server and binds authenticated users to the
 * server's per-thread state. getInitialContext points the environment at the Orion
 * application-client factory and records that environment in a static table, and getObjectInstance
 * uses it to resolve a Reference's URL address. authenticate(Hashtable) checks the principal and
 * credentials against the server's user manager. add and authenticate(Long) let the user held by
 * one thread's state be copied onto a later thread by session id.
 */
package com.cynonix.proxy.providers;

import com.evermind.security.User;
import com.evermind.security.UserManager;
import com.evermind.server.ContextContainer;
import com.evermind.server.ThreadState;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.StubHelper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

public class OrionNamingContextFactory implements InitialContextFactory, ObjectFactory {

    /**
     * Environments passed to getInitialContext, keyed by the table's hash code, so equal tables
     * share one entry and the later one replaces the earlier.
     */
    static Hashtable envs = new Hashtable();
    Hashtable env = null;

    public Context getInitialContext(Hashtable _env) throws NamingException {

        env = _env;

        // Changes the caller's table in place, so this factory setting is carried both into the
        // new InitialContext and into envs.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.evermind.server.ApplicationClientInitialContextFactory");

        Context ctx = new InitialContext(env);

        envs.put(new Integer(env.hashCode()), env);

        return ctx;
    }

    public static void authenticate(Hashtable _env) throws NamingException {

        String password = (String) _env.get(Context.SECURITY_CREDENTIALS);
        String principal = (String) _env.get(Context.SECURITY_PRINCIPAL);

        ThreadState ts = ThreadState.getCurrentState();
        ContextContainer cc = ts.contextContainer;
        UserManager um = null;
        User u = null;

        // Three reflective call chains on the context container are tried in turn. Each chain that
        // returns without throwing replaces um, and a chain that throws leaves um as it was, so
        // the last successful chain wins.
        try {
            Object o = StubHelper.invoke(cc, "_cf", null, new Object[] {});
            um = (UserManager) StubHelper.invoke(o, "_kob", null, new Object[] {});
        }
        catch (Throwable _t) {
            // ignore
        }

        try {
            Object o = StubHelper.invoke(cc, "_cd", null, new Object[] {});
            um = (UserManager) StubHelper.invoke(o, "_jrb", null, new Object[] {});
        }
        catch (Throwable _t) {
            // ignore
        }

        try {
            Object o = StubHelper.invoke(cc, "_au", null, new Object[] {});
            um = (UserManager) StubHelper.invoke(o, "_oj", null, new Object[] {});
        }
        catch (Throwable _t) {
            // ignore
        }

        if (um == null) {
            throw new NamingException("Current Orion server version not supported.");
        }

        u = um.getUser (principal);
    
        if (u == null) {
            throw new NamingException ("Authentication Error. User <" + principal + "> not found. ");
        } 

        if (!u.authenticate (password)) {
            throw new NamingException ("Authentication Error. Password for User <" + principal + "> is wrong. ");
        }

        // Binds the user to the current thread's state only; other threads are not changed.
        ts.user = u;

        Log.debug("[OrionNamingContextFactory]: User: <" + ts.getUser().getName() + "> authenticated.");
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable _env) throws Exception {

        Context ctx = getInitialContext(_env);

        Reference ref = (Reference) obj;

        // The Reference must hold an address of type URL whose content is a String name; without
        // it, ref.get returns null and the call fails with a NullPointerException.
        Object result = ctx.lookup((String)ref.get("URL").getContent());

        return result;
    }

    /**
     * Per session id: the ThreadState of the thread that called add, and the environment it
     * supplied.
     */
    static Hashtable users = new Hashtable();
    static Hashtable userEnvs = new Hashtable();

    public static void add (Long sessionId, Object _env) {
        userEnvs.put (sessionId, _env);

        ThreadState ts = ThreadState.getCurrentState();
        users.put (sessionId, ts);
    }

    public static void authenticate (Long sessionId) throws NamingException {

        Hashtable _env = (Hashtable) userEnvs.get (sessionId);
        // Sessions never registered through add are skipped without error.
        if (_env == null) return;

        ThreadState ts = (ThreadState) users.get (sessionId);
        User u = ts.user;
        
        // The user is read now, not at add time, so a user set on the registering thread after add
        // is still picked up; if there is none, the current thread is left unchanged.
        if (u == null) return;

        ThreadState _ts = ThreadState.getCurrentState();
        _ts.user = u;

        Log.debug("[OrionNamingContextFactory]: User: <" + _ts.getUser().getName() + "> authenticated.");
    }

    public static void remove (Long sessionId) {

    }
}
