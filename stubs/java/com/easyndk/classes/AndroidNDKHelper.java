// Stand-in for EasyNDK's bridge between the native game and Java (outside code), written from its
// callers: the native game calls a public method of the receiver by name with a JSONObject, and
// replies go back to the native game through a native method.
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNDKHelper {
	private static Object receiver;
	private static Handler handler;

	private static native void CPPNativeCallHandler(String json);

	public static void SetNDKReciever(Object reciever) {
		receiver = reciever;
		handler = new Handler(Looper.getMainLooper());
	}

	/** Called by the native game with {"calling_method_name":..., "calling_method_params":{...}}. */
	public static void RecieveCppMessage(String json) {
		try {
			JSONObject call = new JSONObject(json);
			final Method method = receiver.getClass().getMethod(call.getString("calling_method_name"), JSONObject.class);
			final JSONObject params = call.optJSONObject("calling_method_params");
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						method.invoke(receiver, params);
					} catch (Exception e) {
						Log.e("AndroidNDKHelper", method.getName() + " failed", e);
					}
				}
			});
		} catch (JSONException | NoSuchMethodException e) {
			Log.e("AndroidNDKHelper", "no call for " + json, e);
		}
	}

	public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
		JSONObject call = new JSONObject();
		try {
			call.put("calling_method_name", methodToCall);
			call.put("calling_method_params", paramList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CPPNativeCallHandler(call.toString());
	}
}
