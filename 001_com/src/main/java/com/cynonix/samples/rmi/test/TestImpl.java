/*
 * Remote object that implements both operations; it is exported by the UnicastRemoteObject
 * superclass constructor, which the empty constructor invokes.
 */
package com.cynonix.samples.rmi.test;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

public class TestImpl extends UnicastRemoteObject implements TestRmi {
	
	public TestImpl() throws RemoteException {}
	
	public long getServerTime() throws RemoteException {
		// The server logs the same timestamp it returns.
		long now = System.currentTimeMillis();
		System.out.println(new Date(now));
		return now;
	}
	
	public byte[] echoBytes(byte[] toEcho) throws RemoteException {
		return toEcho;
	}
	
}
