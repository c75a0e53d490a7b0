package com.cynonix.proxy.servlet;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * This class provides a URLStreamHandlerFactory for TunnelHttpHandler.
 *
 */
public class TunnelURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	/**
	 * The timeout value sent to the TunnelHttpHandler when constructed.
	 */
	int fiTimeoutVal = -1;
	
	/**
	 * @param timeout the timeout value to be passed on to TunnelHttpHandler
	 */
	public TunnelURLStreamHandlerFactory(int timeout)
	{
		fiTimeoutVal = timeout;
	}

	/**
	 * Create a TunnelHttpHandler object for use in fetching HTTP resources.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		// Every call returns a new handler with the same timeout, whatever the protocol.
		return new TunnelHttpHandler(fiTimeoutVal);
	}
}
