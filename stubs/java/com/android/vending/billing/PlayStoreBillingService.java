// Stand-in for the Play Store's billing service (billing is not part of this project). It answers
// unpaid: it owns nothing until pay() reports a purchase, which only a test calls, playing the user
// who pays on the Play Store's purchase screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final List<String> CATALOG = Arrays.asList("0", "1", "2", "3", "4");

	/** purchase token -> purchase data of what the user owns */
	private final Map<String, JSONObject> owned = new HashMap<String, JSONObject>();
	/** sku -> developer payload of the buy intent last given for it */
	private final Map<String, String> pendingPayloads = new HashMap<String, String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			ArrayList<String> purchaseDataList = new ArrayList<String>();
			synchronized (owned) {
				for (JSONObject purchase : owned.values()) {
					purchaseDataList.add(purchase.toString());
				}
			}
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			if (!CATALOG.contains(sku)) {
				result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return result;
			}
			synchronized (pendingPayloads) {
				pendingPayloads.put(sku, developerPayload);
			}
			Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreBillingService.this, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (owned) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The user pays for the buy intent last given for sku; returns the purchase screen's result data. */
	public Intent pay(String sku) throws JSONException {
		String payload;
		synchronized (pendingPayloads) {
			payload = pendingPayloads.remove(sku);
		}
		JSONObject purchase = new JSONObject()
				.put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", payload)
				.put("purchaseToken", UUID.randomUUID().toString());
		synchronized (owned) {
			owned.put(purchase.getString("purchaseToken"), purchase);
		}
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	/** Whether the user owns a copy of sku that was not consumed. */
	public boolean owns(String sku) {
		synchronized (owned) {
			for (JSONObject purchase : owned.values()) {
				if (sku.equals(purchase.optString("productId"))) {
					return true;
				}
			}
			return false;
		}
	}
}
