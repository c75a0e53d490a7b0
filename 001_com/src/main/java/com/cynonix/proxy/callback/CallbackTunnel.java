package com.cynonix.proxy.callback;

import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelData;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.Tunnelizable;


/**
 * Tunnel whose invoke only pushes a request onto a CallbackServer instead of sending it.
 */
public class CallbackTunnel extends Tunnel
{
    public transient CallbackServer server=null;
    public Tunnel serverTunnel=null;
    public long serverObjectId=0;

    public CallbackTunnel(CallbackServer _server)
    throws TunnelException
    {
        server=_server;
        serverObjectId=((Tunnelizable)server).getTunnelInvocationHandler().getObjectId();
        serverTunnel=((Tunnelizable)server).getTunnelInvocationHandler().getTunnel();
        // A fresh tunnel to the same URL, not the server proxy's own tunnel.
        serverTunnel=Tunnel.createTunnel(serverTunnel.getServerUrl());
        serverUrlStr=serverTunnel.getServerUrl();

    }


    public Object invoke(Object dataObj)
    throws Throwable
    {
        Marshalable data=(Marshalable)dataObj;
        Marshalable data1 = data;
        // server is transient, so after deserialization it is fetched again by object id.
        if(server==null)
        {
            server=(CallbackServer)serverTunnel.getInstance(serverObjectId);
        }
        // A server not reached through a proxy is local, so it gets its own copy of the data,
        // which keeps the arguments when setResult below clears them; the arguments themselves
        // (a JMS message, say) need not be serializable.
        if(!(server instanceof Tunnelizable))
        {
            data1=(Marshalable)((TunnelData)data).clone();
        }

        server.push(data1);
        // The caller never waits for the callback; it gets null back.
        data.setResult(null);
        return data;
    }

    public CallbackClient getCallbackClient()
    throws TunnelException
    {
        // Callback tunnels never create callbacks of their own.
        return null;
    }

    public CallbackServer getCallbackServer()
    {
        return server;
    }
}
