package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.readingpackcom.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PeopleTest extends AppTestBase {

	private static ListView list(Activity activity) {
		return listView(activity.findViewById(android.R.id.content));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.user_name)).getText()).append(';');
		}
		return names.toString();
	}

	private static String shareText(ProfileActivity profile) {
		return ((Intent) ReflectionHelpers.getField(profile, "mShareIntent")).getStringExtra(Intent.EXTRA_TEXT);
	}

	private ProfileActivity profile(String userId) {
		return start(ProfileActivity.class, new Intent().putExtra("user_id", userId));
	}

	@Test
	public void peopleListsLeadToAProfile() {
		logIn("1", "3f9a2c71");
		MainActivity main = start(MainActivity.class, new Intent());
		shadowOf(main).clickMenuItem(3);
		settle();
		assertEquals("Dee Marsh;", names(list(main)));
		shadowOf(main).clickMenuItem(2);
		settle();
		assertEquals("Ben Okafor;Cy Young;Dee Marsh;Eve Stone;", names(list(main)));
		tap(list(main), 0);
		ProfileActivity ben = next(main, ProfileActivity.class);

		assertEquals("Ben", ben.getActionBar().getTitle());
		assertEquals("Ben Okafor", text(ben, R.id.user_name));
		assertEquals("1", text(ben, R.id.followers_value));
		assertEquals("1", text(ben, R.id.following_value));
		assertEquals("2", text(ben, R.id.must_value));
		assertEquals("Reads about cities.", text(ben, R.id.user_bio));
		assertEquals(View.VISIBLE, ben.findViewById(R.id.isfollowing).getVisibility());
		assertEquals(View.VISIBLE, ben.findViewById(R.id.unfollow_button).getVisibility());
		assertEquals("Check out Ben Okafor's reading list: lists.example/ben", shareText(ben));

		// Ben's two must-reads under the header; a tap opens the article in the browser
		ListView mustReads = list(ben);
		assertEquals(3, mustReads.getAdapter().getCount());
		tap(mustReads, 1);
		assertOpenedInBrowser(ben, "https://news.example/501");
	}

	@Test
	public void aProfileThatFailsToLoadOffersNoFollowButton() {
		logIn("1", "3f9a2c71");
		backend.stop();
		ProfileActivity ben = profile("2");
		assertEquals(View.GONE, ben.findViewById(R.id.follow_button).getVisibility());
		assertEquals(View.GONE, ben.findViewById(R.id.unfollow_button).getVisibility());
	}

	@Test
	public void followAndUnfollowChangeTheCounts() {
		logIn("1", "3f9a2c71");
		ProfileActivity cy = profile("3");
		assertEquals("0", text(cy, R.id.followers_value));
		assertEquals(View.INVISIBLE, cy.findViewById(R.id.unfollow_button).getVisibility());
		cy.findViewById(R.id.follow_button).performClick();
		settle();
		assertEquals(View.VISIBLE, cy.findViewById(R.id.unfollow_button).getVisibility());
		assertEquals("1", text(profile("3"), R.id.followers_value));

		cy.findViewById(R.id.unfollow_button).performClick();
		settle();
		assertEquals(View.VISIBLE, cy.findViewById(R.id.follow_button).getVisibility());
		assertEquals("0", text(profile("3"), R.id.followers_value));
	}

	@Test
	public void aFollowThatDoesNotReachTheServerIsUndone() {
		logIn("1", "3f9a2c71");
		ProfileActivity cy = profile("3");
		backend.stop();
		cy.findViewById(R.id.follow_button).performClick();
		settle();
		assertEquals(View.VISIBLE, cy.findViewById(R.id.follow_button).getVisibility());
		assertEquals(View.INVISIBLE, cy.findViewById(R.id.unfollow_button).getVisibility());
	}

	@Test
	public void ownProfileListsFollowers() {
		logIn("1", "3f9a2c71");
		MainActivity main = start(MainActivity.class, new Intent());
		shadowOf(main).clickMenuItem(4);
		ProfileActivity own = next(main, ProfileActivity.class);
		assertEquals(View.GONE, own.findViewById(R.id.follow_button).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.unfollow_button).getVisibility());
		assertEquals("Check out my reading list: lists.example/ada", shareText(own));

		own.findViewById(R.id.followers_value).performClick();
		UsersActivity followers = next(own, UsersActivity.class);
		assertEquals("Followers", followers.getActionBar().getTitle());
		assertEquals("Ben Okafor;Cy Young;", names(list(followers)));
	}
}
