/*
 * Keeps one polling client per server URL; the client drains a remote HttpCallbackServer's queue
 * and runs each queued callback request on a new thread through a CallbackInvocator.
 * createCallbackClient first finds or creates the server-side queue through a Tunnel, then builds
 * the client. The client's constructor makes a callback tunnel for that server and starts the
 * invocator. createCallbackProxy registers a listener with the invocator and returns the proxy
 * that is sent in the listener's place. The body loop, driven by ThreadSupport, long-polls popAll
 * and backs off after failures.
 */
package com.cynonix.proxy.callback;

import com.cynonix.proxy.HashObject;
import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelData;
import com.cynonix.proxy.TunnelException;
import com.cynonix.proxy.Tunnelizable;
import com.cynonix.proxy.util.ThreadSupport;
import com.cynonix.proxy.util.Util;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class HttpCallbackClient extends ThreadSupport
implements Serializable, CallbackClient
{

  /**
   * Caches keyed by server URL and shared by all instances. The static create methods are
   * synchronized so that one URL gets one client and one server.
   */
  private static Hashtable callbackClients = new Hashtable();
  private static Hashtable callbackServers = new Hashtable();

  public static final String CLASSSERVER_CLASSPATH = "com.cynonix.proxy.callback.classserver.class.path";
  public static final int DEFAULT_PORT = 2222;
  public static final int DEFAULT_POLLING_TIME = 100;
  protected int port = DEFAULT_PORT;
  protected int pollingTime = DEFAULT_POLLING_TIME;
  /**
   * Delay before the next poll: 0 after a round that brought messages, pollingTime after an empty
   * one, and 10000 ms after a failure.
   */
  private volatile int tempTime=0;
  protected boolean isPolling = false;
  protected boolean doResult = false;
  protected CallbackServer server;
  protected String serverUrlStr;
  protected Invocator invocator=null;
  protected String classpath="\\";
  /**
   * Failures in a row; a successful poll resets it to zero.
   */
  private long exceptionCounter=0;

  public HttpCallbackClient(String _serverUrlStr, Hashtable env, CallbackServer _server)
  throws TunnelException
  {
    serverUrlStr = _serverUrlStr;
    // A missing or empty class path setting becomes "/".
    classpath = (String)env.get(CLASSSERVER_CLASSPATH);
    if ( classpath == null || (classpath.equals ("") == true))
      classpath = "/";
    server = _server;
    Tunnel tunnel = Tunnel.createCallbackTunnel(server);
    try
    {
      // The invocator is built by reflection over the callback tunnel. Any failure, including one
      // in start, surfaces as a TunnelException with only the original message.
      invocator = (Invocator) Helper.construct("com.cynonix.proxy.CallbackInvocator",
              new Class[]{Tunnel.class}, new Object[]{tunnel});
      invocator.start();
    }
    catch (Throwable ee)
    {
      throw new TunnelException(ee.getMessage());
    }
  }

  /**
   * creates a proxy for the listener, based on the callback interface that the listener's class implements
   * @throws TunnelException
   */
  public Object createCallbackProxy(String methodName, Object listener)
  throws TunnelException
  {
    Object proxy = null;
    // The callback interface is named from the method name and must be implemented by the
    // listener's class. Otherwise null is returned and the caller keeps the plain listener.
    String interName = Helper.getCallbackInterfaceName(methodName);
    Class inter = Helper.findInterfaceByName(interName, listener.getClass());
    if (inter == null)
      return null;
    Log.debug("[HttpCallbackClient]: createCallbackProxy: callback interface: " +
            inter.getName());
    HashObject hashObject =
            invocator.createHashObject(listener,
                                       new String[]{inter.getName()},
                                       0L,
                                       TunnelData.supportsDynamicProxyLocal());
    hashObject.lastAccessTime=0;
    return hashObject.proxyObject;
  }

  public CallbackServer getCallbackServer()
  {
    return server;
  }

  public void start()
  {
    super.start();
    invocator.start();
    // Starting also registers the client under its URL, so a later createCallbackClient for the
    // same URL reuses it.
    callbackClients.put(serverUrlStr, this);
  }

  public void stop()
  {
    super.stop();
    invocator.stop();
  }

  public Invocator getInvocator()
  {
    return invocator;
  }

  @Override
  public void body() throws InterruptedException
  {
    // The delay comes before the failure check. After a fourth failure in a row, the thread waits
    // 10 s, skips that round and resets the counter, then waits 10 s again before polling, since
    // tempTime is still 10000.
    Util.delay(tempTime);
    // After more than three failures in a row, one round is skipped, and polling then starts again.
    if(exceptionCounter>3) {
        exceptionCounter=0;
        return;
    }
    isPolling = true;
    try
    {
      // popAll blocks on the server for up to its pending time when the queue is empty, so this
      // call is the long poll. Each message is handed to call.
      Vector messages = server.popAll();
      for (int i = 0; i < messages.size(); i++)
      {
        Object msg = messages.elementAt(i);
        call(msg);
      }
      exceptionCounter=0;
      tempTime=messages.size()>0?0:pollingTime;
    }
    catch (Exception e)
    {
      Log.warning("[HttpCallbackClient] Exception during CallbackServer.popAll: "+Helper.getStackTrace(e));
      exceptionCounter++;
      tempTime=10000;
    }
    isPolling = false;
  }


  public void call(Object arg)
  {
    // Each request gets a fresh thread, so a slow listener does not hold up polling, and requests
    // may finish in any order.
    Thread thread = new Thread(new ThreadedCaller(arg));
    thread.start();
  }



  class ThreadedCaller implements Runnable
  {
    Object arg;

    public ThreadedCaller(Object _arg)
    {
      arg = _arg;
    }

    public void run()
    {
      // The reply goes back to the server's result queue only when doResult is set.
      Marshalable data = (Marshalable) invocator.call(arg);
      if (doResult)
        server.setResult(data);
    }
  }


   // this method creates a CallbackClient (if not already done) and a CallbackServer on the server side;
   //  the CallbackServer queues the callback requests, which the client-side CallbackClient polls and processes

   public static synchronized CallbackClient createCallbackClient(String serverUrlStr, Hashtable env)
           throws Throwable
   {
     // Returns the cached client for the URL without checking that it still works.
     CallbackClient client = (CallbackClient) callbackClients.get(serverUrlStr);
     if (client != null)
       return client;

     CallbackServer server = createCallbackServer(serverUrlStr, env);

     client = new HttpCallbackClient(serverUrlStr, env, server);   // throws TunnelException
     client.start();

     Log.info("[HttpCallbackClient]: HttpCallbackClient has been started.");
     if (client != null)
     {
       callbackClients.put(serverUrlStr, client);
     }
     return client;
   }

   // returns the cached CallbackServer for the URL if it still responds, otherwise creates a new one on the server side
   public static synchronized CallbackServer createCallbackServer(String serverUrlStr, Hashtable env)throws Throwable
   {
     // A cached server is reused only if getSize still answers. Any exception leads to a new
     // server being created, which replaces the cached one.
     CallbackServer server = (CallbackServer) callbackServers.get(serverUrlStr);
     if (server != null)
       try {
         server.getSize();
         return server;
       } catch (Exception e) {
       }

     Object[] args = new Object[]{env};
     Tunnel tunnel = Tunnel.createTunnel(serverUrlStr);
     // The server object is created remotely through the tunnel from its class name, with env as
     // the constructor argument, and comes back as a CallbackServer proxy.
     server = (CallbackServer) tunnel.newInstance("com.cynonix.proxy.callback.HttpCallbackServer",
                                                  new String[]{CallbackServer.class.getName()},
                                                  new Class[]{Hashtable.class},
                                                  args);
     if (server == null)
       throw new TunnelException("[HttpCallbackClient] Error: could not create CallbackServer. ");

     callbackServers.put(serverUrlStr, server);
     tunnel = ((Tunnelizable)server).getTunnelInvocationHandler().getTunnel();
     // The tunnel timeout must outlast a blocked popAll: pending time plus 5000 ms, so 60000 +
     // 5000 = 65000 by default. A missing or non-numeric setting keeps the default, because
     // Integer.parseInt throws NumberFormatException in both cases. A timeout of 0 is left alone;
     // only smaller nonzero ones are raised.
     long timeout=HttpCallbackServer.DEFAULT_CALLBACK_PENDING_TIME;
     try {timeout = Integer.parseInt((String) Tunnel.env.get("com.cynonix.proxy.callback.pending.time"));} catch(NumberFormatException nfe) {}
     timeout +=5000;
     if (tunnel.getTimeout() !=0 && tunnel.getTimeout() < timeout )
       tunnel.setTimeout(timeout);
     return server;
   }

  public static synchronized void destroyCallbackClient(String serverUrlStr)
          throws Exception
  {
    HttpCallbackClient client = (HttpCallbackClient) callbackClients.get(serverUrlStr);
    if (client == null)
    {
      // Throws if no client is registered for the URL; otherwise the client is removed from the
      // cache before it is stopped.
      throw new TunnelException("[HttpCallbackClient] destroyCallbackClient: Error: callback client for URL \"" +
                                serverUrlStr + "\" not found.");
    }
    callbackClients.remove(serverUrlStr);
    client.stop();
  }

  protected void finalize() throws Throwable
  {
    // Stops the polling thread and the invocator when the client is garbage collected.
    this.stop();
  }

}
