/*
 * Checked exception carrying an optional message that describes the failure.
 */
package com.cynonix.proxy.stubgen;

public class StubGenException extends Exception
{
	public StubGenException(){
	}
	
	public StubGenException(String msg){
		super(msg);
	}
}
