/* Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt here). */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's enum also has OPENING, OPENED_TOKEN_UPDATED and CLOSED.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED;
	}
}
