package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.TunnelInvocationHandler;

import java.io.File;

/**
 * StubgenInvocator it same as Proxy in addition to StugGenerator.
 */
public class StubgenInvocator
	extends Invocator
{
	// where are stored generated stubs
	String proxyDir = (String)Tunnel.env.get("com.cynonix.proxy.stubgen.class.path");

	/**
	 * Used to generate and load stub classes on demand from proxyDir.
	 */
	protected TunnelClassLoader tunnelClassLoader;

	/**
	 * constructor
	 */
	public StubgenInvocator(Tunnel tunnel)
	{
		super(tunnel);
		// define storage dir for generated stubs/classes
		if (proxyDir == null) 
			proxyDir = ""+File.separatorChar+"stubs";
		
		tunnelClassLoader = new TunnelClassLoader(proxyDir);
	}

	/**
	 * Create an instance of the stub class for the handler's interfaces.
	 */
	public Object newProxy(TunnelInvocationHandler baseHandler, boolean isDynamicProxy)
		throws TunnelException
	{

		// The stub name is derived from the handler's interface names, which must match the name
		// StubGen would give them.
		String proxyClassName = Common.getStubClassName(baseHandler.getInterfaceNames());

		Object proxy = null;
		try {
				// create object of stub
			proxy = Helper.construct(tunnelClassLoader.loadClass(proxyClassName), 
				new Class[]{TunnelInvocationHandler.class}, 
				new Object[]{baseHandler});

				
		}
		catch(Throwable e){
			// Any failure, including a missing stub class, is reported only by its message.
			throw new TunnelException(e.getMessage());
		}
		
		return proxy;
	}

	/**
	 * create tunnel for serve stub-proxy on server side.
	 */
	public Tunnel createTunnel(){
		return Tunnel.createTunnel(tunnel.getServerUrl()); 
	}
}
