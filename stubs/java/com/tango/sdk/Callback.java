// Stand-in for the Tango SDK (a sign-in service, not part of this project): a call's answer.
package com.tango.sdk;

public interface Callback {
	void process(Response response);
}
