// Stand-in for the Tango SDK's session (a sign-in service, not part of this project). The signed-in
// account and its friends come from the JSON file named by the system property tango.account:
// {"me": {AccountId, FirstName, LastName, Birthday, Gender, ProfilePhotoUrl}, "friends": [{...,
// SupportedPlatforms: [...]}], "refuse": true to refuse sign-in}. Without that file Tango counts as
// not installed. Messages it sends are kept in sentMessages.
package com.tango.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	public static class SentMessage {
		public final List<String> recipients;
		public final String text;
		public final String picture;
		public final String title;
		public final Map<Platform, MessagingAction> actions;

		SentMessage(List<String> recipients, String text, String picture, String title, Map<Platform, MessagingAction> actions) {
			this.recipients = new ArrayList<String>(recipients);
			this.text = text;
			this.picture = picture;
			this.title = title;
			this.actions = new HashMap<Platform, MessagingAction>(actions);
		}
	}

	public final List<SentMessage> sentMessages = new ArrayList<SentMessage>();

	private JSONObject account;
	private boolean authenticated;

	Session() {
	}

	public synchronized void init(Activity activity, String appId, String scheme) {
		authenticated = false;
		sentMessages.clear();
		try {
			account = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("tango.account", ""))), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.i("Tango", "no Tango account: " + e);
			account = null;
		}
	}

	public synchronized boolean tangoIsInstalled() {
		return account != null;
	}

	public synchronized boolean tangoHasSdkSupport() {
		return account != null;
	}

	public synchronized boolean isAuthenticated() {
		return authenticated;
	}

	/** Would open the store page of the Tango app; there is none here. */
	public void installTango() {
		Log.i("Tango", "installTango()");
	}

	public void authenticate(Activity activity, Callback callback) {
		synchronized (this) {
			authenticated = account != null && !account.optBoolean("refuse");
		}
		if (authenticated) {
			callback.process(new Response(ErrorCode.TANGO_SDK_SUCCESS.getValue(), new JSONObject()));
		} else {
			callback.process(new Response((account == null ? ErrorCode.TANGO_SDK_TANGO_APP_NO_SDK_SUPPORT : ErrorCode.TANGO_SDK_AUTHENTICATION_REFUSED).getValue(), null));
		}
	}

	public void getMyProfile(Activity activity, Callback callback) {
		callback.process(answer("Profile", new JSONArray().put(account.optJSONObject("me"))));
	}

	public void getCachedFriends(Activity activity, Callback callback) {
		callback.process(answer("Friends", account.optJSONArray("friends")));
	}

	public Response sendMessageToRecipientsSync(Activity activity, int flags, List<String> recipients, String text, String picture, String title, HashMap<Platform, MessagingAction> actions) {
		synchronized (this) {
			if (authenticated) {
				sentMessages.add(new SentMessage(recipients, text, picture, title, actions));
			}
		}
		return answer("Sent", new JSONArray(recipients));
	}

	private synchronized Response answer(String key, JSONArray value) {
		if (!authenticated) {
			return new Response(ErrorCode.TANGO_SDK_AUTHENTICATION_REFUSED.getValue(), null);
		}
		try {
			return new Response(ErrorCode.TANGO_SDK_SUCCESS.getValue(), new JSONObject().put(key, value == null ? new JSONArray() : value));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
