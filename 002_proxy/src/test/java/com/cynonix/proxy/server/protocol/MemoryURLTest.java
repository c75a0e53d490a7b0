/*
 * Checks that memory: URLs read from and write to a caller-supplied IMemoryHandler.
 */
package com.cynonix.proxy.server.protocol;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MemoryURLTest {

    /** a caller's handler over a map */
    static class MapHandler implements IMemoryHandler {
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        public byte[] getBytes(String path) {
            return files.get(path);
        }

        public void setBytes(String path, byte[] bytes) {
            files.put(path, bytes);
        }
    }

    @Test
    public void memoryUrlsReadAndStoreTheHandlersBytes() throws Exception {
        MapHandler handler = new MapHandler();
        // The JVM accepts a URL stream handler factory only once, so no other test in the same JVM
        // can install one.
        URL.setURLStreamHandlerFactory(new MemoryURLStreamHandlerFactory(handler));
        handler.files.put("/greeting", "hello".getBytes());
        try (InputStream in = new URL("memory:/greeting").openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        MemoryURLConnection con = (MemoryURLConnection) new URL("memory:/stored").openConnection();
        con.getOutputStream().write("kept".getBytes());
        // Closing the connection is what hands the written bytes to the handler, under the URL's
        // path /stored.
        con.close();
        assertEquals("kept", new String(handler.files.get("/stored")));
    }
}
