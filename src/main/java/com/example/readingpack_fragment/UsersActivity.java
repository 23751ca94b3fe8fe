/*
 * Adds a PeopleFragment whose arguments are the starting intent's own extras bundle. This happens
 * only on first creation, because the manager restores the fragment afterwards.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.os.Bundle;

/**
 * A people list: PeopleFragment with the intent's extras (section_number, i) as its arguments.
 */
public class UsersActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			PeopleFragment fragment = new PeopleFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
