/*
 * Byte contents stored and fetched by URL path for the memory URL connections.
 */
package com.cynonix.proxy.server.protocol;

public interface IMemoryHandler {
    
    public byte[] getBytes (String path);
    public void setBytes (String path, byte[] bytes);
    
}
