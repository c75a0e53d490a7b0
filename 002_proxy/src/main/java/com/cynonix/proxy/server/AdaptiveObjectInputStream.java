/*
 * Deserializes objects by resolving classes first through a supplied class loader, falling back to
 * the default resolution when that loader cannot find a class. Each object that is read is passed
 * through the invocator for correction.
 */
package com.cynonix.proxy.server;

import com.cynonix.proxy.Invocator;
import com.cynonix.proxy.SynchronousInvocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class AdaptiveObjectInputStream extends ObjectInputStream {

    private ClassLoader loader;
    private Invocator invocator;

    public AdaptiveObjectInputStream(InputStream _is, ClassLoader _loader, Invocator _invocator) throws IOException, StreamCorruptedException {
        super(_is);
        // Enabling substitution can be refused by a security check; the failure is swallowed, and
        // resolveObject is then never called.
        try {
            enableResolveObject(true);
        }
        catch (Exception _nsme) {
        }
        loader = _loader;
        invocator = _invocator;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

        // loadClass cannot load arrays; primitive types have no class to load
        Class c;
        try {
            c = Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException cnfe) {
            c = super.resolveClass(desc);
        }

        return c;
    }

    protected Object resolveObject(Object obj) throws IOException {

        Object res = obj;

        if (invocator != null) {
            // A non-null invocator must be a SynchronousInvocator, or this cast throws
            // ClassCastException.
            res = ((SynchronousInvocator)invocator).correctInputObject(obj); 
        }

        return res;
    }
}
