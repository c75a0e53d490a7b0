package com.cynonix.proxy.servlet;

import java.io.IOException;
import java.io.InputStream;

/** \dddd{com.cynonix.J} Input stream wrapper that tracks read length and last read time
 *  and delegates to the wrapped stream:<br>
 *  <ul>
 *  <li> available():int  checks if stream has data 
 *  <li> mark(size) mark stream
 *  <li> markSupported():boolean check mark support
 *  <li> reset() reset stream to marked position
 *  </ul>
 */

public class HelperInputStream extends InputStream {

  public HelperInputStream() {
    // Until setInputStream is given a stream, read, close and the delegating methods throw
    // NullPointerException.
    this(null);
  }
    
  public HelperInputStream(InputStream in) {
    setInputStream(in);
  }

  public void setInputStream(InputStream _in) {
    // Setting the same stream again keeps the counters. A different stream, or null, resets
    // length, lastReadTime and isClosed.
    if( _in != null && _in == in )
     return;
    in = _in;
    lastReadTime = System.currentTimeMillis();
    length = 0;
    isClosed = false;
  }

  public InputStream getInputStream() {
    return in;
  }

  public synchronized int read() throws IOException {
    // The time is recorded before the read, so it marks the start of the last attempt even if that
    // read blocks or fails.
    lastReadTime = System.currentTimeMillis();
    isClosed = false;
	int res = -1;
	
    res =  in.read();
    // End of stream is not counted. The inherited bulk reads call this method per byte, so they
    // are counted too.
    if( res != -1) {
      length++;
    }
    return res;
  }

  public void close() throws IOException {
    isClosed = true;
    in.close();
  }
  
  public int available() throws IOException {
    return in.available();
  }

  public synchronized void mark(int readlimit) {
    in.mark(readlimit);
  }

  public boolean markSupported() {
    return in.markSupported();
  }

  public synchronized void reset() throws IOException {
    in.reset();
  }
  

  //////////////////////////////////////////////////
  /* members                                      */
  //////////////////////////////////////////////////
  private InputStream in = null;
  public  int length = 0;
  public  long lastReadTime =0; 
  public  boolean isClosed = false;
  public  int timeout = -1;

}
