package com.cynonix.proxy;

import java.io.IOException;

import javax.naming.Context;

/** The remote interface of Sample, a server object the tests call through the tunnel. */
public interface ISample {
    int count();
    Context context() throws Exception;
    /**
     * Thread is not serializable, and the tests expect null back for it.
     */
    Thread thread();
    void fail() throws IOException;
    void undeclared();
    /**
     * A call that fails the given number of times before it returns.
     */
    int flaky(int failures);
    void remoteFail() throws java.rmi.RemoteException;
    void touch();
    int touched();
}
