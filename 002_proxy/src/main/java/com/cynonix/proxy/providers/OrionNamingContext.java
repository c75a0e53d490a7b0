package com.cynonix.proxy.providers;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.StubHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;

/**
 * Orion naming context.
 * <br> Special invocation handler for Orion OC4J.
 * Calls are delegated to the wrapped naming context.
 */
public class OrionNamingContext implements InvocationHandler {

	Context context;
	Hashtable env;

	public OrionNamingContext(Context context, Hashtable env) {
		this.context = context;
		this.env = env;
	}

	/**
	 * Each call is forwarded by name and parameter types to the wrapped context. The proxy's
	 * interface methods must therefore exist on the context's class.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Log.debug("[OrionNamingContext]: Method: " + method.getName());
		
		return StubHelper.invoke(context, method.getName(), method.getParameterTypes(), args);
	}

}
