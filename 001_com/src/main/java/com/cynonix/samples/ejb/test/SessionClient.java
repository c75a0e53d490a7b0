package com.cynonix.samples.ejb.test;

import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;

/**
 * Simple Remote Client.
 */
public class SessionClient {
  /**
   * Host URL.
   */
  public String hostUrl = "localhost";
  /**
   * Remote interface object.
   */
  public ISession session = null;
  /**
   * InitialContext object.
   */
  public InitialContext context = null;
  /**
   * Initial content environment.
   */
  public Properties env = new Properties();
  /**
   * TRUE after initialization. FALSE after destruction.
   */
  public boolean isInitialized = false;
  /**
   * Server time.
   */
  long time = 0;


  /**
   * Empty constructor.
   */
  public SessionClient() {
  }

  /**
   * Steps of initialization.
   */
  public void init() throws Exception {
    hostUrl = env.getProperty("java.naming.provider.url");
    // An https provider URL registers the Sun SSL provider before any connection is made.
    if (hostUrl != null && hostUrl.toLowerCase().startsWith("https://")) {
      Provider provider;

      provider = Security.getProvider("SunJSSE");
      Security.addProvider(provider);
    }
    context = new InitialContext(env);
    // perform context lookup
    ISessionHome sessionHome = (ISessionHome)context.lookup("TestSessionBean");
    // The context is closed after lookup; the home stub is still used to create the bean.
    context.close();
    session = sessionHome.create();
    // Set only after create succeeds, so a failed init leaves the client uninitialized.
    isInitialized = true;
  }

  /**
   * Steps of the test. Shows Server Time.
   */
  public void test() throws Exception {
    time = session.getServerTime();
    System.out.println("\r\n<<<<<< Server Time: " + new Date(time) + " >>>>>\r\n");
  }

  /**
   * Steps of destruction. Removes the session bean.
   */
  public void destroy() {
    // Cleared before remove, so the client counts as destroyed even if remove fails.
    isInitialized = false;
    // Failures are swallowed so destroy never throws to callers such as the applet's stop.
    try { session.remove();
    } catch(Exception e) {}
  }

  /**
   * Run this class to test tunnelization.
   * <br>Usage: <br>
   * java -cp proxyclient.jar [-D&lt;java.properties&gt;] com.cynonix.samples.ejb.test.SessionClient
   */
  public static void main(String args[]) {
    SessionClient client = new SessionClient();
    client.env = System.getProperties();
    // Defaults apply only when the JVM was started without these properties.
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
