/*
 * Checks that an ITestCallback argument survives a SOAP round trip through the Axis object
 * serializers, and that the Axis invocation interceptor lets a stub call go through the tunnel.
 * The first test runs server and client in one JVM over Axis's local transport, so no HTTP is
 * involved.
 */
package com.cynonix.proxy.providers;

import static org.junit.Assert.*;

import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelServer;
import com.cynonix.samples.interfaces.ITestCallback;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.Test;

public class AxisTest {
    /**
     * Server and client must both map ITestCallback to this same qualified name.
     */
    static final QName CALLBACK = new QName("urn:JProxy", "ITestCallback");

    @Test
    public void callbackArgumentCrossesSoapWhole() throws Exception {
        SOAPService soap = new SOAPService(new RPCProvider());
        soap.setOption("className", Callback.Service.class.getName());
        soap.setOption("allowedMethods", "*");
        // Server side: ITestCallback values in SOAP 1.1 encoding are written and read by the
        // object serializer factories.
        soap.getTypeMappingRegistry().getOrMakeTypeMapping(Constants.URI_SOAP11_ENC).register(
                ITestCallback.class, CALLBACK, new AxisObjectSerializerFactory(), new AxisObjectDeserializerFactory());
        SimpleProvider config = new SimpleProvider();
        config.deployService("Echo", soap);

        Service service = new Service();
        // Client side: SOAPHelper adds its type mapping to the service that the call is made from.
        SOAPHelper.addTypeMapping(service);
        Call call = (Call) service.createCall();
        LocalTransport transport = new LocalTransport(new AxisServer(config));
        transport.setRemoteService("Echo");
        // The local transport picks the service by its remote service name, Echo.
        call.setTargetEndpointAddress("local:");
        call.setTransport(transport);
        call.setOperationName(new QName("Echo", "echo"));
        call.addParameter("callback", CALLBACK, ITestCallback.class, ParameterMode.IN);
        call.setReturnType(CALLBACK, ITestCallback.class);
        // The cast only works if the reply is deserialized back into a Callback.
        Callback res = (Callback) call.invoke(new Object[] {new Callback("there")});
        assertEquals("there back", res.text);
    }

    @Test
    public void interceptorRegistersTheMappingBeforeAStubCall() throws Throwable {
        // Tunnel.env is a static map, so this entry stays in place after the test ends.
        Tunnel.env.put(Tunnel.INVOCATION_INTERCEPTOR, AxisInvocationInterceptor.class.getName());
        Callback.IEcho stub = (Callback.IEcho) Tunnel.createTunnel(TunnelServer.url()).newInstance(Callback.Stub.class.getName(),
                new String[] {Callback.IEcho.class.getName()}, new Class[0], new Object[0]);
        // the interceptor registers the ITestCallback mapping (the interface must be there) and calls the stub
        assertEquals("hi", stub.echo("hi"));
    }
}
