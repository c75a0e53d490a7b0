/*
 * Performs each server-side call and construction by plain reflection with no further checks,
 * rewrapping access and instantiation failures as InvocationTargetException so callers handle a
 * single checked type; destroy does nothing.
 */
package com.cynonix.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class DefaultServerInvocationInterceptor implements IServerInvocationInterceptor
{

  public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException
  {
    try
    {
        // Exceptions thrown by the target method already arrive wrapped in
        // InvocationTargetException and pass through unchanged.
        return method.invoke(obj, args);
    }
    catch(IllegalAccessException iae)
    {
        throw new InvocationTargetException(iae);
    }
  }

  public Object construct(long sessionId, Constructor constr, Object[] args) throws InvocationTargetException {
    try
    {
      return constr.newInstance(args);
    }
    catch(IllegalAccessException iae)
    {
      throw new InvocationTargetException(iae);
    }
    catch(InstantiationException ie)
    {
      throw new InvocationTargetException(ie);
    }
  }

  public void destroy(Vector sessionIds, Object obj) throws InvocationTargetException
  {

  }
}
