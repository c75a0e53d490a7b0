/*
 * URL connection whose data lives in an IMemoryHandler, keyed by the URL path. Reading fetches the
 * bytes once into an in-memory stream. Writing collects bytes that reach the handler only when
 * close is called. The handler field must be set before any stream is used, as
 * MemoryURLStreamHandler does.
 */
package com.cynonix.proxy.server.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MemoryURLConnection extends URLConnection {
    
    static String CONTENT_LENGTH = "content-length";
    static String CONTENT_TYPE = "content-type";
    static String TEXT_HTML = "text/html";

    IMemoryHandler handler = null;

    String contentType;
    int contentLength;
    ByteArrayInputStream is;
    ByteArrayOutputStream os;
    String filename;
    byte[] bytes = null;

    public MemoryURLConnection (URL u) {

        super(u);
    }  

    /**
     * The content type is guessed from the data stream, then from the file name, else set to
     * content/unknown; the result is cached, and a value set earlier skips the guessing.
     */
    public String getContentType() {
        if (contentType == null) {
            String ct = null;
            try {
                ct = guessContentTypeFromStream(getInputStream());
            } catch(IOException e) { }
            if (ct == null) {
                ct = guessContentTypeFromName(url.getFile());
            }
            if (ct == null) {
                ct = "content/unknown";
            }
            contentType = ct;
        }
        return contentType;
    }

    public void setContentType (String s) {

        contentType = s;
    }

    /**
     * Returns -1 until bytes have been read or a written stream has been closed.
     */
    public int getContentLength() {

        return bytes == null?-1:bytes.length;
    }

    public void close() {

        // Without a prior getOutputStream there is nothing to store.
        if (os != null) {

            bytes = os.toByteArray();
            handler.setBytes(url.getPath(), bytes);
        }
    } 

    public void connect() throws IOException {

        connected = true;
    }

    public synchronized InputStream getInputStream() throws IOException {

        if (is == null) {

            connect();

            bytes = handler.getBytes (url.getPath());
            is = new ByteArrayInputStream(bytes);
        }

        return is;
    }

    public synchronized OutputStream getOutputStream() throws IOException {

        connect();

        os = new ByteArrayOutputStream();

        return os;
    }        
}
