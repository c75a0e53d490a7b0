/*
 * Serializable proxy carrying the TunnelInvocationHandler through which its calls are routed,
 * replaceable through the setter.
 */
package com.cynonix.proxy;

import java.io.Serializable;

public interface Tunnelizable
extends Serializable
{
    public TunnelInvocationHandler getTunnelInvocationHandler();
    public void setTunnelInvocationHandler(TunnelInvocationHandler handler);
}
