// Stand-in for Google Cloud Messaging (a push service, not part of this project): register()
// makes a registration id of its own for the app and sender; getMessageType() reads a received
// intent's message type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String key = context.getPackageName() + ":" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
	}
}
