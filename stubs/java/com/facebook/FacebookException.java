// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project).
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
