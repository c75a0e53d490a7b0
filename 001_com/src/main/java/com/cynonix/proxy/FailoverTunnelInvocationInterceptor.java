package com.cynonix.proxy;

import java.lang.reflect.Method;

/**
 * FailoverTunnelInvocationInterceptor implements a strategy for automatic retrying calls to tunneled
 * objects when an error occurs.  
 * Modify for special cases that apply to the errors received from your Tunnel.
 * <p>
 * Typical implementations will retry calls when network errors occur.
 * <p>
 * Note: this class doesn't implement Serializable
 * 
 */
public class FailoverTunnelInvocationInterceptor implements TunnelInvocationInterceptor
{
   /**
    * Total number of calls, not retries: 3 means at most three calls. It must be at least 1 for
    * any call to be made.
    */
   int maxAttempts;

   /**
    * Max attempts for same error.
    */ 
   public FailoverTunnelInvocationInterceptor(int _maxAttempts)
   {
      maxAttempts = _maxAttempts;
   }

   /*
    ** Invoke tunnel method. If tunnel throws error retry with same proxy and method
    ** for maxAttempts times.
    */
   public Object invoke(Tunnelizable proxy, Method method, Object[] args)
      throws Throwable
   {
      Throwable err = null;

      for (int i = 0; i < maxAttempts; i++)
      {
         try
         {
            // Every failure is retried with the same arguments whatever its type, with no pause
            // between attempts.
            return proxy.getTunnelInvocationHandler().invokeMethod(proxy, method, args);
         }
         catch (Throwable e)
         {
            err = e;

            Log.debug("[FailoverTunnelInvocationHandler]: Error, attempt: "+(i+1));
            Log.debug(Helper.getStackTrace(e));
         }
      }

      Log.error("[FailoverTunnelInvocationHandler]: Communication error! Could not recover. "+
          maxAttempts+" "+"attempts made.");

      // Only the last failure is rethrown; earlier ones appear only in the debug log.
      throw err;
   }
}
