// Stand-in for the Tango SDK (a sign-in service, not part of this project): its error codes.
package com.tango.sdk;

public enum ErrorCode {
	TANGO_SDK_SUCCESS(0), TANGO_SDK_AUTHENTICATION_REFUSED(1), TANGO_SDK_TANGO_APP_NO_SDK_SUPPORT(2);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
