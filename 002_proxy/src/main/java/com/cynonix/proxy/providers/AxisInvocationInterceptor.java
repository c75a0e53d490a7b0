/*
 * Before a call on an Axis client stub, registers serializer and deserializer factories for
 * ITestCallback, then hands the call to the default server interceptor. With these factories in
 * place, ITestCallback values travel as Base64 text of Java serialization inside the SOAP element.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.DefaultServerInvocationInterceptor;
import com.cynonix.proxy.Log;
import com.cynonix.samples.interfaces.ITestCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.MessageContext;
import org.apache.axis.client.Service;

/**
 * Axis invocation interceptor.
 * <br> Registers the object serializers before invocations on Axis stubs.
 */
public class AxisInvocationInterceptor extends DefaultServerInvocationInterceptor {
	public Object invoke(long sessionId, Object obj, Method method, Object[] args) throws InvocationTargetException {
		Log.debug("[AxisInvocationInterceptor]: invoke: " + method.toString() + " sessionId=" + sessionId);
		// Only the direct superclass is checked, so a stub class that extends a subclass of Stub
		// does not match and gets no mapping.
		if(obj.getClass().getSuperclass().getName().equals("org.apache.axis.client.Stub")) {
			// register serializer
			TypeMapping tm = new MessageContext(new Service().getEngine()).getTypeMapping();
			tm.register( ITestCallback.class, new QName("urn:JProxy", "ITestCallback"), new AxisObjectSerializerFactory(), new AxisObjectDeserializerFactory());
		}
		return super.invoke(sessionId, obj, method, args);
	}
}
