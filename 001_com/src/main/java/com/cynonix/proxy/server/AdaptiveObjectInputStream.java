package com.cynonix.proxy.server;

import com.cynonix.proxy.DummyStub;
import com.cynonix.proxy.HashObject;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.Tunnelizable;
import com.cynonix.proxy.callback.CallbackServer;
import com.cynonix.proxy.callback.CallbackTunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * Object Input Stream that uses the class loader designated for tunnelizable classes
 * and restores tunnel proxies for received stubs.
 * 
 */
public class AdaptiveObjectInputStream extends ObjectInputStream {

	/** \dd Create an object input stream */

	public AdaptiveObjectInputStream(InputStream in, ClassLoader _loader,
			Invocator _invocator) throws IOException, StreamCorruptedException {

		super(in);

		// Without this, ObjectInputStream never calls resolveObject, and received stubs would stay
		// DummyStub instances instead of becoming proxies.
		enableResolveObject(true);
		loader = _loader;
		invocator = _invocator;
	}

	/** \dd protected method is used to redegate class loading */

	protected Class resolveClass(ObjectStreamClass v) throws IOException,
			ClassNotFoundException {

		try {
			// Passing false loads the class without running its static initializers. The
			// designated loader is tried first so that stub classes it serves take precedence.
			return Class.forName(v.getName(), false, loader);
		} catch (ClassNotFoundException cnfe) {
			// primitive types have no class to load
			return super.resolveClass(v);
		}
	}

	protected Object resolveObject(Object obj) throws IOException {
		Object res = obj;

		// With no invocator, every object is returned exactly as it was read.
		if (invocator != null) {

			if (obj instanceof DummyStub) {

				try {
					DummyStub stub = (DummyStub) obj;
					// recreate Proxy
					TunnelInvocationHandler tunnelHandler = stub.getTunnelInvocationHandler();

					// attach the local callback server if it is known to the invocator
					if (tunnelHandler.getTunnel() instanceof CallbackTunnel) {
					  CallbackTunnel callbackTunnel = (CallbackTunnel)tunnelHandler.getTunnel();
					  HashObject hashObject = invocator.get(callbackTunnel.serverObjectId);
					  if (hashObject != null) {
					    callbackTunnel.server = (CallbackServer)hashObject.object;
					  }
					}
					
					// In SynchronousInvocator the true flag selects a java.lang.reflect.Proxy
					// rather than a generated stub class.
					res = invocator.newProxy(tunnelHandler, true);
					
				} catch (Exception e) {
					// Any failure here aborts readObject, including a handler without a tunnel or
					// a registered object that is not a CallbackServer.
					throw new IOException(
							"[AdaptiveObjectInputStream] resolveObject: DummyStub class: "
									+ obj.getClass().getName() + "\r\n"
									+ Helper.getStackTrace(e));
				}
			} 
      // tunnelizable but not a proxy
			else if (obj instanceof Tunnelizable && !obj.getClass().isInterface()) {
          // bind the handler to the locally registered object
          TunnelInvocationHandler tunnelHandler = ((Tunnelizable) obj).getTunnelInvocationHandler();
          HashObject hashObject = invocator.get(tunnelHandler.getObjectId());
          // If the id is not registered locally, the handler keeps whatever object it arrived
          // with.
          if (hashObject != null) {
            tunnelHandler.object = hashObject.object;
          }
      }
      
		}
		return res;
	}

	//////////////////////////////////////////////////////////////////////
	/*   private members                                                */
	//////////////////////////////////////////////////////////////////////
	private ClassLoader loader;

	private Invocator invocator;
}
