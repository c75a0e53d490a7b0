/*
 * Creates client-side stub objects for tunnel interfaces and registers itself as the default
 * invocator. The constructor reads a codebase-to-directory mapping from the tunnel environment
 * into context2PathMap. getClassLoader uses that mapping to build and cache one loader per
 * codebase, and both proxy factories load or define their proxy classes through that loader.
 * newProxy chooses between a generated stub class named after the handler's interfaces and a
 * java.lang.reflect.Proxy wrapping a DynamicProxyInvocationHandler. Failures other than
 * TunnelException are logged with their stack trace and rethrown as TunnelException.
 */
package com.cynonix.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Properties;

public class SynchronousInvocator extends Invocator {
	public static Properties context2PathMap = new Properties();
	private static final String STUB_POSTFIX = "_stub";
	private static final String STUB_PACKAGE = "stubs";

	public SynchronousInvocator(Tunnel tunnel) throws Throwable {
		super(tunnel);
		// Registers this instance under the default session id, and as the invocator that
		// TunnelService uses.
		invocators.put(new Long(Tunnel.defaultSessionId), this);
		TunnelService.invocator = this;

		String s = (String) Tunnel.env.get("com.cynonix.proxy.stubgen.codebase.path.mapping");
		// The mapping string is split with ',' between entries and '>' between codebase and
		// directory.
		context2PathMap = Helper.parseKeyValues(s, ",", ">");
	}

	public ClassLoader getClassLoader(String codebase) {
		// A null codebase shares the cache entry of the empty string.
		if (codebase == null)
			codebase = "";
		ClassLoader loader = (ClassLoader) getClassLoaders().get(codebase);
		if (loader == null) {
			String proxyDir = context2PathMap.getProperty(codebase);
			// Unmapped codebases fall back to the "/stubs" directory.
			if (proxyDir == null)
				proxyDir = "/" + STUB_PACKAGE;
			try {
				loader = (ClassLoader) StubHelper.construct(
					Class.forName("com.cynonix.proxy.stubgen.TunnelClassLoader"),
						new Class[] { String.class },
						new Object[] { proxyDir });
			} catch (Throwable t) {
				// If TunnelClassLoader cannot be loaded or built, this class's own loader is used.
				// That fallback is cached as well, so later calls for the same codebase do not
				// retry.
				loader = getClass().getClassLoader();
			}
			addClassLoader(codebase, loader);
		}
		return loader;
	}

	// Builds "stubs.<iface1>_$_<iface2>..._stub" with package dots replaced by '$'
	private static String getStubClassName(String[] names) {
		String name = "";
		for (int i = 0; i < names.length; i++) {
			name = name
				+ (i > 0 ? "_$_" : "")
				+ names[i].replace('.', '$');
		}
		// For example, {"a.B", "c.D"} gives "stubs.a$B_$_c$D_stub", and an empty array gives
		// "stubs._stub".
		return STUB_PACKAGE + "." + name + STUB_POSTFIX;
	}

	public Object newBytecodeProxy(TunnelInvocationHandler baseHandler, String codebase)
		throws TunnelException {
		Object proxy = null;
		String proxyClassName = getStubClassName(baseHandler.getInterfaceNames());
		try {
			// The class name depends only on the interface names and their order. The stub class
			// must offer a constructor taking one Object, which receives the handler.
			Class proxyClass = getClassLoader(codebase).loadClass(proxyClassName);
			proxy = StubHelper.construct(
				proxyClass,
				new Class[] { Object.class },
				new Object[] { baseHandler });
		} catch (TunnelException e) {
			// Rethrown unchanged so that a TunnelException is not wrapped a second time.
			throw e;
		} catch (Throwable t) {
			String s =
				"[SynchronousInvocator, newBytecodeProxy, server, cannot create bytecode stub]: \r\n"
					+ Helper.getStackTrace(t);
			Log.error(s);
			throw new TunnelException(s);
		}
		return proxy;
	}

	public Object newDynamicProxy(TunnelInvocationHandler baseHandler, String codebase)
		throws TunnelException {
		Proxy proxy = null;
		try {
			Object proxyHandler =
				StubHelper.construct(
					"com.cynonix.proxy.DynamicProxyInvocationHandler",
					new Class[] { Object.class },
					new Object[] { baseHandler });
			String[] names = baseHandler.getInterfaceNames();
			Class[] interfaceClasses = new Class[names.length + 1];
			// Slot 0 makes every dynamic proxy implement Tunnelizable besides the handler's
			// interfaces. Those interfaces are resolved by Class.forName, while the proxy class is
			// defined in the codebase loader.
			interfaceClasses[0] = Tunnelizable.class;
			for (int i = 0; i < names.length; i++)
				interfaceClasses[i + 1] = Class.forName(names[i]);

			Class proxyClass = (Class) StubHelper.invoke(
				"java.lang.reflect.Proxy",
				"getProxyClass",
				new Class[] {
					ClassLoader.class,
					Class[].class},
					new Object[] {
							getClassLoader(codebase),
						interfaceClasses });
			// Proxy classes expose a constructor taking an InvocationHandler, which receives the
			// wrapping handler built above.
			proxy = (Proxy) StubHelper.construct(
				proxyClass,
				new Class[] { InvocationHandler.class },
				new Object[] { proxyHandler });
		} catch (TunnelException e) {
			throw e;
		} catch (Throwable e) {
			String s =
				"[SynchronousInvocator, newDynamicProxy, server, cannot create dynamic stub]: \r\n"
					+ Helper.getStackTrace(e);
			Log.error(s);
			throw new TunnelException(s);
		}
		return proxy;
	}

	public Object newProxy(TunnelInvocationHandler handler, boolean isDynamicProxy, String codebase)
		throws TunnelException {
		return isDynamicProxy
			? newDynamicProxy(handler, codebase)
			: newBytecodeProxy(handler, codebase);
	}

	public Tunnel createTunnel() {
		// Opens a new tunnel to the same server URL as this invocator's tunnel.
		return Tunnel.createTunnel(tunnel.getServerUrl());
	}
}
