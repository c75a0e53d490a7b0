package com.cynonix.samples.interfaces;

/**
 * A callback that a sample SOAP service takes as an argument; SOAPHelper and the Axis interceptor
 * map it by name to the object serializers.
 */
public interface ITestCallback {
}
