/*
 * Declares two remote operations: read the server clock and echo bytes back.
 */
package com.cynonix.samples.interfaces;

import java.rmi.RemoteException;

public interface ITest {
	
	public long getServerTime() throws RemoteException;
	public byte[] echoBytes(byte[] toEcho) throws RemoteException;
	
}
