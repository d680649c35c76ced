/*
 * Connects the app to the Tango social SDK and supplies the server URLs for that platform. A login
 * request runs as a chain of SDK callbacks: authenticate if needed, fetch the user's own profile,
 * fetch cached friends, then have BCNetMeldator.filterInvalidFriends report back through
 * TMLoginHelper. That chain fills the fields shared by the getters: the profile JSON, friend id
 * lists, invitable friends and profile photo URLs. Profile pictures are downloaded on a background
 * thread and cached per account id and size. A logout flag kept in SharedPreferences survives
 * restarts and feeds isFirstLogin.
 */
package kr.co.meldator.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.tango.sdk.Callback;
import com.tango.sdk.ErrorCode;
import com.tango.sdk.MessagingAction;
import com.tango.sdk.Platform;
import com.tango.sdk.Response;
import com.tango.sdk.SessionFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener;
import kr.co.meldator.net.util.BCNetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCNetTangoMobile implements BCNetSocialPlatform, BCNetSocialPlatform.BCNetURLProvider {
	/**
	 * Used for SDK init and for the SharedPreferences that hold the logout flag.
	 */
	Activity activity;
	private String tangoAppId;
	private String tangoScheme;
	/**
	 * When false, FriendsCallback keeps only friends whose SupportedPlatforms list mentions
	 * ANDROID.
	 */
	private boolean isIncludeOtherOSFriend;

	/**
	 * The user's own profile object, set by MyProfileCallback; the getId, getName, getBirthday and
	 * getGender getters read it.
	 */
	private JSONObject me;
	/**
	 * Ids handed back by the friend filter in onCheckValidUser; null until a login reaches that
	 * step.
	 */
	private List<String> friendIds;
	/**
	 * Keyed by account id; rebuilt on each friends fetch, then shrunk by onCheckValidUser.
	 */
	private Map<String, BCNetFacebookIdNamePair> invitableFriendMap;
	/**
	 * Per account id, a SparseArray of cached bitmaps keyed by the packed width and height from
	 * getProfilePicture.
	 */
	private Map<String, SparseArray<Bitmap>> pictureMap;
	/**
	 * Account id to photo URL, filled from the profile and friend lists; getProfilePicture
	 * downloads from these.
	 */
	private Map<String, String> pictureUrlMap;

	/**
	 * Set only in onCheckValidUser, at the end of a successful login chain; disconnect and logout
	 * clear it.
	 */
	private boolean login;

	@Override 
	public String URL_SERVER() {
		// Every other URL below is built from this base, through URL_APPS or URL_HOME.
		return "https://server.example/";
	}

	@Override
	public String URL_APPS() {
		return URL_SERVER() + "apps_tango/";
	}

	@Override
	public String URL_HOME() {
		return URL_SERVER() + "apps_tango/meldator/";
	}

	@Override
	public String URL_CHECK_VALID_USER() {
		return URL_HOME() + "check_valid_user.php";
	}

	@Override
	public String URL_LOGIN() {
		return URL_HOME() + "login.php";
	}

	@Override
	public String URL_CHECK_NICKNAME() {
		return URL_HOME() + "check_nickname.php";
	}

	@Override
	public String URL_REGISTER() {
		return URL_HOME() + "register.php";
	}

	@Override
	public String URL_PAYMENT() {
		return URL_HOME() + "payment.php";
	}
	
	@Override
	public String URL_DATA() {
		return URL_HOME() + "data.php";
	}

	@Override
	public String URL_CHECK_VERSION() {
		return URL_HOME() + "check_version.php";
	}
	
	public BCNetTangoMobile(final Activity activity, String tangoAppId, String tangoScheme, boolean isIncludeOtherOSFriend) {
		this.activity = activity;
		this.tangoAppId = tangoAppId;
		this.tangoScheme = tangoScheme;
		this.isIncludeOtherOSFriend = isIncludeOtherOSFriend;
		invitableFriendMap = new HashMap<String, BCNetFacebookIdNamePair>();
		pictureMap = new HashMap<String, SparseArray<Bitmap>>();
		pictureUrlMap = new HashMap<String, String>();
		login = false;

		// Starts the Tango session with the app id and scheme; login calls init again before it
		// checks the install state.
		SessionFactory.getSession().init(activity, tangoAppId, tangoScheme);
	}

	@Override
	public BCNetSocialPlatform.BCNetURLProvider getURLProvider() {
		return this;
	}

	@Override
	public boolean isPlatformInstalled() {
		return SessionFactory.getSession().tangoIsInstalled() && SessionFactory.getSession().tangoHasSdkSupport();
	}

	@Override
	public Map<String, String> getPictureUrlMap() {
		return pictureUrlMap;
	}

	@Override
	public boolean isFirstLogin() {
		// The stored logout flag reads as true when it was never written, so a fresh install
		// counts as a first login even with an authenticated session.
		return SessionFactory.getSession().isAuthenticated() == false || _isLogout();
	}

	@Override
	public boolean isAlreadyLogin() {
		return login;
	}

	@Override
	public void login(BCNet.BCNetLoginHelper helper) {
		SessionFactory.getSession().init(activity, tangoAppId, tangoScheme);

		// If Tango is missing or lacks SDK support, the helper gets an error and the user is sent
		// to install Tango; the login chain never starts.
		if(!SessionFactory.getSession().tangoIsInstalled() || !SessionFactory.getSession().tangoHasSdkSupport()) {
			helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
			SessionFactory.getSession().installTango();
			return;
		}

		new TMLoginHelper(helper).login();
	}

	@Override
	public void disconnect() {
		// Only drops the in-memory login state; the stored logout flag is left unchanged, unlike
		// logout.
		login = false;
	}

	@Override
	public void logout() {
		_setLogout(true);
		
		login = false;
	}

	@Override
	public String getId() {
		String id = null;

		try {
			// Returns null if the profile has no AccountId.
			id = me.getString("AccountId");
		} catch (JSONException e) { }

		return id;
	}

	@Override
	public String getName() {
		return _getTangoName(me);
	}

	@Override
	public String getBirthday() {
		// The fallback is returned when the profile has no Birthday field.
		String birthday = "0000-00-00";

		try {
			birthday = me.getString("Birthday");
		} catch (JSONException e) { }

		return birthday;
	}

	@Override
	public String getGender() {
		String gender = "N";

		try {
			// Keeps only the first letter, upper-cased, so "male" gives "M"; a missing field or an
			// empty string leaves "N".
			gender = String.valueOf(Character.toUpperCase(me.getString("Gender").charAt(0)));
		} catch (JSONException | StringIndexOutOfBoundsException e) { }

		return gender;
	}

	@Override
	public String getLocale() {
		return BCNetUtil.getDeviceLocale();
	}

	@Override
	public List<String> getFriendIds() {
		return friendIds;
	}

	@Override
	public List<BCNetFacebookIdNamePair> getInvitableFriends() {
		// Built from the map's values, so each friend appears once, then sorted with
		// BCNetSocialNameComparator.
		List<BCNetFacebookIdNamePair> invitableFriends = new ArrayList<BCNetFacebookIdNamePair>(invitableFriendMap.values());
		Collections.sort(invitableFriends, new BCNetSocialNameComparator());
		
		return invitableFriends;
	}

	@Override
	public void getProfilePicture(final String id, final BCNetProfilePictureListener listener, final short width, final short height) {
		// width in the upper 16 bits, height in the lower bits
		final int sizeKey = (width << 16) | height;

		try {
			// A cache hit returns at once on the caller's thread; a missing id or size throws
			// NullPointerException, and the catch block takes the download path.
			listener.onReceivePictureComplete(id, pictureMap.get(id).get(sizeKey).copy(Bitmap.Config.RGB_565, false));
		} catch(NullPointerException e) {
			if(pictureMap.containsKey(id) == false) {
				// The empty SparseArray is created before the thread starts, so the thread can
				// store its result with pictureMap.get(id).
				pictureMap.put(id, new SparseArray<Bitmap>());
			}

			new Thread() {
				@Override
				public void run() {
					try {
						// The URL must have been stored by a login callback; with no entry the URL
						// constructor throws, and the listener gets UNKNOWN_ERROR.
						final URL url = new URL(pictureUrlMap.get(id));
						final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						final InputStream inStream = new BufferedInputStream(connection.getInputStream());
						Bitmap picture = BitmapFactory.decodeStream(inStream);

						inStream.close();
						connection.disconnect();

						// A decoded bitmap with no known config is copied to RGB_565 so the cached
						// copy has a defined format.
						if(picture.getConfig() == null) {
							final Bitmap temp = picture.copy(Bitmap.Config.RGB_565, false);
							picture.recycle();
							picture = temp;
						}

						// Scaled only when the size differs from the request, so the cached bitmap
						// matches sizeKey; the source is recycled after each copy.
						if(picture.getWidth() != width || picture.getHeight() != height) {
							final Bitmap temp = Bitmap.createScaledBitmap(picture, width, height, false);
							picture.recycle();
							picture = temp;
						}

						pictureMap.get(id).put(sizeKey, picture);

						// Like the cache-hit path, the listener gets a new RGB_565 copy rather
						// than the cached bitmap itself.
						listener.onReceivePictureComplete(id, pictureMap.get(id).get(sizeKey).copy(Bitmap.Config.RGB_565, false));
					} catch(Exception e) {
						listener.onReceivePictureError(BCNetProfilePictureListener.BCNET_PROFILE_PICTURE_ERROR.UNKNOWN_ERROR);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void requestToFriend(BCNetFacebookListener listener, String title, String msg, String friendId) {
		List<String> friendIds = new ArrayList<String>();
		friendIds.add(friendId);
		requestToFriends(listener, title, msg, friendIds);
	}

	@Override
	public void requestToFriends(BCNetFacebookListener listener, String title, String msg, List<String> friendIds) {
		// One action, which launches the app through its own scheme, is used for the any, Android
		// and iOS platform keys alike.
		MessagingAction action = new MessagingAction(tangoScheme + "://launchme", msg, "text/url");
		HashMap<Platform, MessagingAction> actionMap = new HashMap<Platform, MessagingAction>();

		actionMap.put(Platform.PlatformAny, action);
		actionMap.put(Platform.PlatformAndroid, action);
		actionMap.put(Platform.PlatformIOS, action);

		// The invite picture URL is built from the app id reported by BCNet; the message goes to
		// every listed recipient in one SDK call.
		SessionFactory.getSession().sendMessageToRecipientsSync(BCNet.getInstance().getActivity(), 0, friendIds, msg,
				"http://assets.example/apps_tango/" + BCNet.getInstance().getAPPID() + "/img/invite.jpg", title, actionMap);
	}

	@Override
	public void feedMessage(BCNetFacebookListener listener, String title, String caption, String msg, String picture, String to,
			String link) {
		// Same as requestToFriends, but for a single recipient and with a caller-supplied picture
		// URL.
		List<String> friendIds = new ArrayList<String>();
		friendIds.add(to);
		MessagingAction action = new MessagingAction(tangoScheme + "://launchme", msg, "text/url");
		HashMap<Platform, MessagingAction> actionMap = new HashMap<Platform, MessagingAction>();

		actionMap.put(Platform.PlatformAny, action);
		actionMap.put(Platform.PlatformAndroid, action);
		actionMap.put(Platform.PlatformIOS, action);

		SessionFactory.getSession().sendMessageToRecipientsSync(BCNet.getInstance().getActivity(), 0, friendIds, msg, picture, title, actionMap);
	}

	@Override
	@Deprecated
	public void feedMessageWithDialog(BCNetFacebookListener listener, String name, String caption, String description, String picture,
			String to, String link) {
	}

	@Override
	@Deprecated
	public void publishOpenGraph(BCNetFacebookListener listener, String action, String type, String url) {
	}

	@Override
	@Deprecated
	public void publishScore(BCNetFacebookListener listener, int score) {
	}

	private boolean _isLogout() {
		final SharedPreferences prefs = activity.getSharedPreferences("logout", Context.MODE_PRIVATE);
		// The default of true means "logged out" until a login completes and onCheckValidUser
		// stores false.
		return prefs.getBoolean("logout", true);
	}

	private void _setLogout(boolean isLogout) {
		final SharedPreferences prefs = activity.getSharedPreferences("logout", Context.MODE_PRIVATE);
		// commit writes the flag synchronously, so the new value is on disk when the method
		// returns.
		prefs.edit().putBoolean("logout", isLogout).commit();
	}

	private String _getTangoName(JSONObject jobject) {
		// Missing name keys give empty parts, so only a first name "Ann" yields "Ann "; a null
		// object gives an empty string through the NullPointerException catch.
		StringBuffer strBuf = new StringBuffer();

		try {
			strBuf.append((jobject.has("FirstName") ? jobject.getString("FirstName") : ""));
			strBuf.append(" ");
			strBuf.append((jobject.has("LastName") ? jobject.getString("LastName") : ""));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return strBuf.toString();
	}

	/**
	 * Drives one login attempt; each step's callback triggers the next, and every failure reports
	 * FACEBOOK_LOGIN_FAILED to the helper.
	 */
	class TMLoginHelper implements BCNetValidUserListener {
		private BCNet.BCNetLoginHelper helper;

		private TMLoginHelper(final BCNet.BCNetLoginHelper helper) {
			this.helper = helper;
		}

		public void login() {
			helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_AUTH);

			if(SessionFactory.getSession().isAuthenticated() == false) {
				SessionFactory.getSession().authenticate(BCNet.getInstance().getActivity(), new AuthCallback());
			} else {
				// Already authenticated: runs the auth callback with a null response, which the
				// callback treats as success.
				new AuthCallback().process(null);
			}
		}

		@Override
		public void onCheckValidUser(List<String> friendIds) {
			// Stores the ids the filter returned, then removes them from the invitable map, so
			// only friends not in that list stay invitable.
			BCNetTangoMobile.this.friendIds = friendIds;

			for(String id : friendIds) {
				invitableFriendMap.remove(id);
			}

			login = true;
			// Clearing the stored flag makes isFirstLogin false on later runs while the session
			// stays authenticated.
			_setLogout(false);
			helper.onFacebookLoginComplete(friendIds);
		}

		@Override
		public void onCheckValidError() {
			helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
			BCNetTangoMobile.this.disconnect();
		}

		private class AuthCallback implements Callback {
			@Override
			public void process(Response response) {
				// A null response comes only from the already-authenticated path; error code 0
				// means authentication succeeded.
				if(response == null || response.getErrorCode().intValue() == 0) {
					helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_USER);
					SessionFactory.getSession().getMyProfile(BCNet.getInstance().getActivity(), new MyProfileCallback());
				} else {
					helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
					BCNetTangoMobile.this.disconnect();

					// Only the no-SDK-support error sends the user to install Tango; other errors
					// just end the attempt.
					if(response.getErrorCode().intValue() == ErrorCode.TANGO_SDK_TANGO_APP_NO_SDK_SUPPORT.getValue()) {
						SessionFactory.getSession().installTango();
					}
				}
			}
		}

		private class MyProfileCallback implements Callback {
			@Override
			public void process(Response response) {
				if(response.getErrorCode().intValue() == 0) {
					try {
						// The first entry of the Profile array is taken as the user's own profile,
						// and its photo URL is stored for getProfilePicture.
						me = response.getResult().getJSONArray("Profile").getJSONObject(0);
						pictureUrlMap.put(me.getString("AccountId"), me.getString("ProfilePhotoUrl"));

						helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_FRIEND);
						SessionFactory.getSession().getCachedFriends(BCNet.getInstance().getActivity(), new FriendsCallback());
					} catch (JSONException e) {
						helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
						e.printStackTrace();
					}
				} else {
					helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
					BCNetTangoMobile.this.disconnect();
				}
			}
		}

		private class FriendsCallback implements Callback {
			@Override
			public void process(Response response) {
				if(response.getErrorCode().intValue() == 0) {
					try {
						final JSONArray allFriends = response.getResult().getJSONArray("Friends");

						if(allFriends != null) {
							final List<String> allFriendIds = new ArrayList<String>();
							// Cleared before the loop, so friends dropped since the last login do
							// not stay invitable.
							invitableFriendMap.clear();

							for(int i = 0; i < allFriends.length(); i++) {
								// The platform check searches the JSON text of SupportedPlatforms
								// for "ANDROID"; with isIncludeOtherOSFriend set, every friend is
								// kept.
								if(isIncludeOtherOSFriend || allFriends.getJSONObject(i).getJSONArray("SupportedPlatforms").toString().contains("ANDROID")) {
									allFriendIds.add(allFriends.getJSONObject(i).getString("AccountId"));
									invitableFriendMap.put(allFriends.getJSONObject(i).getString("AccountId"), new BCNetFacebookIdNamePair(allFriends.getJSONObject(i).getString("AccountId"), _getTangoName(allFriends.getJSONObject(i))));
									pictureUrlMap.put(allFriends.getJSONObject(i).getString("AccountId"), allFriends.getJSONObject(i).getString("ProfilePhotoUrl"));
								}
							}

							// Hands the collected ids to the server-side filter; it answers
							// through onCheckValidUser or onCheckValidError.
							BCNetMeldator.filterInvalidFriends(TMLoginHelper.this, BCNetTangoMobile.this, allFriendIds);
						} else {
							helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
							BCNetTangoMobile.this.disconnect();
						}
					} catch (JSONException e) {
						helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
						e.printStackTrace();
					}
				} else {
					helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);
					BCNetTangoMobile.this.disconnect();
				}
			}
		}
	}
}
