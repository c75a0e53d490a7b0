package com.cynonix.proxy;

import java.lang.reflect.Method;

/**
 * Hook that takes over every remote call of all handlers when installed.
 */
public interface TunnelInvocationInterceptor
{
    public abstract Object invoke(Tunnelizable tunnelizable, Method method, Object aobj[])
    throws Throwable;
}
