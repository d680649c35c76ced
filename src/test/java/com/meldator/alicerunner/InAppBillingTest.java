/*
 * Tests the in-app purchase commands the game sends to the AliceRunner activity. Covered are
 * binding and unbinding billing on start and stop, guest purchases that consume an owned copy and
 * complete without the server, member purchases granted by the server after login, and the error
 * replies. Each test launches the activity, binds the billing service, and waits for the game's
 * onStart before any purchase.
 */
package com.meldator.alicerunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchase (job 14): the game's commands through AliceRunner, the Play Store billing stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private AliceRunner activity;
	private PlayStoreBillingService billing;

	@Before
	public void setUp() throws Exception {
		activity = StartTest.launch().get();
		billing = StartTest.bindBilling();
		NativeGame.callApp("start", null);
		NativeGame.reply("onStart");
	}

	/** The game asks to buy; the buy intent the activity started. */
	private ShadowActivity.IntentSenderRequest purchase(int id, int isGuest) throws Exception {
		// isGuest is 1 in the guest test and 0 in the member tests.
		NativeGame.callApp("purchase", new JSONObject().put("id", id).put("isGuest", isGuest));
		NativeGame.settle();
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	/** The user pays on the Play Store's screen, which returns to the activity. */
	private void pay(String sku, Intent result) throws Exception {
		// The request code must equal the one the buy intent was started with, as the guest test
		// asserts. A null result means a normal payment from billing.pay, otherwise the given
		// intent, possibly altered, is used.
		activity.onActivityResult(26327, Activity.RESULT_OK, result == null ? billing.pay(sku) : result);
	}

	@Test
	public void startBindsAndStopUnbinds() throws Exception {
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		NativeGame.callApp("stop", null);
		NativeGame.settle();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void guestPurchaseConsumesAnOwnedCopyFirstAndCompletesAtOnce() throws Exception {
		IInAppBillingService service = IInAppBillingService.Stub.asInterface(billing.onBind(null));
		// Buys sku 2 outside the game's flow, so the user already owns a copy before purchase(2,
		// 1).
		service.getBuyIntent(3, "com.meldator.alicerunner", "2", "inapp", "an earlier purchase");
		billing.pay("2");
		assertTrue(billing.owns("2"));

		ShadowActivity.IntentSenderRequest buy = purchase(2, 1);
		// Starting the guest purchase consumed the owned copy already, before any payment.
		assertFalse(billing.owns("2"));
		assertEquals(26327, buy.requestCode);

		pay("2", null);
		JSONObject complete = (JSONObject) NativeGame.reply("onPurchaseComplete");
		assertEquals(2, complete.getInt("id"));
		// A guest purchase completes with empty data, because no server grant is involved.
		assertEquals(0, complete.getJSONArray("data").length());
		// The newly paid copy is consumed as well once the purchase completes.
		assertFalse(billing.owns("2"));
	}

	@Test
	public void memberPurchaseIsHandledByTheServer() throws Exception {
		NDKBridgeTest.registerAndLogin();
		purchase(1, 0);
		pay("1", null);
		JSONObject complete = (JSONObject) NativeGame.reply("onPurchaseComplete");
		assertEquals(1, complete.getInt("id"));
		assertEquals(1, complete.getJSONArray("data").getJSONObject(0).getInt("ITEMID"));
	}

	@Test
	public void memberPurchaseWithoutLoginFails() throws Exception {
		// Without a login, the member purchase is paid, but the game gets onPurchaseError with the
		// item id.
		purchase(1, 0);
		pay("1", null);
		assertEquals(1, ((JSONObject) NativeGame.reply("onPurchaseError")).getInt("id"));
	}

	@Test
	public void purchaseErrors() throws Exception {
		// no id
		NativeGame.callApp("purchase", new JSONObject().put("isGuest", 1));
		// A purchase call without an id gets an error reply that has no id.
		assertFalse(((JSONObject) NativeGame.reply("onPurchaseError")).has("id"));

		// the buy intent can't be started
		shadowOf(activity).setThrowIntentSenderException(true);
		purchase(3, 1);
		assertEquals(3, ((JSONObject) NativeGame.reply("onPurchaseError")).getInt("id"));
		shadowOf(activity).setThrowIntentSenderException(false);

		// a result whose payload or product doesn't match the request grants nothing
		purchase(3, 1);
		Intent paid = billing.pay("3");
		JSONObject data = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		// Each altered intent changes one field of a real purchase. Neither completes, and the
		// copy stays owned because nothing consumed it.
		pay("3", new Intent(paid).putExtra("INAPP_PURCHASE_DATA", new JSONObject(data.toString()).put("developerPayload", "forged").toString()));
		pay("3", new Intent(paid).putExtra("INAPP_PURCHASE_DATA", new JSONObject(data.toString()).put("productId", "4").toString()));
		NativeGame.settle();
		assertTrue(billing.owns("3"));
		assertFalse(NativeGame.replyNames().contains("onPurchaseComplete"));

		// unparsable purchase data
		pay("3", new Intent(paid).putExtra("INAPP_PURCHASE_DATA", "not json"));
		// Purchase data that can't be parsed is answered with id -1.
		assertEquals(-1, ((JSONObject) NativeGame.reply("onPurchaseError")).getInt("id"));
	}
}
