/*
 * Passes calls between native game code and Java as JSON holding a method name and a parameter
 * object. An incoming message is parsed and its method is looked up by reflection on the
 * registered receiver; the method must be public and take one JSONObject. The call is then posted
 * to a Handler on the main looper, which invokes it. Outgoing calls are wrapped the same way and
 * passed as text to the native function. SetNDKReciever must run before any incoming message,
 * because it sets both the receiver and the handler.
 */
package kr.co.meldator.net.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native 게임과 Java 사이의 메시지 전달.<br>
 * Native 게임은 {"calling_method_name":..., "calling_method_params":{...}} 형식의 JSON으로 수신 객체의 공개 메소드를 호출하고,
 * 응답은 같은 형식으로 Native 게임에 전달됩니다.
 */
public class BCNetNDKHelper {
	private static final String CALLED_METHOD = "calling_method_name";
	private static final String CALLED_METHOD_PARAMS = "calling_method_params";

	private static Object receiver;
	private static Handler handler;

	private static native void CPPNativeCallHandler(String json);

	public static void SetNDKReciever(Object reciever) {
		receiver = reciever;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				BCNetNDKMessage message = (BCNetNDKMessage) msg.obj;
				try {
					// An exception thrown by the receiver's method is only logged, so it does not
					// propagate out of the main thread's message handling.
					message.methodToCall.invoke(receiver, message.methodParams);
				} catch (Exception e) {
					Log.e("BCNet", "BCNetNDKHelper : " + message.methodToCall.getName() + " failed", e);
				}
			}
		};
	}

	/**
	 * Native 게임이 호출하는 진입점. 수신 객체에서 JSONObject 하나를 받는 같은 이름의 공개 메소드를 Main Thread에서 실행합니다.
	 */
	public static void RecieveCppMessage(String json) {
		try {
			JSONObject call = new JSONObject(json);
			BCNetNDKMessage message = new BCNetNDKMessage();
			message.methodToCall = receiver.getClass().getMethod(call.getString(CALLED_METHOD), JSONObject.class);
			// optJSONObject yields null when the parameters are missing or are not an object, and
			// the method is then invoked with a null argument.
			message.methodParams = call.optJSONObject(CALLED_METHOD_PARAMS);
			handler.obtainMessage(0, message).sendToTarget();
		} catch (JSONException e) {
			Log.e("BCNet", "BCNetNDKHelper.RecieveCppMessage() : JSONException", e);
		} catch (NoSuchMethodException e) {
			Log.e("BCNet", "BCNetNDKHelper.RecieveCppMessage() : no method for " + json, e);
		}
	}

	public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
		JSONObject call = new JSONObject();
		try {
			call.put(CALLED_METHOD, methodToCall);
			call.put(CALLED_METHOD_PARAMS, paramList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CPPNativeCallHandler(call.toString());
	}
}
