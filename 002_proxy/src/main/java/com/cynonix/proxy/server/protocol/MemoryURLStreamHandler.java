/*
 * Opens memory URL connections and gives each one the IMemoryHandler passed at construction, so
 * all connections from one handler share its stored bytes.
 */
package com.cynonix.proxy.server.protocol;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class MemoryURLStreamHandler extends URLStreamHandler {
    
    IMemoryHandler handler;


    public MemoryURLStreamHandler (IMemoryHandler _handler) {

        handler = _handler;
    }

    public synchronized URLConnection openConnection (URL requestedURL) {

        MemoryURLConnection connection = new MemoryURLConnection (requestedURL);
        connection.handler = handler;

        return connection;
    }
}
