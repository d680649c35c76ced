/*
 * Tests GCM registration and push handling. Registration is refused before login. After login it
 * stores a registration id, the app version and the store code in the BCGCM preferences, and sends
 * the id to the server only once per app version. The push tests deliver a receive broadcast, run
 * the service it starts, and check the posted notification and toast. These follow the device
 * language and appear only when the push's store codes include the saved store code.
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import kr.co.meldator.gcm.BCGCM;
import kr.co.meldator.net.exception.BCNetNotLoginException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** GCM registration after login (job 12) and push notifications (job 13). */
@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	@Test
	public void loginRegistersTheDeviceOnce() throws Exception {
		AliceRunner activity = StartTest.launch().get();
		GameServer server = GameServer.start();
		try {
			// Registering before any login throws BCNetNotLoginException; if it doesn't, fail()
			// ends the test.
			BCGCM.init(activity, false).register();
			fail();
		} catch (BCNetNotLoginException expected) {
		}

		NDKBridgeTest.registerAndLogin();
		final SharedPreferences prefs = activity.getSharedPreferences("BCGCM", Context.MODE_PRIVATE);
		NativeGame.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.contains("registration_id");
			}
		});
		// After the Tango login, the id is stored under apps_tango for tango-alice, and it matches
		// the saved preference.
		assertEquals(server.getGcmRegistration("apps_tango", "alicerunner", "tango-alice"), prefs.getString("registration_id", null));
		assertTrue(prefs.getString("registration_id", "").startsWith("APA91"));
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertEquals(1, prefs.getInt("storeCode", -1));

		// registered for this app version: nothing is sent again
		server.reset();
		BCGCM.getInstance().register();
		NativeGame.settle();
		assertNull(server.getGcmRegistration("apps_tango", "alicerunner", "tango-alice"));
	}

	/**
	 * Builds a GCM receive intent with Korean and English texts. storeCodes is a comma list
	 * compared with the saved store code: "1,2" matches code 1, and "3,4" does not.
	 */
	private static Intent push(String storeCodes) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("store_codes", storeCodes).putExtra("action_code", "0")
				.putExtra("title_kr", "오늘도 달려요").putExtra("msg_kr", "새 코스가 열렸어요")
				.putExtra("title_en", "Run today").putExtra("msg_en", "A new course is open")
				.putExtra("class_name", AliceRunner.class.getName());
	}

	/** Delivers a push as the device does: broadcast, receiver, then the service it starts; the notifications posted. */
	private static List<Notification> deliver(Intent push) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Store code 1 is saved before each push, so the push's store_codes list has a code to
		// match against.
		context.getSharedPreferences("BCGCM", Context.MODE_PRIVATE).edit().putInt("storeCode", 1).commit();
		context.sendOrderedBroadcast(push, null);
		NativeGame.settle();
		// The receiver only leaves a started-service intent, because Robolectric does not run
		// started services. The test therefore builds that service and calls handleIntent itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BCGCMService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(BCGCMService.class, started).create().handleIntent();
		NativeGame.settle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String toastTitle() {
		View view = ShadowToast.getLatestToast().getView();
		// The title is the first child of the toast view's second child group, so a change to that
		// layout breaks this lookup.
		return ((TextView) ((ViewGroup) ((ViewGroup) view).getChildAt(1)).getChildAt(0)).getText().toString();
	}

	@Test
	public void pushForThisStoreNotifiesAndToasts() throws Exception {
		List<Notification> notifications = deliver(push("1,2"));
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Run today", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new course is open", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AliceRunner.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Run today", toastTitle());
	}

	@Test
	@Config(qualifiers = "ko")
	public void pushIsInKoreanOnAKoreanDevice() throws Exception {
		Notification notification = deliver(push("1")).get(0);
		assertEquals("오늘도 달려요", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("새 코스가 열렸어요", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("오늘도 달려요", toastTitle());
	}

	@Test
	public void pushForAnotherStoreShowsNothing() throws Exception {
		// Store code 1 is not in "3,4", so neither a notification nor a toast appears.
		assertTrue(deliver(push("3,4")).isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}
}
