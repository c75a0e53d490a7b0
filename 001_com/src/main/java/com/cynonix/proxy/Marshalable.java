/*
 * Describes a single remote request, which is also sent back as its own reply: the request type
 * says what to do, and the handler fills in the result or the exception and then sets the type to
 * RESULT. It carries the object id, session id, arguments and server URL the handler works with.
 */
package com.cynonix.proxy;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public interface Marshalable extends Serializable
{
    /**
     * Request types read by the dispatcher; RESULT marks a processed reply.
     */
    public final static int CONSTRUCTOR = 1;
    public final static int METHOD = 2;
    public final static int DESTRUCTOR = 3;
    public final static int REFERENCE = 4;
    public final static int RESULT = 5;
    public final static int STUB = 6;

    public void setRequestType(int type);
    public int getRequestType();
    public Object[] getArguments();
    public void setArguments(Object[] args);
    public Object getResult();
    public void setResult(Object result);
    public void setException(Throwable e);
    public Throwable getException();

    public boolean supportsDynamicProxy();
    public int getRequestId();
    public long getObjectId();
    public void setObjectId(long id);

    public Class[] getInterfaces();
    public String[] getInterfaceNames();
    /**
     * Resolves the method against the target object's class, which is known only on the handling
     * side; the invoker treats null as not found.
     */
    public Method getMethod(Class c);
    public void setMethod(String methodName, Class[] argTypes);
    public Constructor getConstructor();
    public void setConstructor(Class[] argTypes);

    public long getSessionId();

    public String getServerUrl();
    public void setServerUrl(String serverUrl);
}
