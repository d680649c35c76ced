/*
 * Tests BCNet with the Facebook social platform against the test game server. It covers login
 * progress and account data, a second account after logout, friend requests, feed posts, Open
 * Graph and score posts, calls through the native bridge, profile pictures and GCM registration.
 * Each test gets the server from NativeGame.reset, empties the static Request.posts, and builds a
 * fresh activity and Events recorder before BCNet.init. As a result, posts and callbacks from
 * earlier tests don't reach the assertions.
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.meldator.gcm.BCGCM;
import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.BCNetNDK;
import kr.co.meldator.net.BCNetSocialPlatform;
import kr.co.meldator.net.interfaces.BCNetLoginListener.BCNET_LOGIN_PROGRESS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** The Facebook platform's jobs through BCNet, with the Facebook stand-in and the game server over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPlatformTest {
	/**
	 * The Facebook app's home path on the server, passed to registerOnServer. It sits under apps,
	 * while MeldatorNetTest.TANGO_HOME sits under apps_tango; the GCM test checks that split.
	 */
	private static final String FACEBOOK_HOME = "https://game-server.example/apps/meldator/";

	private GameServer server;
	private Activity activity;
	private Events events;
	private BCNet net;

	@Before
	public void setUp() throws Exception {
		server = NativeGame.reset();
		// Request.posts is static, so without clearing it the post count and indexes asserted in
		// the publishing test would include posts from earlier tests.
		Request.posts.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		events = new Events(activity);
		net = BCNet.init(events, BCNetSocialPlatform.Factory.createFacebook());
	}

	@Test
	public void loginAsksForPublishingAndGivesTheAccounts() throws Exception {
		// Bill is registered on the server before login, so he comes back as the one app friend.
		// fb-hatter, who is not registered, shows up as the first invitable friend.
		NativeGame.registerOnServer(FACEBOOK_HOME, "fb-bill", "Bill");
		// Before any login this counts as a first Facebook login, and the platform is not yet
		// reported as installed.
		assertTrue(net.isFirstFacebookLogin());
		assertFalse(net.isSocialPlatformInstalled());

		MeldatorNetTest.registerAndLogin(net, events);
		// Each Facebook step appears once, but MELDATOR_USER appears twice, matching the two login
		// calls in registerAndLogin.
		assertEquals(Arrays.asList(BCNET_LOGIN_PROGRESS.FACEBOOK_AUTH, BCNET_LOGIN_PROGRESS.FACEBOOK_USER, BCNET_LOGIN_PROGRESS.FACEBOOK_FRIEND,
				BCNET_LOGIN_PROGRESS.MELDATOR_USER, BCNET_LOGIN_PROGRESS.MELDATOR_USER), TangoPlatformTest.progress(events));
		assertEquals("fb-alice", net.getMeFBID());
		assertEquals(Arrays.asList("fb-bill"), net.getFriendFBIDs());
		assertEquals("fb-hatter", net.getInvitableFriends().get(0).id);
		JSONObject me = net.getMeAccount();
		assertEquals("Alice Liddell", me.getString("FBNAME"));
		assertTrue(me.getString("BIRTH").contains(":4:6:90:3:184:"));
		assertEquals("F", me.getString("GENDER"));
		assertEquals("Bill Friend", net.getAccount("fb-bill").getString("FBNAME"));

		// the token is kept, with the birthday and publishing permissions
		assertFalse(net.isFirstFacebookLogin());
		assertTrue(net.isSocialPlatformInstalled());
		net.logout();
		assertTrue(net.isFirstFacebookLogin());
		assertFalse(net.isDoneLogin());
	}

	@Test
	public void anotherAccountWithoutBirthdayLogsInWithOnlyItsFriends() throws Exception {
		MeldatorNetTest.registerAndLogin(net, events);
		net.logout();

		// The second account's profile has no birthday and one friend, fb-knave, so the invitable
		// list holds only that friend. None of the first account's friends carry over after
		// logout.
		MeldatorNetTest.loginAsAnotherAccount(net, events, "facebook.account", """
				{"me": {"id": "fb-queen", "name": "Queen of Hearts", "gender": "female", "locale": "en_US"},
				 "friends": [{"id": "fb-knave", "name": "Knave of Hearts"}]}""", FACEBOOK_HOME, "fb-queen", "Queen");
		assertEquals("fb-queen", net.getMeFBID());
		assertEquals(1, net.getInvitableFriends().size());
		assertEquals("fb-knave", net.getInvitableFriends().get(0).id);
	}

	@Test
	public void requestsFeedsAndPublishingReachTheirListener() throws Exception {
		MeldatorNetTest.registerAndLogin(net, events);
		net.facebookRequestToFriend(events, "Come run", "Run with me", "fb-hatter");
		assertEquals(Arrays.asList("fb-hatter"), events.next("onFacebookRequestComplete").get(0));

		List<String> many = new ArrayList<String>();
		// 150 ids go out, but the listener gets back 100, so one request covers at most 100
		// friends.
		for (int i = 0; i < 150; i++) {
			many.add("fb-" + i);
		}
		net.facebookRequestToFriends(events, "Come run", "Run with us", many);
		assertEquals(100, ((List<?>) events.next("onFacebookRequestComplete").get(0)).size());

		net.facebookFeedMessage(events, "New record", "caption", "I ran 3 km", "http://assets.example/record.png", "fb-bill", "http://assets.example/run");
		events.next("onFacebookFeedOrPublishComplete");
		// A null link leaves the link parameter out of this second post, which posts.get(1) checks
		// below.
		net.facebookFeedMessage(events, "New record", "caption", "I ran 4 km", "http://assets.example/record.png", "fb-bill", null);
		events.next("onFacebookFeedOrPublishComplete");
		// The dialog variant also reports completion, but it adds no entry to Request.posts. The
		// four posts are feed, feed, Open Graph and score, which puts the Open Graph post at index
		// 2.
		net.facebookFeedMessageWithDialog(events, "New record", "caption", "I ran 5 km", "http://assets.example/record.png", "fb-bill", null);
		events.next("onFacebookFeedOrPublishComplete");
		// The action and object become the graph path me/alicerunner:run and a course parameter
		// holding the URL.
		net.facebookPublishOpenGraph(events, "run", "course", "http://assets.example/course/1");
		events.next("onFacebookFeedOrPublishComplete");
		// The int score is sent to me/scores as the string parameter "1500".
		net.facebookPublishScore(events, 1500);
		events.next("onFacebookFeedOrPublishComplete");

		assertEquals(4, Request.posts.size());
		Bundle feed = Request.posts.get(0).getParameters();
		assertEquals("me/feed", Request.posts.get(0).getGraphPath());
		assertEquals("fb-bill", feed.getString("to"));
		assertEquals("http://assets.example/run", feed.getString("link"));
		assertNull(Request.posts.get(1).getParameters().getString("link"));
		assertEquals("me/alicerunner:run", Request.posts.get(2).getGraphPath());
		assertEquals("http://assets.example/course/1", Request.posts.get(2).getParameters().getString("course"));
		assertEquals("me/scores", Request.posts.get(3).getGraphPath());
		assertEquals("1500", Request.posts.get(3).getParameters().getString("score"));
	}

	@Test
	public void gameSendsThroughFacebookByName() throws Exception {
		// Destroys the BCNet built in setUp before the native-bridge entry point is initialized
		// with the same Events and platform.
		BCNet.destroy();
		BCNetNDK.init(events, BCNetSocialPlatform.Factory.createFacebook());
		NDKBridgeTest.registerAndLogin();
		// The listenerId put in each call comes back in its reply: 1 for this request and 2 for
		// the score below.
		NativeGame.call("facebookRequestToFriend", new JSONObject().put("listenerId", 1).put("title", "Come run").put("msg", "Run").put("friendId", "fb-hatter"));
		JSONObject request = (JSONObject) NativeGame.reply("onFacebookRequestComplete");
		assertEquals(1, request.getInt("listenerId"));
		assertEquals("fb-hatter", request.getJSONArray("friendIds").getString(0));
		// The game passes the score as the string "1500", and it reaches the Graph post unchanged.
		NativeGame.call("facebookPublishScore", new JSONObject().put("listenerId", 2).put("score", "1500"));
		assertEquals(2, ((JSONObject) NativeGame.reply("onFacebookFeedOrPublishComplete")).getInt("listenerId"));
		assertEquals("1500", Request.posts.get(0).getParameters().getString("score"));
	}

	@Test
	public void profilePicturesComeFromTheGraph() throws Exception {
		MeldatorNetTest.registerAndLogin(net, events);
		net.getFBProfilePicture("fb-bill", events);
		// Without a size the picture is 96 by 96. get(1) is the Bitmap, because the callback
		// records the id first.
		Bitmap picture = (Bitmap) events.next("onReceivePictureComplete").get(1);
		assertEquals(Arrays.asList(96, 96), Arrays.asList(picture.getWidth(), picture.getHeight()));
		net.getFBProfilePicture("fb-bill", events, (short) 50, (short) 40);
		picture = (Bitmap) events.next("onReceivePictureComplete").get(1);
		assertEquals(Arrays.asList(50, 40), Arrays.asList(picture.getWidth(), picture.getHeight()));
		// This third, identical request is checked without next, because its completion is already
		// recorded when the call returns.
		net.getFBProfilePicture("fb-bill", events, (short) 50, (short) 40);
		assertTrue(events.names().contains("onReceivePictureComplete"));
	}

	@Test
	public void gcmRegistersOnTheFacebookServer() throws Exception {
		MeldatorNetTest.registerAndLogin(net, events);
		BCGCM.init(events, true).register();
		final SharedPreferences prefs = activity.getSharedPreferences("BCGCM", Context.MODE_PRIVATE);
		// The registration id appears in the BCGCM preferences only after the register call, so
		// the test waits for the key before comparing it with the server.
		NativeGame.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.contains("registration_id");
			}
		});
		assertEquals(prefs.getString("registration_id", null), server.getGcmRegistration("apps", "alicerunner", "fb-alice"));
		// A Facebook login registers the device only under apps; the Tango path apps_tango stays
		// empty.
		assertNull(server.getGcmRegistration("apps_tango", "alicerunner", "fb-alice"));
	}
}
