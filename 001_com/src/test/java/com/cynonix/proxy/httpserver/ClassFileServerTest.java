/*
 * Starts a ClassFileServer on a free port that serves the compiled classes, then checks three
 * replies. A class file comes back byte for byte with type application/java, a class that does not
 * exist gets a 400, and the polling path gets an empty 200.
 */
package com.cynonix.proxy.httpserver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class ClassFileServerTest {

    static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void servesClassFilesFromItsClassPath() throws Exception {
        int port;
        // A socket bound to port 0 gets a free port from the system, and closing it at once leaves
        // that port for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        new ClassFileServer(port, "target/classes/").start();

        HttpURLConnection con = get(port, "/com/cynonix/proxy/Tunnel.class");
        assertEquals(200, con.getResponseCode());
        assertEquals("application/java", con.getContentType());
        assertArrayEquals(Files.readAllBytes(new File("target/classes/com/cynonix/proxy/Tunnel.class").toPath()),
                con.getInputStream().readAllBytes());

        assertEquals(400, get(port, "/com/cynonix/proxy/Missing.class").getResponseCode());

        con = get(port, "/callback/polling.class");
        assertEquals(200, con.getResponseCode());
        assertEquals(0, con.getInputStream().readAllBytes().length);
    }
}
