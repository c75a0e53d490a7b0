/*
 * Runs an accept loop on a daemon thread. Each connection's header is read up to the blank line
 * and its first line is logged with the outcome; a client without matching Basic credentials gets
 * a 407 and is closed. Otherwise the proxy opens a socket to the CONNECT target, answers 200, and
 * copies bytes both ways on two more daemon threads.
 */
package com.cynonix.proxy.servlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Vector;

/** An HTTP proxy on this machine that serves CONNECT, with Basic authentication when it is given credentials. */
public class ConnectProxy implements Runnable {
    /**
     * Bound at construction to a free loopback port, with a backlog of 50.
     */
    ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    /**
     * Base64 of user:password, or null when no user is given, which turns authentication off.
     */
    String credentials;
    /** the first line of each CONNECT and the reply it got */
    public Vector<String> log = new Vector<String>();

    public ConnectProxy(String user, String password) throws Exception {
        if (user != null)
            credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                String header = "";
                InputStream in = client.getInputStream();
                // Reading one byte at a time consumes nothing past the header, so the tunneled
                // bytes stay in the stream for the pipe.
                while (!header.endsWith("\r\n\r\n"))
                    header += (char) in.read();
                // The second word of the request line is the target; for example, CONNECT
                // localhost:8443 HTTP/1.0 gives localhost:8443.
                String target = header.split(" ")[1];
                OutputStream out = client.getOutputStream();
                // The credentials must appear in a header written exactly as Proxy-authorization:
                // Basic followed by the encoded pair.
                if (credentials != null && !header.contains("Proxy-authorization: Basic " + credentials)) {
                    log.add(header.split("\r\n")[0] + " -> 407");
                    out.write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n\r\n".getBytes());
                    client.close();
                    continue;
                }
                log.add(header.split("\r\n")[0] + " -> 200");
                Socket remote = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                // Each direction runs on its own thread, so the loop returns at once to accept the
                // next client.
                pipe(in, remote.getOutputStream());
                pipe(remote.getInputStream(), out);
            }
        } catch (Exception e) {
        }
    }

    static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                // Copies until end of stream, then closes the output so the other side sees the
                // end.
                in.transferTo(out);
                out.close();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
