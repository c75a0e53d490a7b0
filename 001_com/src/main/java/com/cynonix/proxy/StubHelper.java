package com.cynonix.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Stub Helper supports creating internal datastructures in Tunnel stub instances.
 * 
 */
public class StubHelper {
    /**
     * Return InvocationHandler of stub object.
     *
     * @param handlerDescriptor Hashtable descriptor or pre constructed Tunnel Invocation handler
     */
    public static Object getTunnelInvocationHandler(Object handlerDescriptor) {
        // An already built handler is returned as is. Anything else must be a Hashtable, or the
        // cast below throws outside the try.
        if (handlerDescriptor.getClass().getName().endsWith("TunnelInvocationHandler")) {
            return handlerDescriptor;
        }
 
        Object handler = null;
        Hashtable hash = (Hashtable)handlerDescriptor;
        try {
            String tunnelClassName = (String)hash.get("tunnel.class");
            Object[] tunnelArgs = (Object[])hash.get("tunnel.args");
            Object tunnel = construct(tunnelClassName, new Class[]{Object[].class}, new Object[]{tunnelArgs});
            Object[] handlerArgs = (Object[])hash.get("handler.args");
            // handler.args needs at least five slots. Slot 4 is overwritten in the caller's array
            // with the tunnel just built.
            handlerArgs[4] = tunnel;

            // The last parameter type is the tunnel's direct superclass, so the tunnel class must
            // extend exactly the type this constructor declares.
            handler = construct("com.cynonix.proxy.TunnelInvocationHandler",
                     new Class[]{long.class, 
                                 String[].class, 
                                 long.class, 
                                 String.class, 
                                 tunnel.getClass().getSuperclass()}, ((Object[])handlerArgs));

        } catch (Throwable e) {
            // Any failure while building is logged and null is returned.
            Log.error("[InvocationHandler] getTunnelInvocationHandler: " 
                + Helper.getStackTrace(e)); 
        }
        return handler;
    }

    /**
     * Reflekt stub.
     *
     * @param obj Object, Class or class name.
     * @param methodName Method name 
     * @param argTypes Class[]
     * @param args Object[]
     * @return Object
     * @exception Throwable IllegalAccessException, NoSuchMethodException, InvocationTargetException
     */
    public 
    static Object 
    invoke(Object obj, String methodName, Class[] argTypes, Object[] args) 
	  throws Throwable {
        try {
            Class cl = null;

            if (obj instanceof Class) {
                cl = (Class)obj;
            } else if (obj instanceof String) {
                cl = Class.forName((String)obj);
            } else { 
                cl = obj.getClass();
            } 

            Method method = cl.getMethod(methodName, argTypes);
 
            // When obj is a Class or class name it is passed as the target, so only static methods
            // work that way.
            return method.invoke(obj, args);
        } catch (InvocationTargetException ite) {
            // Unwraps the exception so callers see what the target itself threw.
            Throwable t = ite.getTargetException();
            throw t;
        }
    }

    /**
     * Reflekt stub.
     *
     * @param _class Class or String
     * @param argTypes Class[]
     * @param args Object[]
     * @return Object
     * @exception Throwable IllegalAccessException, 
     *    InstantiationException, InvocationTargetException, NoSuchMethodException
     */
    public 
    static Object 
    construct(Object _class, Class[] argTypes, Object[] args)
	   throws Throwable {
        try {
            Class cl = null;

            if (_class instanceof Class) {
                cl = (Class)_class;
            } else if (_class instanceof String) {
                cl = Class.forName((String)_class);
            }

            // _class must be a Class or a String, or cl stays null. Null argTypes and args select
            // the no-arg constructor.
            Constructor con = cl.getConstructor((argTypes == null ? new Class[0] : argTypes));
 
            return con.newInstance((args == null ? new Object[0] : args));
        } catch (InvocationTargetException ite) {
            Throwable t = ite.getTargetException();
            throw t;
        }
    }
}
