/*
 * Binds to the Play billing service (API version 3) and runs purchases through it. start() moves
 * state from STOP to STARTING and requests the bind. The connection callback then stores the
 * service stub, sets START and fires onStart(), or unbinds if stop() ran in the meantime.
 * purchase() first consumes any owned copy of the product, then launches the buy intent with a
 * fresh UUID payload recorded in payloadMap. onPurchaseComplete() takes the purchase JSON, matches
 * its payload back to the item index, consumes it and hands off to the base class.
 */
package com.meldator.alicerunner.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RLIMPlayStore extends RLInappManager {
	/**
	 * Request code passed to startIntentSenderForResult, so the purchase result can be told apart
	 * in the activity's result callback.
	 */
	public static final int INAPP_REQUEST_CODE = 26327;
	/**
	 * Product IDs indexed by item index; getItemIdOfIndex and getIndexOfItemId map between the
	 * two.
	 */
	private static final String[] INAPP_ID = {"0","1","2","3","4"};
	
	private IInAppBillingService service;
	/**
	 * Every write happens under this object's monitor; volatile lets reads see the latest
	 * lifecycle state.
	 */
	private volatile STATE state = STATE.STOP;
	/**
	 * Maps each issued developer payload UUID to the item index it was issued for; entries are
	 * only added in this class.
	 */
	private Map<String,Integer> payloadMap = new HashMap<String,Integer>();
	
	public RLIMPlayStore(Activity activity) {
		super(activity);
	}

	@Override
	public synchronized void start() {
		// A call while STARTING does nothing, because the pending bind will fire onStart() once it
		// connects; a call while START re-sends onStart().
		switch (state) {
		case STOP:
			state = STATE.STARTING;
			activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE);
			break;
			
		case START:
			onStart();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public synchronized void stop() {
		switch (state) {
		// Only the state flips here; the bind is still pending, and onServiceConnected will see
		// STOP and unbind then.
		case STARTING:
			state = STATE.STOP;
			break;
			
		case START:
			state = STATE.STOP;
			// unbindService does not trigger onServiceDisconnected, so state and service are reset
			// here directly.
			service = null;
			activity.unbindService(connection);
			break;

		default:
			break;
		}
	}
	
	@Override
	public synchronized void purchase(int id) {
		try {
			// 이미 보유 중인 같은 상품을 먼저 소비시킴
			{
				// Billing v3 refuses to sell a product that is already owned until it is consumed,
				// hence this lookup before buying.
				Bundle ownedItems = service.getPurchases(3, activity.getPackageName(), "inapp", null);
				if(ownedItems.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					
					for(int i = 0 ; i < purchaseDataList.size() ; i++) {
						String purchaseData = purchaseDataList.get(i);
						JSONObject json = new JSONObject(purchaseData);
						// Only owned entries whose productId equals the requested index's ID are
						// consumed; for example, id 2 consumes owned product "2".
						if(json.getString("productId").equals(getItemIdOfIndex(id))) {
							service.consumePurchase(3, activity.getPackageName(), json.getString("purchaseToken"));
						}
					}
				}
			}{
				// Each call registers a new UUID payload, so two purchases of the same item carry
				// distinct payloads.
				Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), INAPP_ID[id], "inapp", _getPayload(id));
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), INAPP_REQUEST_CODE, new Intent(), 0, 0, 0);
			}
		} catch (RemoteException e) {
			// Each caught failure reports onPurchaseError with the same item index.
			e.printStackTrace();
			onPurchaseError(id);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			onPurchaseError(id);
		} catch (JSONException e) {
			e.printStackTrace();
			onPurchaseError(id);
		}
	}
	
	/**
	 * Returns the new UUID string that is sent as developerPayload and later looked up in
	 * onPurchaseComplete.
	 */
	private synchronized String _getPayload(int id) {
		String uuid = UUID.randomUUID().toString();
		payloadMap.put(uuid,id);
		return uuid;
	}
	
	@Override
	public int getIndexOfItemId(String productId) {
		for (int i = 0; i < INAPP_ID.length; i++) {
			if(INAPP_ID[i].equals(productId)) {
				return i;
			}
		}
		// An unknown product ID falls back to index 0, the same as product "0".
		return 0;
	}

	@Override
	public String getItemIdOfIndex(int id) {
		// Ids of 5 or more return null instead of throwing.
		if(id < INAPP_ID.length) {
			return INAPP_ID[id];
		}else {
			return null;
		}
	}
	
	/**
	 * Both callbacks lock the outer instance, so they run in turn with start() and stop().
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (RLIMPlayStore.this) {
				state = STATE.STOP;
				service = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("runtheland", "RLIMPlayStore.onServiceConnected()");
			
			synchronized (RLIMPlayStore.this) {
				// stop() ran while the bind was pending, so this late connection is released
				// instead of used.
				if(state == STATE.STOP) {
					activity.unbindService(connection);
				}else {
					RLIMPlayStore.this.service = IInAppBillingService.Stub.asInterface(service);
					state = STATE.START;
					
					onStart();
				}
			}
		}
	};
	
	/**
	 * STOP means unbound, STARTING means a bind has been requested, and START means the service
	 * stub is usable.
	 */
	public enum STATE {
		STOP, STARTING, START
	}
	
	public void onPurchaseComplete(JSONObject originalJson) {
		try {
			String orderId = originalJson.getString("orderId");
			String productId = originalJson.getString("productId");
			String developerPayload = originalJson.getString("developerPayload");
			String purchaseToken = originalJson.getString("purchaseToken");
			
			// All four conditions must hold: the orderId contains a dot, it is longer than 20
			// characters, the payload was issued by this instance, and the product matches that
			// payload's item. Otherwise the purchase is dropped without any message.
			if(orderId.contains(".") && orderId.length() > 20 && payloadMap.containsKey(developerPayload) && getItemIdOfIndex(payloadMap.get(developerPayload)).equals(productId)) {
				// Consuming before reporting lets the same item be bought again.
				service.consumePurchase(3, activity.getPackageName(), purchaseToken);
				super.onPurchaseComplete(orderId,getIndexOfItemId(productId));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
