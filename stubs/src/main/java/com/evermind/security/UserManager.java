// Stand-in for the Orion application server's user manager (com.evermind.security.UserManager):
// users kept in memory by name.
package com.evermind.security;

import java.util.Hashtable;

public class UserManager {
	private Hashtable users = new Hashtable();

	public User getUser(String name) {
		return name == null ? null : (User) users.get(name);
	}

	public void addUser(User user) {
		users.put(user.getName(), user);
	}
}
