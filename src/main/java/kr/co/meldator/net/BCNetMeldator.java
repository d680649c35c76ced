/*
 * Sends login, registration, nickname-check, payment, friend-check and data requests to a server
 * as URL-encoded POSTs. Every form value is passed through BCNetAESManager.encrypt, and the JSON
 * replies are relayed to listener callbacks. Each request method builds its own HttpClient with
 * 10-second connect and read timeouts, fills the form on the caller's thread, then runs the call
 * on a new thread, so callbacks arrive on that worker thread. The reply's result_code chooses the
 * callback. login is the only method that fills accountMe and accountAll, which the getters read.
 * A lock-guarded counter supplies the ids that tag data requests.
 */
package kr.co.meldator.net;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kr.co.meldator.net.interfaces.BCNetCheckNicknameListener;
import kr.co.meldator.net.interfaces.BCNetDataListener;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetPaymentListener;
import kr.co.meldator.net.interfaces.BCNetRegisterListener;
import kr.co.meldator.net.util.BCNetAESManager;
import kr.co.meldator.net.util.BCNetDataPack;
import kr.co.meldator.net.util.BCNetUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BCNetMeldator
{
	/**
	 * Typed view of one account object from the server. The constructor reads every field from the
	 * given JSON, then rewrites BIRTH, REGTIME and LASTLOGIN in its own copy with
	 * convertJavaCalendarTo_tm_String. As a result, this object's JSON text carries those three
	 * dates in a different format than the server sent, while the typed fields hold Calendar
	 * values. A missing key throws JSONException.
	 */
	public class BCNetAccount extends JSONObject
	{
		public final String fbid;
		public final String fbname;
		public final Calendar birth;
		public final char gender;
		public final String locale;
		public final Calendar regtime;
		public final Calendar lastlogin;
		public final int logincnt;

		private BCNetAccount (JSONObject json) throws ParseException, JSONException
		{
			// Building from json.toString() parses a separate copy, so the put calls below change
			// this object only and leave the caller's json untouched.
			super (json.toString());

			fbid = json.getString("FBID");
			fbname = json.getString("FBNAME");
			// BIRTH goes through the date-only converter, while REGTIME and LASTLOGIN below use
			// the date-time one, so the server must send those formats.
			birth = BCNetUtil.convertDBDateToJavaCalendar(json.getString("BIRTH"));
			// An empty GENDER string makes charAt(0) throw at runtime; login's catch turns that
			// into MELDATOR_LOGIN_FAILED.
			gender = json.getString("GENDER").charAt(0);
			locale = json.getString("LOCALE");
			regtime = BCNetUtil.convertDBDatetimeToJavaCalendar(json.getString("REGTIME"));
			lastlogin = BCNetUtil.convertDBDatetimeToJavaCalendar(json.getString("LASTLOGIN"));
			logincnt = json.getInt("LOGINCNT");

			// These puts run after every field has been read from the original json, so the typed
			// fields always come from the server's values, not the rewritten ones.
			put("BIRTH", BCNetUtil.convertJavaCalendarTo_tm_String(birth));
			put("REGTIME", BCNetUtil.convertJavaCalendarTo_tm_String(regtime));
			put("LASTLOGIN", BCNetUtil.convertJavaCalendarTo_tm_String(lastlogin));
		}

		/**
		 * Returns the text before the first underscore: "ko_KR" gives "ko". A locale with no
		 * underscore returns the whole string, and an empty locale makes nextToken throw
		 * NoSuchElementException.
		 */
		public final synchronized String getLanguageCode ()
		{
			StringTokenizer token = new StringTokenizer(locale, "_"); // language code (ex. ko_KR)
			return token.nextToken();
		}

		/**
		 * Returns the second underscore-separated token: "ko_KR" gives "KR" and "en_US_POSIX"
		 * gives "US". A locale without an underscore, such as "ko", makes the second nextToken
		 * throw NoSuchElementException.
		 */
		public final synchronized String getCountryCode ()
		{
			StringTokenizer token = new StringTokenizer(locale, "_"); // country code (ex. ko_KR)
			token.nextToken(); // skip language
			return token.nextToken();
		}
	};

	/**
	 * Applied to both the connection timeout and the socket read timeout of every client this
	 * class creates, so a stalled request fails after about 10 seconds on either step.
	 */
	static final int TIME_OUT_MILLS = 10000;
	/**
	 * Supplies the endpoint for each request type; each method asks it for its URL when the
	 * request is built.
	 */
	private final BCNetSocialPlatform.BCNetURLProvider urlProvider;

	/**
	 * Next id to hand out. It is written only in the constructor and in _increaseRequestID, both
	 * under this object's lock.
	 */
	private volatile int requestID;

	/**
	 * Stays null until a login reply with result_code 0 has been parsed.
	 */
	private BCNetAccount accountMe;
	/**
	 * Maps FBID to account for the user and the friends from the login reply. The shown code never
	 * clears it, so a second login adds to or overwrites the earlier entries. It is written on
	 * login's worker thread.
	 */
	private Map<String, BCNetAccount> accountAll;

	/**
	 * Static, so it needs no instance but does read the app id from the BCNet singleton. It posts
	 * the app id and the whole friend list as encrypted JSON array text. On result_code 0 it
	 * passes the FBIDs the server returns to onCheckValidUser, using an empty list when none are
	 * sent. Every other outcome calls onCheckValidError.
	 */
	static void filterInvalidFriends (final BCNetSocialPlatform.BCNetValidUserListener helper, final BCNetSocialPlatform.BCNetURLProvider urlProvider, final List<String> allFriendFBIDs)
	{
		// Each call gets a fresh client, and the worker thread's finally shuts down its connection
		// manager, so no client is reused across requests.
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		final HttpPost post = new HttpPost(urlProvider.URL_CHECK_VALID_USER());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("allFriendFBIDs", BCNetAESManager.encrypt(new JSONArray(allFriendFBIDs).toString())));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.filterInvalidFriends() : UnsupportedEncodingException");
			e.printStackTrace();
			helper.onCheckValidError();
			return;
		}

		// The handler always returns null and execute's result is ignored; everything the caller
		// learns comes through the helper callbacks.
		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				// Reading the body happens outside the try below, so an IOException here leaves
				// handleResponse and reaches the catch in the thread's run instead.
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();				

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
					{
						List<String> friendIds = new ArrayList<>();

						// isNull is true both for a missing key and for a JSON null, so either
						// case yields an empty list rather than an error.
						if (!value.isNull("friendFBIDs"))
						{
							// The field is read as a string and parsed again, so the server may
							// send the array as JSON text inside a string value.
							JSONArray jsonArray = new JSONArray(value.getString("friendFBIDs"));
							for (int i=0; i<jsonArray.length(); ++i)
								friendIds.add(jsonArray.getString(i));
						}

						// The callback runs inside the try, so if onCheckValidUser itself throws,
						// the catch below also calls onCheckValidError.
						helper.onCheckValidUser(friendIds);
					}
					break;

					default: // fail
						{
							Log.e("BCNet", "BCNetMeldator.filterInvalidFriends()@ResponseHandler/handleResponse() : result_code is not success");
							Log.e("BCNet", "response msg = "+reponseMsg);
							helper.onCheckValidError();
						}
						break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.filterInvalidFriends()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					helper.onCheckValidError();
				}
				
				return null;
			}
		};

		// Connection failures, timeouts and body-read errors surface here as exceptions from
		// execute and are reported through onCheckValidError.
		Thread postThread = new Thread() {

			@Override
			public void run() {
				try
				{
					http.execute(post, handler);					
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.filterInvalidFriends() : Exception");
					e.printStackTrace();
					helper.onCheckValidError();
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}

		};

		postThread.start();
	}

	/**
	 * Setting requestID inside the same lock that _increaseRequestID uses means the first id
	 * handed out is 0.
	 */
	BCNetMeldator (BCNetSocialPlatform.BCNetURLProvider urlProvider)
	{
		this.urlProvider = urlProvider;
		this.accountAll = new HashMap<>();

		synchronized (this)
		{
			requestID = 0;
		}
	}

	/**
	 * Returns null until a successful login has been handled.
	 */
	BCNetAccount getMeAccount ()
	{
		return accountMe;
	}

	/**
	 * Returns null for an FBID that the login reply did not include, or before any login.
	 */
	BCNetAccount getAccount (String fbid)
	{
		return accountAll.get(fbid);
	}

	/**
	 * Returns the live map itself, so callers see later login updates and any change they make
	 * affects getAccount.
	 */
	Map<String, BCNetAccount> getAccountAll ()
	{
		return accountAll;
	}

	/**
	 * 방콘 로그인 Request
	 * @param helper
	 * @param friendFBIDs 페이스북 전체 친구의 FBIDs
	 */
	void login (final BCNet.BCNetLoginHelper helper, List<String> friendFBIDs)
	{
		// Progress is reported on the caller's thread before any request work. The form then
		// carries the social-platform profile, the version code, the friend list and a metadata
		// object. Replies map as follows: result_code 0 stores accounts and calls
		// onMeldatorLoginComplete, 1 calls onRequireRegister, 2 reports SERVER_CHECKING, and any
		// other code or parse error reports MELDATOR_LOGIN_FAILED.
		helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.MELDATOR_USER);

		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		final HttpPost post = new HttpPost(urlProvider.URL_LOGIN());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("FBID", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getId())));
		nameValuePair.add(new BasicNameValuePair("FBNAME", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getName())));
		nameValuePair.add(new BasicNameValuePair("BIRTH", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getBirthday())));
		nameValuePair.add(new BasicNameValuePair("GENDER", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getGender())));
		nameValuePair.add(new BasicNameValuePair("LOCALE", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getLocale())));
		nameValuePair.add(new BasicNameValuePair("VERCODE", BCNetAESManager.encrypt(BCNet.getInstance().getVERCODE())));
		nameValuePair.add(new BasicNameValuePair("friendFBIDs", BCNetAESManager.encrypt(new JSONArray(friendFBIDs).toString())));

		// OS and store are sent as enum ordinals, so reordering those enum constants changes the
		// numbers the server receives.
		JSONObject metadata = new JSONObject();
		try
		{
			metadata.put("OSCODE", BCNet.getInstance().getOS().ordinal());
			metadata.put("OSVERSION", BCNet.getInstance().getOSVersion());
			metadata.put("STORECODE", BCNet.getInstance().getStore().ordinal());
			metadata.put("deviceName", BCNet.getInstance().getDeviceName());
		}
		catch (JSONException e)
		{
			Log.e("BCNet", "BCNetMeldator.login() : JSONException");
			e.printStackTrace();
			helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
			return;
		}
		nameValuePair.add(new BasicNameValuePair("metadata", BCNetAESManager.encrypt(metadata.toString())));
		
		// The istest field is added only for the TEST store; requests from every other store omit
		// it entirely.
		if (BCNet.getInstance().getStore() == BCNetInitializer.BCNET_STORE.TEST)
			nameValuePair.add(new BasicNameValuePair("istest", BCNetAESManager.encrypt(true)));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.login() : UnsupportedEncodingException");
			e.printStackTrace();
			helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
			return;
		}

		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
					{
						// meldator.me and app.me are required; if either is missing, a
						// JSONException ends up as MELDATOR_LOGIN_FAILED. The friends lists and
						// metadata are optional and default to empty.
						JSONObject me = value.getJSONObject("meldator").getJSONObject("me");
						JSONArray friends;
						// isNull also covers a missing key, so an absent or null friends entry
						// becomes an empty array instead of failing the login.
						if (value.getJSONObject("meldator").isNull("friends"))
							friends = new JSONArray();
						else
							friends = value.getJSONObject("meldator").getJSONArray("friends");

						JSONObject appMe = value.getJSONObject("app").getJSONObject("me");
						JSONArray appFriends;
						if (value.getJSONObject("app").isNull("friends"))
							appFriends = new JSONArray();
						else
							appFriends = value.getJSONObject("app").getJSONArray("friends");

						JSONObject metadata;
						if (value.getJSONObject("app").isNull("metadata"))
							metadata = new JSONObject();
						else
							metadata = value.getJSONObject("app").getJSONObject("metadata");
						
						// accountMe is stored before the friends are. If a friend entry fails to
						// parse, the earlier entries stay in the map and onError fires instead of
						// onMeldatorLoginComplete. A friend with the user's own FBID replaces the
						// map entry but not accountMe.
						accountMe = new BCNetAccount(me);
						accountAll.put(accountMe.fbid, accountMe);
						// Each friend is keyed by its own FBID field. Duplicate FBIDs among
						// friends keep the last entry in the array.
						for (int i=0; friends!=null && i<friends.length(); ++i)
							accountAll.put(friends.getJSONObject(i).getString("FBID"), new BCNetAccount(friends.getJSONObject(i)));

						// This call is inside the try, so an exception thrown by the helper here
						// leads to onError(MELDATOR_LOGIN_FAILED) after the completion callback
						// has already run.
						helper.onMeldatorLoginComplete(appMe, appFriends, metadata);
					}
					break;

					case 1: // require registration
						helper.onRequireRegister();
						break;
					case 2:
					{
						Log.e("BCNet", "BCNetMeldator.login()@ResponseHandler/handleResponse() : "+BCNetLoginListener.BCNET_LOGIN_ERROR.SERVER_CHECKING);
						Log.e("BCNet", "response msg = "+reponseMsg);
						helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.SERVER_CHECKING);
					}
					break;
					default: // fail
						Log.e("BCNet", "BCNetMeldator.login()@ResponseHandler/handleResponse() : "+BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
						Log.e("BCNet", "response msg = "+reponseMsg);
						helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
						break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.login()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
				}
				
				return null;
			}
		};

		// Exceptions from execute, such as timeouts or failures while reading the body, become
		// MELDATOR_LOGIN_FAILED, the same code used for a bad reply.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				try
				{
					http.execute(post, handler);
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.login() : Exception");
					e.printStackTrace();
					helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.MELDATOR_LOGIN_FAILED);
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}
		};

		postThread.start();
	}

	/**
	 * 방콘 닉네임 중복 체크
	 * @param listener
	 * @param nickname
	 */
	void checkNickname (final BCNetCheckNicknameListener listener, String nickname)
	{
		// Posts only the app id and the nickname and stores nothing on this object. result_code 0
		// calls onCheckNicknameComplete and 1 reports OVERLAP. Code 2 is refined by invalid_code,
		// and every other outcome reports UNKNOWN_ERROR.
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		final HttpPost post = new HttpPost(urlProvider.URL_CHECK_NICKNAME());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("NICKNAME", BCNetAESManager.encrypt(nickname)));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.checkNickname() : UnsupportedEncodingException");
			e.printStackTrace();
			listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
			return;
		}

		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();				

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
						listener.onCheckNicknameComplete();
						break;

					case 1: // check (overlap)
						Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.OVERLAP);
						Log.e("BCNet", "response msg = "+reponseMsg);
						listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.OVERLAP);
						break;

					case 2: // invalid
					{
						// If a code-2 reply lacks invalid_code, getInt throws JSONException and
						// the outer catch reports UNKNOWN_ERROR.
						switch (value.getInt("invalid_code"))
						{
						case 1: // under length
							Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNDER_LENGTH);
							Log.e("BCNet", "response msg = "+reponseMsg);
							listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNDER_LENGTH);
							break;

						case 2: // over length
							Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.OVER_LENGTH);
							Log.e("BCNet", "response msg = "+reponseMsg);
							listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.OVER_LENGTH);
							break;

						case 3: // invalid character
							Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.INVALID_CHARACTER);
							Log.e("BCNet", "response msg = "+reponseMsg);
							listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.INVALID_CHARACTER);
							break;

						default: // unknown error
							Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
							Log.e("BCNet", "response msg = "+reponseMsg);
							listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
							break;
						}						
					}
					break;

					default: // error
						Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : "+BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
						Log.e("BCNet", "response msg = "+reponseMsg);
						listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
						break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.checkNickname()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
				}
				
				return null;
			}
		};

		// Transport failures report UNKNOWN_ERROR, the same code as an unexpected reply, so the
		// listener cannot tell the two apart.
		Thread postThread = new Thread() {

			@Override
			public void run() {
				try
				{
					http.execute(post, handler);					
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.checkNickname() : Exception");
					e.printStackTrace();
					listener.onCheckNicknameError(BCNetCheckNicknameListener.BCNET_CHECK_NICKNAME_ERROR.UNKNOWN_ERROR);
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}

		};

		postThread.start();
	}

	/**
	 * 방콘 회원가입 Request
	 * @param listener
	 * @param nickname 닉네임, no means null
	 * @param data Data Informations which used by only app
	 */
	void register (final BCNetRegisterListener listener, String nickname, final BCNetDataPack data)
	{
		// Sends the same profile fields as login but no friend list. NICKNAME and data are left
		// out of the form when null, so the server sees them as absent rather than empty.
		// result_code 0 calls onRegisterComplete and 1 reports UNKNOWN_ERROR; the switch has no
		// default, so any other result_code reaches neither callback.
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		final HttpPost post = new HttpPost(urlProvider.URL_REGISTER());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("FBID", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getId())));
		nameValuePair.add(new BasicNameValuePair("VERCODE", BCNetAESManager.encrypt(BCNet.getInstance().getVERCODE())));
		nameValuePair.add(new BasicNameValuePair("FBNAME", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getName())));
		nameValuePair.add(new BasicNameValuePair("BIRTH", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getBirthday())));
		nameValuePair.add(new BasicNameValuePair("GENDER", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getGender())));
		nameValuePair.add(new BasicNameValuePair("LOCALE", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getLocale())));

		if ( nickname != null )
			nameValuePair.add(new BasicNameValuePair("NICKNAME", BCNetAESManager.encrypt(nickname)));

		if ( data != null )
			nameValuePair.add(new BasicNameValuePair("data", BCNetAESManager.encrypt(data.toString())));

		JSONObject metadata = new JSONObject();
		try
		{
			metadata.put("OSCODE", BCNet.getInstance().getOS().ordinal());
			metadata.put("OSVERSION", BCNet.getInstance().getOSVersion());
			metadata.put("STORECODE", BCNet.getInstance().getStore().ordinal());
			metadata.put("deviceName", BCNet.getInstance().getDeviceName());
		}
		catch (JSONException e)
		{
			Log.e("BCNet", "BCNetMeldator.register() : JSONException");
			e.printStackTrace();
			listener.onRegisterError(BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
			return;
		}
		// The metadata object and istest flag are built the same way as in login, so the server
		// receives identical device information on both paths.
		nameValuePair.add(new BasicNameValuePair("metadata", BCNetAESManager.encrypt(metadata.toString())));
		
		if (BCNet.getInstance().getStore() == BCNetInitializer.BCNET_STORE.TEST)
			nameValuePair.add(new BasicNameValuePair("istest", BCNetAESManager.encrypt(true)));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.register() : UnsupportedEncodingException");
			e.printStackTrace();
			listener.onRegisterError(BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
			return;
		}

		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
						listener.onRegisterComplete();
						break;

					case 1: // fail
					{
						Log.e("BCNet", "BCNetMeldator.register()@ResponseHandler/handleResponse() : "+BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
						Log.e("BCNet", "response msg = "+reponseMsg);
						listener.onRegisterError(BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
					}
					break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.register()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					listener.onRegisterError(BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
				}
				
				return null;
			}
		};

		// A JSONException from an invalid reply is caught in the handler, while network errors
		// arrive here; both report UNKNOWN_ERROR.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				try
				{
					http.execute(post, handler);					
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.register() : Exception");
					e.printStackTrace();
					listener.onRegisterError(BCNetRegisterListener.BCNET_REGISTER_ERROR.UNKNOWN_ERROR);
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}
		};

		postThread.start();
	}

	/**
	 * 결제 완료 후 받은 receiptId를 방콘에 전송하여 상품 실제 지급
	 * @param listener
	 * @param receiptId
	 * @param itemId
	 */
	void handlePayment (final BCNetPaymentListener listener, final String receiptId, final int itemId)
	{
		// Sends the receipt, the store ordinal, the user's FBID, the app id and the item id.
		// result_code 0 calls onPaymentComplete with the reply's data array (empty when absent), 1
		// reports SUBMIT_BUT_NOT_HANDLED, and 2 or a parse error reports SUBMIT_FAILED. Any other
		// code reaches no callback.
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		// The counter is shared with requestData, so each payment advances it: a data request
		// after one payment gets an id two higher than the one before.
		_increaseRequestID();

		final HttpPost post = new HttpPost(urlProvider.URL_PAYMENT());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("RECEIPT", BCNetAESManager.encrypt(receiptId)));
		// STORE is the enum ordinal, matching the STORECODE value sent in the login and register
		// metadata.
		nameValuePair.add(new BasicNameValuePair("STORE", BCNetAESManager.encrypt(BCNet.getInstance().getStore().ordinal())));
		nameValuePair.add(new BasicNameValuePair("FBID", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getId())));
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("ITEMID", BCNetAESManager.encrypt(itemId)));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.handlePayment() : UnsupportedEncodingException");
			e.printStackTrace();
			listener.onPaymentError(receiptId, itemId, BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED);
		}

		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
					{
						// Inside the handler every callback is skipped when listener is null, so a
						// caller may pass null to send the payment without hearing back.
						if ( listener != null )
						{
							JSONArray array;
							// isNull covers both a missing and a null data key, so success always
							// delivers a non-null array.
							if ( value.isNull("data") )
								array = new JSONArray();
							else
								array = value.getJSONArray("data");
							
							listener.onPaymentComplete(receiptId, itemId, array);
						}
					}
					break;

					case 1:
					{
						Log.e("BCNet", "BCNetMeldator.handlePayment()@ResponseHandler/handleResponse() : "+BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
						Log.e("BCNet", "response msg = "+reponseMsg);
						if ( listener != null )
							listener.onPaymentError(receiptId, itemId, BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_BUT_NOT_HANDLED);
					}
					break;

					case 2:
					{
						Log.e("BCNet", "BCNetMeldator.handlePayment()@ResponseHandler/handleResponse() : "+BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
						Log.e("BCNet", "response msg = "+reponseMsg);
						if ( listener != null )
							listener.onPaymentError(receiptId, itemId, BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED);
					}
					break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.handlePayment()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					if ( listener != null )
						listener.onPaymentError(receiptId, itemId, BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED);
				}

				return null;
			}
		};

		// The receipt and item id are captured as finals, so every callback, including the
		// transport-failure one, reports which purchase it concerns.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				try
				{
					http.execute(post, handler);					
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.handlePayment() : Exception");
					e.printStackTrace();
					listener.onPaymentError(receiptId, itemId, BCNetPaymentListener.BCNET_PAYMENT_ERROR.SUBMIT_FAILED);
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}
		};

		postThread.start();
	}

	/**
	 * 데이터 요청
	 * @param listener
	 * @param request 요청 키워드
	 * @param data 데이터
	 */
	int requestData (final BCNetDataListener listener, final String request, final BCNetDataPack data)
	{
		// Returns the request id at once, before any reply. Callbacks carry that same id so the
		// caller can match replies to requests. On a form-encoding failure it calls
		// onReceiveDataError and returns -1. result_code 0 delivers the data and 1 reports
		// UNKNOWN_ERROR; other codes reach no callback.
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS); // time out milliseconds
		HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);

		// This local shadows the field and is final so the handler and thread capture it. It is
		// taken before the form is built, so even a request that fails here uses up an id.
		final int requestID = _increaseRequestID();

		final HttpPost post = new HttpPost(urlProvider.URL_DATA());

		List<NameValuePair> nameValuePair = new ArrayList<>();
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("FBID", BCNetAESManager.encrypt(BCNet.getInstance().getSocialPlatform().getId())));
		nameValuePair.add(new BasicNameValuePair("request", BCNetAESManager.encrypt(request)));

		// A null data pack leaves the data field out of the form; the request keyword alone is
		// then sent.
		if ( data != null )
			nameValuePair.add(new BasicNameValuePair("data", BCNetAESManager.encrypt(data.toString())));

		try
		{
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("BCNet", "BCNetMeldator.requestData() : UnsupportedEncodingException");
			e.printStackTrace();
			if ( listener != null )
				listener.onReceiveDataError(requestID, BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
			return -1;
		}

		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>()
		{
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				String reponseMsg = EntityUtils.toString(response.getEntity()).trim();

				try
				{
					JSONObject value = new JSONObject(reponseMsg);

					switch (value.getInt("result_code"))
					{
					case 0: // success
					{
						if ( listener != null )
						{
							// A missing or null data key delivers null rather than an empty array,
							// unlike handlePayment, so listeners must check for null.
							if (!value.isNull("data"))
								listener.onReceiveDataComplete(requestID, new JSONArray(value.getString("data")));
							else
								listener.onReceiveDataComplete(requestID, null);
						}
					}
					break;

					case 1: // fail
					{
						Log.e("BCNet", "BCNetMeldator.requestData()@ResponseHandler/handleResponse() : "+BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
						// On failure the unencrypted request data is logged next to the reply,
						// which helps to match a server error to its input.
						if ( (data != null) )
							Log.e("BCNet", "request data = "+data.toString());
						Log.e("BCNet", "response msg = "+reponseMsg);
						if ( listener != null )
							listener.onReceiveDataError(requestID, BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
					}
					break;
					}
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.requestData()@ResponseHandler/handleResponse() : Exception");
					if ( (data != null) )
						Log.e("BCNet", "request data = "+data.toString());
					Log.e("BCNet", "response msg = "+reponseMsg);
					e.printStackTrace();
					if ( listener != null )
						listener.onReceiveDataError(requestID, BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
				}
				
				return null;
			}
		};

		// Timeouts and body-read errors from execute are reported with the same requestID and
		// UNKNOWN_ERROR.
		Thread postThread = new Thread() {
			@Override
			public void run() {
				try
				{
					http.execute(post, handler);
				}
				catch (Exception e)
				{
					Log.e("BCNet", "BCNetMeldator.requestData() : Exception");
					e.printStackTrace();
					if ( listener != null )
						listener.onReceiveDataError(requestID, BCNetDataListener.BCNET_DATA_ERROR.UNKNOWN_ERROR);
				}
				finally
				{
					http.getConnectionManager().shutdown();
				}
			}
		};

		postThread.start();

		return requestID;
	}

	/**
	 * requestID 증가 및 리턴
	 * @return 현재 requestID
	 */
	private synchronized int _increaseRequestID ()
	{
		// Post-increment returns the value before adding one, so after construction the calls
		// return 0, 1, 2 and so on. The lock keeps two threads from receiving the same id. After
		// Integer.MAX_VALUE the next value wraps to Integer.MIN_VALUE.
		return requestID++;
	}
}
