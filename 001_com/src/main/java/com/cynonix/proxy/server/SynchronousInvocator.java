/*
 * Builds client-side proxies for tunnelizable interfaces, either from generated stub classes or as
 * java.lang.reflect dynamic proxies, both wrapping a TunnelInvocationHandler. The constructor
 * creates a stub class loader rooted at a configured or default directory, and both kinds of proxy
 * are defined through that loader. newProxy passes straight to newDirectProxy, which picks the
 * kind by its flag. Stub class names are derived from the handler's interface names.
 */
package com.cynonix.proxy.server;

import com.cynonix.proxy.DynamicProxyInvocationHandler;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.Tunnelizable;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * \dddd{com.cynonix.J} This class invokes methods of tunnelizable interface.<br>
 * 
 */


public class SynchronousInvocator extends Invocator {

  /**
   * \d get class loader
   * @return Class loader object.
   */
  public ClassLoader getClassLoader() {
		return classLoader;
	}

  /**
   * create invocator 
   */
	public SynchronousInvocator(Tunnel _tunnel) throws Throwable {

		super(_tunnel);

		// Stub directory from the tunnel environment; when absent it defaults to the separator
		// plus "stubs", for example "/stubs" on Unix.
		String stubDir = (String) Tunnel.env.get("com.cynonix.proxy.stubgen.class.path");

		if (stubDir == null) {
			stubDir = "" + File.separatorChar + STUB_PACKAGE;
		}
	
    // the stub class loader is loaded reflectively
    classLoader = (ClassLoader) Helper.construct(
       Class.forName("com.cynonix.proxy.stubgen.TunnelClassLoader"), 
					new Class[]{ String.class },
					new Object[]{stubDir});

	}

  /**
   * Turns dots into "$" and joins the names with "_$_"; for {"a.B", "c.D"} the result is
   * "stubs.a$B_$_c$D_stub", so the interface order changes the class name.
   */
  private static String getStubClassName(String[] proxyClassInterface) {
    
		String proxyClassName = "";

		for (int i = 0; i < proxyClassInterface.length; i++) {

			proxyClassName = proxyClassName + ((i > 0) ? "_$_" : "") + (proxyClassInterface[i]).replace('.', '$');
		}

    proxyClassName = STUB_PACKAGE + "." + proxyClassName + STUB_POSTFIX;
      
    return proxyClassName;
  }
  
  /**
   * \d create bytecode proxy
   */
  public Object newBytecodeProxy(TunnelInvocationHandler baseHandler) throws TunnelException {
		Object proxy = null;
    String proxyClassName = getStubClassName(baseHandler.getInterfaceNames());

    Class proxyClass = null;
		try {
			
			// The stub class must be loadable from the stub loader under the derived name, and it
			// is built through a one-argument constructor taking the handler.
			proxyClass = getClassLoader().loadClass( proxyClassName );
			proxy = Helper.construct(
              proxyClass, 
							new Class[] { 	TunnelInvocationHandler.class	},
							new Object[] { baseHandler	});	
		} catch( Throwable t) { 
			t.printStackTrace();
			Log.error(Helper.getStackTrace(t));
			// Any loading or construction failure is printed, logged and rethrown as a
			// TunnelException that carries only the message.
			throw new TunnelException( t.getMessage() );
		}

    return proxy;
  }


  /**
   * \d create dinamic proxy 
   */
  public Object newDynamicProxy(TunnelInvocationHandler baseHandler) throws TunnelException {
		Proxy proxy = null;
		DynamicProxyInvocationHandler handler = new DynamicProxyInvocationHandler(baseHandler);
			try {
				// prepare data
				String[] proxyInterface = baseHandler.getInterfaceNames();
				// One extra slot, so a proxy for n interfaces implements n+1, with the remote
				// interfaces from slot 1 on.
				Class[] proxyInterfaceClasses = new Class[proxyInterface.length+1];
			
				// give ability to cast to Tunnelizable
				proxyInterfaceClasses[0] = Tunnelizable.class;
			
				for (int i = 0; i < proxyInterface.length; i++) {
					// Interfaces are resolved with Class.forName, while the proxy class is defined
					// in the stub loader, which Proxy.getProxyClass requires to see each of them.
					proxyInterfaceClasses[i+1] = Class.forName(proxyInterface[i]);
				}

        // first get the proxy class for the interfaces
				Class proxyClass = Proxy.getProxyClass( getClassLoader(), proxyInterfaceClasses );

				// create and initializes an instance of it
				proxy = (Proxy) Helper.construct( 
						proxyClass, 
						new Class[] { InvocationHandler.class },
						new Object[] { handler });
			} catch( Throwable e) {
				throw new TunnelException(e.getMessage());
			}
	  return proxy;
  }


  /**
   * \d Create bytecode or dynamic proxy.
   */
  public Object newProxy(TunnelInvocationHandler baseHandler, boolean useDynamicProxy) throws TunnelException {
  
		return newDirectProxy(baseHandler, useDynamicProxy);
  }

	/**
	 *  Return new tunnel.
	 */
	public Tunnel createTunnel() {
		// A fresh tunnel to the same server URL as the tunnel this invocator was built with.
		return Tunnel.createTunnel(tunnel.getServerUrl());
	}
	
	/** 
	 *  In case of direct proxy we use invocation handler 
	 */
	public Object newDirectProxy(TunnelInvocationHandler baseHandler, boolean useDynamicProxy) throws TunnelException {
			
		Object proxy = null;

		if (useDynamicProxy) {

      proxy = newDynamicProxy(baseHandler);

		} else {

      proxy = newBytecodeProxy(baseHandler);
    }

		return proxy;
	}

  //////////////////////////////////////////////////////////////////////
  /*   private members                                                */
  //////////////////////////////////////////////////////////////////////
	private ClassLoader classLoader;
	private final static String STUB_POSTFIX = "_stub"; 
	private final static String STUB_PACKAGE = "stubs";
}
