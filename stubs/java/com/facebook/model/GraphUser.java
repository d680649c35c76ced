// Stand-in for the Facebook SDK 3 (a sign-in service, not part of this project): a user of the graph.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();

	/** MM/dd/yyyy */
	String getBirthday();

	Object getProperty(String propertyName);
}
