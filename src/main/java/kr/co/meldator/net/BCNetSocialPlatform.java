/*
 * Defines what the networking layer expects from a social login platform: endpoint URLs, login and
 * logout, profile and friend data, profile pictures and posting. Nested types carry the answer of
 * the valid-friend check, a friend id and name pair that is also a JSON object, and a name
 * ordering for such pairs. Factory returns one of the two implementations, chosen by which of its
 * methods is called.
 */
package kr.co.meldator.net;

import android.app.Activity;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener;

import org.json.JSONException;
import org.json.JSONObject;

public interface BCNetSocialPlatform {

	/**
	 * Each method returns a full endpoint URL on the game server.
	 */
	public static interface BCNetURLProvider {
		String URL_SERVER();
		String URL_APPS();
		String URL_HOME();
		String URL_CHECK_VALID_USER();
		String URL_LOGIN();
		String URL_CHECK_NICKNAME();
		String URL_REGISTER();
		String URL_PAYMENT();
		String URL_DATA();
		String URL_CHECK_VERSION();
	}

	/**
	 * Answer of the valid-user check: either the list of valid friend ids or an error that carries
	 * no data.
	 */
	public static interface BCNetValidUserListener {
		public void onCheckValidUser(List<String> validFriendIds);
		public void onCheckValidError();
	}

	/**
	 * Also a JSONObject holding "FBID" and "FBNAME", so it can be put into JSON directly. Ordering,
	 * equality and the hash code use the id only.
	 */
	public class BCNetFacebookIdNamePair extends JSONObject implements Comparable<BCNetFacebookIdNamePair> {
		public final String id;
		public final String name;

		protected BCNetFacebookIdNamePair(String fbid, String fbname) {
			super();

			id = fbid;
			name = fbname;

			try {
				// Mirrors both fields into the JSON object; with org.json a null value removes
				// that key instead of storing it.
				put("FBID", id);
				put("FBNAME", name);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int compareTo(BCNetFacebookIdNamePair another) {
			return id.compareTo(another.id);
		}

		@Override
		public boolean equals(Object o) {
			// A pair also equals a String holding the same id, so a pair with id "42" equals "42".
			return (o instanceof BCNetFacebookIdNamePair) ? id.equals(((BCNetFacebookIdNamePair) o).id) : id.equals(o);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	/**
	 * Orders case-sensitively by name, with names blank after trimming placed last and two blank
	 * names equal; "Bo", " ", "Al" sorts to "Al", "Bo", " ".
	 */
	public class BCNetSocialNameComparator implements Comparator<BCNetFacebookIdNamePair> {
		@Override
		public int compare(BCNetFacebookIdNamePair lhs, BCNetFacebookIdNamePair rhs) {
			if (lhs.name.trim().isEmpty() && rhs.name.trim().isEmpty()) {
				return 0;
			}

			if (lhs.name.trim().isEmpty()) {
				return 1;
			}

			if (rhs.name.trim().isEmpty()) {
				return -1;
			}

			return lhs.name.compareTo(rhs.name);
		}
	}

	/**
	 * Default profile picture size in pixels for callers of getProfilePicture.
	 */
	short DEFAULT_PICTURE_WIDTH		= 96;
	short DEFAULT_PICTURE_HEIGHT	= 96;

	public static class Factory {
		public static BCNetSocialPlatform createFacebook() {
			// Returns a new instance on each call.
			return new BCNetFacebook();
		}

		public static BCNetSocialPlatform createTangoMobile(Activity activity, String tangoAppId, String tangoScheme, boolean isIncludeOtherOSFriend) {
			return new BCNetTangoMobile(activity, tangoAppId, tangoScheme, isIncludeOtherOSFriend);
		}
	}

	BCNetURLProvider getURLProvider();
	boolean isPlatformInstalled();
	Map<String, String> getPictureUrlMap();

	boolean isFirstLogin();
	boolean isAlreadyLogin();

	void login(BCNet.BCNetLoginHelper helper);
	void disconnect();
	void logout();

	String getId();
	String getName();
	String getBirthday();
	String getGender();
	String getLocale();
	List<String> getFriendIds();
	List<BCNetFacebookIdNamePair> getInvitableFriends();

	void getProfilePicture(String id, BCNetProfilePictureListener listener, short width, short height);

	void requestToFriend(BCNetFacebookListener listener, String title, String msg, String friendId);
	void requestToFriends(BCNetFacebookListener listener, String title, String msg, List<String> friendIds);
	void feedMessage(BCNetFacebookListener listener, String name, String caption, String description, String picture, String to, String link);
	void feedMessageWithDialog(BCNetFacebookListener listener, String name, String caption, String description, String picture, String to, String link);
	void publishOpenGraph(BCNetFacebookListener listener, String action, String type, String url);
	void publishScore(BCNetFacebookListener listener, int score);
}
