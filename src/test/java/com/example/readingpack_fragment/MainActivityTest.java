package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.app.readingpackcom.R;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void loggedOutStartShowsTheSignUpForm() {
		MainActivity main = start(MainActivity.class, new Intent());
		assertNotNull(main.findViewById(R.id.sign_up_form));
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SignupForm);
	}

	@Test
	public void loggedInStartShowsTheReadingFeed() {
		logIn("1", "3f9a2c71");
		MainActivity main = start(MainActivity.class, new Intent());
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ReadingFeedListFragment);
		// Ada's feed: 11 unsaved items, the first page of 9, plus the load-more footer
		assertEquals(10, listView(main.findViewById(android.R.id.content)).getAdapter().getCount());
		assertEquals("How bridges carry load", ((TextView) listView(main.findViewById(android.R.id.content))
				.getAdapter().getView(0, null, null).findViewById(R.id.item_title)).getText().toString());
	}
}
