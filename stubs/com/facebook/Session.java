/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). It opens only for
 * a user that a test's own call handed it through setUserForSignIn; otherwise opening fails and
 * the session stays closed.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		/**
		 * Ignores the permissions, which the SDK stores and asks the user for.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private static GraphUser userForSignIn;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private GraphUser user;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** No token is cached by the stand-in, so there is never a session to restore. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	/** The user that the next sign-in opens a session for; null makes sign-in fail. */
	public static void setUserForSignIn(GraphUser user) {
		userForSignIn = user;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return user == null ? null : "token-" + user.getId();
	}

	GraphUser getUser() {
		return user;
	}

	/**
	 * Opens at once, with no login screen, and does not check the state, where the SDK throws on
	 * opening an already opened session.
	 */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		user = userForSignIn;
		state = user == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}
}
