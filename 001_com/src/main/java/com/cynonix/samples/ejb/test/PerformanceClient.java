/*
 * Times remote echo calls over the session opened by SessionClient: test fills a byte buffer,
 * sends it loops times through echoBytes and appends a report of minimum, maximum, average and
 * total delay to log. The applet drives one instance directly. main instead starts up to 1024
 * instances, each on its own thread running init, test and destroy, then joins them and prints
 * combined statistics or the first stored error. The threads print through one static lock.
 */
package com.cynonix.samples.ejb.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Simple Remote Client to test performance.
 */
public class PerformanceClient extends SessionClient implements Runnable {
  /**
   * Shared monitor for println; being static, one lock serializes console output from every client
   * thread.
   */
  static String sync = "";

  /**
   * Number of transfered bytes.
   */
  int bytes = 0;
  /**
   * Number of iterations to perform.
   */
  int loops = 1;
  /**
   * Current loop.
   */
  int loop = 0;
  /**
   * Thread index.
   */
  int index = 0;
  /**
   * Total time of all loops.
   */
  float delay = 0,
  /**
   * Minimum delay time to receive server response.
   */
        minDelay = 0,
  /**
   * Maximum delay time to receive server response.
   */
        maxDelay = 0;
  /**
   * Data to send to server.
   */
  byte[] buf = null;
  /**
   * Output log.
   */
  String log = "";
  /**
   * Associated thread.
   */
  Thread thread = new Thread(this);
  /**
   * Error text of a failed test, or null.
   */
  String error = null;

  /**
   * Empty constructor.
   */
  public PerformanceClient() {
  }

  /**
   * Fill buffer with bytes.
   */
  void fillBuffer() {
    // A negative count leaves buf null, which the server's echoBytes rejects with a
    // RemoteException. Otherwise each byte holds its index modulo 256, so with 300 bytes buf[255]
    // is (byte)255, that is -1, and buf[256] is 0.
    if(bytes<0) buf = null;
    else {
      buf = new byte[bytes];
      for(int i=0; i<bytes; i++) buf[i] = (byte)(i & 0xff);
    }
  }

  /**
   * Steps of the test.
   */
  public void test() throws Exception {
    fillBuffer();
    loop = 0;
    maxDelay = 0;
    long t = System.currentTimeMillis();
    for(int i=0; i<loops; i++) {
      long tt = System.currentTimeMillis();
      session.echoBytes(buf);
      float d = (float)((System.currentTimeMillis() - tt)/1000.0);
      // The first iteration sets minDelay because loop is still 0; later iterations replace it
      // only with a smaller delay. Each delay is wall-clock milliseconds converted to seconds.
      if(loop == 0 || d < minDelay) minDelay = d;
      if(d > maxDelay) maxDelay = d;
      loop++;
    }
    // Total time spans the whole loop, and the reported average is delay divided by loops, e.g.
    // 2.5 seconds over 5 loops gives 0.5.
    delay = (float)((System.currentTimeMillis()-t)/1000.0);

    // update log
    log += "\r\n*****************************************************\r\nURL:                          "
        + env.getProperty("java.naming.provider.url")
        +"\r\nNumber of loops:              "
        + loops
        +"\r\nNumber of sent and received bytes per loop: "
        + bytes
        +"\r\nThread number:                "
        + index
        +"\r\nMin time for loop: "
        + minDelay + " seconds"
        +"\r\nMax time for loop: "
        + maxDelay + " seconds"
        +"\r\nAverage time for loop: "
        + (delay/loops) + " seconds"
        +"\r\nTotal time for All loops: "
        + delay + " seconds"
        +"\r\n*****************************************************";
  }

  /**
   * Safely prints string to output.
   */
  static void println(String msg){
    synchronized(sync) { System.out.println(msg); }
  }

  /**
   * Called as a thread to perform testing.
   */
  public void run() {
    try {
      init();
      test();
      destroy();
      println(log); // print accumulated info
    } catch(Exception e) {
      // The stack trace is captured as text into error, then System.exit ends the whole process,
      // including the other client threads.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(baos);
      e.printStackTrace(writer);
      writer.flush();
      error = new String(baos.toByteArray());
      println("\r\n########### ERROR in thread " + index + "###########\r\n" + error);
      System.exit(1);
    }
  }

  /**
   * Run this class to test tunnelization.
   * <br>Usage: <br>
   * java -cp samples.jar;proxyclient.jar [-Djava.properties] com.cynonix.samples.ejb.test.PerformanceClient [#_of_loops] [#_of_bytes] [#_of_threads]
   * <br><i>#_of_loops</i> - number of loops. Default 1
   * <br><i>#_of_bytes</i> - number of bytes send(received) to host in request. Default 0
   * <br><i>#_of_threads</i> - number of threads. Default 1
   */
  public static void main(String args[]) {
    int threads = 1;
    String hostUrl = null;
    int loops = 1, bytes = 0;

    // Arguments of the form -Dkey=value are split at the first '=' and set as system properties;
    // the rest are kept in order as the loop, byte and thread counts.
    Vector vargs = new Vector();
    for(int i=0; i < args.length; i++) {
      if(args[i].startsWith("-D")) {
        int p = args[i].indexOf("=");
        System.setProperty(args[i].substring(2, p), args[i].substring(p+1));
        System.out.println("key = " + args[i].substring(2, p) + " val = " + args[i].substring(p+1));
      } else vargs.add(args[i]);
    }
    args = (String [])vargs.toArray(new String[0]);

    if(args.length == 0) {
      System.out.println("usage: \r\n"
                         + "java -cp samples.jar;proxyclient.jar [-Djava.properties] com.cynonix.samples.ejb.test.PerformanceClient [#_of_loops] [#_of_bytes] [#_of_threads]\r\n"
                         + "#_of_loops - number of loops. Default 1\r\n"
                         + "#_of_bytes - number of bytes send(received) to host in request. Default 0\r\n"
                         + "#_of_threads - number of threads. Default 1\r\n"
                         + "Will try \"localhost\" ..."
        );
    }
    // Each count is checked on its own, and an invalid value ends the program with status 1: loops
    // must be positive, bytes non-negative, threads from 1 to 1024.
    if(args.length>0) {
      try {
        loops = Integer.parseInt(args[0]);
        if(loops <= 0) throw new Exception();
      } catch(Exception e) {
        System.out.println("Wrong #_of_loops parameter!");
        System.exit(1);
      }
    }
    if(args.length>1) {
      try {
        bytes = Integer.parseInt(args[1]);
        if(bytes < 0) throw new Exception();
      } catch(Exception e) {
        System.out.println("Wrong #_of_bytes parameter!");
        System.exit(1);
      }
    }
    if(args.length>2) {
      try {
        threads = Integer.parseInt(args[2]);
        if(threads <= 0 | threads > 1024) throw new Exception();
      } catch(Exception e) {
        System.out.println("Wrong #_of_threads!");
        System.exit(1);
      }
    }
    long time = System.currentTimeMillis();
    PerformanceClient clients[] = new PerformanceClient[threads];
    // initialise and test
    for(int t=0; t<threads; t++){
      clients[t] = new PerformanceClient();
      // Every client gets the same system Properties object as its environment, so the -D settings
      // become its naming properties.
      clients[t].env = System.getProperties();
      clients[t].loops = loops;
      clients[t].bytes = bytes;
      clients[t].index = t;
      clients[t].thread.start();
    }

    try {
      for(int t=0; t<threads; t++) {
        // Threads are joined in index order, and one that has already finished is skipped.
        if(clients[t].thread.isAlive()) clients[t].thread.join();
      }
    } catch(InterruptedException e) { e.printStackTrace(); }

    float totalTime = (float)((System.currentTimeMillis()-time)/1000.0);

    int errorIndex = -1;
    for(int t=0; t<threads; t++) {
      // Only the first client with stored error text is reported.
      if(clients[t] != null && clients[t].error != null) { errorIndex = t; break;}
    }

    if(errorIndex == -1) {
      float minDelay = 0, maxDelay = 0, averageDelay = 0;
      for(int t=0; t<threads; t++) {
        // Minima and maxima are combined across threads, and each thread's average loop time is
        // summed and then divided by the thread count, so two threads averaging 0.2 and 0.4
        // seconds give 0.3.
        if(t == 0 || minDelay > clients[t].minDelay) minDelay = clients[t].minDelay;
        if(maxDelay < clients[t].maxDelay) maxDelay = clients[t].maxDelay;
        averageDelay += clients[t].delay / loops;
      }
      averageDelay /= (float)threads;

      // print results information
      println(""
                         +"\r\nTest executed seccessfully. No errors."
                         +"\r\n*****************************************************"
                         +"\r\nURL:                      " + clients[0].hostUrl
                         +"\r\nNumber of loops:          " + loops
                         +"\r\nNumber of sent and received bytes per loop: " + bytes
                         +"\r\nTotal number of Threads:  " + threads
                         +"\r\nTotal Number of sent and received bytes: " + (bytes * threads * loops)
                         +"\r\nMin request time:         " + minDelay + " seconds"
                         +"\r\nMax request time:         " + maxDelay + " seconds"
                         +"\r\nAverage request time:     " + averageDelay + " seconds"
                         +"\r\nTotal time:               " + totalTime + " seconds"
                         +"\r\n*****************************************************"
        );
    } else {
      println("Error during test execution!\r\n" + clients[errorIndex].error);
    }
  }
}
