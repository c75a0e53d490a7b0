/*
 * Creates a memory stream handler bound to one shared IMemoryHandler for the protocol name memory,
 * in any letter case. Other protocols get null after a message on standard error.
 */
package com.cynonix.proxy.server.protocol;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class MemoryURLStreamHandlerFactory implements URLStreamHandlerFactory {
  
    IMemoryHandler handler;

    public MemoryURLStreamHandlerFactory (IMemoryHandler _handler) {

        handler = _handler;
    }

    public URLStreamHandler createURLStreamHandler (String protocol) {

        if (protocol.equalsIgnoreCase ("memory")) { 

            return new MemoryURLStreamHandler(handler);
        } else { 

            System.err.println("Unknown protocol: " + protocol);

            return null;
        }
    }
}
