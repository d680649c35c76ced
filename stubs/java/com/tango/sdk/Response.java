// Stand-in for the Tango SDK (a sign-in service, not part of this project): error code 0 and a
// JSON result on success.
package com.tango.sdk;

import org.json.JSONObject;

public class Response {
	private final Integer errorCode;
	private final JSONObject result;

	Response(int errorCode, JSONObject result) {
		this.errorCode = errorCode;
		this.result = result;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public JSONObject getResult() {
		return result;
	}
}
