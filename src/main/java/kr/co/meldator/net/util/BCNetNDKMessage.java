/*
 * Pairs a reflected method with the JSON parameters meant for it.
 */
package kr.co.meldator.net.util;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class BCNetNDKMessage {
	public Method methodToCall;
	public JSONObject methodParams;
}
