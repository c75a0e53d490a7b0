package com.cynonix.proxy;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is the ClassLoader approach to the java.lang.reflect.Proxy tunnel proxies.
 * This Proxy class implements InvocationHandler also included in a java.lang.reflect.Proxy.
 * The class is also Tunnelizable, handled as a well known java.lang.reflect.Proxy.
 * Note:
 * - getTunnelInvocationHandler() called on the Proxy directly returns DynamicProxyInvocatioHandler
 *   and not the original TunnelInvocationHandler!
 * - there is no way to get the Proxy class from this one.
 */
public class DynamicProxyInvocationHandler implements InvocationHandler,
    Serializable, Tunnelizable
{

    TunnelInvocationHandler handler;

    public DynamicProxyInvocationHandler(
        TunnelInvocationHandler _handler)
        throws TunnelException
    {
        handler = _handler;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        try
        {
            // Methods declared by Tunnelizable run on this object instead of being tunneled.
            if (method.getDeclaringClass().equals(Tunnelizable.class))
            {
                return method.invoke(this, args);
            }
        } catch (InvocationTargetException ite)
        {
            // Unwraps the exception, so the caller sees what the handler method threw rather than
            // the reflection wrapper.
            throw ite.getTargetException();
        }
        // All other methods go through the tunnel handler, including toString, equals and hashCode
        // on the proxy.
        return handler.invoke((Tunnelizable) proxy, method, args);
    }

    public TunnelInvocationHandler getTunnelInvocationHandler()
    {
        return handler;
    }

    public void setTunnelInvocationHandler(TunnelInvocationHandler _handler)
    {
        handler = _handler;
    }
}
