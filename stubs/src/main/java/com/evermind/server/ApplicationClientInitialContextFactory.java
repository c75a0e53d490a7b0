// Stand-in for the Orion application server's client naming (com.evermind.server.ApplicationClientInitialContextFactory):
// it hands naming on to the JDK's RMI registry provider at the environment's provider URL.
package com.evermind.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ApplicationClientInitialContextFactory implements InitialContextFactory {
	public Context getInitialContext(Hashtable env) throws NamingException {
		Hashtable registryEnv = (Hashtable) env.clone();
		registryEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		return new InitialContext(registryEnv);
	}
}
