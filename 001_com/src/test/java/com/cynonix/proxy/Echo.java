package com.cynonix.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** An RMI object the tests bind in a registry on the server's side. */
public interface Echo extends Remote {
    String echo(String text) throws RemoteException;

    /**
     * The echo returns its argument, so a lookup's round trip can be checked by equality.
     */
    class Impl implements Echo {
        public String echo(String text) {
            return text;
        }
    }
}
