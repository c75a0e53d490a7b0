package com.cynonix.proxy;

import java.lang.reflect.Method;

/** 
 * Interface for a client interceptor. Client interceptor allows to intercept all remote ivocations on
 * the client side prio to sending the request to the server.<br>
 * A common use for a client interceptor may be recording and monitoring of all incoming requests on the client side,<br>
 * or to provide additional functionality to the failed request (consult FailoverClientInvocationInterceptor builtin for more information)
 */

public interface IClientInvocationInterceptor extends TunnelInvocationInterceptor
{
  /**
   * Runs in place of the remote call; the value returned here is what the proxy caller receives.
   */
  public Object invoke(Tunnelizable proxy, Method method, Object[] args) throws Throwable;
}
