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
	
	public Object invoke(long objectHash, Object obj, Method method, Object[] args) throws InvocationTargetException;

	public Object construct(long objectHash, Constructor constructor, Object[] args) throws InvocationTargetException;
	
	public void destroy(Vector objects, Object loader) throws InvocationTargetException;
}
