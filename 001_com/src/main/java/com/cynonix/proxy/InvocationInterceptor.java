package com.cynonix.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 *  InvocationInterceptor.java
 *  
 *  This is the interface to intercept the code
 *  for registering on the JProxy server side.
 *  
 */

public interface InvocationInterceptor {
	
	/**
	 * sessionId identifies the calling session; failures come back as InvocationTargetException.
	 */
	public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException;

	public Object construct(long sessionId, Constructor constructor, Object[] args) throws InvocationTargetException;
	
	/**
	 * Unlike invoke and construct, this receives several session ids at once.
	 */
	public void destroy(Vector sessionIds, Object object) throws InvocationTargetException;
}
