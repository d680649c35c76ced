// Stand-in for the Tango SDK (a sign-in service, not part of this project): the one session.
package com.tango.sdk;

public class SessionFactory {
	private static final Session session = new Session();

	public static Session getSession() {
		return session;
	}
}
