/*
 * Servant whose getServerTime logs and returns the current time in milliseconds; echoBytes returns
 * its argument unchanged.
 */
package com.cynonix.samples.corba.test;

import java.util.Date;

// Servant for the Test interface
public class TestImpl extends _TestImplBase {

  public long getServerTime() {
    long time = System.currentTimeMillis();
    System.out.println(new Date(time));
    return time;
  }

  public byte[] echoBytes(byte[] bytes) {
    return bytes;
  }
}
