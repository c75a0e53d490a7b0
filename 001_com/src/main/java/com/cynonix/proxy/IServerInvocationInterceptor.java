package com.cynonix.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/** 
 * Interface for a server interceptor. Server interceptor allows to intercept all remote ivocations on
 * the server side prio to executing the request inside the server object.<br>
 * A common use for a server interceptor may be recording and monitoring of all incoming requests on the server side,<br>
 * or to provide additional security to the server side objects.
 */

public interface IServerInvocationInterceptor extends InvocationInterceptor
{
  /**
   * Called with the caller's session id before the server object runs. Failures must be wrapped in
   * InvocationTargetException.
   */
  public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException;
  public Object construct(long sessionId, Constructor constr, Object[] args) throws InvocationTargetException;
  /**
   * Receives every session id that referred to the object when it is released.
   */
  public void destroy(Vector sessionIds, Object object) throws InvocationTargetException;

}
