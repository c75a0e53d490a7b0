/*
 * Server entry point that creates and exports a TestImpl and binds it as "test" in the default
 * naming context, replacing any earlier binding. It then looks the object up and calls it once,
 * which confirms the binding before it prints a startup banner.
 */
package com.cynonix.samples.rmi.test;

import com.cynonix.samples.interfaces.ITest;

import java.rmi.RemoteException;
import java.util.Date;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TestServer {

	public static void main(String[] args) {
		try {
			ITest test = new TestImpl();
			InitialContext ctx = new InitialContext();
			ctx.rebind("test", test);
			// The call then goes through the looked-up object rather than the local instance, so
			// the naming lookup path is exercised.
			test = (ITest) ctx.lookup("test");
			System.out.println("\r\n**********************************" +
					"\r\nRMI Test " +
					"\r\nServer Time: " + new Date(test.getServerTime()) +
					"\r\nServer started. " +
					"\r\n**********************************\r\n" );
			ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
