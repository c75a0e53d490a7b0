package com.cynonix.proxy;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in a JVM of its own (surefire's reuseForks=false), as a client whose proxy.properties enables batching. */
public class DataStackTest {

    @BeforeClass
    public static void enable() {
        Tunnel.env.put(Tunnel.DATASTACK_ENABLED, "true");
    }

    @Test
    public void voidCallsWaitForTheNextNonVoidCall() throws Throwable {
        ISample sample = TunnelRequestsTest.newSample(Tunnel.createTunnel(TunnelServer.url()));
        Sample.touched = 0;
        sample.touch();
        sample.touch();
        assertEquals("held on the client", 0, Sample.touched);
        assertEquals("sent ahead of the non-void call, whose own result comes back", 2, sample.touched());
    }
}
