// Stand-in for the Facebook SDK 3's session (a sign-in service, not part of this project). The
// signed-in user and friends come from the JSON file named by the system property facebook.account:
// {"me": {id, name, birthday (MM/dd/yyyy), gender, locale}, "friends": [{id, name}]}; without it
// sign-in fails. Opening grants the permissions asked for; the token and its permissions are kept
// in the app's preferences, as the SDK's token cache keeps them.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();

		/**
		 * The activity is ignored, and no login screen is ever shown.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}

		/**
		 * The audience is ignored, where the SDK would apply it to what the app publishes.
		 */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}
	}

	private final SharedPreferences tokenCache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	JSONObject account;

	private Session(Context context) {
		tokenCache = context.getSharedPreferences("com.facebook.stand-in.token", Context.MODE_PRIVATE);
		state = getAccessToken() == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	/** Nothing here looks the active session up again. */
	public static void setActiveSession(Session session) {
	}

	public synchronized void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public String getAccessToken() {
		return tokenCache.getString("token", null);
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(tokenCache.getStringSet("permissions", new HashSet<String>()));
	}

	/**
	 * Signs in and calls every callback before returning, where the SDK shows a login screen and
	 * reports the outcome later. Every asked permission is granted, with no prompt and no way for
	 * the user to decline.
	 */
	public void openForRead(OpenRequest request) {
		try {
			account = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("facebook.account", ""))), StandardCharsets.UTF_8));
			Set<String> permissions = new HashSet<String>(getPermissions());
			permissions.addAll(request.permissions);
			tokenCache.edit().putString("token", "token-" + account.getJSONObject("me").getString("id"))
					.putStringSet("permissions", permissions).commit();
			setState(SessionState.OPENED, null);
		} catch (IOException | JSONException e) {
			setState(SessionState.CLOSED_LOGIN_FAILED, e);
		}
	}

	/**
	 * Adds each asked permission at once and reports OPENED_TOKEN_UPDATED, where the SDK asks the
	 * user, who may refuse.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		Set<String> permissions = new HashSet<String>(getPermissions());
		permissions.addAll(request.permissions);
		tokenCache.edit().putStringSet("permissions", permissions).commit();
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void close() {
		setState(SessionState.CLOSED, null);
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().clear().commit();
		setState(SessionState.CLOSED, null);
	}

	boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	private void setState(SessionState next, Exception exception) {
		List<StatusCallback> current;
		synchronized (this) {
			state = next;
			current = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : current) {
			callback.call(this, next, exception);
		}
	}
}
