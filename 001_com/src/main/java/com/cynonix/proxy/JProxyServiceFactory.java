/*
 * Builds JAX-RPC services by way of a tunnel to a server. On the first createService call, it
 * invokes a remote static factory method and caches the factory that comes back. Later calls are
 * delegated to that cached factory. Before the tunnel call, a Tunnel.env flag can make it take the
 * server URL from the WSDL location. serverUrlStr is static, so every instance shares it.
 */
package com.cynonix.proxy;

import java.io.IOException;
import java.io.Serializable;

public class JProxyServiceFactory extends javax.xml.rpc.ServiceFactory {

    /**url of the server */
    public static String serverUrlStr = "localhost";
    /**
     * Stays null until the first tunnelled call succeeds; after that, it handles every request.
     */
    public IServiceFactory factory = null;

    public javax.xml.rpc.Service createService(java.net.URL wsdlDocumentLocation, javax.xml.namespace.QName serviceName) throws javax.xml.rpc.ServiceException {
        // The URL is only derived when a location is given, Helper.getCodebase() is null and the
        // flag parses as true.
        if (wsdlDocumentLocation != null && Helper.getCodebase() == null && (new Boolean((String) Tunnel.env.get("com.cynonix.proxy.soap.url.from.wsdl"))).booleanValue()) {

            if (wsdlDocumentLocation.getProtocol().equals("jar") || wsdlDocumentLocation.getProtocol().equals("file")) {
                try {
                    java.io.InputStream is = wsdlDocumentLocation.openConnection().getInputStream();
                    StringBuffer buf = new StringBuffer();
                    int b;
                    while ((b = is.read()) >= 0) {
                        buf.append((char) b);
                    }
                    is.close();
                    String doc = buf.toString();
                    // the address element of the port, whatever its namespace prefix
                    int i = doc.indexOf(":address");
                    // The value is found by searching forward from ":address" for "location",
                    // skipping its 8 characters, and then taking the text between the next two
                    // quotes.
                    i = doc.indexOf("location", i);
                    i = doc.indexOf("\"", i + 8);
                    int j = doc.indexOf("\"", i + 1);
                    serverUrlStr = doc.substring(i + 1, j);
                    String[] pathType = Helper.parseURL(serverUrlStr);
                    // Only element 1 of the parsed URL is kept as the tunnel address.
                    serverUrlStr = pathType[1];
                    Log.debug("[JProxyServiceFactory] Tunnel URL from port binding WSDL: " + serverUrlStr);

                } catch (IOException t) {
                    throw new javax.xml.rpc.ServiceException(t.getMessage());

                }
            } else {
                String[] pathType = Helper.parseURL(wsdlDocumentLocation.toString());
                serverUrlStr = pathType[1];

            }
        }
        if (factory == null) {
            try {

                // The server returns both the factory and the first service in one
                // FactoryAndService.
                JProxyServiceFactory.FactoryAndService fs = (JProxyServiceFactory.FactoryAndService) Tunnel.invokeStaticMethod(serverUrlStr, "com.cynonix.proxy.providers.WrappedServiceFactory", "createFactoryAndService", new Class[]{java.net.URL.class, javax.xml.namespace.QName.class, String[].class}, new Object[]{wsdlDocumentLocation, serviceName, new String[0]});
                factory = fs.factory;
                return fs.service;
            } catch (Throwable t) {
                throw new javax.xml.rpc.ServiceException(t.getMessage());
            }
        } else {
            return factory.createService(wsdlDocumentLocation, serviceName);
        }

    }

    public javax.xml.rpc.Service createService(javax.xml.namespace.QName serviceName) throws javax.xml.rpc.ServiceException {
        // Passing null skips the WSDL-based URL lookup.
        return createService(null, serviceName);
    }

    /**
     * The pair returned by the tunnel call is carried as one Serializable object.
     */
    public static class FactoryAndService implements Serializable {

        public javax.xml.rpc.Service service = null;
        public IServiceFactory factory = null;
    }
}
