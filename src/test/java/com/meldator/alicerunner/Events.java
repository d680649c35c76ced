/*
 * Records every MeldatorNet and GCM callback as a list whose first element is the callback name
 * and whose other elements are its arguments. Tests can then assert on asynchronous results.
 * Callbacks append to one shared list under its lock. next passes NativeGame.await a check that
 * removes the earliest entry with the requested name and reports whether it found one, then
 * returns the arguments the check captured. names shows what is still queued. The initializer
 * methods return the activity, Google Play as the store and a fixed sender id.
 */
package com.meldator.alicerunner;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.meldator.gcm.interfaces.BCGCMInitializer;
import kr.co.meldator.net.interfaces.BCNetCheckNicknameListener;
import kr.co.meldator.net.interfaces.BCNetCheckVersionListener;
import kr.co.meldator.net.interfaces.BCNetDataListener;
import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetPaymentListener;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener;
import kr.co.meldator.net.interfaces.BCNetRegisterListener;
import kr.co.meldator.net.interfaces.BCNetServerTimeListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** One listener for every MeldatorNet call: it keeps each callback as its name and arguments. */
public class Events implements BCNetInitializer, BCGCMInitializer, BCNetLoginListener, BCNetCheckNicknameListener, BCNetRegisterListener, BCNetDataListener,
		BCNetPaymentListener, BCNetServerTimeListener, BCNetCheckVersionListener, BCNetFacebookListener, BCNetProfilePictureListener {
	private final Activity activity;
	/**
	 * Every read or write in this class synchronizes on this list. Entries stay in arrival order,
	 * and next takes each one at most once.
	 */
	private final List<List<Object>> events = new ArrayList<List<Object>>();

	public Events(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Arrays.asList wraps the varargs array, so a callback with no arguments is stored as its name
	 * alone; for example, add("onRegisterComplete") gives ["onRegisterComplete"].
	 */
	private void add(Object... event) {
		synchronized (events) {
			events.add(Arrays.asList(event));
		}
	}

	/** Waits for the next callback of that name and takes it: its arguments. */
	public List<Object> next(final String name) throws Exception {
		// Holds the match, because the anonymous Callable can't assign a local variable. It gets
		// at most one element, since call returns true right after adding.
		final List<List<Object>> found = new ArrayList<List<Object>>();
		NativeGame.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (events) {
					for (Iterator<List<Object>> it = events.iterator(); it.hasNext();) {
						List<Object> event = it.next();
						// Only the first entry with the name is taken, and later ones stay for
						// later calls. For example, two onFacebookRequestComplete entries are
						// returned by two next calls in arrival order.
						if (event.get(0).equals(name)) {
							it.remove();
							// subList drops the name, so index 0 of the result is the callback's
							// first argument, and index 1 of onReceivePictureComplete is the
							// Bitmap.
							found.add(event.subList(1, event.size()));
							return true;
						}
					}
					return false;
				}
			}
		});
		// If await returns without the check having succeeded, found is empty and this get throws
		// IndexOutOfBoundsException.
		return found.get(0);
	}

	/** The names of the callbacks not taken yet, in order. */
	public List<Object> names() {
		// The names are copied under the lock, so the caller gets a snapshot that later callbacks
		// don't change.
		List<Object> names = new ArrayList<Object>();
		synchronized (events) {
			for (List<Object> event : events) {
				names.add(event.get(0));
			}
		}
		return names;
	}

	/**
	 * Fixed answers for the initializer interfaces: Google Play as the store, the activity given
	 * to the constructor, and a constant sender id.
	 */
	@Override public BCNET_STORE getStore() { return BCNET_STORE.GOOGLE_PLAY; }
	@Override public Activity getActivity() { return activity; }
	@Override public String getSenderId() { return "sender-1"; }
	@Override public void onLoginComplete(JSONObject user, JSONArray friends, JSONObject extra) { add("onLoginComplete", user, friends, extra); }
	@Override public void onRequireRegister(String username, String birthday) { add("onRequireRegister", username, birthday); }
	@Override public void onLoginError(BCNET_LOGIN_ERROR e) { add("onLoginError", e); }
	@Override public void onLoginProgress(BCNET_LOGIN_PROGRESS progress) { add("onLoginProgress", progress); }
	@Override public void onCheckNicknameError(BCNET_CHECK_NICKNAME_ERROR error) { add("onCheckNicknameError", error); }
	@Override public void onCheckNicknameComplete() { add("onCheckNicknameComplete"); }
	@Override public void onRegisterError(BCNET_REGISTER_ERROR error) { add("onRegisterError", error); }
	@Override public void onRegisterComplete() { add("onRegisterComplete"); }
	@Override public void onReceiveDataComplete(int requestID, JSONArray data) { add("onReceiveDataComplete", requestID, data); }
	@Override public void onReceiveDataError(int requestID, BCNET_DATA_ERROR error) { add("onReceiveDataError", requestID, error); }
	@Override public void onPaymentError(String itemId, int errorCode, BCNET_PAYMENT_ERROR error) { add("onPaymentError", itemId, errorCode, error); }
	@Override public void onPaymentComplete(String itemId, int errorCode, JSONArray items) { add("onPaymentComplete", itemId, errorCode, items); }
	@Override public void onServerTime(int serverTime) { add("onServerTime", serverTime); }
	@Override public void onCheckVersion(BCNET_CHECK_VERSION_RESULT result) { add("onCheckVersion", result); }
	@Override public void onFacebookRequestComplete(List<String> listResponse) { add("onFacebookRequestComplete", listResponse); }
	@Override public void onFacebookError(BCNET_FACEBOOK_ERROR error) { add("onFacebookError", error); }
	@Override public void onFacebookFeedOrPublishComplete() { add("onFacebookFeedOrPublishComplete"); }
	@Override public void onReceivePictureComplete(String id, Bitmap picture) { add("onReceivePictureComplete", id, picture); }
	@Override public void onReceivePictureError(BCNET_PROFILE_PICTURE_ERROR error) { add("onReceivePictureError", error); }
}
