package com.cynonix.proxy;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

/** 
 * A more robust interceptor implementation. Attempts to recover from an error<br>
 * by re-sending the request. Number of attempts to recover can be set with the
 * 'com.cynonix.proxy.max.failover.attempts' setting in Tunnel.env
 */

public class FailoverClientInvocationInterceptor implements IClientInvocationInterceptor 
{
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    int maxAttempts = DEFAULT_MAX_ATTEMPTS;

    public FailoverClientInvocationInterceptor() {
      try{
        // A missing or non-numeric setting keeps the default of 3. A missing one gives parseInt
        // null, which also throws NumberFormatException.
        maxAttempts = Integer.parseInt((String)Tunnel.env.get("com.cynonix.proxy.max.failover.attempts"));
      }catch(NumberFormatException nfe) {}
    }
    public Object invoke(Tunnelizable proxy, Method method, Object[] args) throws Throwable
    {
        Throwable throwable=null;
        // If maxAttempts is 0 or less, no call is made and throwable stays null when it is thrown.
        for(int attempt=0; attempt < maxAttempts; attempt++)
        {
          try
          {
              return proxy.getTunnelInvocationHandler().invokeMethod(proxy,method,args);
          }
          catch(Throwable t)
          {
              throwable=t;
              Log.debug("[FailoverClientInvocationInterceptor]: Error, attempt: "+(attempt+1));
              // Communication errors (RemoteException or TunnelException) are retried until the
              // attempts run out. Any other Throwable is the call's own and is thrown at once.
              if(!(t instanceof RemoteException || t instanceof TunnelException)) throw t;
          }
        }
        Log.debug("[FailoverClientInvocationInterceptor]: Communication error! Could not recover. "+maxAttempts+" attempts made.");
        // The last error caught is rethrown unchanged.
        throw throwable;
    }
}
