/*
 * Runs calls on local objects by plain reflection: invoke calls a method on the target, construct
 * creates a new instance, and destroy does nothing. The session id is ignored, and access or
 * instantiation failures are wrapped as InvocationTargetException, the same checked type
 * reflection uses for exceptions thrown by the target itself.
 */
package com.cynonix.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Implements default behavior for dispatching methods on local objects.
 */
public class DefaultInvocationInterceptor implements InvocationInterceptor
{

    public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException
    {
        try
        {
            return method.invoke(obj, args);
        } catch (IllegalAccessException iae)
        {
            throw new InvocationTargetException(iae);
        }
    }

    public Object construct(long sessionId, Constructor constr, Object[] args)
        throws InvocationTargetException
    {
        try
        {
            return constr.newInstance(args);
        } catch (IllegalAccessException iae)
        {
            throw new InvocationTargetException(iae);
        } catch (InstantiationException ie)
        {
            throw new InvocationTargetException(ie);
        }
    }

    /**
     * Empty body, so the session ids and object passed in are left untouched.
     */
    public void destroy(Vector sessionIds, Object obj)
        throws InvocationTargetException
    {
    }
}
