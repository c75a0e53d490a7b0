/*
 * Serializes objects for the tunnel. Any object that exposes remote interfaces is registered with
 * the invocator and replaced by a tunnel proxy, so the receiver gets a stub instead of a copy.
 * Objects with no remote interfaces are written as they are when serializable, and as null
 * otherwise. The session id, the dynamic-proxy choice and the server URL all come from the
 * Marshalable given at construction.
 */
package com.cynonix.proxy.server;

import com.cynonix.proxy.HashObject;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.Tunnelizable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class AdaptiveObjectOutputStream extends ObjectOutputStream {

  /**
   * \dd Create an object output stream
   */
	public AdaptiveObjectOutputStream(OutputStream out, ClassLoader _loader, Invocator _invocator, Marshalable _data) throws IOException, StreamCorruptedException {

		super(out);
		// Without this call ObjectOutputStream never invokes replaceObject, so remote objects
		// would be serialized by value.
		enableReplaceObject(true);
		loader = _loader;
		invocator = _invocator;
		data = _data;
	}

  /**
   * \dd protected method is used to replace remote objects by tunnel proxies
   * and non-serializable objects by null
   */
  protected Object replaceObject(Object obj) throws IOException {

        // Null and Tunnelizable objects, which include proxies that already exist, are written
        // unchanged.
        if (!(obj == null || obj instanceof Tunnelizable)) {
        Class[] remoteInterfaces = Helper.findRemote(obj.getClass());

        if (remoteInterfaces.length == 0) {
            if (obj == null || obj instanceof Serializable) {
                return obj;
            } else {
                Log.debug("[AdaptiveObjectOutputStream] replaceObject: " +
                        "Warning: Object " + obj.getClass().getName() +
                        " NOT Serializable. Replaced to null.");
                return null;
            }
        }

        try {
            // Create hash object
            String[] name = null;
            String intNameStr = "";

            name = new String[remoteInterfaces.length];

            // find all interfaces
            for (int i = 0; i < remoteInterfaces.length; i++) {
                name[i] = remoteInterfaces[i].getName();
                intNameStr += name[i]+" ";
            }

            // Registers obj under its interface names for this session; the returned proxy is what
            // gets written in its place.
            HashObject hashObject = invocator.createHashObject(obj, name, data.getSessionId(), data.supportsDynamicProxy());

            // Set server URL
            TunnelInvocationHandler handler = ((Tunnelizable)hashObject.proxyObject).getTunnelInvocationHandler();
            // The stub carries this side's server URL, so its tunnel on the receiving side is
            // aimed back at this server.
            handler.getTunnel().setServerUrl(data.getServerUrl());

            obj = hashObject.proxyObject;
            Log.debug("[AdaptiveObjectOutputStream]: found: " + intNameStr + " id: " + hashObject.birthday);

        } catch (Exception e) {
          // Any failure becomes an IOException, which aborts the writeObject call in progress.
          throw new IOException("\r\n" + Helper.getStackTrace(e));
        }
         
      }
        
      return obj;
  }

  //////////////////////////////////////////////////////////////////////
  /*   private members                                                */
  //////////////////////////////////////////////////////////////////////
  private ClassLoader loader;
  private Invocator invocator;
  private Marshalable data;
}
