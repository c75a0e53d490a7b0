/*
 * Client half of a callback link: makes proxies for listener arguments, polls a CallbackServer
 * between start and stop, and dispatches each received request through call.
 */
package com.cynonix.proxy.callback;

import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.TunnelException;

import java.io.Serializable;

public  interface CallbackClient extends Serializable
 {
     public Invocator getInvocator();
     public Object createCallbackProxy(String methodName, Object listener)
     throws TunnelException;
     public void start();
     public boolean isRunning();
     public void stop();
     public void call(Object data);
     public CallbackServer getCallbackServer();
 }
