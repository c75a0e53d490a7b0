/*
 * Creates SSL sockets either directly through the platform's default SSLSocketFactory or, when a
 * proxy host is set, over a plain socket opened with an HTTP CONNECT request to that proxy. In
 * proxy mode every createSocket overload goes through the layered overload, which runs the CONNECT
 * exchange, wraps the tunnel in an SSL socket and starts the handshake at once. A 407 reply asking
 * for authentication makes the factory ask the default Authenticator for Basic credentials and
 * retry once. Each CONNECT request that succeeds is cached per proxy and target in a static table
 * shared by all instances.
 */
package com.cynonix.proxy.servlet;

import com.cynonix.proxy.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;


/**
 * SSLProxySocketFactory.java
 *
 * Factory for SSL-sockets tunneled through HTTP proxy
 * using the CONNECT method.
 *
 * Can also handle proxy password authentication.
 */

public class SSLProxySocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory dfactory; //default socket factory

    /**
     * Maps "proxyHost:proxyPort/targetHost:targetPort" to the last CONNECT request that worked,
     * including any auth header, so later tunnels to the same target skip the 407 round.
     */
    private static Hashtable proxies= new Hashtable();
    
    private String tunnelHost;
    private int tunnelPort= 443;
    private boolean useProxy= false;
    /**
     * Read timeout applied to each returned socket when it is zero or more; for
     * Socket.setSoTimeout, zero means wait without limit.
     */
    private int timeout = 0;


    public SSLProxySocketFactory(String proxyHost, String proxyPort, int _timeout)
    {
        init(proxyHost, proxyPort, _timeout);
    }
    
    /**
     * Proxy mode turns on only for a non-null host. A non-null port must parse as an int or
     * NumberFormatException is thrown, and a null port keeps 443.
     */
    public void init(String proxyHost, String proxyPort, int _timeout ) {
        timeout = _timeout;
        
        if(proxyHost!=null)
            useProxy= true;

        if(proxyPort!=null)
            tunnelPort= Integer.parseInt(proxyPort);

        tunnelHost= proxyHost;

        dfactory= (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /*
     * Start the tunneling etc. 
     */
    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException {
        Socket socket = null;
        if (useProxy) {
          // In proxy mode the target is reached through a CONNECT tunnel, so no existing socket is
          // passed, and autoClose closes the tunnel together with the SSL socket.
          socket= createSocket(null, host, port, true);
        } else {
          socket= dfactory.createSocket(host, port);
        }
        if( timeout >= 0)
          socket.setSoTimeout(timeout);
        return socket;    
    }

    /*
     * create a socket connected to the host:port
     * and bind the local end of the connection
     */
    public Socket createSocket(String host, int port,
        InetAddress clientHost, int clientPort)
        throws IOException, UnknownHostException{
        Socket socket = null;
        if (useProxy) {      
          socket= createSocket(null, host, port, true);
        } else {
          socket= dfactory.createSocket(host, port, clientHost, clientPort);
        }
        if( timeout >= 0)
          socket.setSoTimeout(timeout);
        return socket;    
    }

    /*
     * create a socket connected to the host:port
     * the local and remote alterantives
     */
    public Socket createSocket(InetAddress host, int port)
        throws IOException{
        Socket socket = null;
        if (useProxy) {      
          // The address is turned back into a host name because the CONNECT request names its
          // target by host.
          socket= createSocket(null, host.getHostName(), port, true);
        } else {
          socket= dfactory.createSocket(host, port);
        }
        if( timeout >= 0)
          socket.setSoTimeout(timeout);
        return socket;    
    }

    /*
     * alterantive to that above
     */
    public Socket createSocket(InetAddress address, int port,
        InetAddress clientAddress, int clientPort)
        throws IOException{
        Socket socket = null;
        if (useProxy) {  
          socket= createSocket(null, address.getHostName(), port, true);
        } else {
          socket= dfactory.createSocket(address, port, clientAddress, clientPort);
        }
        if( timeout >= 0)
          socket.setSoTimeout(timeout);
        return socket;    
    }

    /*
     * socket is layered over an already existing socket,
     * create
     */
    public Socket createSocket(Socket s,String host,int port, boolean autoClose)
        throws IOException, UnknownHostException{
        Socket socket = null;
        // Without a proxy the given socket is layered directly; with one, s is ignored and a fresh
        // tunnel takes its place.
        if (!useProxy) {
          socket = dfactory.createSocket(s, host, port, autoClose);
        } else {
          Log.debug( "[SSLProxySocketFactory]: socket Requested");
          Socket tunnel = doTunnelHandshake(host, port);
          SSLSocket result= (SSLSocket) dfactory.createSocket(tunnel, host, port, autoClose);

          result.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            public void handshakeCompleted(HandshakeCompletedEvent event) {
              Log.debug("[SSLProxySocketFactory]: SSL Handshake done. CipherSuite:" +event.getCipherSuite() + " SessionId:"+event.getSession() +" PeerHost:"+event.getSession().getPeerHost());              
            }
          });
          
          // Starting the handshake here makes TLS failures surface from createSocket rather than
          // on the first read or write.
          result.startHandshake();
          socket = result;
        }
        if( timeout >= 0)
          socket.setSoTimeout(timeout);
        return socket;    
    }

    private Socket doTunnelHandshake(String host, int port)
        throws IOException
    {
      // the cached request contains the CONNECT target, so it is cached per target too
      String key = ""+tunnelHost+":"+tunnelPort+"/"+host+":"+port;      
      // For proxy p on port 8080 and target h on 443 the key is "p:8080/h:443"; on a hit the
      // stored request is sent as is.
      String msg = (String)proxies.get(key);

      String replyStr;
      Socket tunnel = new Socket(tunnelHost, tunnelPort);

      if( msg == null) {
      
        msg = "CONNECT " +host+":"+port+" HTTP/1.0\r\n"
          + "User-Agent: "
          + "Java/" + System.getProperty("java.version")
          + "\r\n";
      }

      replyStr = send(tunnel,host,port,msg+"\r\n");

      // support proxy auth also.
      if(replyStr.toLowerCase().indexOf("authenticat")>=0 &&
         replyStr.toLowerCase().indexOf("407")>=0) {

        // The first connection is closed before credentials are requested. Both the word and the
        // code must appear, so a 407 line without "authenticat" falls through to the failure check
        // below.
        tunnel.close();
        PasswordAuthentication passwordAuth= Authenticator
          .requestPasswordAuthentication(tunnel.getInetAddress(), 
                                         port, 
                                         "HTTP", 
                                         replyStr,
                                         "Basic");
        
        String authKeyStr = "Proxy-authorization: Basic ";
        String authStr = passwordAuth.getUserName()
          + ":" + new String(passwordAuth.getPassword());

        // Base64 of "user:password", encoded in the platform default charset.
        authStr= java.util.Base64.getEncoder().encodeToString(authStr.getBytes());
        // the header is cached for later tunnels, which add its closing empty line as the first did
        msg += (authKeyStr+authStr+"\r\n");
        // The retry happens once, on a new connection; a second 407 ends in the IOException below.
        tunnel= new Socket(tunnelHost, tunnelPort);

        replyStr= send(tunnel,host,port,msg+"\r\n");
      }

      // Success is judged only by "200 connection" appearing in the lower-cased status line, so a
      // reply such as "200 OK" is refused.
      if(replyStr.toLowerCase().indexOf("200 connection")==-1) {
        tunnel.close();
        throw new IOException("[SSLProxySocketFactory]: Error: " +
                              "Unable to tunnel through "
                              +tunnelHost+":"+tunnelPort
                              +".  Proxy returns: \""
                              +replyStr+"\"");
      }

    
      Log.debug("[SSLProxySocketFactory]: Connected to Proxy.");         
    
      // Cached only after success, so a failed attempt never replaces a request that worked.
      proxies.put(key, msg );

      return tunnel;
    }

    private String send(Socket tunnel, String host, int port, String msg)
        throws IOException {

        // keep proxy credentials out of the log
        String logMsg = msg;
        // The auth header is the last line, so cutting at it drops the encoded credentials and the
        // closing empty line from the logged copy.
        int authPos = logMsg.indexOf("Proxy-authorization:");
        if (authPos >= 0) {
            logMsg = logMsg.substring(0, authPos) + "Proxy-authorization: ***\r\n";
        }
        Log.debug( "[SSLProxySocketFactory]: sending to Proxy...:\r\n"+logMsg);    

        OutputStream out= tunnel.getOutputStream();

        byte b[];

        try {
            // If the JVM has no charset named ASCII7, the platform default encoding is used.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }

        out.write(b);
        out.flush();

        // read the reply header up to the empty line, keeping only its first line
        byte reply[]= new byte[512];
        int replyLen= 0;
        int newlinesSeen= 0;
        boolean headerDone= false;     /* Done on first newline */
        boolean error = false;
    
        InputStream in= tunnel.getInputStream();

        // newlinesSeen counts line feeds and skips carriage returns; any other byte resets it, so
        // two feeds in a row, the blank line ending the header, stop the loop.
        while (newlinesSeen < 2)
        {
            int i= in.read();

            if (i < 0) {
                tunnel.close();
                throw new IOException("[SSLProxySocketFactory]: " +
                              "Error: Unexpected EOF from proxy");
            }

            if (i == '\n') {
                // Only the bytes of the status line are kept; later header lines are read and
                // discarded.
                headerDone= true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen= 0;
            
                // Only a status line longer than 512 bytes can reach this, since replyLen stops
                // growing after the first line feed.
                if (replyLen >= reply.length) {
                    tunnel.close();
                    throw new IOException("[SSLProxySocketFactory]: " +
                                   "Error: Buffer is overflowed ("
                                   +reply.length+" bytes).");
                }

                if(!headerDone && replyLen < reply.length) {
                    reply[replyLen++]= (byte) i;
                }
            }
        }

        String replyStr;
    
        try {
            // For example, "HTTP/1.0 200 Connection established" is returned without its line
            // ending.
            replyStr= new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr= new String(reply, 0, replyLen);
        }

        Log.debug( "[SSLProxySocketFactory]: Proxy reply:\r\n"+replyStr);
    
    
        return replyStr;
    }

  public String[] getDefaultCipherSuites() {
    return dfactory.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return dfactory.getSupportedCipherSuites();
  }
}
