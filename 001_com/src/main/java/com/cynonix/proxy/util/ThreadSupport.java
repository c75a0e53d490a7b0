/*
 * Runs the abstract body() over and over on its own thread until asked to stop. start() sets the
 * flags and launches the thread. stop() sets isStopping, interrupts the thread, then spins with
 * Thread.yield until run() clears isRunning on its way out.
 */
package com.cynonix.proxy.util;

import com.cynonix.proxy.Log;

public abstract class ThreadSupport implements Runnable {
  protected Thread thread = null;
  protected volatile boolean isStopping = false;
  protected volatile boolean isRunning = false;

  public void start() {
    if (isRunning())
      return;
    isRunning = true;
    isStopping = false;
    thread = new Thread(this);
    thread.start();
  }

  public void stop() {
    if (!isRunning())
      return;
    isStopping = true;
    Log.debug("[ThreadSupport] "+getClass().getName()+" stopping...");
    thread.interrupt();
    // This is a busy-wait: if body() never returns, stop() never returns either.
    while (isRunning()) {
      Thread.yield();
    }
    Log.debug("[ThreadSupport] "+getClass().getName()+" stopped");
  }

  public void run() {
    try {
      while (!isStopping)
      {
        body();
        Thread.yield();
      }
      thread = null;
      isRunning = false;
      isStopping = false;
    } catch (Exception e) {
      thread = null;
      isRunning = false;
      isStopping = false;
    } catch (Throwable e) {
      thread = null;
      isRunning = false;
      isStopping = false;
      throw e;
    }
  }

  public boolean isRunning() {
    return isRunning;
  }

  public boolean isStopping() {
    return isStopping;
  }

  protected abstract void body() throws InterruptedException;
}
