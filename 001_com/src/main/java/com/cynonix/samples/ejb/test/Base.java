/*
 * Gives a session bean empty life cycle callbacks and keeps the session context that the container
 * hands in through setSessionContext.
 */
package com.cynonix.samples.ejb.test;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The session bean life cycle that the container calls.
 */
public class Base implements SessionBean {

    protected SessionContext context;

    public void ejbCreate() {
    }

    public void setSessionContext(SessionContext _context) {
        context = _context;
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
