/*
 * Drives the game's commands through the native bridge the way the game itself would. call sends a
 * command by name to BCNetNDK through BCNetNDKHelper and blocks until the named reply arrives;
 * NativeGame.callApp sends app commands to the AliceRunner activity instead, and their effects are
 * read from its views and from the intents it starts. Each test begins in setUp with the library
 * instances, the reply queue and the server data reset and the activity launched, so no one is
 * logged in yet. Commands that send no reply are followed by NativeGame.settle, so the looper and
 * background work finish before the checks. Error replies carry the error's ordinal in "error".
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.tango.sdk.Session;
import com.tango.sdk.SessionFactory;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.GameServer;

/** The native game's commands by name, to BCNetNDK and to AliceRunner, and their replies. */
@RunWith(RobolectricTestRunner.class)
public class NDKBridgeTest {
	/**
	 * Kept so the first test can set the versions that checkVersion compares against.
	 */
	private GameServer server;
	private AliceRunner activity;

	@Before
	public void setUp() throws Exception {
		// launch calls NativeGame.reset before starting the activity, so every test starts with no
		// login and no registered user.
		activity = StartTest.launch().get();
		server = GameServer.start();
	}

	/**
	 * Arguments alternate key and value: ("listenerId", 1, "nickname", "Alice") gives
	 * {"listenerId":1,"nickname":"Alice"}. An odd count throws ArrayIndexOutOfBoundsException, and
	 * a key that is not a String throws ClassCastException.
	 */
	private static JSONObject params(Object... keyValues) throws Exception {
		JSONObject params = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/**
	 * Sends the command, then waits up to about 15 s for the reply named reply, failing on
	 * timeout. The reply's parameters are cast to JSONObject, so this only suits replies that
	 * carry parameters.
	 */
	private static JSONObject call(String method, String reply, Object... keyValues) throws Exception {
		NativeGame.call(method, params(keyValues));
		return (JSONObject) NativeGame.reply(reply);
	}

	/** The game registers "Alice" and logs in. */
	static JSONObject registerAndLogin() throws Exception {
		// A new user's first login is answered with onRequireRegister instead of a completed
		// login, so registration must come between the two logins. The data {"stage":1} stored
		// here is what a later load returns.
		assertEquals(2, call("login", "onRequireRegister", "listenerId", 2).getInt("listenerId"));
		assertEquals(4, call("registerToMember", "onRegisterComplete", "listenerId", 4, "nickname", "Alice", "data", params("stage", 1)).getInt("listenerId"));
		return call("login", "onLoginComplete", "listenerId", 5);
	}

	@Test
	public void gameRunsTheServerJobsByName() throws Exception {
		// Before any login the player counts as a first-time player, and under the default locale
		// languageCode is 1.
		JSONObject init = call("init", "onInit", "listenerId", 1);
		assertEquals(1, init.getInt("listenerId"));
		assertTrue(init.getBoolean("isFirstLogin"));
		assertTrue(init.getBoolean("isSocialInstalled"));
		assertEquals(1, init.getInt("languageCode"));

		assertEquals(3, call("checkNickname", "onCheckNicknameComplete", "listenerId", 3, "nickname", "Alice").getInt("listenerId"));
		// Bill is registered by a separate request to the server, so his nickname is already taken
		// and his id turns up below as Alice's registered friend.
		NativeGame.registerOnServer(MeldatorNetTest.TANGO_HOME, "tango-bill", "Bill");
		assertEquals(0, call("checkNickname", "onCheckNicknameError", "listenerId", 3, "nickname", "Bill").getInt("error"));

		JSONObject login = registerAndLogin();
		assertEquals(5, login.getInt("listenerId"));
		assertEquals("Alice", login.getJSONObject("appMe").getString("NICKNAME"));
		assertEquals("tango-alice", login.getString("meFBID"));
		assertEquals("tango-bill", login.getJSONArray("friendFBIDs").getString(0));
		// sorted by name, then reversed for the game
		assertEquals("tango-dodo", login.getJSONArray("invitableFriends").getJSONObject(0).getString("FBID"));
		assertEquals("tango-alice", login.getJSONObject("accountMe").getString("FBID"));
		// accountAll holds two accounts: Alice's own and Bill's.
		assertEquals(2, login.getJSONArray("accountAll").length());
		assertEquals("http://assets.example/photos/tango-bill.png", login.getJSONObject("pictureUrls").getString("tango-bill"));

		// The load sends {"stage":2} but gets back stage 1, the data saved at registration, not
		// the data it sent.
		JSONObject data = call("requestData", "onReceiveDataComplete", "listenerId", 6, "request", "load", "data", new JSONArray().put(params("stage", 2)));
		assertEquals(1, data.getJSONArray("data").getJSONObject(0).getJSONArray("stored").getJSONObject(0).getInt("stage"));

		JSONObject payment = call("handlePayment", "onPaymentComplete", "listenerId", 7, "receiptId", "GPA.1234-5678-9012-34567", "itemId", 3);
		assertEquals(3, payment.getInt("itemId"));
		assertEquals(3, payment.getJSONArray("data").getJSONObject(0).getInt("ITEMID"));
		// Sending the same receipt a second time is answered with onPaymentError and ordinal 1,
		// not with a second grant.
		assertEquals(1, call("handlePayment", "onPaymentError", "listenerId", 7, "receiptId", "GPA.1234-5678-9012-34567", "itemId", 3).getInt("error"));

		// The server time is in seconds and must lie within a minute of the local clock.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - call("getServerTime", "onServerTime", "listenerId", 8).getInt("time")) < 60);
		server.setVersions("alicerunner", 2, 1);
		assertEquals(2, call("checkVersion", "onCheckVersion", "listenerId", 9).getInt("result"));
		// openStoreForUpdate sends no reply, so settle gives the activity time to start the store
		// intent, which opens this app's own market page.
		NativeGame.call("openStoreForUpdate", params());
		NativeGame.settle();
		assertEquals("market://details?id=com.meldator.alicerunner", shadowOf(activity).getNextStartedActivity().getDataString());

		// After logout, a load fails with ordinal 0 just as before any login, and init reports a
		// first login again.
		assertEquals(10, call("logout", "onLogout", "listenerId", 10).getInt("listenerId"));
		assertEquals(0, call("requestData", "onReceiveDataError", "listenerId", 11, "request", "load").getInt("error"));
		assertTrue(call("init", "onInit", "listenerId", 12).getBoolean("isFirstLogin"));
	}

	@Test
	public void mistakesAreAnsweredWithTheErrorsOrdinal() throws Exception {
		// a command without a field it needs
		assertEquals(4, call("checkNickname", "onCheckNicknameError", "listenerId", 1).getInt("error"));
		// A registerToMember whose data is a string rather than an object, and a requestData with
		// no request field, are both answered with ordinal 0.
		assertEquals(0, call("registerToMember", "onRegisterError", "listenerId", 2, "data", "not an object").getInt("error"));
		assertEquals(0, call("requestData", "onReceiveDataError", "listenerId", 3).getInt("error"));
		// not logged in
		JSONObject payment = call("handlePayment", "onPaymentError", "listenerId", 4, "receiptId", "GPA.1", "itemId", 2);
		assertEquals(0, payment.getInt("error"));
		// The itemId, sent as the number 2, is echoed back in the error reply and read here as the
		// text "2".
		assertEquals("2", payment.getString("itemId"));
		assertEquals(0, call("requestData", "onReceiveDataError", "listenerId", 5, "request", "load").getInt("error"));
	}

	@Test
	public void disconnectEndsTheLogin() throws Exception {
		registerAndLogin();
		// disconnect replies with the listener id as logout does, and it also ends the login, so
		// the next load fails with ordinal 0.
		assertEquals(6, call("disconnect", "onDisconnect", "listenerId", 6).getInt("listenerId"));
		assertEquals(0, call("requestData", "onReceiveDataError", "listenerId", 7, "request", "load").getInt("error"));
	}

	@Test
	public void socialSendsGoThroughTango() throws Exception {
		registerAndLogin();
		// The session's list of sent messages is taken once, here; the checks after settle see
		// only the sends made after this point.
		List<Session.SentMessage> sent = SessionFactory.getSession().sentMessages;
		NativeGame.call("facebookRequestToFriend", params("listenerId", 1, "title", "Come run", "msg", "Run with me", "friendId", "tango-hatter"));
		NativeGame.call("facebookRequestToFriends", params("listenerId", 2, "title", "Come run", "msg", "Run with us", "friendIds", new JSONArray().put("tango-hatter").put("tango-dodo")));
		NativeGame.call("facebookFeedMessage", params("listenerId", 3, "name", "New record", "caption", "", "description", "I ran 3 km", "picture", "", "to", "tango-bill"));
		// deprecated on Tango: nothing is sent
		NativeGame.call("facebookFeedMessageWithDialog", params("listenerId", 4, "name", "New record", "caption", "", "description", "I ran", "picture", "", "to", "tango-bill"));
		NativeGame.call("facebookPublishOpenGraph", params("listenerId", 5, "action", "run", "type", "course", "url", "http://assets.example/course"));
		NativeGame.call("facebookPublishScore", params("listenerId", 6, "score", "1500"));
		// No reply is awaited for any of these commands, so settle waits for the sends.
		// facebookPublishOpenGraph and facebookPublishScore add no message either, which leaves
		// three: the two requests and the feed message.
		NativeGame.settle();
		assertEquals(3, sent.size());
		assertEquals(Arrays.asList("tango-hatter"), sent.get(0).recipients);
		assertEquals(Arrays.asList("tango-hatter", "tango-dodo"), sent.get(1).recipients);
		assertEquals("I ran 3 km", sent.get(2).text);
	}

	@Test
	public void appCommandsActOnTheActivity() throws Exception {
		// callApp reaches the activity through AndroidNDKHelper, not BCNetNDK. showAd and hideAd
		// switch adView_layout between VISIBLE and INVISIBLE once the main looper has run.
		NativeGame.callApp("showAd", params());
		NativeGame.settle();
		assertEquals(View.VISIBLE, activity.adView_layout.getVisibility());
		NativeGame.callApp("hideAd", params());
		NativeGame.settle();
		assertEquals(View.INVISIBLE, activity.adView_layout.getVisibility());

		Intent mail = started("sendEmail", params());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[AliceRunner]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Given a link, connectPlayStore opens that package's market page; given none, it opens
		// the page of com.meldator.runtheland.
		assertEquals("market://details?id=com.example.other", started("connectPlayStore", params("link", "com.example.other")).getDataString());
		assertEquals("market://details?id=com.meldator.runtheland", started("connectPlayStore", params()).getDataString());
		assertEquals("https://www.facebook.com/ExampleGameStudio", started("connectFB", params()).getDataString());

		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebookApp);
		assertEquals("fb://profile/100000000000000", started("connectFB", params()).getDataString());
	}

	/**
	 * getNextStartedActivity takes intents off the shadow's queue one at a time, so each call
	 * returns the intent this command started, or null if it started none.
	 */
	private Intent started(String command, JSONObject params) throws Exception {
		NativeGame.callApp(command, params);
		NativeGame.settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void isTangoInstalledAsksThePlatform() throws Exception {
		// The tango.account system property is replaced for this test and put back in finally, so
		// later tests read the original account.
		String account = System.getProperty("tango.account");
		try {
			System.setProperty("tango.account", "/nonexistent/tango-account.json");
			// With the account file missing, login is answered with onLoginError. isTangoInstalled
			// then answers under the reply name SampleSelectorWithData, with false.
			call("login", "onLoginError", "listenerId", 1);
			NativeGame.callApp("isTangoInstalled", params());
			assertFalse(((JSONObject) NativeGame.reply("SampleSelectorWithData")).getBoolean("isTangoInstalled"));
		} finally {
			System.setProperty("tango.account", account);
		}
	}

	@Test
	@Config(qualifiers = "ja")
	public void initGivesTheLanguageCode() throws Exception {
		// Under the "ja" qualifier, init answers languageCode 2, against 1 under the default
		// locale.
		assertEquals(2, call("init", "onInit", "listenerId", 1).getInt("languageCode"));
	}
}
