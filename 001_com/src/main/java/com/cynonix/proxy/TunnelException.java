/*
 * Checked exception subclass that carries only a message, with no cause attached.
 */
package com.cynonix.proxy;

public class TunnelException extends Exception {
	public TunnelException(String message) {
		super(message);
	}
}
