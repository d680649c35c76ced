// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project): runs its requests
// and calls their callbacks; there is no network behind it, so it does so at once.
package com.facebook;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		for (Request request : requests) {
			request.complete(request.run());
		}
		return this;
	}
}
