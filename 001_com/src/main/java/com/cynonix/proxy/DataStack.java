package com.cynonix.proxy;

import com.cynonix.proxy.util.ThreadSupport;
import com.cynonix.proxy.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* <B>Objectives of DataStack are:</B>
* <ul>
* <li> Economize time needed for serialization
* <li> Economize bandwidth
* <li> Reduce time delays (delivering data in one batch rather than  repeatedly
* rarely and in small packages.)
* <li> media independendent - if you want to use UDP or encrypted connections for example
* </ul>
* <B>Plan of implementation:</B>
* Wrapper around ObjectStream
* and buffer. User can write objects to it, and when some condition is true
* DataStack sends data to transport. 
* If application mode (transport) from end points is asynchronous then 
* 'reply' data is received asynchronously, in such case call-back should be made,
* further discussion of implementation of this situation can be made later
* since here we do not need it urgently. In synchronous mode data and connection
* info should be somehow stored for later lookups, indexed by some tag. In this
* case data with this tag is simuntaneously sent back to client.
* In case of class Interface, which requires information from object
* over serialization problem must be solved. User will write a DataObject to
* to DataStack, it will be serialized to other peer and executed, and DataObject
* with information must be serialized back and returned.
* <B>Note:</B>
* There are two DataStack implemetations for Stream and Table based
* tunnels.<br> 
*/
public class DataStack extends ThreadSupport {

   /**
    * One thread is shared by every DataStack: start() stores the first one started, and later
    * stacks reuse it instead of starting their own.
    */
   private static Thread singleThread = null;

   /**
    * Makes card available to turn DataStack on and off.
    */
   public static boolean isOn  = Tunnel.parseBoolean((String)Tunnel.env.get("com.cynonix.proxy.datastack.enabled"));

   /**
    * Stacks are keyed by the tunnel's serverUrlStr, so tunnels with the same server URL share one
    * buffer.
    */
   protected static Hashtable hash = new Hashtable();

   /**
    * Stops the first DataStack found in DataStack hash.
    */
   public static void destroy() {
      Enumeration en = hash.elements();
      if (en.hasMoreElements()) {
         DataStack stack = (DataStack) en.nextElement();
         stack.stop();
      }
   }

   /**
    * Tunnel which DataStack manipulates.
    */
   protected Tunnel tunnel;

   /**
    * Buffer stream.
    */
   protected ByteArrayOutputStream byteOut;

   protected ObjectOutputStream out;

   protected int objectCounter = 0;

   /**
    * Result from args:Object[] Tunnel.invoke(args:Object[]).
    */
   protected Object result[] = null;

   protected volatile boolean isSending = false;


   protected int maxNumberOfObjects = 10;

   protected int maxBufferSize = 16*1024;

   /**
    * singleDelay is both the idle flush delay and the smallest measured half round trip; send()
    * only ever lowers it. totalDelay stays at 5000 ms.
    */
   protected long singleDelay = 1000; //1sec is 1e3L
   protected long totalDelay = singleDelay*5;
   protected long lastAccessTime = System.currentTimeMillis();
   protected long firstAccessTime = System.currentTimeMillis();

    /**
     * Gets instance of DataStack which is associated to a specific tunnel.
     * At the moment finds correct DataStack by Tunnels 'serverUrl' string,
     * i.e. stack of this tunnel. isOn is read from the tunnel environment here
     * and a newly created DataStack is started only if it is on.
     * @param tunnel - Tunnel as anchor.
     * @return DataStack.
     */
    public static synchronized DataStack getDataStack(Tunnel tunnel) {

      // isOn is static and reread on every lookup, so the environment setting overrides a value
      // that send() has switched off.
      isOn = Tunnel.parseBoolean((String)Tunnel.env.get("com.cynonix.proxy.datastack.enabled"));

      DataStack stack = (DataStack) hash.get(tunnel.serverUrlStr);
      if (stack == null) {
         stack = new DataStack(tunnel);
         hash.put(tunnel.serverUrlStr,stack);
         // Only a newly created stack is started; an existing stack is returned as it is, even if
         // isOn has changed.
         if (isOn) stack.start();
      }
      return stack;
   }

   public DataStack(Tunnel _tunnel) {
      tunnel = _tunnel;
      init();
   }

   public void init() {
      try {
         byteOut = new ByteArrayOutputStream();
         out = new ObjectOutputStream(byteOut);
         objectCounter = 0;
      } catch (IOException ioe) {}
   }

   public Object[] getResult() {
      return result;
   }

   public boolean isSending() {
      return isSending;
   }


   public synchronized void push(Marshalable data) throws TunnelException {
       Log.debug("[DataStack]:push: interface: "+data.toString());
      // Waits until a running send() has finished before anything is added to the buffer.
      while (isSending) {}

      lastAccessTime = System.currentTimeMillis();
      // firstAccessTime marks the oldest unsent object; body() checks it against totalDelay.
      if (objectCounter == 0) {
         firstAccessTime = lastAccessTime;
      }

      try {
         out.writeObject(data);
         out.flush();
         objectCounter++;

         boolean toSend = false;
         // Strictly greater: with the default of 10 the batch goes out on the 11th object.
         if (objectCounter > maxNumberOfObjects) {
            Log.debug("[DataStack]:push: sending, max objects:"+maxNumberOfObjects+" objs:"+objectCounter+" buf:"+byteOut.size());
            toSend = true;
         }
         // Checked after the write, so a sent batch can be larger than 16 KB by the last object.
         if (byteOut.size() > maxBufferSize) {
            Log.debug("[DataStack]:push: sending, max buffer:"+maxBufferSize+" objs:"+objectCounter+" buf:"+byteOut.size());
            toSend = true;
         }
         if (toSend) {
            send();
         }
      } catch (Exception e) {
         // A failed write drops the whole buffered batch, including objects pushed earlier.
         init();
         throw new TunnelException(e.getMessage());
      }
   }

   /**
    * Starts the shared DataStack thread, or reuses it if it was already started.
    */
   public void start()  {
      if (singleThread == null) {
         super.start(); singleThread = thread;
      }
      else thread = singleThread;
   }

   /**
    * Invokes Tunnel and get the response. Synchronized with push(), so no object is written while a
    * batch is sent.
    */
   public synchronized void send() {

      // With nothing buffered nothing is sent, and result keeps its previous value.
      if (objectCounter == 0) return;
      while(isSending()) {}
      isSending = true;
      
      byte[] buf = byteOut.toByteArray();

      //*** first convert buf to array of objects
      Object os[] = new Object[objectCounter];
      try {
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
         // Objects are read back in push order, so the tunnel receives the batch as one Object[]
         // in that order.
         for(int i=0; i<objectCounter; i++) {
            os[i] = in.readObject();
         }
      } catch (Exception e) {
         isSending = false;
         Log.error(Helper.getStackTrace(e));
         return;
      }

      //*** send it
      try {
         long t1 = System.currentTimeMillis();
         result = (Object[]) tunnel.invoke(os);
         // Half the round trip in ms. For example, a 300 ms call gives dt = 150, which replaces
         // singleDelay if it is smaller.
         long dt = (System.currentTimeMillis()-t1)/2;
         if (dt < singleDelay) {
            singleDelay = dt;
            Log.debug("[DataStack]:send: new min delay: "+dt);
            // Below 100 ms, batching is switched off for every stack through the static isOn.
            if (singleDelay < 100) {
               isOn = false;
               Log.debug("[DataStack]:send: fast connection, DataStack is Off.");
            }
         }
      } catch (Throwable e) {
         // Failures are not thrown; callers find the Throwable as the only element of getResult().
         result = new Object[1];
         result[0] = e;
      }
      // The buffer is cleared only after the call returns, and push() waits for this monitor until
      // then.
      init();
      isSending = false;
   }

   protected void body() throws InterruptedException {

      // The shared thread runs the body() of the stack that started it, which also runs the bodies
      // of the stacks that reuse the thread.
      if (isRunning) for (Enumeration en = hash.elements(); en.hasMoreElements();) {
         DataStack stack = (DataStack) en.nextElement();
         if (stack != this && stack.thread == thread) stack.body();
      }

      if (objectCounter == 0) return;

      boolean toSend = false;

      // Flushes when no push has happened for singleDelay, or when the oldest object has waited
      // longer than totalDelay.
      if (lastAccessTime+singleDelay < System.currentTimeMillis()) {
         Log.debug("[DataStack]:body: sending, min delay:"+singleDelay+" objs:"+objectCounter+" buf:"+byteOut.size());
         toSend = true;
      }
      if (firstAccessTime+totalDelay < System.currentTimeMillis()) {
         Log.debug("[DataStack]:body: sending, max delay:"+totalDelay+" objs:"+objectCounter+" buf:"+byteOut.size());
         toSend = true;
      }

      if (toSend) {
         send();
      } else {
         // Polls at half the idle delay, so every 500 ms with the 1000 ms default.
         Util.delay (singleDelay/2);
      }
   }

}
