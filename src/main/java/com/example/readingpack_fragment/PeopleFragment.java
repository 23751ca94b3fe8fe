package com.example.readingpack_fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists users for one sliding-menu section; which list comes from the "section_number" argument
 * given to newInstance.
 */
public class PeopleFragment extends ListFragment {

	private PeopleAdapter adapter;
	// Variables
	private JSONArray feed_data;
	private SharedPreferences sp;
	private String mQuery;
	private String mUserToLoad;

	/**
	 * Launch according to section selected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sections 4 and 5 also read the profile to inspect from argument "i". Any other number
		// leaves mQuery null.
		switch (getArguments().getInt("section_number")) {
		case 1:
			mQuery = "search";
			break;
		case 2:
			mQuery = "featured";
			break;
		case 4:
			mQuery = "following";
			getActivity().getActionBar().setTitle("Following");
			mUserToLoad = getArguments().getString("i");
			break;
		case 5:
			mQuery = "followers";
			getActivity().getActionBar().setTitle("Followers");
			mUserToLoad = getArguments().getString("i");
			break;
		default:
			break;
		}

		// Load what we need
		sp = getActivity().getSharedPreferences("ReadingPack",
				Context.MODE_PRIVATE);

		// Load the view
		new LoadNewList().execute();
	}

	/**
	 * Creates a new instance of PeopleFragment according to position.
	 * 
	 * @param sectionNumber
	 *            Sliding menu selected section.
	 * @return New instance of PeopleFragment.
	 */
	public static PeopleFragment newInstance(int sectionNumber) {
		PeopleFragment fragment = new PeopleFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * OnItemClick listener for the list.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(getActivity().getApplicationContext(),
				ProfileActivity.class);
		// Each row must carry its user id as the R.id.user_id tag. It is passed to ProfileActivity
		// as a string.
		i.putExtra("user_id", v.getTag(R.id.user_id).toString());

		startActivity(i);
	}

	/**
	 * Load the people list.
	 */
	private class LoadNewList extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			HttpRequest listRequest = new HttpRequest();
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("select", mQuery));
			// With no stored login, both user_id and key fall back to "0".
			listParameters.add(new BasicNameValuePair("user_id", sp.getString(
					"user_id", "0")));
			listParameters.add(new BasicNameValuePair("key", sp.getString(
					"user_key", "0")));
			// "i" is sent only when viewing someone else's list; for the stored user, the server
			// gets no "i".
			if (mUserToLoad != null
					&& !sp.getString("user_id", "0").equals(mUserToLoad))
				listParameters.add(new BasicNameValuePair("i", mUserToLoad));

			// If the request fails this stays "", which JSONArray rejects in onPostExecute, so no
			// adapter is set and a message shows instead.
			String result = "";
			// Get the JSON from server
			try {
				result = listRequest.HttpGet(
						"https://service.example/includes/api/users_list/?method=api",
						listParameters);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Bind result to variable
			try {
				feed_data = new JSONArray(result);

				// The fragment may have been detached while the request ran. getActivity() is then
				// null and binding is skipped.
				if (getActivity() != null) {
					adapter = new PeopleAdapter(getActivity(), feed_data,
							"NewPeopleFragment");
					setListAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// No list came: the user is told in its place.
				if (getActivity() != null) {
					setEmptyText("Could not load the list");
					setListShown(true);
				}
			}
		}
	}
}
