/*
 * Declares a single name method that IShapes inherits, to test inherited stub methods.
 */
package com.cynonix.proxy.stubgen;

public interface INamed {
    String name();
}
