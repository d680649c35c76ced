// Stand-in for the Facebook SDK 3's web dialogs (a sign-in service, not part of this project). No
// page is shown: on show() a requests dialog completes with its recipients ("to", else the
// suggestions) as to[0], to[1]..., a feed dialog with a new post id; without an open session
// either completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle values;
	private final OnCompleteListener listener;

	private WebDialog(Context context, int theme, Bundle values, OnCompleteListener listener) {
		super(context, theme);
		this.values = values;
		this.listener = listener;
	}

	@Override
	public void show() {
		// The dialog closes at once, and the listener runs before show() returns. The listener
		// never sees a cancel, whereas the SDK keeps a web page open until the user sends or
		// cancels.
		super.show();
		dismiss();
		if (listener != null) {
			listener.onComplete(values == null ? new Bundle() : values, values == null ? new FacebookException("session is not open") : null);
		}
	}

	@SuppressWarnings("unchecked")
	public static abstract class BuilderBase<T extends BuilderBase<?>> {
		final Context context;
		final Session session;
		final Bundle parameters;
		private int theme;
		private OnCompleteListener listener;

		BuilderBase(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public T setTheme(int theme) {
			this.theme = theme;
			return (T) this;
		}

		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(context, theme, session == null || session.getAccessToken() == null ? null : result(), listener);
		}

		abstract Bundle result();
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setTo(String id) {
			parameters.putString("to", id);
			return this;
		}

		@Override
		Bundle result() {
			String recipients = parameters.containsKey("to") ? parameters.getString("to") : parameters.getString("suggestions", "");
			Bundle values = new Bundle();
			// The request id comes from the clock rather than from a server.
			values.putString("request", String.valueOf(System.nanoTime()));
			String[] to = TextUtils.isEmpty(recipients) ? new String[0] : recipients.split(",");
			for (int i = 0; i < to.length; i++) {
				values.putString("to[" + i + "]", to[i]);
			}
			return values;
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session) {
			super(context, session, null);
		}

		public FeedDialogBuilder setLink(String link) {
			parameters.putString("link", link);
			return this;
		}

		public FeedDialogBuilder setName(String name) {
			parameters.putString("name", name);
			return this;
		}

		public FeedDialogBuilder setCaption(String caption) {
			parameters.putString("caption", caption);
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			parameters.putString("description", description);
			return this;
		}

		public FeedDialogBuilder setPicture(String picture) {
			parameters.putString("picture", picture);
			return this;
		}

		public FeedDialogBuilder setTo(String id) {
			parameters.putString("to", id);
			return this;
		}

		@Override
		Bundle result() {
			Bundle values = new Bundle();
			values.putString("post_id", parameters.getString("to") + "_" + System.nanoTime());
			return values;
		}
	}
}
