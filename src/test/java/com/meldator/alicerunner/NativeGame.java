package com.meldator.alicerunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.meldator.gcm.BCGCM;
import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.BCNetNDK;
import kr.co.meldator.net.util.BCNetAESManager;
import kr.co.meldator.net.util.BCNetNDKHelper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.GameServer;

/** Plays the native game (calls by name, replies read back) and holds what the tests share. */
public class NativeGame {
	private static final List<JSONObject> replies = new ArrayList<JSONObject>();

	@Implements(value = BCNetNDKHelper.class, isInAndroidSdk = false)
	public static class BCNetSide {
		@Implementation
		protected static void CPPNativeCallHandler(String json) throws Exception {
			receive(json);
		}
	}

	@Implements(value = AndroidNDKHelper.class, isInAndroidSdk = false)
	public static class AppSide {
		@Implementation
		protected static void CPPNativeCallHandler(String json) throws Exception {
			receive(json);
		}
	}

	private static void receive(String json) throws Exception {
		synchronized (replies) {
			replies.add(new JSONObject(json));
		}
	}

	/** A fresh start: no library instances, no replies, the game-server stand-in running and empty. */
	public static GameServer reset() throws Exception {
		BCNetNDK.destroy();
		BCNet.destroy();
		BCGCM.destroy();
		synchronized (replies) {
			replies.clear();
		}
		GameServer server = GameServer.start();
		server.reset();
		return server;
	}

	public static void call(String method, JSONObject params) throws Exception {
		BCNetNDKHelper.RecieveCppMessage(message(method, params));
	}

	public static void callApp(String method, JSONObject params) throws Exception {
		AndroidNDKHelper.RecieveCppMessage(message(method, params));
	}

	private static String message(String method, JSONObject params) throws Exception {
		return new JSONObject().put("calling_method_name", method).put("calling_method_params", params).toString();
	}

	/** Waits for the reply of that name and takes it; its parameters, or NULL when it has none. */
	public static Object reply(final String name) throws Exception {
		final Object[] found = new Object[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (replies) {
					for (Iterator<JSONObject> it = replies.iterator(); it.hasNext();) {
						JSONObject reply = it.next();
						if (reply.optString("calling_method_name").equals(name)) {
							it.remove();
							found[0] = reply.opt("calling_method_params");
							return true;
						}
					}
					return false;
				}
			}
		});
		return found[0];
	}

	public static List<String> replyNames() {
		List<String> names = new ArrayList<String>();
		synchronized (replies) {
			for (JSONObject reply : replies) {
				names.add(reply.optString("calling_method_name"));
			}
		}
		return names;
	}

	/** Runs the main looper until the condition holds, for at most about 15 s (Robolectric's clock stands still). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int wait = 0; wait < 1500; wait++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Lets the main looper and the background threads finish what they started. */
	public static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Registers another user on a site of the game-server stand-in, as that user's own app would. */
	public static void registerOnServer(String home, String fbid, String nickname) throws Exception {
		StringBuilder form = new StringBuilder();
		String[][] fields = { { "APPID", "alicerunner" }, { "FBID", fbid }, { "FBNAME", nickname + " Friend" }, { "BIRTH", "1991-02-03" },
				{ "GENDER", "M" }, { "LOCALE", "en_US" }, { "NICKNAME", nickname } };
		for (String[] field : fields) {
			form.append(field[0]).append('=').append(URLEncoder.encode(BCNetAESManager.encrypt(field[1]), "UTF-8")).append('&');
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(home + "register.php").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		if (!new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8")).optString("result_code").equals("0")) {
			fail("could not register " + fbid);
		}
	}
}
