// Stand-in for the Orion application server's context container (com.evermind.server.ContextContainer).
// It reaches its user manager through _cf()._kob(), one of the accessor chains that
// OrionNamingContextFactory tries.
package com.evermind.server;

import com.evermind.security.UserManager;

public class ContextContainer {
	private UserManager userManager = new UserManager();

	public Object _cf() {
		return this;
	}

	public UserManager _kob() {
		return userManager;
	}
}
