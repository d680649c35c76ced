// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project): a graph request's
// error.
package com.facebook;

public class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + message;
	}
}
