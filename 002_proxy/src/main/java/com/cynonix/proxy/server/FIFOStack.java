/*
 * Queue built on a Vector: push appends non-null objects at the end, while peek and pop read the
 * oldest element and return null when empty.
 */
package com.cynonix.proxy.server;

import java.util.Vector;

public class FIFOStack extends Vector {
    
    
    public Object push (Object object) {

        if (object != null) addElement (object);

        return object;
    }

    public Object peek () {

        Object result = null;

        if (size() > 0) result = elementAt(0);

        return result;
    }

    public Object pop() {

        Object result = peek();

        if (size() > 0) removeElementAt(0);

        return result;
    }    
    
}
