// Stand-in for Google Play services (a push service, not part of this project).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
