package com.cynonix.proxy;

import java.util.Vector;

/**
 * Holder for object that is used by Invocator to put in or query from its hash.
 */
public class HashObject {

   /**
    * Set object id in the synchronized block.
    */
   private static long lastObjectId = System.currentTimeMillis();
   /**
    * A single lock shared by all instances, guarding lastObjectId.
    */
   private static String sync = "";

   /**
    * Copied into each new HashObject, so changing it affects only objects created afterwards.
    */
   public static long defaultTTL = 60000L;//ms

    /**
     * Time of last use. This can be used as HashObject or Handler value
     * in case where we must know if it is in use or is abandoned.
     */
   public long lastAccessTime = 0;
 
    /**
     * Time to live is the time from the last access after which the
     * HashObject is destroyed if it is not used.
     * '0' means no TTL.
     */
   public long timeToLive = 0;
 
   /**
    * Time of object birth
    */
   public long birthday;

   /**
    * Held object.
    */
   public Object object = null;

   /*
    * Sessions associated to HashObject. Current session is Marshaler's current session.
    * Session knows if it handles local objects. It can be synchronized with session info
    * in local Marshaler.  
    * For local objects it knows what is reference counter, and for remote object what
    * sessions use them. When last task in a Session is finished, it releases all
    * associated remote objects and those that reach zero reference counter - releases
    * object itself.
    */
   public Vector sessionIds = new Vector();

   public String[] remoteInterfaces = null;
   
   /**
    * ProxyObject is if HashObject is remote.
    * Note: Create this object only once for each remote object, than increment reference counter
    * or something else here.
    * In case of local Object ProxyObject is the original object and is identical to the Stub.
    */ 
   public Object proxyObject = null;

   /**
    * Marks if object or its class can be reused - linked.
    */
   public boolean isLinkable = true;

   public HashObject(Object obj, long sessionId) {
      synchronized(sync) {
         sessionIds.addElement(new Long(sessionId));
         timeToLive = defaultTTL;
         birthday = System.currentTimeMillis();
         // birthday doubles as a unique, strictly increasing id. If the clock reads 1000 and
         // lastObjectId is already 1000, birthday becomes 1001.
         if (birthday <= lastObjectId) {
            birthday = ++lastObjectId;
         }
         else {
            lastObjectId = birthday;
         }
         // lastAccessTime starts at birthday, so the TTL counts from creation until the first use.
         lastAccessTime = birthday;
         object = obj;

         //:important: Message can contain host references, serial number is the same for all...
         if (messageClass != null && messageClass.isInstance(object)) {
            isLinkable = false;
         }
      }
   }
   private static Class messageClass = null;
   static {
      try {
         messageClass = Class.forName("javax.jms.Message");
     } catch (ClassNotFoundException cnf) {}
   }

   /**
    * SessionsIds must be compared too!
    * Used in Vector index(of) method to obtain index of an HashObject in a vector.
    */
   public boolean equals(Object obj) {
      // True for the HashObject itself, or when the held object equals the argument, so a HashObject
      // matches the raw object it holds; session ids are not compared. Throws NullPointerException
      // when object is null.
      return obj == this || object.equals(obj);
   }

}
