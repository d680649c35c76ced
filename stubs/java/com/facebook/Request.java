// Stand-in for the Facebook SDK 3's graph requests (a sign-in service, not part of this project).
// "me" and "me/friends" answer from the session's account; posts (me/feed, me/scores,
// me/<app>:<action>) are kept in posts and answered with a new post id.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/** Every post made through the graph, oldest first. */
	public static final List<Request> posts = Collections.synchronizedList(new ArrayList<Request>());

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? user((JSONObject) response.graphObject) : null, response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> friends = null;
				if (response.getError() == null) {
					friends = new ArrayList<GraphUser>();
					JSONArray array = (JSONArray) response.graphObject;
					for (int i = 0; i < array.length(); i++) {
						friends.add(user(array.optJSONObject(i)));
					}
				}
				callback.onCompleted(friends, response);
			}
		});
	}

	/**
	 * Runs the request and calls its callback on the calling thread before this returns. The SDK
	 * instead sends the request over the network in the background and calls back later.
	 */
	public RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	Response run() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("session is not open"));
		}
		if (httpMethod == HttpMethod.POST) {
			posts.add(this);
			return new Response(postId(), null);
		}
		if (graphPath.equals("me")) {
			return new Response(session.account.optJSONObject("me"), null);
		}
		if (graphPath.equals("me/friends")) {
			JSONArray friends = session.account.optJSONArray("friends");
			return new Response(friends == null ? new JSONArray() : friends, null);
		}
		// Any other path fails here with an error, where the SDK would send it to the graph and
		// return whatever the graph answers.
		return new Response(null, new FacebookRequestError("unknown path " + graphPath));
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private String postId() {
		return session.account.optJSONObject("me").optString("id") + "_" + posts.size();
	}

	private static GraphUser user(final JSONObject json) {
		return new GraphUser() {
			@Override
			public String getId() {
				return json.optString("id");
			}

			@Override
			public String getName() {
				return json.optString("name");
			}

			@Override
			public String getBirthday() {
				return (String) json.opt("birthday");
			}

			@Override
			public Object getProperty(String propertyName) {
				return json.opt(propertyName);
			}
		};
	}
}
