/*
 * Keeps sessions alive on their servers by renewing them in batches, one per server. addSession
 * lazily creates one shared TimeoutThread and reads whether updates are enabled. It starts the
 * loop only when updates are enabled and HashObject.defaultTTL is positive, but registers sessions
 * either way. Each body pass sleeps, prunes sessions, groups the rest by server URL and calls
 * TunnelService.updateSessions remotely once per URL. clearSessions, which stop also calls,
 * empties the table and discards the shared instance, so the next addSession builds a fresh one.
 */
package com.cynonix.proxy;

import com.cynonix.proxy.util.ThreadSupport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TimeoutThread extends ThreadSupport {
	/**
	 * Shared instance: null until the first addSession and again after clearSessions.
	 */
	static TimeoutThread timeoutThread = null;
	static boolean timeoutUpdateEnabled = false;
	Hashtable sessions = new Hashtable();
	long lastUpdateTime = 0;

	public void stop() {
		TimeoutThread.clearSessions();
		super.stop();
	}
	public static void addSession(TunnelInvocationHandler handler) {
		if (timeoutThread == null) {
			timeoutThread = new TimeoutThread();
			timeoutUpdateEnabled = Boolean.valueOf((String) Tunnel.env.get("com.cynonix.proxy.timeout.update.enabled")).booleanValue();
			if (timeoutUpdateEnabled && HashObject.defaultTTL > 0)
				timeoutThread.start("TimeoutThread");
		}
		// For a duplicate session id, the first registered handler is kept.
		if (timeoutThread.sessions.get(new Long(handler.getSessionId())) != null)
			return;
		else
			timeoutThread.sessions.put(new Long(handler.getSessionId()), handler);
	}
	public static void clearSessions() {
		if (timeoutThread == null) return;
		timeoutThread.sessions.clear();
		timeoutThread = null;
	}
	// Refreshes the known sessions on their servers and drops those the server reports as empty
	public void body() throws java.lang.InterruptedException {
		// Waits TTL/2.2, so a TTL of 22000 gives a delay of 10000, under half the TTL.
		Helper.delay((long) (HashObject.defaultTTL / 2.2));
		Thread[] threads = new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		Hashtable threadHash = new Hashtable();
		// Every live thread adds the same key, Tunnel.defaultSessionId, so threadHash holds at
		// most that one key.
		for (int i = 0; i < threads.length; i++)
			if (threads[i] != null && threads[i].isAlive())
				threadHash.put(new Long(Tunnel.defaultSessionId), "");

		Hashtable urls = new Hashtable();
		Enumeration en = sessions.keys();
		while (en.hasMoreElements()) {
			Long key = (Long) en.nextElement();
			// Sessions whose id is not in threadHash are dropped without contacting their server.
			if (threadHash.get(key) == null) {
				sessions.remove(key);
				continue;
			}
			TunnelInvocationHandler handler = (TunnelInvocationHandler) sessions.get(key);
			Vector v = (Vector) urls.get(handler.getTunnel().getServerUrl());
			if (v == null) {
				v = new Vector();
				urls.put(handler.getTunnel().getServerUrl(), v);
			}
			v.addElement(handler);
		}
		for (Enumeration en1=urls.elements();en1.hasMoreElements();) {
			Vector v = (Vector)en1.nextElement();
			// Each vector was created with a handler already added, so handlers[0] always exists.
			TunnelInvocationHandler[] handlers = new TunnelInvocationHandler[v.size()];
			v.copyInto(handlers);
			String serverUrlStr = handlers[0].getTunnel().getServerUrl();

			long[] sessionIds = new long[handlers.length];
			for (int s=0;s<handlers.length;s++)
				sessionIds[s] = handlers[s].getSessionId();

			int[] objCounts = null;
			try {
				objCounts =(int[])Tunnel.invokeStaticMethod(serverUrlStr, "com.cynonix.proxy.TunnelService", "updateSessions", new Class[]{long[].class}, new Object[]{sessionIds});
				// objCounts[s] is read as the count for sessionIds[s], matching by position.
				for (int s=0;s<objCounts.length;s++)
					if (objCounts[s] == 0) {
						Log.debug("[TimeoutThread, body]: removed session: " + sessionIds[s]);
						sessions.remove(new Long(sessionIds[s]));
					}
			} catch (Throwable t) {
				// A failure for one server is only logged, and that server's sessions stay
				// registered while the other URLs are still processed.
				Log.error("[TimeoutThread, body]: " + t.getMessage());
			};
		}
	}
}
