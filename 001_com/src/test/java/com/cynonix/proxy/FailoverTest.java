/*
 * Checks the retry interceptors installed on TunnelInvocationHandler against Sample's flaky and
 * remoteFail, which count every attempt in Sample.calls. The After method clears the interceptor,
 * so later tests call without retries.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Test;

public class FailoverTest {

    @After
    public void noInterceptor() {
        TunnelInvocationHandler.setTunnelInvocationInterceptor(null);
    }

    @Test
    public void failoverRetriesUpToItsAttemptsAndGivesUp() throws Throwable {
        ISample sample = TunnelRequestsTest.newSample(Tunnel.createTunnel(TunnelServer.url()));
        TunnelInvocationHandler.setTunnelInvocationInterceptor(new FailoverTunnelInvocationInterceptor(3));
        Sample.calls = 0;
        // flaky(2) fails on calls 1 and 2, and the third attempt returns 3.
        assertEquals(3, sample.flaky(2));
        Sample.calls = 0;
        try {
            // flaky(3) needs four calls; after three attempts the last failure, "failure 3",
            // reaches the caller.
            sample.flaky(3);
            fail();
        } catch (RuntimeException e) {
            assertEquals("failure 3", e.getMessage());
        }
        assertEquals(3, Sample.calls);
    }

    @Test
    public void clientFailoverRetriesRemoteExceptionsOnly() throws Throwable {
        ISample sample = TunnelRequestsTest.newSample(Tunnel.createTunnel(TunnelServer.url()));
        // The attempt count comes from Tunnel.env.
        Tunnel.env.put(Tunnel.MAX_FAILOVER_ATTEMPTS, "4");
        TunnelInvocationHandler.setTunnelInvocationInterceptor(new FailoverClientInvocationInterceptor());
        Sample.calls = 0;
        try {
            sample.remoteFail();
            fail();
        } catch (RemoteException e) {
            assertEquals(4, Sample.calls);
        }
        Sample.calls = 0;
        try {
            // A RuntimeException is not retried, so the first failure surfaces after one call.
            sample.flaky(3);
            fail();
        } catch (RuntimeException e) {
            assertEquals("failure 1", e.getMessage());
            assertEquals("the call's own failure is not repeated", 1, Sample.calls);
        }
    }
}
