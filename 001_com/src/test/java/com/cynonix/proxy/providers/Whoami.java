package com.cynonix.proxy.providers;

import com.evermind.server.ThreadState;

import java.security.AccessController;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import javax.security.auth.Subject;

/** Stands for an EJB home on the servlet's side; its calls report the JAAS subject or the Orion user. */
public class Whoami implements IWhoami {
    /**
     * Counts calls of both methods, so a test can tell a call reached the object.
     */
    public static int calls = 0;

    /** the principals of the JAAS subject the call runs as */
    public String principals() {
        calls++;
        // Subject.getSubject gives null when the call runs under no subject.
        Subject subject = Subject.getSubject(AccessController.getContext());
        // Copied into an ArrayList for its list form, e.g. "[CN=joe]".
        return subject == null ? "none" : new java.util.ArrayList(subject.getPrincipals()).toString();
    }

    /** the Orion user the call runs as */
    public String user() {
        calls++;
        return ThreadState.getCurrentState().getUser().getName();
    }

    /**
     * The EJBHome methods do nothing; the tests call only principals and user.
     */
    public void remove(Handle handle) {
    }

    public void remove(Object key) {
    }

    public EJBMetaData getEJBMetaData() {
        return null;
    }

    public HomeHandle getHomeHandle() {
        return null;
    }
}
