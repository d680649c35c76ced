/*
 * Base for store-specific in-app managers. It turns JSON requests from AndroidNDKHelper into the
 * abstract start, stop and purchase hooks, and sends results back as AndroidNDKHelper messages.
 * purchase(JSONObject) records isGuest before calling the subclass, and onPurchaseComplete reads
 * it later. Guests get an immediate onPurchaseComplete message with an empty reward list; everyone
 * else goes through BCNet.handlePayment, whose listener callbacks are implemented here.
 */
package com.meldator.alicerunner.inapp;

import android.app.Activity;

import com.easyndk.classes.AndroidNDKHelper;

import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.exception.BCNetNotInitializedException;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetPaymentListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RLInappManager implements BCNetPaymentListener {
	protected Activity activity;
	/**
	 * Set by each purchase(JSONObject) call and read when a purchase completes, so it reflects the
	 * most recent request.
	 */
	protected boolean isGuest;
	
	public RLInappManager(Activity activity) {
		this.activity = activity;
	}
	
	protected abstract void start();
	public void start(JSONObject prms) {
		start();
	}
	
	protected abstract void stop();
	public void stop(JSONObject prms) {
		stop();
	}
	
	protected abstract void purchase(int id);
	public void purchase(JSONObject prms) {
		try {
			// Both keys are required; a missing key sends onPurchaseError carrying the original
			// params.
			isGuest = prms.getInt("isGuest") == 1;
			purchase(prms.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			AndroidNDKHelper.SendMessageWithParameters("onPurchaseError", prms);
		}
	}
	
	public abstract int getIndexOfItemId(String productId);
	public abstract String getItemIdOfIndex(int id);
	
	protected void onStart() {
		AndroidNDKHelper.SendMessageWithParameters("onStart", null);
	};
	
	public void onPurchaseComplete(String orderId,int id) {
		try {
			
			if(isGuest) {
				onPaymentComplete(orderId, id, new JSONArray());
			}else {
				// This instance is passed as the payment listener, so the server's answer arrives
				// in onPaymentComplete or onPaymentError.
				BCNet.getInstance().handlePayment(this,orderId,id);
			}
			
		} catch (BCNetNotInitializedException e) {
			e.printStackTrace();
			onPurchaseError(id);
		} catch (BCNetNotLoginException e) {
			e.printStackTrace();
			onPurchaseError(id);
		}
	};
	
	public void onPurchaseError(int id) {
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The message payload is {"id": index}, and it is still sent if the put failed.
		AndroidNDKHelper.SendMessageWithParameters("onPurchaseError", data);
	};

	@Override
	public void onPaymentComplete(String orderId, int productId,
			JSONArray rewardItems) {
		JSONObject data = new JSONObject();
		try {
			data.put("id", productId);
			data.put("data", rewardItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters("onPurchaseComplete", data);
	}

	@Override
	public void onPaymentError(String errorMsg, int productId,
			BCNET_PAYMENT_ERROR paymentError) {
		onPurchaseError(productId);
	}
	
}
