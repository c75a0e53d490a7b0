package com.cynonix.proxy;

import java.io.Serializable;

/**
 * Implemented by proxies so their handler can be read and replaced.
 */
public interface Tunnelizable
extends Serializable
{
    public abstract TunnelInvocationHandler getTunnelInvocationHandler();
    public abstract void setTunnelInvocationHandler(TunnelInvocationHandler tunnelinvocationhandler);
}
