/*
 * Connects the game's network layer to Facebook through the Facebook Android SDK. It opens a read
 * session, fetches the user and their friends, and splits the friends into the ids the valid-user
 * check returns and those still invitable. It then posts requests, feed stories, Open Graph
 * actions and scores. Login is a chain of asynchronous callbacks on one FBLoginHelper, which
 * reports progress and the outcome to a BCNet.BCNetLoginHelper. The session, the user and the
 * friend lists are fields written during that chain and read by the getters and posting methods,
 * so those calls need a completed login; pictures are downloaded on worker threads and cached per
 * id and size.
 */
package kr.co.meldator.net;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener;

class BCNetFacebook implements BCNetSocialPlatform, BCNetSocialPlatform.BCNetURLProvider {

	/**
	 * Upper bound on the friend ids that requestToFriends sends as suggestions in one request
	 * dialog.
	 */
	static final int REQUEST_NUM_MAX	= 100;

	/**
	 * Set only when the login callback sees OPENED, not by login itself; null before that and
	 * after disconnect, logout or a failed or closed login.
	 */
	private Session session;
	/**
	 * Filled by the me request during login; getId, getName, getBirthday, getGender and getLocale
	 * dereference it, so they need that step to have succeeded.
	 */
	private GraphUser me;
	/**
	 * Friends keyed by id that the valid-user check did not return; cleared and rebuilt on each
	 * friend list response.
	 */
	private Map<String, BCNetFacebookIdNamePair> invitableFriendMap;
	/**
	 * Ids returned by the valid-user check; null until the first check completes.
	 */
	private List<String> friendIds;

	/**
	 * Picture cache: user id to a SparseArray whose keys pack width and height as built in
	 * getProfilePicture.
	 */
	private Map<String, SparseArray<Bitmap>> pictureMap;

	/**
	 * True once onFacebookLoginComplete has been reported; cleared by disconnect and logout.
	 */
	private boolean login;

	/**
	 * Serves as the session's status callback and also as the callback for the me request, the
	 * friends request and the valid-user check, so one object carries a login from open to
	 * completion.
	 */
	class FBLoginHelper implements Session.StatusCallback, Request.GraphUserCallback, Request.GraphUserListCallback, BCNetValidUserListener {

		private BCNet.BCNetLoginHelper helper;

		private FBLoginHelper(BCNet.BCNetLoginHelper helper) {
			this.helper = helper;

			// Reported at construction, that is as soon as login registers this helper, before the
			// session opens.
			helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_AUTH);
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			switch (state) {
			case OPENED:
				// The session is stored only if none is held yet. The else branch has no break, so
				// after disconnect it also runs the CLOSED_LOGIN_FAILED steps below.
				if (BCNetFacebook.this.session == null) {
					BCNetFacebook.this.session = session;

					helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_USER);

					// Starts the asynchronous chain; the answer arrives in onCompleted(GraphUser,
					// Response).
					Request.newMeRequest(session, this).executeAsync();

					break;
				} else {
					// a session is already active: drop it and report the login as failed
					BCNetFacebook.this.disconnect();
				}

			case CLOSED_LOGIN_FAILED:
				BCNetFacebook.this.session = null;
				// Clears the cached token, so a later isFirstLogin finds none and returns true.
				session.closeAndClearTokenInformation();

				helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);

				// After removal, later state changes of this session no longer reach this helper.
				session.removeCallback(this);

				break;

			// When onCheckValidUser had to ask for publish_actions, it leaves this callback
			// registered, so the updated token arrives here and completion is reported with the
			// friendIds stored then.
			case OPENED_TOKEN_UPDATED:
				BCNetFacebook.this.login = true;

				helper.onFacebookLoginComplete(friendIds);

				session.removeCallback(this);

				break;

			case CLOSED:
				// A plain close forgets the session without reporting an error to the helper.
				BCNetFacebook.this.session = null;

				session.removeCallback(this);

				break;

			default:
				break;
			}
		}

		@Override
		public void onCompleted(GraphUser user, Response response) {
			if (user != null) {
				me = user;

				helper.onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS.FACEBOOK_FRIEND);

				// The answer arrives in onCompleted(List<GraphUser>, Response).
				Request.newMyFriendsRequest(BCNetFacebook.this.session, this).executeAsync();
			} else {
				// A null user means the me request failed; the login is reported failed and the
				// session closed.
				helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);

				if (BCNetFacebook.this.session != null) {
					BCNetFacebook.this.session.removeCallback(this);
				}

				BCNetFacebook.this.disconnect();
			}
		}

		@Override
		public void onCompleted(List<GraphUser> friendList, Response response) {
			if (friendList != null) {
				// Every friend of this login starts as invitable. Ids returned by the valid-user
				// check are removed again in onCheckValidUser.
				List<String> targetFriendIds = new ArrayList<String>();
				invitableFriendMap.clear();

				for (GraphUser f : friendList) {
					targetFriendIds.add(f.getId());

					invitableFriendMap.put(f.getId(), new BCNetFacebookIdNamePair(f.getId(), f.getName()));
				}

				// The check answers through onCheckValidUser or onCheckValidError on this helper.
				BCNetMeldator.filterInvalidFriends(this, BCNetFacebook.this, targetFriendIds);
			} else {
				helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);

				if (BCNetFacebook.this.session != null) {
					BCNetFacebook.this.session.removeCallback(this);
				}

				BCNetFacebook.this.disconnect();
			}
		}

		@Override
		public void onCheckValidUser(List<String> friends) {
			// Example: friends A, B and C with only B returned leaves A and C invitable and
			// friendIds holding B.
			friendIds = friends;
			for (String id : friendIds) {
				invitableFriendMap.remove(id);
			}

			// If publish_actions is missing, a permission request is started and false returned;
			// the login then completes in the OPENED_TOKEN_UPDATED case, and the callback stays
			// registered until then.
			if (_requestPublishPermission()) {
				BCNetFacebook.this.login = true;

				helper.onFacebookLoginComplete(friendIds);

				if (BCNetFacebook.this.session != null) {
					BCNetFacebook.this.session.removeCallback(this);
				}
			}
		}

		@Override
		public void onCheckValidError() {
			helper.onError(BCNetLoginListener.BCNET_LOGIN_ERROR.FACEBOOK_LOGIN_FAILED);

			if (BCNetFacebook.this.session != null) {
				BCNetFacebook.this.session.removeCallback(this);
			}

			BCNetFacebook.this.disconnect();
		}
	}

	/**
	 * The session and user stay null until login, and friendIds until the valid-user check.
	 */
	BCNetFacebook() {
		invitableFriendMap = new HashMap<String, BCNetFacebook.BCNetFacebookIdNamePair>();
		pictureMap = new HashMap<String, SparseArray<Bitmap>>();

		login = false;
	}

	@Override
	public String URL_SERVER() {
		// Every URL below is built by appending to this base or to URL_HOME, so changing it moves
		// them all.
		return "https://game-server.example/";
	}

	@Override
	public String URL_APPS() {
		return URL_SERVER() + "apps/";
	}

	@Override
	public String URL_HOME() {
		return URL_SERVER() + "apps/meldator/";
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

	@Override
	public BCNetURLProvider getURLProvider() {
		// This class is its own URL provider.
		return this;
	}

	@Override
	public boolean isPlatformInstalled() {
		try {
			// Checks whether the Facebook app package is installed.
			BCNet.getInstance().getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without the app this still reports true when isFirstLogin is false, that is when a
			// cached token holding user_birthday exists.
			return isFirstLogin() ? false : true ;
		}

		return true;
	}

	@Override
	public Map<String, String> getPictureUrlMap() {
		// A new, empty map on every call; pictures for this platform come from getProfilePicture
		// instead.
		return new HashMap<String, String>();
	}

	@Override
	public boolean isFirstLogin() {
		boolean result = true;

		try {
			// Builds a throwaway session from the cached token. The result is false only when a
			// token is cached and it includes user_birthday, the permission login asks for; any
			// exception leaves it true.
			Session temp = new Session.Builder(BCNet.getInstance().getActivity()).build();

			if (temp.getAccessToken() != null) {
				if (temp.getPermissions().contains("user_birthday")) {
					result = false;
				}
			}
		} catch (Exception e) {

		}

		return result;
	}

	@Override
	public boolean isAlreadyLogin() {
		return login;
	}

	@Override
	public synchronized void login(BCNet.BCNetLoginHelper helper) {
		Session session = new Session.Builder(BCNet.getInstance().getActivity()).build();
		// The session is made active and the helper registered before openForRead, so every state
		// change of the open reaches FBLoginHelper.call.
		Session.setActiveSession(session);

		session.addCallback(new FBLoginHelper(helper));

		List<String> permissions = new ArrayList<String>();
		// The only read permission asked for; isFirstLogin checks for this same one.
		permissions.add("user_birthday");

		session.openForRead(new Session.OpenRequest(BCNet.getInstance().getActivity()).setPermissions(permissions));
	}

	@Override
	public synchronized void disconnect() {
		if (session != null) {
			// Closes without clearing the cached token, unlike logout, so a later isFirstLogin can
			// still return false.
			session.close();
			session = null;
		}

		login = false;
	}

	@Override
	public synchronized void logout() {
		if (session == null) {
			// With no held session, a session built from the cache is used just to clear the
			// stored token.
			new Session.Builder(BCNet.getInstance().getActivity()).build().closeAndClearTokenInformation();
		} else {
			session.closeAndClearTokenInformation();
			session = null;
		}

		login = false;
	}

	@Override
	public String getId() {
		// Throws NullPointerException if the me request has not succeeded.
		return me.getId();
	}

	@Override
	public String getName() {
		return me.getName();
	}

	@Override
	public String getBirthday() {
		// Converts "MM/dd/yyyy" to "yyyyMMdd", e.g. "07/04/1990" becomes "19900704". An
		// unparseable or missing value gives an empty string.
		try {
			SimpleDateFormat dSrc = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat dDest = new SimpleDateFormat("yyyyMMdd");
			return dDest.format(dSrc.parse(me.getBirthday()));
		} catch (ParseException | NullPointerException e) {
			return new String();
		}
	}

	@Override
	public String getGender() {
		// A missing or empty gender gives "N".
		try {
			// Example: "male" gives "M".
			return String.valueOf(Character.toUpperCase(((String) me.getProperty("gender")).charAt(0)));
		} catch (NullPointerException | StringIndexOutOfBoundsException e) {
			return "N";
		}
	}

	@Override
	public String getLocale() {
		// A missing locale property gives null.
		return (String) me.getProperty("locale");
	}

	@Override
	public List<String> getFriendIds() {
		// The list stored by onCheckValidUser itself, not a copy; null before the check completes.
		return friendIds;
	}

	@Override
	public List<BCNetFacebookIdNamePair> getInvitableFriends() {
		// A new list on each call, sorted by name with blank names last.
		List<BCNetFacebookIdNamePair> sorted = new ArrayList<BCNetFacebookIdNamePair>(invitableFriendMap.values());

		Collections.sort(sorted, new BCNetSocialNameComparator());

		return sorted;
	}

	@Override
	public void getProfilePicture(final String id, final BCNetProfilePictureListener listener, final short width, final short height) {
		// width in the high 16 bits, height in the low 16 bits
		final int sizeKey = width << 16 | height;

		// Example: 96 by 96 gives key 96 << 16 | 96 = 6291552. A hit answers on the caller's
		// thread with a copy, so the cached bitmap stays in the map. A miss on either the id or
		// the size throws NullPointerException and leads to a download.
		try {
			listener.onReceivePictureComplete(id, pictureMap.get(id).get(sizeKey).copy(Bitmap.Config.RGB_565, false));
		} catch (NullPointerException e) {
			if (!pictureMap.containsKey(id)) {
				// Created before the thread starts, so the worker's pictureMap.get(id) finds the
				// array.
				pictureMap.put(id, new SparseArray<Bitmap>());
			}

			// The download and the listener callback both run on this new thread, not the
			// caller's.
			new Thread() {
				@Override
				public void run() {
					try {
						HttpURLConnection uc = (HttpURLConnection) (new URL("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height)).openConnection();
						InputStream is = new BufferedInputStream(uc.getInputStream());
						Bitmap bitmap = BitmapFactory.decodeStream(is);

						is.close();
						uc.disconnect();

						// A bitmap with no known config is copied to RGB_565 and the original
						// recycled.
						if (bitmap.getConfig() == null) {
							Bitmap temp = bitmap.copy(Bitmap.Config.RGB_565, false);
							bitmap.recycle();
							bitmap = temp;
						}

						// The downloaded image is scaled to exactly the requested size before
						// caching, so each key always maps to a bitmap of that size.
						if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
							Bitmap temp = Bitmap.createScaledBitmap(bitmap, width, height, false);
							bitmap.recycle();
							bitmap = temp;
						}

						pictureMap.get(id).put(sizeKey, bitmap);

						listener.onReceivePictureComplete(id, pictureMap.get(id).get(sizeKey).copy(Bitmap.Config.RGB_565, false));
					} catch (Exception e) {
						// Any failure, including a null bitmap from decodeStream, reports
						// UNKNOWN_ERROR and caches nothing for that size.
						listener.onReceivePictureError(BCNetProfilePictureListener.BCNET_PROFILE_PICTURE_ERROR.UNKNOWN_ERROR);

						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void requestToFriend(final BCNetFacebookListener listener, String title, String msg, String friendId) {
		Bundle params = new Bundle();
		params.putString("frictionless", "1");

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(BCNet.getInstance().getActivity(), session, params)
			.setTitle(title)
			.setMessage(msg)
			.setTo(friendId)
			.setTheme(android.R.style.Theme_Translucent_NoTitleBar))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// An empty bundle without an error also counts as failure. Recipients come
					// back as to[0], to[1] and so on, read until the first missing index; to[0]
					// and to[1] give two ids.
					if (error == null && values.size() > 0) {
						List<String> targetFriendIds = new ArrayList<String>();

						for (int i = 0; values.getString("to[" + i + "]") != null; i++) {
							targetFriendIds.add(values.getString("to[" + i + "]"));
						}

						listener.onFacebookRequestComplete(targetFriendIds);
					} else {
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.REQUEST_ERROR);
					}
				}
			})
		.build();

		// Set before show so the dialog opens full screen.
		requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestsDialog.show();
	}

	@Override
	public void requestToFriends(final BCNetFacebookListener listener, String title, String msg, List<String> friendIds) {
		// Lists over REQUEST_NUM_MAX are shuffled and cut to their first 100, so a random 100 are
		// suggested; the shuffle reorders the caller's list itself. The loop runs at most once,
		// since the sublist has exactly 100 entries.
		while (friendIds.size() > REQUEST_NUM_MAX) {
			Collections.shuffle(friendIds);
			friendIds = friendIds.subList(0, REQUEST_NUM_MAX);
		}

		Bundle params = new Bundle();
		// Sent as a comma-separated suggestion list; unlike requestToFriend, no recipient is
		// fixed.
		params.putString("suggestions", TextUtils.join(",", friendIds));

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(BCNet.getInstance().getActivity(), session, params)
			.setTitle(title)
			.setMessage(msg)
			.setTheme(android.R.style.Theme_Translucent_NoTitleBar))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if (error == null && values.size() > 0) {
						List<String> targetFriendIds = new ArrayList<String>();

						for (int i = 0; values.getString("to[" + i + "]") != null; i++) {
							targetFriendIds.add(values.getString("to[" + i + "]"));
						}

						listener.onFacebookRequestComplete(targetFriendIds);
					} else {
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.REQUEST_ERROR);
					}
				}
			})
		.build();

		requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestsDialog.show();
	}

	@Override
	public void feedMessage(final BCNetFacebookListener listener, String name, String caption, String description, String picture, String to, String link) {
		// Without publish_actions this starts a permission request and reports FEED_ERROR at once;
		// nothing is queued, so the caller must call again after the grant.
		if (_requestPublishPermission()) {
			Bundle postParams = new Bundle();
			postParams.putString("name", name);
			postParams.putString("caption", caption);
			postParams.putString("description", description);
			postParams.putString("picture", picture);
			postParams.putString("to", to);

			// Only link is optional; the other fields are put even when null.
			if (link != null)
				postParams.putString("link", link);

			// Posted asynchronously to the user's feed; the result reaches the listener from this
			// callback.
			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();

					if (error == null) {
						listener.onFacebookFeedOrPublishComplete();
					} else {
						Log.e("BCNet", error.toString());
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
					}
				}

			});

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
		}
	}

	@Override
	public void feedMessageWithDialog(final BCNetFacebookListener listener, String name, String caption, String description, String picture, String to, String link) {
		// Shows the SDK feed dialog, so unlike feedMessage it does no publish_actions check.
		WebDialog.FeedDialogBuilder feedDialog = new WebDialog.FeedDialogBuilder(BCNet.getInstance().getActivity(), session);
		if (link != null)
			feedDialog = feedDialog.setLink(link);

		WebDialog dialog = (feedDialog
			.setName(name)
			.setCaption(caption)
			.setDescription(description)
			.setPicture(picture)
			.setTo(to)
			.setTheme(android.R.style.Theme_Translucent_NoTitleBar))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// An empty result bundle without an error is also reported as FEED_ERROR.
					if (error == null && values.size() > 0) {
						listener.onFacebookFeedOrPublishComplete();
					} else {
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
					}
				}
			})
		.build();

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	@Override
	public void publishOpenGraph(final BCNetFacebookListener listener, String action, String type, String url) {
		if(_requestPublishPermission()) {
			Bundle postParams = new Bundle();
			postParams.putString(type, url);

			// The path is me/, the app id from BCNet, a colon and the action. The object goes in a
			// parameter named by type, so type "level" posts level set to url.
			Request request = new Request(session, "me/" + BCNet.getInstance().getAPPID() + ":" + action, postParams, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();

					if (error == null) {
						listener.onFacebookFeedOrPublishComplete();
					} else {
						Log.e("BCNet", error.toString());
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
					}
				}
			});

			RequestAsyncTask task =	new RequestAsyncTask(request);
			task.execute();
		} else {
			listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
		}
	}

	@Override
	public void publishScore(final BCNetFacebookListener listener, int score) {
		if(_requestPublishPermission()) {
			Bundle postParams = new Bundle();
			// Sent as a decimal string to the user's scores.
			postParams.putString("score", String.valueOf(score));

			Request request = new Request(session, "me/scores", postParams, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();

					if (error == null) {
						listener.onFacebookFeedOrPublishComplete();
					} else {
						Log.e("BCNet", error.toString());
						listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
					}
				}
			});

			RequestAsyncTask task =	new RequestAsyncTask(request);
			task.execute();
		} else {
			listener.onFacebookError(BCNetFacebookListener.BCNET_FACEBOOK_ERROR.FEED_ERROR);
		}
	}

	/**
	 * Returns true only when the session already holds publish_actions. Otherwise it starts an
	 * asynchronous permission request with friends as default audience and returns false, so each
	 * caller treats this call as not yet allowed. It dereferences session, so an open session is
	 * required.
	 */
	private boolean _requestPublishPermission() {
		boolean result = false;

		if (!session.getPermissions().contains("publish_actions")) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(BCNet.getInstance().getActivity(), new String[] { "publish_actions" });
			newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			result = true;
		}

		return result;
	}
}
