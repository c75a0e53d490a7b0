/*
 * Client entry point that finds the remote object bound as "test" in the default naming context
 * and prints the server's clock as a date.
 */
package com.cynonix.samples.rmi.test;

import com.cynonix.samples.interfaces.ITest;

import java.util.Date;

import javax.naming.InitialContext;

public class TestClient {

	public static void main(String[] args) {
		try {
			InitialContext ctx = new InitialContext();
			
			// This name must match the one TestServer binds.
			ITest test = (ITest) ctx.lookup("test");
			System.out.println("\r\n**********************************" +
					"\r\nRMI Test CLIENT" +
					"\r\nServer Time: " + new Date(test.getServerTime()) +
					"\r\n**********************************\r\n" );
			ctx.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
