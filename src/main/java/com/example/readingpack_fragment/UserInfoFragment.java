/*
 * Shows one user's profile: name, follower, following and must-read counts, bio and a rounded
 * picture, with follow controls when the profile is another user's. onCreate chooses the profile
 * id, falling back to the logged-in id, and starts LoadUserInfo. That task fetches and parses the
 * profile into fields off the main thread, then its onPostExecute fills the views and passes a
 * share intent to ProfileActivity. Clicks go through onTextViewClick, which either opens a
 * UsersActivity list or flips the follow buttons at once and sends FollowPeople. FollowPeople
 * swaps the buttons back if the request fails.
 */
package com.example.readingpack_fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {
	
	private SharedPreferences sp;
	private TextView tvUserName;
	private TextView tvFollowers;
	private TextView tvFollowing;
	private TextView tvMustReads;
	private TextView tvUserBio;
	private ImageView ivUserImage;
	private ImageView ivFeatured;
	private ImageView ivFollow;
	private ImageView ivUnFollow;
	private TextView tvIsFollowingMe;
	
	private String mUserName;
	private String mMustReads;
	private String mUserBio;
	private String mFistName;
	private String mImageUrl;
	private String mIsFollowingMe;
	private String mFollowed;
	private String mFeatured;
	private String mLastName;
	private String mFollowing;
	private String mFollowers;
	private String mTwitter;
	
	private String mUserKey;
	private String mUserLoggedIn;
	
	private ImageLoader imageLoader;
	private String mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getApplicationContext().getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
		
		// Stored login values, "0" when absent. Every request sends them as user_id and key.
		mUserKey = sp.getString("user_key", "0");
		mUserLoggedIn = sp.getString("user_id", "0");
		// The fragment must be created with arguments holding user_id. An empty value selects the
		// logged-in user's own profile; for example, "" becomes the stored user_id.
		mUserId = getArguments().getString("user_id");
		if ("".equals(getArguments().getString("user_id"))) {
			mUserId = mUserLoggedIn;
		}
		
		// The task's onPostExecute writes to views set up in onCreateView, so it relies on that
		// having run before the reply arrives.
		new LoadUserInfo().execute();
	}
	
	private void setShareActionIntent(String fullName, String userName, String twitter) {
		Intent myShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		myShareIntent.setType("text/plain");
		// The share text depends on whether the profile belongs to the logged-in user. The host
		// must be a ProfileActivity, because the intent is passed to it through a cast.
		if (!sp.getString("user_id", "0").equals(mUserId)) {
			myShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
					"Check out " + fullName + "'s reading list: lists.example/" + userName);
		}
		else {
			myShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
					"Check out my reading list: lists.example/" + userName);
		}
		
		((ProfileActivity) getActivity()).setShareActionIntent(myShareIntent);
	}
	
	private void startFollowersActivity() {
		// Opens UsersActivity with the profile id as "i". It differs from startFollowingActivity
		// only in section_number, 5 here and 4 there.
		Intent i = new Intent(getActivity().getApplicationContext(), UsersActivity.class);
		i.putExtra("section_number", 5);
		i.putExtra("i", mUserId);
		startActivity(i);
	}
	
	private void startFollowingActivity() {
		Intent i = new Intent(getActivity().getApplicationContext(), UsersActivity.class);
		i.putExtra("section_number", 4);
		i.putExtra("i", mUserId);
		startActivity(i);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View rootView = inflater.inflate(R.layout.fragment_userinfo,
				container, false);
		
		tvUserName = (TextView) rootView.findViewById(R.id.user_name);
		tvFollowers = (TextView) rootView.findViewById(R.id.followers_value);
		tvFollowing = (TextView) rootView.findViewById(R.id.following_value);
		tvMustReads = (TextView) rootView.findViewById(R.id.must_value);
		tvUserBio = (TextView) rootView.findViewById(R.id.user_bio);
		ivUserImage = (ImageView) rootView.findViewById(R.id.user_image);
		ivFeatured = (ImageView) rootView.findViewById(R.id.featured_button);
		ivFollow = (ImageView) rootView.findViewById(R.id.follow_button);
		ivUnFollow = (ImageView) rootView.findViewById(R.id.unfollow_button);
		tvIsFollowingMe = (TextView) rootView.findViewById(R.id.isfollowing);

		return rootView;
	}

	private class LoadUserInfo extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			
			HttpRequest request = new HttpRequest();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The logged-in credentials are always sent. "i" is added only for another user's
			// profile, so without it the request names only the logged-in user.
			parameters.add(new BasicNameValuePair("user_id",sp.getString("user_id", "0")));
			parameters.add(new BasicNameValuePair("key", sp.getString("user_key", "0")));
	
			if (!sp.getString("user_id", "0").equals(mUserId)) {
				parameters.add(new BasicNameValuePair("i", mUserId));
			}
			
			String strjson = "";
			try {
				strjson = request.HttpGet("https://api.example/includes/api/user/?method=api&", parameters);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				// Parsing runs on the background thread and writes the fields directly. If the
				// reply is empty or a key is missing, the JSONException leaves earlier fields set
				// and the rest null. Example: an empty reply leaves every field null, mFollowed
				// included, so no follow button appears.
				JSONArray jsonArr = new JSONArray(strjson);
				JSONObject user = jsonArr.getJSONObject(0);
				if (user != null) {
					mFistName = user.getString("user_first_name");
					mLastName = user.getString("user_last_name");
					mFollowers = user.getString("user_followers");
					mFollowing = user.getString("user_following");
					mMustReads = user.getString("user_thumbs_up");
					mUserBio = user.getString("user_about");
					mImageUrl = user.getString("user_image");
					mIsFollowingMe = user.getString("user_is_follow_me");
					Log.d("user_is_follow_me", "user_is_follow_me" + user.getString("user_is_follow_me"));
					mFollowed = user.getString("user_is_followed_by_me");
					Log.d("user_is_followed_by_me", "" + user.getString("user_is_followed_by_me"));
					mFeatured = user.getString("user_is_featured");
					mUserName = user.getString("user_name");
					mTwitter = user.getString("user_twiter_username");
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return strjson;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The fragment may be detached while the request runs; getActivity() is then null and
			// no view is touched.
			if (getActivity() != null) {
				imageLoader = new ImageLoader(getActivity()
						.getApplicationContext());
				imageLoader.DisplayRoundedImage(mImageUrl, ivUserImage);
				
				getActivity().getActionBar().setTitle(mFistName);	
				
				tvUserName.setText(mFistName + " " + mLastName);
				
				tvFollowers.setText(mFollowers);
				tvFollowers.setOnClickListener(new onTextViewClick());
				
				tvFollowing.setText(mFollowing);
				tvFollowing.setOnClickListener(new onTextViewClick());
	
				tvMustReads.setText(mMustReads);
					
				tvUserBio.setText(mUserBio);
				
				
				// A profile that failed to load leaves the follow state unknown, so no button shows.
				if (!sp.getString("user_id", "0").equals(mUserId) && mFollowed != null) {
					// test if the listing user is following test user
					if (mIsFollowingMe.equals("true")) {
						// This is reached only when mFollowed is set, and mFollowed is parsed
						// after mIsFollowingMe, so the equals call above never sees null.
						tvIsFollowingMe.setVisibility(View.VISIBLE);
					}		
					
					// test if the listing user is followed by test user
					if (mFollowed.equals("false")) {
						// Both buttons get a listener whichever one is shown, so each still works
						// after a click swaps their visibility.
						ivFollow.setVisibility(View.VISIBLE);
						ivFollow.setOnClickListener(new onTextViewClick());
						ivUnFollow.setVisibility(View.INVISIBLE);
						ivUnFollow.setOnClickListener(new onTextViewClick());
					}
					else {
						ivUnFollow.setVisibility(View.VISIBLE);
						ivUnFollow.setOnClickListener(new onTextViewClick());
						ivFollow.setVisibility(View.INVISIBLE);
						ivFollow.setOnClickListener(new onTextViewClick());
					}		
				}
				
				
				// Also runs after a failed load, so the share text can contain "null" for missing
				// names.
				setShareActionIntent(mFistName + " " + mLastName, mUserName, mTwitter);		
			}
		}
	}
	
	/**
	 * params[0] is the action, "add" or "remove" from onTextViewClick. It returns null only when
	 * the request throws IOException, and the reply text otherwise.
	 */
	public class FollowPeople extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpRequest listRequest = new HttpRequest();

			Log.d("followup -> ArticleId", params[0]);
			
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("i", mUserId)); // user id
			listParameters.add(new BasicNameValuePair("action", params[0])); 
			listParameters.add(new BasicNameValuePair("user_id", mUserLoggedIn)); 
			listParameters.add(new BasicNameValuePair("key", mUserKey)); 
			
			String result = "";
			try {
				result = listRequest.HttpGet("https://api.example/includes/ajax/follow.php?method=api", listParameters);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The server was not reached: the follow and unfollow buttons go back as they were.
			if (result == null) {
				// The click already swapped the buttons, so swapping their visibilities again
				// restores the state shown before. A reply that reaches the server, even a
				// refusal, leaves the buttons as they are.
				int followVisibility = ivFollow.getVisibility();
				ivFollow.setVisibility(ivUnFollow.getVisibility());
				ivUnFollow.setVisibility(followVisibility);
			}
		}
	}
	
	/**
	 * Follow and unfollow change the buttons before the request finishes. The count views open the
	 * user lists.
	 */
	private class onTextViewClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.follow_button:
				new FollowPeople().execute("add");
				ivFollow.setVisibility(View.INVISIBLE);
				ivUnFollow.setVisibility(View.VISIBLE);
				break;
				
			case R.id.unfollow_button:
				new FollowPeople().execute("remove");
				ivUnFollow.setVisibility(View.INVISIBLE);
				ivFollow.setVisibility(View.VISIBLE);
				break;
			case R.id.followers_value:
				startFollowersActivity();
				break;
			case R.id.following_value:
				startFollowingActivity();
				break;
				
			default:
				break;
			}
			
		}
	}
}
