package com.cynonix.samples.ejb.test;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Basic EJB home interface.
 * To test JProxy usage as EJB <font color="red">home</font> interface proxy EJB.
 */
public interface ISessionHome extends EJBHome {

    /**
     * Creates a new session bean instance on the server and returns its remote interface, the
     * object later released with remove().
     */
    public ISession create() throws RemoteException, CreateException;
}
