/*
 * Serializes with substitution turned on, so every object written is first replaced by the
 * invocator's correction, which also receives the Marshalable data given at construction. The
 * invocator must be non-null when writing.
 */
package com.cynonix.proxy.server;

import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.Marshalable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public class AdaptiveObjectOutputStream extends ObjectOutputStream {

    private ClassLoader loader;
    private Invocator invocator;
    private Marshalable data;

    public AdaptiveObjectOutputStream (OutputStream _os, ClassLoader _loader, Invocator _invocator, Marshalable _data) throws IOException, StreamCorruptedException {
        super(_os);
        enableReplaceObject(true);
        loader = _loader;
        invocator = _invocator;
        data = _data;
    }

    protected Object replaceObject (Object obj) throws IOException {

        return invocator.correctOutputObject (obj, data);
    }
}
