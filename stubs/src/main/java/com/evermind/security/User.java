// Stand-in for the Orion application server's user (com.evermind.security.User):
// a name and a password, no more than OrionNamingContextFactory calls.
package com.evermind.security;

public class User {
	private String name;
	private String password;

	public User(String _name, String _password) {
		name = _name;
		password = _password;
	}

	public String getName() {
		return name;
	}

	public boolean authenticate(String _password) {
		return password != null && password.equals(_password);
	}
}
