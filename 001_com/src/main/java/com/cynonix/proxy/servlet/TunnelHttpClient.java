package com.cynonix.proxy.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

import sun.net.www.http.HttpClient;

/**
 * A class that extends sun.net.www.http.HttpClient to add support for read and connection
 * timeouts on the socket.
 *
 * The class allows for a timeout to apply on both idle socket connections (the read timeout)
 * and for long-lived sockets doing IO. The connection timeout creates an exception.
 *
 * This class is designed to be used with the TunnelHttpHandler class
 *
 */
public class TunnelHttpClient extends sun.net.www.http.HttpClient
{
	/**
	 * Create a new HTTP Client object for the given host/port. The url
	 * is parsed here.
	 *
	 * @param proxyHost the proxy host designator (if any) - can be null
	 * @param proxyPort the port the proxy is listening to (if any) - -1 implies none
	 */
	public TunnelHttpClient(URL url, String proxyHost, int proxyPort) throws IOException
	{
		super(url, proxyHost, proxyPort);
	}

	/**
	 * Create a new HTTP Client object for the given host/port. The url
	 * is parsed here.
	 *
	 */
	public TunnelHttpClient(URL url) throws IOException
	{
		super(url, null, -1);
	}

	/**
	 * Sets the timeout value on the underlying socket.
	 *
	 * @param timeout the timeout in milliseconds
	 */
	public void SetTimeout(int timeout) throws SocketException
	{
		// SO_TIMEOUT makes blocking reads on the socket fail once the limit is reached. The value
		// is also stored for the idle check in closeServer.
		serverSocket.setSoTimeout(timeout);
		this.timeout = timeout;
	}

	/**
	 * Returns a cached TunnelHttpClient for the URL, or a new one if none is cached.
	 *
	 */
	public static TunnelHttpClient GetNew(URL url) throws IOException
	{
		// When the entry is reused, its url is pointed at the requested URL.
		TunnelHttpClient ret = (TunnelHttpClient)kac.get(url);
		if (ret == null)
		{
			ret = new TunnelHttpClient(url);
		}
		else
		{
			ret.url = url;
		}

		return ret;
	}

	/**
	 * Close the underlying socket.
	 */
	public void Close() throws IOException
	{
		serverSocket.close();
	}

	/**
	 * Returns the underlying socket object.
	 */
	public Socket GetSocket()
	{
		return serverSocket;
	}

    	/**
	 * timeout in milliseconds. 0 => no timeout.
	 */
	int timeout = -1;

	/**
	 * Closes the server connection and throws a timeout error if the
	 * open input stream has not been read within the timeout.
	 */
	public void closeServer()
	{
		// The socket is closed before the check, so it is closed even when the timeout exception
		// is thrown.
		super.closeServer();
		
		// The check applies only for timeout > 0, so both the default -1 and 0 disable it.
		if (!in.isClosed && timeout > 0)
		{
			// if necessary, check for timeout of input stream
			if (System.currentTimeMillis() > in.lastReadTime + timeout)
			{
				// timed out, throw an exception
				throw new RuntimeException("timeout");
			}
		}
	}

	// This is a delegating method attached to the internal implementation of TunnelHttpClient
	public OutputStream getOutputStream()
	{
		// Re-arms the idle check for the new request.
		in.isClosed = false;
		return super.getOutputStream();
	}

	// This is a delegating method attached to the internal implementation of TunnelHttpClient
	public synchronized InputStream getInputStream()
	{
		in = new HelperInputStream(super.serverInput);
		return in;
	}

	/**
	 * The initial empty stream lets closeServer run before getInputStream has ever been called.
	 */
	HelperInputStream in = new HelperInputStream();
}
