/*
 * Server-side test implementation: getServerTime logs and returns the server's current millisecond
 * clock, and echoBytes returns the received array unchanged, rejecting null with a
 * RemoteException.
 */
package com.cynonix.samples.ejb.test;

import com.cynonix.samples.interfaces.ITest;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * Basic test example.
 */
public class Test extends Base implements ITest {

    /**
     * Returns server time.
     */
    public long getServerTime() throws java.rmi.RemoteException {
        long t = System.currentTimeMillis();
        System.out.println(new Date(t));

        return t;
    }

    /**
     * Echoes bytes.
     */
    public byte[] echoBytes(byte buf[]) throws java.rmi.RemoteException {
        if (buf == null) throw new java.rmi.RemoteException("RemoteException test: wrong parameter: null");
        return buf;
    }
}
