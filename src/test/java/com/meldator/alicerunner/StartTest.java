package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.BCNetNDK;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start (job 1): Android launches AliceRunner, the game server and the Play Store billing stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Binds the Play Store billing stand-in to the billing intent, as the host would; returns it. */
	static PlayStoreBillingService bindBilling() {
		PlayStoreBillingService billing = Robolectric.buildService(PlayStoreBillingService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), billing.onBind(null));
		return billing;
	}

	/** What the start unpacked from assets/zdata, read before it was removed again. */
	static String unpacked;

	/**
	 * Launches AliceRunner through its lifecycle, with the app's data folder made first as the device
	 * has it; removes what it wrote there.
	 */
	static ActivityController<AliceRunner> launch() throws Exception {
		NativeGame.reset();
		bindBilling();
		File dataFolder = new File("/data/data/com.meldator.alicerunner");
		File created = dataFolder.exists() ? null : dataFolder;
		while (created != null && !created.getParentFile().exists()) {
			created = created.getParentFile();
		}
		dataFolder.mkdirs();
		File version = new File(dataFolder, "gamedata/version.txt");
		try {
			ActivityController<AliceRunner> controller = Robolectric.buildActivity(AliceRunner.class).setup();
			unpacked = new String(Files.readAllBytes(version.toPath()), "UTF-8");
			return controller;
		} finally {
			version.delete();
			version.getParentFile().delete();
			for (File folder = dataFolder; created != null && folder.getPath().startsWith(created.getPath()); folder = folder.getParentFile()) {
				folder.delete();
			}
		}
	}

	@Test
	public void startsTheGame() throws Exception {
		AliceRunner activity = launch().get();
		assertEquals("placeholder game data 1\n", unpacked);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(activity.adView_layout, content.getChildAt(1));
		assertEquals(View.INVISIBLE, activity.adView_layout.getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Field social = BCNet.class.getDeclaredField("social");
		social.setAccessible(true);
		assertEquals("BCNetTangoMobile", social.get(BCNetNDK.getInstance()).getClass().getSimpleName());
		assertEquals(activity, BCNetNDK.getInstance().getActivity());

		// the activity receives the game's calls
		NativeGame.callApp("isTangoInstalled", new JSONObject());
		assertEquals(true, ((JSONObject) NativeGame.reply("SampleSelectorWithData")).getBoolean("isTangoInstalled"));
	}
}
