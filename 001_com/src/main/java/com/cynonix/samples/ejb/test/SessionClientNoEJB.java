/*
 * Creates the test object through a JProxy tunnel instead of a JNDI lookup. init opens a tunnel to
 * the provider URL and asks the server to build the named class behind the ISession interface;
 * test calls getServerTime through the returned proxy; destroy sends a destruct request for that
 * object's id. test and destroy both use session, so init must succeed first.
 */
package com.cynonix.samples.ejb.test;

import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.Tunnelizable;

import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;

/**
 * Simple client without JNDI lookup - JProxy creates the proxy object directly through a tunnel.
 */
public class SessionClientNoEJB {
  public String hostUrl = "localhost";
  public ISession session = null;
  public InitialContext context = null;
  public Properties env = new Properties();
  long time = 0;

  public SessionClientNoEJB() {
  }

  public void init() throws Exception {
    hostUrl = env.getProperty("java.naming.provider.url");
    // An https provider URL registers the SunJSSE security provider before the tunnel is created.
    if (hostUrl != null && hostUrl.toLowerCase().startsWith("https://")) {
      Provider provider;

      provider = Security.getProvider("SunJSSE");
      Security.addProvider(provider);
    }
    try {
      // Any Throwable from creating the tunnel or the remote instance is rethrown as an Exception,
      // with other throwables wrapped, so callers only need to handle Exception.
      Tunnel tunnel = Tunnel.createTunnel(hostUrl);
      // The request names the server class and its remote interface with no constructor arguments.
      session = (ISession) tunnel.newInstance(
          SessionEJB.class.getName(),
          new String[] {
              ISession.class.getName()
          }, new Class[] {},
          new Object[] {}
      );
    } catch (Throwable e) {
      // A failed tunnel or construct request fails init, as in SessionClient.
      throw (e instanceof Exception) ? (Exception)e : new Exception(e);
    }
  }

  public void test() throws Exception {
    time = session.getServerTime();
    System.out.println("\r\n<<<<<< Server Time: " + new Date(time) + " >>>>>\r\n");
  }

  public void destroy() {
    // The proxy from newInstance is cast to Tunnelizable to reach its invocation handler, which
    // holds the tunnel and the server-side object id used for the destruct request.
    final TunnelInvocationHandler handler = ((Tunnelizable) session).getTunnelInvocationHandler();
    final Tunnel tunnel = handler.getTunnel();
    final Marshalable data = tunnel.createDestructRequest(handler.getObjectId());
    try {
      // A failed destroy is printed and not thrown, so main still finishes normally.
      tunnel.invokeRequest(data);
    } catch (Throwable e) {
      System.out.println("Could not destroy object. " + e.getMessage());
    }
  }

  public static void main(String args[]) {
    SessionClientNoEJB client = new SessionClientNoEJB();
    client.env = System.getProperties();
    if(client.env.getProperty("java.naming.provider.url") == null)
      client.env.setProperty("java.naming.provider.url", "localhost");
    if(client.env.getProperty("java.naming.factory.initial") == null)
      client.env.setProperty("java.naming.factory.initial", "com.cynonix.proxy.NamingContextFactory");
    try {
      client.init();
      client.test();
      client.destroy();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
