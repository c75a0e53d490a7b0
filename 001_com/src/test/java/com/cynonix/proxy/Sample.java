/*
 * The server-side object behind ISample. Its static counters are shared by all instances in the
 * JVM, and tests reset them before counting calls.
 */
package com.cynonix.proxy;

import java.io.IOException;

import javax.naming.Context;
import javax.naming.InitialContext;

public class Sample implements ISample {
    /**
     * count returns this total of instances made so far, not a per-object value.
     */
    public static int constructed = 0;
    public static int calls = 0;
    public static int touched = 0;

    /** An exception class of the server's own, thrown where IOException is declared. */
    public static class SampleException extends IOException {
        public SampleException(String message) {
            super(message);
        }
    }

    public Sample() {
        constructed++;
    }

    public int count() {
        return constructed;
    }

    public Context context() throws Exception {
        return new InitialContext();
    }

    public Thread thread() {
        return Thread.currentThread();
    }

    public void fail() throws IOException {
        throw new SampleException("sample failure");
    }

    public void undeclared() {
        throw new IllegalStateException("undeclared failure");
    }

    /** fails until it has been called more than the given number of times */
    public int flaky(int failures) {
        // With calls at 0, flaky(2) throws "failure 1" and "failure 2", then returns 3.
        if (++calls <= failures)
            throw new IllegalStateException("failure " + calls);
        return calls;
    }

    public void remoteFail() throws java.rmi.RemoteException {
        // Counted before the throw, so each retry shows in calls.
        calls++;
        throw new java.rmi.RemoteException("remote failure");
    }

    public void touch() {
        // Only counts, so a test can tell when a void call has reached the server.
        touched++;
    }

    public int touched() {
        return touched;
    }
}
