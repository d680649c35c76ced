// Stand-in for the Tango SDK (a sign-in service, not part of this project): the platforms a
// message action is for.
package com.tango.sdk;

public enum Platform {
	PlatformAny, PlatformAndroid, PlatformIOS
}
