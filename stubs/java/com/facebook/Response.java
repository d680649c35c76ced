// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project): a graph request's
// answer, its JSON or its error.
package com.facebook;

public class Response {
	final Object graphObject;
	private final FacebookRequestError error;

	Response(Object graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
