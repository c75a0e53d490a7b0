/*
 * Keeps local objects, keyed by a Long made from each HashObject's birthday, together with the
 * session ids that use them. create registers an object, get with a session id adds that session
 * to the entry, and remove hands the object and its sessions to a new InvocationInterceptor's
 * destroy. As a ThreadSupport subclass, body waits half of HashObject.defaultTTL and then calls a
 * static method reflectively on Tunnel.features with this table.
 */
package com.cynonix.proxy;

import com.cynonix.proxy.util.Hashtable2;
import com.cynonix.proxy.util.ThreadSupport;
import com.cynonix.proxy.util.Util;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hashtable for managing local objects.
 *
 */
public class ProxyHashtable extends ThreadSupport implements Serializable {
    
  /**
   * Static and reset by each constructor, so the table constructed last picks the interceptor
   * class for all tables.
   */
  public static 
  Class invocationInterceptorClass = null;
  
  public Hashtable2 hashtable = null;
    
  public ProxyHashtable()
  {
    hashtable = new Hashtable2();
    
    invocationInterceptorClass = DefaultInvocationInterceptor.class;
    
    String className = (String)Tunnel.env.get("com.cynonix.proxy.tunnel.invocation.interceptor");
		    
    if( className != null ) {
      try{
        // If the configured class cannot be loaded, the error is logged and
        // DefaultInvocationInterceptor stays in use.
        invocationInterceptorClass = Class.forName(className);
       }catch(Exception e){
         Log.error(Helper.getStackTrace(e));
       }
    }     
  }
  
  public
  HashObject create(Object obj, long sessionId) {  
    HashObject hashObj = new HashObject(obj, sessionId);
    hashtable.put(new Long(hashObj.birthday), hashObj);
   
    return hashObj;
  }
  
  
  public
  HashObject remove(long objectId)
  {   
    HashObject hashObject = (HashObject)hashtable.remove(new Long(objectId));     
    
    if( hashObject != null ) {
      Log.debug("[ProxyHashtable] remove: " + hashObject.object.getClass().getName() + " ,id: " + hashObject.birthday);
      
      try {
     
       // A new interceptor is made per removal with a no-argument constructor; if that or destroy
       // fails, it is logged and the entry still stays removed.
       InvocationInterceptor invocationInterceptor = (InvocationInterceptor)invocationInterceptorClass.newInstance();
       invocationInterceptor.destroy(hashObject.sessionIds, hashObject.object);
     
      }catch(Exception e){
         Log.info( " [ProxyHashtable] remove exception. objectId: " + objectId );  
         Log.info(Helper.getStackTrace(e));
      }
      
    }
      
    return hashObject;  
  } 
  
  public
  void removeAll()
  {
    // The key array is taken first, and each key is then removed one at a time from it.
    Object key[] = keys();
    
    for( int i = 0; i < key.length; i++) {
      remove(((Long)key[i]).longValue());
    }
    
    Log.info("[ProxyHashtable]:removeAll: all objects removed ");
  }
  
  public
  void updateAllLicenses(long sessionId) {
    if( Tunnel.features != null ) {
     try {
	// The parameter Class is cached in proxyHashtableClass on first use; a missing or inaccessible
	// method is silently skipped.
	Method override = Tunnel.features.getDeclaredMethod("ual", new Class[]{(proxyHashtableClass == null ?
						    (proxyHashtableClass = classForName("com.cynonix.proxy.ProxyHashtable")):
						     proxyHashtableClass), long.class }); 
	override.invoke( null, new Object[]{this, new Long(sessionId)});
      }catch(NoSuchMethodException nsme){
      }catch(IllegalAccessException iae){
      }catch(InvocationTargetException ite){
        // The exception thrown by the invoked method is rethrown, cast to RuntimeException.
        throw (RuntimeException)ite.getTargetException();
      }
     }
  }
  
  public
  void updateLicense(HashObject hashObject)
  {
    if( hashObject != null )
      hashObject.lastAccessTime = System.currentTimeMillis();
  }
   
  public
  HashObject get(long objectId)
  {   
     return (HashObject)hashtable.get(new Long(objectId));   
  } 
  
  public
  HashObject get(long objectId, long sessionId)
  {   
    HashObject res = get(objectId);
    
    if( res != null ) {
      // A session is added only once, so repeated gets by the same session keep one entry.
      if( !res.sessionIds.contains(new Long(sessionId)) ) 
        res.sessionIds.addElement(new Long(sessionId));  
     
    }
    
    return res;
  }
   
  public
  Object[] keys()
  {
   return hashtable.keys();
  }
  
  public
  Object[] values()
  {
   return hashtable.values();    
  }
  
  protected void body() throws InterruptedException {
    
   // Each call sleeps half the TTL, e.g. 30000 ms for a TTL of 60000.
   Util.delay(HashObject.defaultTTL/2);
   
   if( Tunnel.features != null ) {
    try {
	Method override = Tunnel.features.getDeclaredMethod("gc", new Class[]{(proxyHashtableClass == null ?
						    (proxyHashtableClass = classForName("com.cynonix.proxy.ProxyHashtable")):
						     proxyHashtableClass)});
	override.invoke( null, new Object[]{this});
      }catch(NoSuchMethodException nsme){
      }catch(IllegalAccessException iae){
      }catch(InvocationTargetException ite){
        throw (RuntimeException)ite.getTargetException();
      }		   
    }
  }
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
   */
  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError (e.getMessage());
      } 
  }
  
  static Class proxyHashtableClass;
}
