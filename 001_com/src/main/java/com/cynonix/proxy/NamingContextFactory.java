/*
 * Gets a JNDI Context by having a Tunnel build a javax.naming.InitialContext on the remote side.
 * getInitialContext requires Context.PROVIDER_URL, builds the remote environment once with
 * createTunnelInitialProperties, and then tries each URL in that property in order through
 * getTunnelInitialContext until one succeeds. The environment for the remote side comes from the
 * com.cynonix.proxy.* keys and the non-blank standard JNDI keys. getObjectInstance gets a context
 * the same way and looks up the name held in the Reference's "URL" address.
 */
package com.cynonix.proxy;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

/** InitialContextFactory that obtains a remote javax.naming.InitialContext through a Tunnel,
*   trying each of the comma or semicolon separated provider URLs in turn.
*/

public class NamingContextFactory
  implements InitialContextFactory, ObjectFactory
{
   static int counter = 0;

   public Context getInitialContext(Hashtable env)
      throws NamingException
   {
  
    Context res = null;
    String serverUrlStr = (String)env.get(Context.PROVIDER_URL);

    if( serverUrlStr == null ) {
      throw new NamingException("Property \"" + Context.PROVIDER_URL + "\" must be specifyed. ");
    }

    Hashtable proxyEnv = createTunnelInitialProperties(env);
    
    Log.debug("[NamingContextFactory]: Properties: " + proxyEnv);

    // Commas and semicolons both separate URLs, so "a,b;c" yields a, b and c; runs of separators
    // yield no empty tokens, and a value made only of separators yields none, in which case the
    // loop never runs and null is returned.
    StringTokenizer st = new StringTokenizer(serverUrlStr,",;");

    for(int i = 0; st.hasMoreTokens(); i++ ){
       String urlStr = st.nextToken();
       try{
  
        Log.debug("[NamingContextFactory]: getInitialContext: server url: " + urlStr);
        res = getTunnelInitialContext(proxyEnv, urlStr);
        // The first URL that gives a context ends the search, so later URLs are only contacted
        // after earlier ones fail.
        break;
        
       }catch( Throwable e ) {
         
        Log.error("[NamingContextFactory]: Error during getInitialContext: server url: " + urlStr + " " + e.getMessage());
        Log.error(Helper.getStackTrace(e));
        
	// A failure is rethrown only on the last URL, so earlier failures fall through to the next
	// one; the message carries only the last error.
	if( !st.hasMoreTokens() ) {
	    throw new NamingException("Could not obtain InitialContext for URL: " + serverUrlStr + " " + "Last error: " + e.getMessage()); 	    
	}
      
       }
    }

    return res;
      
   }

   public
   Object getObjectInstance(Object obj, Name name, Context nameCtx,
       Hashtable environment)
       throws Exception
   {
     Context ctx = getInitialContext(environment);
     // obj must be a Reference whose "URL" address holds a String name, which is then looked up in
     // the tunnelled context.
     Reference ref = (Reference)obj;
    
     Object res = ctx.lookup((String)(ref.get("URL").getContent()));
           
     return res;
   }
	  
  /**
   * Maps the com.cynonix.proxy.* keys to the standard JNDI keys for the remote side, and copies the
   * other standard JNDI keys whose values are not blank.
   */
  private Hashtable createTunnelInitialProperties(Hashtable env)
  {
    Hashtable proxyEnv = new Hashtable();
    
    // Each key is taken from the caller's env, then the system property, then Tunnel.env; an empty
    // string in env skips the system property and goes straight to Tunnel.env.
    String initial = (String)env.get("com.cynonix.proxy.initial");
    
    if( initial == null ) {
	try {
             // System.getProperty can throw, for example a SecurityException, which leaves the
             // value null.
             initial = System.getProperty("com.cynonix.proxy.initial");
        }catch(Exception e) {}	
    }
    if( initial == null || initial.equals("") ) {
	initial = (String)Tunnel.env.get("com.cynonix.proxy.initial");
    }

    // A null value is never stored, since Hashtable rejects null values.
    if(  initial != null )
     proxyEnv.put("java.naming.factory.initial",initial);
 
    String provider = (String)env.get("com.cynonix.proxy.provider.url");
    
    if( provider == null ) {
	try {
             provider = System.getProperty("com.cynonix.proxy.provider.url");
        }catch(Exception e) {}	
    }
    if( provider == null || provider.equals("") ) {
	provider = (String)Tunnel.env.get("com.cynonix.proxy.provider.url");
    }

    if(  provider != null )
    proxyEnv.put("java.naming.provider.url",provider);
  
    // A key is copied only if its value is non-blank, so "  " is dropped; a non-String value
    // throws ClassCastException, which the catch absorbs, and the keys after it are not copied.
    try {
      String p = null;
      p = (String)env.get("java.naming.authoritative");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.authoritative",p);
  
      p = (String)env.get("java.naming.batchsize");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.batchsize",p);
  
      p = (String)env.get("java.naming.dns.url");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.dns.url",p);
  
      p = (String)env.get("java.naming.language");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.language",p);
  
      p = (String)env.get("java.naming.factory.object");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.factory.object",p);
  
      p = (String)env.get("java.naming.referral");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.referral",p);
  
      p = (String)env.get("java.naming.security.authentication");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.security.authentication",p);
  
      p = (String)env.get("java.naming.security.credentials");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.security.credentials",p);
  
      p = (String)env.get("java.naming.security.principal");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.security.principal",p);
  
      p = (String)env.get("java.naming.security.protocol");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.security.protocol",p);
  
      p = (String)env.get("java.naming.factory.state");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.factory.state",p);
    
      p = (String)env.get("java.naming.factory.url.pkgs");
      if( p != null && p.trim().length() != 0 )
       proxyEnv.put("java.naming.factory.url.pkgs",p);
    }catch(Exception e) {
    }
    
    return proxyEnv;
  }
  
  private Context getTunnelInitialContext(Hashtable proxyEnv, String serverUrlStr ) throws Throwable
  { 
   Context res = null;
    
   // The no-argument remote constructor is chosen only when the factory, provider URL and
   // principal are all absent, so an env holding only, say, credentials takes this path and its
   // values are not sent.
   if( proxyEnv.get("java.naming.factory.initial") == null &&  proxyEnv.get("java.naming.provider.url") == null &&
   proxyEnv.get("java.naming.security.principal") == null ) {
     Log.debug("[NamingContextFactory]: Using Default Constructor. ");
    
     Tunnel tunnel = Tunnel.createTunnel(serverUrlStr);
     
     // The class name, Context as the interface name and empty parameter-type and argument arrays
     // are passed, and the result is cast to Context.
     res = (Context)tunnel.newInstance(
            InitialContext.class.getName()
            ,
            new String[]{
              Context.class.getName()
	     }
            ,
            new Class[0]
            ,
            new Object[0]
          );
     
     return res;
   }else {
     
     Tunnel tunnel = Tunnel.createTunnel(serverUrlStr);
    
     // One Hashtable parameter type with proxyEnv as its argument, so the remote InitialContext
     // receives the built environment.
     res = (Context)tunnel.newInstance(
            InitialContext.class.getName()
            ,
	    new String[]{
              Context.class.getName()
	     }
            ,
            new Class[]{Hashtable.class}
            ,
            new Object[]{proxyEnv}
          );
      
      return res;
   }
  }
}
