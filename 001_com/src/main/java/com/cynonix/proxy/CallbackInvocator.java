package com.cynonix.proxy;

import com.cynonix.proxy.callback.CallbackTunnel;

import java.util.Hashtable;

/**
 * CallbackInvocator handles method invocation on a Callback Server.
 * In Proxy-Callback a Server does not make a Invocator for a Stub when receiving
 * a VM-local Object call.
 * Thus the Stub Of the Object should be made by the client and it should be send along
 * the request. And that's what is implemented.
 */

public class CallbackInvocator extends Invocator {

   protected Hashtable handlers = new Hashtable();

   public CallbackInvocator(Tunnel tunnel) {
      super(tunnel);
   }

 
   /**
    * Always returns a serializable DummyStub and ignores isDynamicProxy, so the stub can be sent
    * along with the request to the callback server.
    */
   public Object newProxy(TunnelInvocationHandler handler, boolean isDynamicProxy) throws TunnelException {
      Tunnelizable proxy = new DummyStub(handler);
      return proxy;
   }

 
   public Tunnel createTunnel() {
      // The tunnel must be a CallbackTunnel, otherwise this cast throws ClassCastException.
      return Tunnel.createCallbackTunnel(((CallbackTunnel) tunnel).getCallbackServer());
   }

}
