package com.cynonix.proxy.providers;

import com.cynonix.samples.interfaces.ITestCallback;

import java.io.Serializable;

/** A callback argument of the SOAP service below: it crosses SOAP as base64 Java serialization. */
public class Callback implements ITestCallback, Serializable {
    /**
     * Public so the test can read it after the round trip.
     */
    public String text;

    public Callback(String _text) {
        text = _text;
    }

    /** The SOAP service: it gives the callback back with its text changed. */
    public static class Service {
        public ITestCallback echo(ITestCallback callback) {
            // no string concatenation: its invokedynamic is more than Axis 1.4 reads in a class file
            return new Callback(((Callback) callback).text.concat(" back"));
        }
    }

    /** An Axis client stub, as WSDL2Java generates them. */
    public static class Stub extends org.apache.axis.client.Stub implements IEcho {
        /**
         * Gives its argument back unchanged, so the test shows only whether the call went through.
         */
        public String echo(String s) {
            return s;
        }
    }

    public interface IEcho {
        String echo(String s);
    }
}
