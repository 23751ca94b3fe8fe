/*
 * Chooses the first screen from the IS_AUTH preference: the sign-up form when it is not true,
 * otherwise the first sliding-menu section. Each menu item's id is its index in R.array.sections.
 * showSection() swaps the matching fragment into the content view, or opens ProfileActivity for
 * the stored user when given the index just past mSections.
 */
package com.example.readingpack_fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.app.readingpackcom.R;

/**
 * The start: the sign-up form when logged out, else the sliding menu's sections, the reading
 * feed first.
 */
public class MainActivity extends FragmentActivity {

	private SharedPreferences sp;
	/** Sliding menu sections; the one after the last is the user's own profile. */
	private final Fragment[] mSections = { ReadingFeedListFragment.newInstance(1),
			ReadingFeedListFragment.newInstance(2), PeopleFragment.newInstance(1),
			PeopleFragment.newInstance(2) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);

		// On recreation the fragment managers restore what was shown, so nothing is added a second
		// time.
		if (savedInstanceState == null) {
			if (isLoggedIn()) {
				showSection(0);
			} else {
				// The form goes through the support fragment manager, while the sections use the
				// platform one; both put their fragment in the same content container.
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, SignupForm.newInstance()).commit();
			}
		}
	}

	private boolean isLoggedIn() {
		return sp.getString(Constants.IS_AUTH, "false").equals("true");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built once, so a logged-out instance gets no items; a successful login
		// starts a new MainActivity.
		if (isLoggedIn()) {
			String[] sections = getResources().getStringArray(R.array.sections);
			for (int i = 0; i < sections.length; i++) {
				menu.add(Menu.NONE, i, i, sections[i]);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		showSection(item.getItemId());
		return true;
	}

	private void showSection(int position) {
		// R.array.sections therefore needs exactly one more title than mSections; any higher id
		// throws ArrayIndexOutOfBoundsException below.
		if (position == mSections.length) {
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("user_id", sp.getString(Constants.USER_ID, "0"));
			startActivity(i);
			return;
		}
		getActionBar().setTitle(getResources().getStringArray(R.array.sections)[position]);
		getFragmentManager().beginTransaction().replace(android.R.id.content, mSections[position]).commit();
	}

	/**
	 * Reloads the feeds that are attached.
	 */
	public void refreshLists() {
		for (Fragment section : mSections) {
			if (section instanceof ReadingFeedListFragment && section.isAdded()) {
				((ReadingFeedListFragment) section).refreshList();
			}
		}
	}
}
