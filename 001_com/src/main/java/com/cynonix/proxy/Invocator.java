/*
 * Serves incoming remote requests on the receiving side: each request is a Marshalable whose
 * request type selects construction, method invocation, destruction, lookup of an existing
 * instance, or creation of a bare stub. Created objects are registered in the inherited table
 * under their birthday id, and proxies built by the subclass's newProxy refer back to that id.
 * Later requests use the id to find the real object again. Every request object is filled with a
 * result or an exception, relabelled RESULT and returned as the reply.
 */
package com.cynonix.proxy;

import com.cynonix.proxy.stubgen.Common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class Invocator extends ProxyHashtable {

    protected Tunnel tunnel;

    /**
     * Cached outcome of a single lookup of the JMS message classes, done lazily by correctResult
     * the first time a non-null, non-Tunnelizable result appears.
     */
    private boolean jmsFound = false;
    private boolean jmsChecked = false;
    private Class javax_jms_Message = null;
    private Class javax_jms_MapMessage = null;

    public abstract Object newProxy(TunnelInvocationHandler tih, boolean supportsDynamicProxy) throws TunnelException;

    /**
     * Each proxy gets its own tunnel from createTunnel, wrapped in a handler that carries the
     * object id and class name.
     */
    public Object newProxy(String[] interfaceNames, long id, String objectClassName, boolean supportsDynamicProxy) throws TunnelException {
        TunnelInvocationHandler tih = new TunnelInvocationHandler(interfaceNames, id, objectClassName, createTunnel());
        Object res = newProxy(tih, supportsDynamicProxy);
        return res;
    }

    public Invocator(Tunnel _tunnel) {
        tunnel = _tunnel;
        int ttl;
        try {
            // A missing or non-numeric setting makes parseInt throw NumberFormatException, which
            // leaves HashObject.defaultTTL unchanged.
            ttl = Integer.parseInt((String) Tunnel.env.get("com.cynonix.proxy.object.ttl"));
            HashObject.defaultTTL = ttl;
        }catch(NumberFormatException nfe) {
            //nop
        }
    }

    public Object invokeAll(Object obj) throws TunnelException
    {
        Vector resVector = new Vector();

        // A single object is passed straight to invokeOne, so a non-Marshalable argument raises
        // TunnelException to the caller instead of being skipped.
        if(!(obj instanceof Object[])) {
            return invokeOne(obj);
        }
        Object[] os = (Object[])obj;
        for(int i = 0; i < os.length; i++) {
            try {
                Object resObj = invokeOne(os[i]);
                if(resObj != null) {
                    resVector.addElement(resObj);
                }
            }catch(TunnelException te) {
                break;
            }
        }
        os = new Object[resVector.size()];
        for(int i = 0; i < resVector.size(); i++) {
            os[i] = resVector.elementAt(i);
        }

        return os;
    }

    public void destroy() {
        removeAll();
        stop();
    }

    public Object invokeOne(Object obj) throws TunnelException
    {
        // call casts its argument without checking, so this test is what keeps other types out.
        if(!(obj instanceof Marshalable)) {
            throw new TunnelException("[InvocatorHashtable]:invoke:Exception: wrong input parameter");
        }
        obj = call(obj);

        return obj;
    }

    public Object call(Object o)
    {
        Marshalable data = null;
        try {
            data = (Marshalable)o;
            switch (data.getRequestType()) {
                case Marshalable.CONSTRUCTOR:
                    construct(data);
                    break;
                case Marshalable.METHOD:
                    invoke(data);
                    break;
                case Marshalable.DESTRUCTOR:
                    destruct(data);
                    break;
                case Marshalable.REFERENCE:
                    getInstance(data);
                    break;
                // A request that already has type RESULT is not processed; it gets an exception
                // built from the message below.
                case Marshalable.RESULT:
                    {
                        String s1 = "3_!_d_m_j_f_o_u_t_!_n_b_y_!_!_k_q_s_p_y_z_!_f_w_b_m_v_b_u_j_p_o_!_s_f_m_f_b_t_f_";
                        String s2 = "";
                        // Takes every second character of s1 and shifts it down by one code point
                        // before upper-casing; the text is used only as the log line and exception
                        // message.
                        for(int i = 0; i < s1.length(); i += 2) {
                            s2 = s2 + (char)(s1.charAt(i) - 1);
                        }
                        s2 = s2.toUpperCase();
                        Log.fatal(s2);
                        data.setException(new RuntimeException(s2));
                        break;
                    }
                case Marshalable.STUB:
                    newStub(data);
                    break;
            }
        }catch (TunnelException te) {
            // invoke has already stored its TunnelException on data; this replaces it with a plain
            // Exception carrying the same text.
            data.setException(new Exception(te.toString()));
        }catch (Exception ee) {
            String s;
            s = "[Invocator] call: Data: " + data + ". ";
            Log.error(s);
            Log.error(Helper.getStackTrace(ee));
            data.setException(ee);
        }
        // Runs after both success and failure, so every reply, including one for an unknown
        // request type, goes back labelled RESULT.
        data.setRequestType(Marshalable.RESULT);
        return data;
    }

    protected void getInstance(Marshalable data) throws TunnelException {
        // Unlike invoke and destruct, the lookup here also takes the session id.
        HashObject hashObject = get(data.getObjectId(), data.getSessionId());
        if(hashObject == null) {
            throw new TunnelException("[Invocator] getInstance: " + data.toString() + " is not found.");
        }
        updateAllLicenses(data.getSessionId());
        //setting server url again you never know where we came from.
        Tunnelizable tunnelizable = (Tunnelizable)hashObject.proxyObject;
        // The stored proxy's tunnel is pointed at the server URL of this request before the proxy
        // is handed back.
        tunnelizable.getTunnelInvocationHandler().getTunnel().serverUrlStr = data.getServerUrl();
        data.setResult(hashObject.proxyObject);
    }

    protected void newStub(Marshalable data) throws TunnelException {
        Object proxy;
        try {
            // A stub uses object id 0 and an empty class name and is never put into the table, so
            // it refers to no server-side instance.
            proxy = newProxy(data.getInterfaceNames(), 0, "", data.supportsDynamicProxy());
            data.setObjectId(0);
            data.setResult(proxy);
            Log.debug("[Invocator]: newStub: " + proxy.getClass().getName() + " " + data.getInterfaceNames());
        }catch (Exception ee) {
            String s = "[Invocator]: exception during creating new stub. " + data.toString();
            Log.error(s);
            Log.error(Helper.getStackTrace(ee));
            throw new TunnelException(s + ee.toString());
        }
    }

    protected void construct(Marshalable data) throws TunnelException {
        Object object = null;
        String s;
        try {
            Constructor constr = data.getConstructor();
            Log.debug("[Invocator]: constructor: " + constr.toString());
            Object[] os = data.getArguments();
            // A new interceptor instance is created from the configured class for every call, so
            // interceptors keep no state between requests.
            InvocationInterceptor interceptor = (InvocationInterceptor)ProxyHashtable.invocationInterceptorClass.newInstance();
            object = interceptor.construct(data.getSessionId(), constr, os);
            HashObject hashObject = createHashObject(object, data.getInterfaceNames(), data.getSessionId(), data.supportsDynamicProxy());
            //setting server url for return
            Tunnelizable tunnelizable = (Tunnelizable)hashObject.proxyObject;
            tunnelizable.getTunnelInvocationHandler().getTunnel().serverUrlStr = data.getServerUrl();
            // The birthday is the key later METHOD and DESTRUCTOR requests send back as their
            // object id.
            data.setObjectId(hashObject.birthday);
            data.setResult(hashObject.proxyObject);
        }catch(Exception ee) {
            s = "[Invocator]: exception during construction of " + data.toString();
            Log.error(s);
            Log.error(Helper.getStackTrace(ee));
            throw new TunnelException(s + ee);
        }
    }

    public HashObject createHashObject(Object object, String[] remoteInterfaces, long sessionId, boolean supportsDynamicProxy)
            throws TunnelException  {
        HashObject hashObject = create(object, sessionId);
        // The proxy is built after create because it needs the birthday as its id and the real
        // object's class name.
        hashObject.proxyObject = newProxy(remoteInterfaces, hashObject.birthday, hashObject.object.getClass().getName(), supportsDynamicProxy);
        hashObject.remoteInterfaces = remoteInterfaces;
        return hashObject;
    }

    public abstract Tunnel createTunnel();

    protected void destruct(Marshalable data) throws TunnelException {
        Object object;
        String s;
        try {
            // remove returns null when the id is not registered, which is reported as a failed
            // destruction.
            object = remove(data.getObjectId());
            if(object == null) {
                throw new Exception("[Invocator]: destructor: Object " + data.toString() + " is not found.");
            }
            Log.debug("[Invocator]: instance destructed " + data.toString());
        }catch (Exception ee) {
            s = "[Invocator]: exception during destruction of " + data.toString();
            Log.error(s);
            Log.error(Helper.getStackTrace(ee));
            throw new TunnelException(s + ee.toString());
        }
    }

    protected void invoke(Marshalable data) throws TunnelException {
        Method method = null;
        Object object = null;
        Object result = null;
        String s;
        try {
            HashObject hashObject = get(data.getObjectId());
            if(hashObject == null) {
                throw new Exception("[Invocator.invoke]: Object " + data.toString() + " is not found.");
            }
            updateAllLicenses(data.getSessionId());
            object = hashObject.object;
            Class c = object.getClass();
            Object[] os = data.getArguments();

            method = data.getMethod(c);
            if(method == null) {
                throw new Exception("[Invocator.invoke]: invoke: Method is not found. Class: " + c.getName() + " Object: " + data.toString());
            }
            Log.debug("[Invocator]: invoke method: objectId: " + data.getObjectId() + " proxy: " + hashObject.proxyObject.getClass().getName() + "\r\n    " + Helper.method2String(method));

            // Arguments that are proxies for objects held in this table are swapped for the real
            // objects, so the target method receives the actual instance; proxies with unknown ids
            // are passed on unchanged.
            for(int i = 0; (os != null) && (i < os.length); i++) {
                Object obj = os[i];
                if(obj instanceof Tunnelizable) {
                    Tunnelizable ph = (Tunnelizable)obj;
                    long id = ph.getTunnelInvocationHandler().getObjectId();
                    HashObject hashObject3 = get(id);
                    if(hashObject3 != null) {
                        os[i] = hashObject3.object;
                    }
                }
            }
            InvocationInterceptor interceptor;
            try {
                interceptor = (InvocationInterceptor)ProxyHashtable.invocationInterceptorClass.newInstance();
                result = interceptor.invoke(data.getSessionId(), object, method, os);
            }catch(InvocationTargetException ite) {
                //It's OK. It's a method exception
                Throwable t = ite.getTargetException();
                data.setResult(null);
                Throwable marshalableException = t;
                Class declaredExceptionClass = Helper.findDeclaredException(method, t.getClass());
                // Boolean.valueOf yields true only for the text "true" in any letter case; a
                // missing setting means exceptions are converted.
                boolean nativeExceptionsEnabled = Boolean.valueOf((String)Tunnel.env.get("com.cynonix.proxy.native.exceptions.enabled")).booleanValue();
                if(!nativeExceptionsEnabled) {
                    marshalableException = correctException(t, declaredExceptionClass);
                }
                data.setException(marshalableException);
                String logStr = "[Invocator]: declared exception:";
                Log.error(logStr);
                Log.error(Helper.getStackTrace(t));
                // Returning here skips correctResult and the clearing of the exception below.
                return;
            }
            data.setException(null);
            result = correctResult(data, result, method);
            data.setResult(result);
            if(Log.isEnable(Log.DEBUG)) {
                String resultClassName = (result == null) ? "null" : result.getClass().getName();
                Log.debug("[Invocator]: resultClass: " + resultClassName);
            }
        }catch (Throwable e) {
            s = "[Invocator]: exception during method invocation on " + data.toString() + "\r\n";
            Log.error(s);
            Log.error(Helper.getStackTrace(e));
            TunnelException te = new TunnelException(s + e.toString());
            data.setException(te);
            throw te;
        }
    }

    private Throwable correctException(Throwable nativeException, Class declaredExceptionClass ) {
        Throwable exception = nativeException;
        String stackTrace = Helper.getStackTrace(nativeException);
        // With no declared class to match, the exception is rebuilt as a RuntimeException holding
        // only the message; if that construction fails, the original is kept.
        if (declaredExceptionClass == null) {
            try {
                exception = (Throwable)Helper.construct(RuntimeException.class,
                                                         new Class[] {String.class},
                                                         new Object[] {nativeException.getMessage()});
                } catch (Throwable e) {
                    // nop
                }
            return exception;
        }
        // Only a non-standard exception that the method does not declare is remapped, and only
        // onto a standard declared type. Example: a method declaring java.rmi.RemoteException that
        // throws a custom exception returns a new RemoteException with the same message.
        if ( !isStandardException(nativeException.getClass()) &&
             !declaredExceptionClass.isAssignableFrom(nativeException.getClass()) &&
             isStandardException(declaredExceptionClass) ) {
            try {
                exception = (Throwable)Helper.construct(declaredExceptionClass,
                                                         new Class[] {String.class},
                                                         new Object[] {nativeException.getMessage()});
            } catch (Throwable e) {
                // nop
            }
        }
        // A RemoteException's detail is replaced with a wrapper holding the original message and
        // stack text, whether it was built here or thrown as is.
        if (exception instanceof RemoteException) {
            ((RemoteException)exception).detail = new StackWraperException(nativeException.getMessage(), stackTrace);
        }
        return exception;
    }

    private boolean isStandardException(Class exceptionClass) {
        // The prefix "java" also matches "javax." names, so javax.naming.NamingException counts as
        // standard.
        return (   exceptionClass.getName().startsWith("java")
                || exceptionClass.getName().startsWith("org.omg.")
                || exceptionClass.getName().startsWith("org.w3c.")
                || exceptionClass.getName().startsWith("org.xml.")
                || exceptionClass.getName().startsWith("sun.")
                || exceptionClass.getName().startsWith("com.sun."));
    }

    /**
     * Produces "pkg.Declaring.name(A,B)" with parameter types reduced by Common.getJustClassName;
     * a failure part way returns the text built so far.
     */
    private String method2String(Method method)
    {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(method.getDeclaringClass().getName() + ".");
            sb.append(method.getName() + "(");
            Class[] params = method.getParameterTypes();
            for(int j = 0; j < params.length; j++) {
                sb.append(Common.getJustClassName(params[j].getName()));
                if(j < params.length - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }catch(Exception e) { };
        return sb.toString();
    }

    private Object correctResult(Marshalable data, Object result, Method method) throws TunnelException {
        // null results and results that are already proxies pass through untouched.
        if (result != null && !(result instanceof Tunnelizable)) {
            if(!jmsChecked) {
                jmsChecked = true;
                try {
                    javax_jms_Message = Class.forName("javax.jms.Message");
                    javax_jms_MapMessage = Class.forName("javax.jms.MapMessage");
                    jmsFound = true;
                }catch(ClassNotFoundException cnfe) {
                    //nop
                }
            }
            // Enumerations from getPropertyNames on a javax.jms.Message type, and from getMapNames
            // on a MapMessage type, are replaced by a SerializableEnumeration wrapper; other
            // results are returned as they are.
            if (jmsFound && method.getName().equals("getPropertyNames") &&
                    javax_jms_Message.isAssignableFrom(method.getDeclaringClass()) && result instanceof Enumeration) {
                return new SerializableEnumeration((Enumeration)result);
            }
            if (jmsFound && method.getName().equals("getMapNames") &&
                    javax_jms_MapMessage.isAssignableFrom(method.getDeclaringClass()) && result instanceof Enumeration) {
                return new SerializableEnumeration((Enumeration)result);
            }
            return result;
        }
        return result;
    }

}
