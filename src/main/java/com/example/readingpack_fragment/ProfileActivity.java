/*
 * Hosts a type-3 ReadingFeedListFragment for the user named in the user_id extra. It also offers a
 * share action whose intent may arrive before or after the menu exists.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.app.readingpackcom.R;

/**
 * A user's profile (extra "user_id"): the user-info header over the user's must-reads.
 */
public class ProfileActivity extends Activity {

	private ShareActionProvider mShareProvider;
	private Intent mShareIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			ReadingFeedListFragment fragment = ReadingFeedListFragment.newInstance(3);
			// This relies on newInstance() having set an arguments bundle. The id is added before
			// the commit attaches the fragment.
			fragment.getArguments().putString("shared_list_user_id", getIntent().getStringExtra("user_id"));
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mShareProvider = new ShareActionProvider(this);
		item.setActionProvider(mShareProvider);
		// An intent passed to setShareActionIntent() before the menu was created is applied here;
		// later intents go straight to the provider.
		if (mShareIntent != null) {
			mShareProvider.setShareIntent(mShareIntent);
		}
		return true;
	}

	public void setShareActionIntent(Intent i) {
		mShareIntent = i;
		if (mShareProvider != null) {
			mShareProvider.setShareIntent(i);
		}
	}
}
