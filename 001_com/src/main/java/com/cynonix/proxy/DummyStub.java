package com.cynonix.proxy;

import java.io.Serializable;

/**
* This is used by the Proxy Callback Server to maintain Serializable calls. Since
* it can't associate a client stub to an object proxy the client needs to maintain
* this for it.
* This class holds a TunnelInvocationHandler as in the ByteCodeProxies to have intact
* functionality. In addition the class is Serializable since it needs to be.
* You can imagine this is a dummy Stub class but it holds all the needed functionality
* to follow the chain down to the server's Invocator. This wouldn't have been possible if 
* a stream was opened to the client (from server). (see CallbackInvocator.newProxy())
*/

// dummy stub with dummy TunnelInvocationHandler

public class DummyStub implements Serializable, Tunnelizable {

  /**
   * This field is serialized with the stub, so the handler must itself be serializable for the
   * stub to be sent.
   */
  private TunnelInvocationHandler  handler;
  
  public DummyStub(TunnelInvocationHandler _handler) {
     handler = _handler;
  }
  
  public TunnelInvocationHandler getTunnelInvocationHandler() {
    return handler;
  }
 
  /**
   * Replaces the handler that calls on this stub are routed through.
   */
  public void setTunnelInvocationHandler(TunnelInvocationHandler _handler) {
    handler = _handler;
  }
  }
