/*
 * Tests BCNet's game-server calls with the Tango platform. It covers the version check, server
 * time, nickname rules, registering and logging in with the account data handed on, numbered data
 * requests, one-time payment receipts, logout and disconnect, login while offline, and the store
 * page. Each test resets the server and builds BCNet over a new activity and Events recorder.
 * FacebookPlatformTest reuses the static registerAndLogin and loginAsAnotherAccount.
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.BCNetSocialPlatform;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR;
import kr.co.meldator.net.interfaces.BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT;
import kr.co.meldator.net.interfaces.BCNetDataListener.BCNET_DATA_ERROR;
import kr.co.meldator.net.interfaces.BCNetLoginListener.BCNET_LOGIN_ERROR;
import kr.co.meldator.net.interfaces.BCNetPaymentListener.BCNET_PAYMENT_ERROR;
import kr.co.meldator.net.util.BCNetDataPack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** MeldatorNet's game-server jobs through BCNet with the Tango platform. */
@RunWith(RobolectricTestRunner.class)
public class MeldatorNetTest {
	/**
	 * The Tango app's home path on the server, used with registerOnServer; it is package-visible
	 * so other tests can register players there.
	 */
	static final String TANGO_HOME = "https://server.example/apps_tango/meldator/";

	private GameServer server;
	private Activity activity;
	private Events events;
	private BCNet net;

	@Before
	public void setUp() throws Exception {
		server = NativeGame.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		events = new Events(activity);
		net = BCNet.init(events, BCNetSocialPlatform.Factory.createTangoMobile(activity, "tango-app", "alicerunner", false));
	}

	/** Registers the signed-in user as "Alice" with some data, then logs in; the login's onLoginComplete arguments. */
	static List<Object> registerAndLogin(BCNet net, Events events) throws Exception {
		// The first login finds no account and reports onRequireRegister instead of completing.
		// After register succeeds, the second login completes.
		assertTrue(net.login(events));
		events.next("onRequireRegister");
		// The data pack holds {"stage": 1}, which comes back in the login's user data and in later
		// requestData answers.
		net.register(events, "Alice", new BCNetDataPack().add(new JSONObject().put("stage", 1)));
		events.next("onRegisterComplete");
		assertTrue(net.login(events));
		// The returned list holds the user, the friends and the extra object, in that order.
		return events.next("onLoginComplete");
	}

	/** Logs in as the sign-in account given in json, registered on home as nickname; the stand-in reads it from the file that property names, which is put back after. */
	static void loginAsAnotherAccount(BCNet net, Events events, String property, String json, String home, String fbid, String nickname) throws Exception {
		// The property's old value is saved and restored in finally, so other tests read the
		// default account again even when this login fails.
		String account = System.getProperty(property);
		File other = File.createTempFile(property, ".json");
		try {
			Files.write(other.toPath(), json.getBytes("UTF-8"));
			System.setProperty(property, other.getPath());
			// The account is registered on the server first, so login completes instead of asking
			// to register.
			NativeGame.registerOnServer(home, fbid, nickname);
			assertTrue(net.login(events));
			events.next("onLoginComplete");
		} finally {
			System.setProperty(property, account);
			other.delete();
		}
	}

	@Test
	public void checkVersionComparesWithTheServersVersions() throws Exception {
		// this app's version code is 1
		server.setVersions("alicerunner", 1, 1);
		net.checkVersion(events);
		assertEquals(BCNET_CHECK_VERSION_RESULT.UPDATE_NOT_REQUIRED, events.next("onCheckVersion").get(0));
		// With the app at version 1, (3, 2) requires an update and (3, 1) only recommends one. So
		// the second number acts as the minimum and the first as the latest.
		server.setVersions("alicerunner", 3, 2);
		net.checkVersion(events);
		assertEquals(BCNET_CHECK_VERSION_RESULT.UPDATE_REQUIRED, events.next("onCheckVersion").get(0));
		server.setVersions("alicerunner", 3, 1);
		net.checkVersion(events);
		assertEquals(BCNET_CHECK_VERSION_RESULT.UPDATE_RECOMMENDATION, events.next("onCheckVersion").get(0));
		// Once the server is reset, the check answers UNKNOWN_ERROR.
		server.reset();
		net.checkVersion(events);
		assertEquals(BCNET_CHECK_VERSION_RESULT.UNKNOWN_ERROR, events.next("onCheckVersion").get(0));
	}

	@Test
	public void getServerTimeGivesTheServersUnixTime() throws Exception {
		net.getServerTime(events);
		int time = (Integer) events.next("onServerTime").get(0);
		// Allows up to 60 seconds between the server's clock and the device's clock, both counted
		// in seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);
	}

	@Test
	public void checkNicknameTellsFreeTakenAndInvalidNames() throws Exception {
		NativeGame.registerOnServer(TANGO_HOME, "tango-bill", "Bill");
		net.checkNickname(events, "Bill");
		assertEquals(BCNET_CHECK_NICKNAME_ERROR.OVERLAP, events.next("onCheckNicknameError").get(0));
		// One letter is too short, and the 17-character name is too long. "Bill!" fails on the
		// character, while "Bill" fails only because it is already registered.
		net.checkNickname(events, "B");
		assertEquals(BCNET_CHECK_NICKNAME_ERROR.UNDER_LENGTH, events.next("onCheckNicknameError").get(0));
		net.checkNickname(events, "BillTheLizard1865");
		assertEquals(BCNET_CHECK_NICKNAME_ERROR.OVER_LENGTH, events.next("onCheckNicknameError").get(0));
		net.checkNickname(events, "Bill!");
		assertEquals(BCNET_CHECK_NICKNAME_ERROR.INVALID_CHARACTER, events.next("onCheckNicknameError").get(0));
		net.checkNickname(events, "Alice");
		events.next("onCheckNicknameComplete");
	}

	@Test
	public void registerThenLoginGivesTheAccounts() throws Exception {
		NativeGame.registerOnServer(TANGO_HOME, "tango-bill", "Bill");
		assertTrue(net.login(events));
		// onRequireRegister carries the platform's user id and name.
		assertEquals(Arrays.asList("tango-alice", "Alice Liddell"), events.next("onRequireRegister"));
		assertFalse(net.isDoneLogin());
		try {
			net.getMeFBID();
			fail();
		} catch (BCNetNotLoginException expected) {
		}
		// the nickname is taken: the server can't register
		net.register(events, "Bill", null);
		events.next("onRegisterError");

		List<Object> login = registerAndLogin(net, events);
		JSONObject appMe = (JSONObject) login.get(0);
		assertEquals("Alice", appMe.getString("NICKNAME"));
		assertEquals(1, appMe.getJSONArray("data").getJSONObject(0).getInt("stage"));
		// login.get(1) is the friends array, with Bill as the only registered friend; get(2) is
		// the extra object that holds isFirstLogin.
		assertEquals("Bill", ((JSONArray) login.get(1)).getJSONObject(0).getString("NICKNAME"));
		assertTrue(((JSONObject) login.get(2)).getBoolean("isFirstLogin"));

		// the accounts as the library hands them on: JSON, dates in C's tm form
		JSONObject me = net.getMeAccount();
		assertEquals("tango-alice", me.getString("FBID"));
		assertEquals("Alice Liddell", me.getString("FBNAME"));
		assertEquals("F", me.getString("GENDER"));
		// LOGINCNT is 1 after the registration and the single completed login.
		assertEquals(1, me.getInt("LOGINCNT"));
		assertTrue(me.getString("BIRTH").contains(":4:6:90:3:184:"));
		JSONObject bill = net.getAccount("tango-bill");
		assertEquals("Bill Friend", bill.getString("FBNAME"));
		assertEquals("tango-alice", net.getMeFBID());
		assertEquals(Arrays.asList("tango-bill"), net.getFriendFBIDs());
		// getMeAndFriendFBIDs puts the user's id first, then the friends' ids.
		assertEquals(Arrays.asList("tango-alice", "tango-bill"), net.getMeAndFriendFBIDs());

		// a second login while logged in does not start
		assertFalse(net.login(events));
	}

	@Test
	public void requestDataAnswersWithItsRequestId() throws Exception {
		registerAndLogin(net, events);
		// requestData returns its id immediately, and the answer arrives later with that id as its
		// first argument.
		int first = net.requestData(events, "save", new BCNetDataPack().add(new JSONObject().put("stage", 2)));
		List<Object> answer = events.next("onReceiveDataComplete");
		assertEquals(first, answer.get(0));
		JSONObject data = ((JSONArray) answer.get(1)).getJSONObject(0);
		assertEquals("save", data.getString("request"));
		// The answer to the save shows what was stored before it: stage 1 from registration, not
		// the stage 2 being saved.
		assertEquals(1, data.getJSONArray("stored").getJSONObject(0).getInt("stage"));

		int second = net.requestData(events, "load", null);
		// Request ids go up by one per call.
		assertEquals(first + 1, second);
		answer = events.next("onReceiveDataComplete");
		assertEquals(second, answer.get(0));
		// The load now sees stage 2, which the save wrote.
		assertEquals(2, ((JSONArray) answer.get(1)).getJSONObject(0).getJSONArray("stored").getJSONObject(0).getInt("stage"));

		// the server no longer knows the user
		server.reset();
		// Error answers also carry the request id.
		int third = net.requestData(events, "load", null);
		assertEquals(Arrays.asList(third, BCNET_DATA_ERROR.UNKNOWN_ERROR), events.next("onReceiveDataError"));
	}

	@Test
	public void handlePaymentGrantsAReceiptOnce() throws Exception {
		registerAndLogin(net, events);
		// The receipt id and the item id 2 come back as the first two arguments, followed by the
		// granted items.
		net.handlePayment(events, "GPA.1234-5678-9012-34567", 2);
		List<Object> granted = events.next("onPaymentComplete");
		assertEquals(Arrays.asList("GPA.1234-5678-9012-34567", 2), granted.subList(0, 2));
		assertEquals(2, ((JSONArray) granted.get(2)).getJSONObject(0).getInt("ITEMID"));

		// Sending the same receipt again is refused with SUBMIT_BUT_NOT_HANDLED, so a receipt
		// grants items only once.
		net.handlePayment(events, "GPA.1234-5678-9012-34567", 2);
		assertEquals(Arrays.asList("GPA.1234-5678-9012-34567", 2, BCNET_PAYMENT_ERROR.SUBMIT_BUT_NOT_HANDLED), events.next("onPaymentError"));
	}

	@Test
	public void logoutAndDisconnectEndTheLogin() throws Exception {
		registerAndLogin(net, events);
		net.logout();
		assertLoginOnlyCallsRefuse();
		// After logout, the next login counts as the first Facebook login again.
		assertTrue(net.isFirstFacebookLogin());

		assertTrue(net.login(events));
		events.next("onLoginComplete");
		assertFalse(net.isFirstFacebookLogin());
		// disconnect ends the login just as logout does, and the same helper checks it.
		net.disconnect();
		assertLoginOnlyCallsRefuse();
	}

	private void assertLoginOnlyCallsRefuse() throws Exception {
		assertFalse(net.isDoneLogin());
		// Tries four login-only calls, each of which must throw BCNetNotLoginException. fail names
		// the index of any call that didn't throw.
		for (int call = 0; call < 4; call++) {
			try {
				switch (call) {
				case 0: net.getMeFBID(); break;
				case 1: net.getMeAccount(); break;
				case 2: net.requestData(events, "load", null); break;
				default: net.handlePayment(events, "GPA.1", 0); break;
				}
				fail("call " + call);
			} catch (BCNetNotLoginException expected) {
			}
		}
	}

	@Test
	public void loginWithTheNetworkDownFailsAtOnce() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// With both mobile and wifi info removed, login returns false and reports the error before
		// returning: names() already holds only onLoginError.
		assertFalse(net.login(events));
		assertEquals(Arrays.asList("onLoginError"), events.names());
		assertEquals(BCNET_LOGIN_ERROR.NETWORK_DISCONNECTED, events.next("onLoginError").get(0));
	}

	@Test
	public void openStoreForUpdateOpensTheMarketPage() throws Exception {
		net.openStoreForUpdate();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The page opened is the market details page for com.meldator.alicerunner.
		assertEquals("market://details?id=com.meldator.alicerunner", intent.getDataString());
	}
}
