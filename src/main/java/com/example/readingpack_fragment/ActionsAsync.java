/*
 * Declares an AsyncTask named FollowUnfollow whose background step does no work and returns null.
 */
package com.example.readingpack_fragment;

import android.os.AsyncTask;

public class ActionsAsync {
	protected static final String TAG = "ActionsAsync";
	
	public class FollowUnfollow extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... id_follow) {
			
			return null;
		}

	}
	
}
