// Stand-in for the Tango SDK (a sign-in service, not part of this project): what a message opens.
package com.tango.sdk;

public class MessagingAction {
	public final String url;
	public final String text;
	public final String mimeType;

	public MessagingAction(String url, String text, String mimeType) {
		this.url = url;
		this.text = text;
		this.mimeType = mimeType;
	}
}
