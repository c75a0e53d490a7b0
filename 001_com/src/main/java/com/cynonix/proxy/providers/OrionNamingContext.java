/*
 * Dynamic-proxy handler that forwards every call, by method name and parameter types, to the
 * wrapped naming Context through Helper.invoke, logging each method name.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;

public class OrionNamingContext implements InvocationHandler {

	Context context;
	Hashtable env;

	public OrionNamingContext(Context _context, Hashtable _env) {
		context = _context;
		env=_env;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
			Log.debug("[OrionNamingContext]: Method: "+method.getName());
			return Helper.invoke(context,method.getName(),method.getParameterTypes(),args);
	}
}
