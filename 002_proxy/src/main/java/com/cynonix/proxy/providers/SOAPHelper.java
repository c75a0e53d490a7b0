/*
 * Registers a JAX-RPC type mapping so that values of the ITestCallback sample interface are sent
 * under the urn:JProxy qualified name, using the Axis object serializer and deserializer
 * factories. The mapping for the SOAP encoding namespace is fetched, extended and registered back,
 * and any failure, including an absent class, is only logged.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

public class SOAPHelper {

    public static void addTypeMapping (Service s) {

        try {

            TypeMappingRegistry r = s.getTypeMappingRegistry();

            TypeMapping mapping = r.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");

            QName qn = new QName("urn:JProxy", "ITestCallback");
            Class clazz = Class.forName("com.cynonix.samples.interfaces.ITestCallback");

            mapping.register (clazz, qn, new AxisObjectSerializerFactory(), new AxisObjectDeserializerFactory());

            r.register ("http://schemas.xmlsoap.org/soap/encoding/", mapping);

        }
        catch (Throwable _t) {

            Log.info(Helper.getStackTrace(_t));
        }
    }
}
