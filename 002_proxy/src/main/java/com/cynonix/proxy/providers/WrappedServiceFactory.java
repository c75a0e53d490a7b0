/*
 * Wraps a JAX-RPC ServiceFactory so services can be created from WSDL packed in jar files, and it
 * starts a bus once when the underlying factory's class belongs to com.iona.jbus.
 * createFactoryAndService builds the wrapper and its first service together. Both createService
 * overloads delegate to localCreateService, which rewrites jar URLs before handing them to the
 * wrapped factory. The static bus and busReferenceCount are shared by all instances.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.IServiceFactory;
import com.cynonix.proxy.JProxyServiceFactory;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.StubHelper;
import com.cynonix.proxy.Tunnel;

import java.io.Serializable;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

public class WrappedServiceFactory extends ServiceFactory implements Serializable, IServiceFactory {

    /**
     * Result of the reflective Bus.init call, assigned only while it is still null.
     */
    public static Object bus = null;
    /**
     * Incremented on each createFactoryAndService call and reset to 1 when the bus is first
     * created; nothing here decrements it.
     */
    public static int busReferenceCount = 0;

    /**
     * Underlying factory that receives every createService call; it must be set before
     * localCreateService runs, as createFactoryAndService does.
     */
    public ServiceFactory serviceFactory = null;

    public Service createService(URL wsdlURL, QName serviceName) throws ServiceException {

        return localCreateService (wsdlURL, serviceName);
    }

    public Service createService(QName serviceName) throws ServiceException {

        return localCreateService (null, serviceName);
    }

    public static JProxyServiceFactory.FactoryAndService createFactoryAndService (URL wsdlURL, QName serviceName, String[] args) throws ServiceException {

        WrappedServiceFactory result = new WrappedServiceFactory();
        result.serviceFactory = ServiceFactory.newInstance();

        JProxyServiceFactory.FactoryAndService fs = new JProxyServiceFactory.FactoryAndService();
        fs.factory = result;
        fs.service = result.localCreateService(wsdlURL, serviceName);

        // Counted before bus setup; on the call that creates the bus, the count is reset to 1
        // anyway.
        busReferenceCount++;

        // iona-specific implementation
        if (bus == null && result.serviceFactory.getClass().getName().startsWith("com.iona.jbus")) {

            // Without explicit args, the init-arguments property from Tunnel.env is split on
            // spaces, so "-name srv -v" gives three arguments and an absent property gives an
            // empty array.
            if (args == null) {
                String argumentString = (String) Tunnel.env.get("com.cynonix.proxy.soap.init.arguments");
                StringTokenizer st = new StringTokenizer (argumentString==null?"":argumentString, " ");
                args = new String[st.countTokens()];

                int i=0;
                while (st.hasMoreElements()) {
                    args[i] = st.nextToken().trim();
                    i++;
                }
            }

            try {

                bus = StubHelper.invoke ("com.iona.jbus.Bus", "init", new Class[] {String[].class}, new Object[] {args});
            }
            catch (Throwable _t) {

                // Init failures surface as a ServiceException that carries the stack trace text;
                // bus stays null, so a later call tries again.
                throw new ServiceException(Helper.getStackTrace (_t));
            }

            busReferenceCount = 1;
        } 

        return fs;
    }

    public Service localCreateService(URL wsdlURL, QName serviceName) throws ServiceException {

        Service result = null;

        if (wsdlURL != null) {
            String protocol = wsdlURL.getProtocol();

            Log.debug("[ArtixserviceFactory] WSDL_URL from client: " + wsdlURL.toString());

            if (protocol.equals("jar")) {
                String urlString = wsdlURL.getPath();
                // For a path such as file:/lib/app.jar!/wsdl/a.wsdl, skipping the '!' and the
                // slash after it leaves wsdl/a.wsdl.
                int splitIndex = urlString.indexOf('!');

                // resolve the jar entry path through the context class loader
                urlString = urlString.substring(splitIndex+2, urlString.length());
                wsdlURL = Thread.currentThread().getContextClassLoader().getResource(urlString);
                // The entry must be visible to the current thread's context class loader,
                // whichever jar the client URL named.
                if (wsdlURL == null) {
                    throw new ServiceException("WSDL not found: " + urlString);
                }

                Log.debug("[ArtixserviceFactory] Corrected WSDL_URL: " + wsdlURL.toString());
            }

            result = serviceFactory.createService (wsdlURL, serviceName);
        }
        else {
            result = serviceFactory.createService (serviceName);
        }

        return result;
    }
}
