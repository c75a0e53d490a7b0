// Stand-in for the Orion application server's per-thread state (com.evermind.server.ThreadState):
// each thread sees the server's one context container and the user it runs as.
package com.evermind.server;

import com.evermind.security.User;

public class ThreadState {
	public static ContextContainer server = new ContextContainer();

	private static ThreadLocal states = new ThreadLocal() {
		protected Object initialValue() {
			return new ThreadState();
		}
	};

	public ContextContainer contextContainer = server;
	public User user;

	public static ThreadState getCurrentState() {
		return (ThreadState) states.get();
	}

	public User getUser() {
		return user;
	}
}
