/*
 * Empty class with no fields or methods.
 */
package com.cynonix.proxy.server.protocol;

public class Test {
}
