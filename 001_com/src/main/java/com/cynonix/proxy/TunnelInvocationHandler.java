/*
 * Routes each call made on a Tunnelizable proxy. Object's hashCode, equals and toString are
 * answered locally, and a call goes straight to the local target when one is set. Any other call
 * goes to the static interceptor or is sent over the Tunnel as an invoke request. Sending builds
 * the request with the tunnel, may swap a single listener argument for a callback proxy, and
 * either queues void calls on a per-tunnel DataStack or sends them, flushing queued calls together
 * with the next non-void one. The handler keeps the remote object id, class name and interface
 * names so it can be serialized with its proxy.
 */
package com.cynonix.proxy;

import com.cynonix.proxy.callback.CallbackClient;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public  class TunnelInvocationHandler
implements Serializable
{

    /**
     * Shared by every handler; once set it takes over each remote call in place of invokeMethod.
     */
    static TunnelInvocationInterceptor interceptor = null;
    /**
     * Local target. Being transient, it is null again after deserialization, so a copied proxy
     * falls back to remote calls.
     */
    public transient Object object = null;
    protected Tunnel tunnel=null;
    protected String[] interfaceNames;
    protected long objectId;
    protected String objectClassName;
    private DataStack dataStack=null;

    public static void setTunnelInvocationInterceptor(TunnelInvocationInterceptor _interceptor)
    {
        interceptor = _interceptor;
    }

    public static TunnelInvocationInterceptor getTunnelInvocationInterceptor()
    {
        return interceptor;
    }

    public TunnelInvocationHandler(String[] interfaceNames, long _objectId, String _objectClassName, Tunnel tunnel)
    throws TunnelException
    {
        this.interfaceNames = interfaceNames;
        objectId = _objectId;
        objectClassName=_objectClassName;
        this.tunnel = tunnel;
    }

    public Object invoke(Tunnelizable proxy, Method method, Object args[])
    throws Throwable
    {
        Log.debug("[TunnelInvocationHandler] invoke: "+Helper.method2String(method));
        Class declaringClass = method.getDeclaringClass();
        // Object methods never go remote: identity hash, reference equality and a
        // ClassName@hexhash string, so a proxy behaves like a plain object in collections.
        if(declaringClass == Object.class)
        {
            if(method.equals(Object.class.getMethod("hashCode", null)))
            {
                return new Integer(System.identityHashCode(proxy));
            }
            if(method.equals(Object.class.getMethod("equals", new Class[] {
                Object.class
            })))
            {
                return new Boolean(proxy == args[0]);
            }
            if(method.equals(Object.class.getMethod("toString", null)))
            {
                return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
            } else
            {
                throw new InternalError("unexpected Object method dispatched: " + method);
            }
        }
        if(object != null)
        {
            try
            {
                // Looks the method up again by name and parameter types on the target's own class,
                // because the proxy's Method may belong to an interface. The target's real
                // exception is rethrown unwrapped.
                Method m = object.getClass().getMethod(method.getName(), method.getParameterTypes());
                return m.invoke(object, args);
            }
            catch(InvocationTargetException ite)
            {
                throw ite.getTargetException();
            }
        }
        if(interceptor != null)
        {
            return interceptor.invoke(proxy, method, args);
        } else
        {
            return invokeMethod(proxy, method, args);
        }
    }

   public long getObjectId()
   {
       return objectId;
   }

    public Tunnel getTunnel()
    {
        return tunnel;
    }

    public String[] getInterfaceNames()
    {
        return interfaceNames;
    }

    public String getObjectClassName()
    {
        return objectClassName;
    }

    public Object invokeMethod(Object proxy, Method method, Object args[])
    throws Throwable
    {
        Object result=null;
        Marshalable data = tunnel.createInvokeRequest(objectId, method, args);
        try
        {
            String interName = Helper.getCallbackInterfaceName(method.getName());
            // A method whose name maps to a callback interface, called with exactly one argument,
            // gets that argument replaced by a callback proxy. When createCallbackProxy returns
            // null, the original argument is kept.
            if(interName != null&&args.length==1)
            {
                CallbackClient client = tunnel.getCallbackClient(); //throws TunnelException
                Object callbackProxy = client.createCallbackProxy(method.getName(), args[0]);// throws TunnelException
                if(callbackProxy != null)
                    data.setArguments(new Object[] {
                        callbackProxy
                    });
            }
            // Void calls are batched while DataStack.isOn: the request is queued and answered at
            // once with a null result, so nothing goes over the tunnel yet.
            if(DataStack.isOn&&method.getReturnType().equals(Void.TYPE))
            {
                dataStack=DataStack.getDataStack(tunnel);
                dataStack.push(data);
                data.setRequestType(Marshalable.RESULT);
                data.setResult(null);
            }
            else
            {
                // A non-void call made while batched requests wait is pushed last and the whole
                // batch is sent, so the last entry of the returned results is this call's reply.
                // An empty result gives a null result.
                if(dataStack!=null&&dataStack.objectCounter>0)
                {
                    dataStack.push(data);
                    dataStack.send();
                    if(dataStack.result!=null&&dataStack.result.length>0)
                    {
                        data = (Marshalable) dataStack.result[dataStack.result.length-1];
                    }
                    else
                    {
                        data.setRequestType(Marshalable.RESULT);
                        data.setResult(null);
                    }
                }
                else
                {
                    data = tunnel.invokeRequest(data);
                }
            }
            // An exception carried in the reply is rethrown to the caller as is. Tunnel failures
            // are wrapped in an unchecked RuntimeException carrying the stack trace as text.
            if(data.getException() != null)
                throw data.getException();
            result=data.getResult();
            return result;
        }
        catch(TunnelException e)
        {
            throw new RuntimeException("TunnelException: \r\n"+Helper.getStackTrace(e));
        }
    }

    private static transient int connectionCounter = 0;

    private static transient Class connectionClass;

    /**
     * Loads the JMS Connection class if it is on the classpath; any failure leaves it null.
     */
    static
    {
        connectionClass = null;
        try {
            connectionClass = Class.forName("javax.jms.Connection"); } catch(Exception e) { }
    }

}
