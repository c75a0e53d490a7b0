package com.cynonix.proxy;

import java.io.IOException;

import javax.naming.Context;
import javax.naming.InitialContext;

public class Sample implements ISample {
    public static int constructed = 0;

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
}
