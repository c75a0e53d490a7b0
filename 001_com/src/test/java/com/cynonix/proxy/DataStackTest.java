package com.cynonix.proxy;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in a JVM of its own (surefire's reuseForks=false), as a client whose proxy.properties enables batching. */
public class DataStackTest {

    @BeforeClass
    public static void enable() {
        // This runs before any test creates a tunnel.
        Tunnel.env.put(Tunnel.DATASTACK_ENABLED, "true");
    }

    @Test
    public void voidCallsWaitForTheNextNonVoidCall() throws Throwable {
        ISample sample = TunnelRequestsTest.newSample(Tunnel.createTunnel(TunnelServer.url()));
        // The counter is static on Sample and shared, so it is reset before counting.
        Sample.touched = 0;
        sample.touch();
        sample.touch();
        assertEquals("held on the client", 0, Sample.touched);
        assertEquals("sent ahead of the non-void call, whose own result comes back", 2, sample.touched());

        // a second server URL gets a stack of its own on the shared thread, which flushes it too
        ISample other = TunnelRequestsTest.newSample(Tunnel.createTunnel(TunnelServer.url().replace("localhost", "127.0.0.1")));
        DataStack.isOn = true;
        other.touch();
        // The second URL's touch is still held after this call.
        assertEquals(2, Sample.touched);
        // The test polls up to 5 seconds (50 × 100 ms) for the held call to reach the server.
        for (int i = 0; i < 50 && Sample.touched < 3; i++)
            Thread.sleep(100);
        assertEquals(3, Sample.touched);
    }
}
