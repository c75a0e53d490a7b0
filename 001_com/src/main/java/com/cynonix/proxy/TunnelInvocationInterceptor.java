/*
 * Replaces the handler's remote send for every proxy call once installed.
 */
package com.cynonix.proxy;

import java.lang.reflect.Method;

public interface TunnelInvocationInterceptor
{
    public Object invoke(Tunnelizable proxy, Method method, Object[] args)
    throws Throwable;
}
