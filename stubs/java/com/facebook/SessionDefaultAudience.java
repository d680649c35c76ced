// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project).
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
