/*
 * Exercises BCNet directly over the Tango mobile social platform, without AliceRunner. setUp
 * resets the shared library instances and server data through NativeGame.reset and builds a plain
 * Activity. init then creates BCNet, and its flag decides whether friends who are only on another
 * OS count as invitable. Callbacks land in Events and are read back by name, and progress drains
 * the login progress events in order. Tests that swap the tango.account system property put it
 * back in finally.
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tango.sdk.MessagingAction;
import com.tango.sdk.Platform;
import com.tango.sdk.Session;
import com.tango.sdk.SessionFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.BCNetSocialPlatform;
import kr.co.meldator.net.interfaces.BCNetLoginListener.BCNET_LOGIN_ERROR;
import kr.co.meldator.net.interfaces.BCNetLoginListener.BCNET_LOGIN_PROGRESS;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener.BCNET_PROFILE_PICTURE_ERROR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Tango platform's jobs through BCNet, with the Tango and game-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TangoPlatformTest {
	private Activity activity;
	/**
	 * Used below through next(name), whose result's first element is the event's first argument,
	 * and names(), which lists the names of the events still pending.
	 */
	private Events events;
	private BCNet net;

	@Before
	public void setUp() throws Exception {
		// reset empties the server, so no user, Bill included, is registered until a test
		// registers one.
		NativeGame.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		events = new Events(activity);
	}

	/**
	 * The BCNet instance is destroyed first so that a test can build it again with the other flag,
	 * as the first test does after logout.
	 */
	private void init(boolean includeOtherOSFriend) {
		BCNet.destroy();
		net = BCNet.init(events, BCNetSocialPlatform.Factory.createTangoMobile(activity, "tango-app", "alicerunner", includeOtherOSFriend));
	}

	/**
	 * Takes the first argument of each pending onLoginProgress event, in arrival order, until none
	 * is pending. It is static so other tests can read login progress the same way.
	 */
	static List<Object> progress(Events events) throws Exception {
		List<Object> progress = new ArrayList<Object>();
		while (events.names().contains("onLoginProgress")) {
			progress.add(events.next("onLoginProgress").get(0));
		}
		return progress;
	}

	/**
	 * Keeps the order of getInvitableFriends, so the assertions check the sorting as well.
	 */
	private List<String> invitableIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (BCNetSocialPlatform.BCNetFacebookIdNamePair pair : net.getInvitableFriends()) {
			ids.add(pair.id);
		}
		return ids;
	}

	@Test
	public void loginKeepsRegisteredAndroidFriendsAndInvitesTheOthers() throws Exception {
		// Bill is registered before login, so he ends up among getFriendFBIDs and out of the
		// invitable list.
		NativeGame.registerOnServer(MeldatorNetTest.TANGO_HOME, "tango-bill", "Bill");
		init(false);
		assertTrue(net.isSocialPlatformInstalled());
		assertTrue(net.isFirstFacebookLogin());

		MeldatorNetTest.registerAndLogin(net, events);
		assertEquals(Arrays.asList(BCNET_LOGIN_PROGRESS.FACEBOOK_AUTH, BCNET_LOGIN_PROGRESS.FACEBOOK_USER, BCNET_LOGIN_PROGRESS.FACEBOOK_FRIEND,
				BCNET_LOGIN_PROGRESS.MELDATOR_USER, BCNET_LOGIN_PROGRESS.MELDATOR_USER), progress(events));
		assertFalse(net.isFirstFacebookLogin());
		assertEquals(Arrays.asList("tango-bill"), net.getFriendFBIDs());
		// sorted by name, the blank name last; the iOS-only friend left out
		assertEquals(Arrays.asList("tango-hatter", "tango-dodo"), invitableIds());
		// The pair's name joins the first and last names, "Mad" and "Hatter".
		assertEquals("Mad Hatter", net.getInvitableFriends().get(0).name);

		net.logout();
		// With the flag set, the other-OS friend tango-cat also becomes invitable and sorts first
		// by name. Login completes without registration because Alice is already registered.
		init(true);
		assertTrue(net.login(events));
		events.next("onLoginComplete");
		assertEquals(Arrays.asList("tango-cat", "tango-hatter", "tango-dodo"), invitableIds());
	}

	@Test
	public void anotherAccountAfterLogoutHasOnlyItsOwnFriends() throws Exception {
		init(false);
		MeldatorNetTest.registerAndLogin(net, events);
		List<BCNetSocialPlatform.BCNetFacebookIdNamePair> first = net.getInvitableFriends();
		net.logout();

		// Queen's account shares the Mad Hatter with Alice's friends and adds the Knave.
		MeldatorNetTest.loginAsAnotherAccount(net, events, "tango.account", """
				{"me": {"AccountId": "tango-queen", "FirstName": "Queen", "Gender": "", "ProfilePhotoUrl": "http://assets.example/photos/tango-queen.png"},
				 "friends": [{"AccountId": "tango-hatter", "FirstName": "Mad", "LastName": "Hatter", "ProfilePhotoUrl": "http://assets.example/photos/tango-hatter.png",
				              "SupportedPlatforms": ["ANDROID"]},
				             {"AccountId": "tango-knave", "FirstName": "Knave", "ProfilePhotoUrl": "http://assets.example/photos/tango-knave.png",
				              "SupportedPlatforms": ["ANDROID"]}]}""", MeldatorNetTest.TANGO_HOME, "tango-queen", "Queen");
		// an empty gender is sent as unknown
		assertEquals("N", net.getMeAccount().getString("GENDER"));
		// "Knave" sorts before "Mad Hatter", and the first account's other friends no longer
		// appear.
		assertEquals(Arrays.asList("tango-knave", "tango-hatter"), invitableIds());
		// Bill, the Dodo and the Knave, and the Mad Hatter of both logins once
		Set<BCNetSocialPlatform.BCNetFacebookIdNamePair> both = new HashSet<BCNetSocialPlatform.BCNetFacebookIdNamePair>(first);
		// The set merges the two lists, so the count of 4 holds only if pairs from the two logins
		// compare equal by content.
		both.addAll(net.getInvitableFriends());
		assertEquals(4, both.size());
	}

	@Test
	public void loginFailsWhenTangoIsMissingOrRefuses() throws Exception {
		String account = System.getProperty("tango.account");
		File refusing = File.createTempFile("tango-refusing", ".json");
		try {
			// With no account file, the platform counts as not installed, yet login still returns
			// true and reports its failure through onLoginError.
			System.setProperty("tango.account", "/nonexistent/tango-account.json");
			init(false);
			assertFalse(net.isSocialPlatformInstalled());
			assertTrue(net.login(events));
			assertEquals(BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED, events.next("onLoginError").get(0));

			// An account file with "refuse": true fails after authorisation has begun: only
			// FACEBOOK_AUTH progress is seen, and the login is not done.
			Files.write(refusing.toPath(), "{\"refuse\": true, \"me\": {\"AccountId\": \"tango-x\"}}".getBytes("UTF-8"));
			System.setProperty("tango.account", refusing.getPath());
			assertTrue(net.login(events));
			assertEquals(BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED, events.next("onLoginError").get(0));
			assertEquals(Arrays.asList(BCNET_LOGIN_PROGRESS.FACEBOOK_AUTH), progress(events));
			assertFalse(net.isDoneLogin());
		} finally {
			System.setProperty("tango.account", account);
			// The temporary account file is removed whether or not the assertions passed.
			refusing.delete();
		}
	}

	@Test
	public void profilePicturesAreFetchedScaledAndCached() throws Exception {
		init(false);
		MeldatorNetTest.registerAndLogin(net, events);

		net.getFBProfilePicture("tango-alice", events);
		List<Object> picture = events.next("onReceivePictureComplete");
		assertEquals("tango-alice", picture.get(0));
		// With no size given the picture comes back 96 by 96; with a size it comes back 40 by 30,
		// as asked.
		assertEquals(Arrays.asList(96, 96), Arrays.asList(((Bitmap) picture.get(1)).getWidth(), ((Bitmap) picture.get(1)).getHeight()));

		net.getFBProfilePicture("tango-bill", events, (short) 40, (short) 30);
		Bitmap sized = (Bitmap) events.next("onReceivePictureComplete").get(1);
		assertEquals(Arrays.asList(40, 30), Arrays.asList(sized.getWidth(), sized.getHeight()));

		// cached: answered at once, on the caller's thread
		net.getFBProfilePicture("tango-bill", events, (short) 40, (short) 30);
		// names() is read with no waiting in between, so the event must already be there when
		// getFBProfilePicture returns.
		assertTrue(events.names().contains("onReceivePictureComplete"));
		events.next("onReceivePictureComplete");

		// nobody with that id, so no photo address
		net.getFBProfilePicture("tango-nobody", events);
		assertEquals(BCNET_PROFILE_PICTURE_ERROR.UNKNOWN_ERROR, events.next("onReceivePictureError").get(0));
	}

	@Test
	public void requestsAndFeedsAreSentAsTangoMessages() throws Exception {
		init(false);
		MeldatorNetTest.registerAndLogin(net, events);
		List<Session.SentMessage> sent = SessionFactory.getSession().sentMessages;

		// The sends are checked straight after the calls, with no settle, so all three have
		// reached the session by the time the calls return.
		net.facebookRequestToFriend(events, "Come run", "Run with me", "tango-hatter");
		net.facebookRequestToFriends(events, "Come run", "Run with us", new ArrayList<String>(Arrays.asList("tango-hatter", "tango-dodo")));
		net.facebookFeedMessage(events, "New record", "caption", "I ran 3 km", "http://assets.example/record.png", "tango-bill", null);
		assertEquals(3, sent.size());

		assertEquals(Arrays.asList("tango-hatter"), sent.get(0).recipients);
		assertEquals("Come run", sent.get(0).title);
		assertEquals("Run with me", sent.get(0).text);
		// Requests carry the app's invite image from the asset host, under the app id
		// "alicerunner" given in init; the feed message keeps the picture it was given.
		assertEquals("http://assets.example/apps_tango/alicerunner/img/invite.jpg", sent.get(0).picture);
		assertEquals(Arrays.asList("tango-hatter", "tango-dodo"), sent.get(1).recipients);
		assertEquals(Arrays.asList("tango-bill"), sent.get(2).recipients);
		assertEquals("New record", sent.get(2).title);
		assertEquals("I ran 3 km", sent.get(2).text);
		assertEquals("http://assets.example/record.png", sent.get(2).picture);
		for (Session.SentMessage message : sent) {
			assertEquals(3, message.actions.size());
			for (Platform platform : Platform.values()) {
				MessagingAction action = message.actions.get(platform);
				assertEquals("alicerunner://launchme", action.url);
				assertEquals(message.text, action.text);
			}
		}
	}
}
