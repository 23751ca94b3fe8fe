/*
 * Fills one people-list row from one user object of the inherited JSON array, loading the user's
 * image as a rounded avatar.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.readingpackcom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row per user: image and name, with the user's id as the R.id.user_id tag.
 */
public class PeopleAdapter extends LazyAdapter {

	public PeopleAdapter(Activity a, JSONArray d, String callcode) {
		super(a, d, callcode);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is ignored.
		View vi = inflater.inflate(R.layout.people_list_item, null);
		try {
			JSONObject user = data.getJSONObject(position);
			imageLoader.DisplayRoundedImage(user.getString("user_image"), (ImageView) vi.findViewById(R.id.user_image));
			((TextView) vi.findViewById(R.id.user_name)).setText(user.getString("user_first_name") + " " + user.getString("user_last_name"));
			vi.setTag(R.id.user_id, user.getString("user_id"));
		} catch (JSONException e) {
			// A missing field leaves the row only partly filled and skips everything set after it,
			// including the tag.
			e.printStackTrace();
		}
		return vi;
	}
}
