/*
 * Exercises the reading feed and My Pack through MainActivity against the test backend. It covers
 * row contents, loading more, empty lists, reloading after a failed load, and the save, remove and
 * tap actions. Each test logs a seeded user in with feedOf(). Rows are read by building fresh
 * views from the list's adapter, so the checks see the adapter's data rather than what is on
 * screen.
 */
package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.readingpackcom.R;

import com.example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTestBase {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private void feedOf(String userId, String key) {
		// The session is stored before the activity is built, so MainActivity opens on section 0,
		// the feed.
		logIn(userId, key);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		settle();
	}

	private void showSection(int section) {
		// Menu item ids are the section indexes, so 1 is My Pack.
		shadowOf(main).clickMenuItem(section);
		settle();
	}

	private ListView list() {
		return listView(main.findViewById(android.R.id.content));
	}

	private View row(int position) {
		// A new row from the adapter, with no view to reuse.
		return list().getAdapter().getView(position, null, list());
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
	}

	@Test
	public void feedRowsShowTheArticleAndWhoRecommendedIt() {
		feedOf("1", "3f9a2c71");
		View row = row(0);
		// The image loads that getView queued for this row finish here.
		settle();
		assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		assertEquals("How bridges carry load", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		// four other users rated it up: three avatars, then "and 1 more"
		RelativeLayout recommenders = (RelativeLayout) row.findViewById(R.id.feed_item_rel_layout);
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_image_1).getVisibility());
		assertEquals(5, recommenders.getChildCount());
		TextView more = (TextView) row.findViewById(R.id.recommendations);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("and 1 more ", more.getText().toString());
		assertEquals(" • 3 min", ((TextView) row.findViewById(R.id.reading_length)).getText().toString());

		View single = row(1);
		// An article with a single recommender shows no "and N more" text.
		assertEquals(3, ((RelativeLayout) single.findViewById(R.id.feed_item_rel_layout)).getChildCount());
		assertEquals(View.GONE, single.findViewById(R.id.recommendations).getVisibility());
	}

	@Test
	public void loadMoreAsksForTheNextArticles() {
		feedOf("1", "3f9a2c71");
		// Nine articles plus the load-more footer.
		assertEquals(10, list().getAdapter().getCount());
		String ninth = title(8);
		// Position 9 is the footer.
		tap(list(), 9);
		// the 9 articles shown, in the same order, then the two left, and the footer
		assertEquals(12, list().getAdapter().getCount());
		assertEquals("How bridges carry load", title(0));
		assertEquals(ninth, title(8));
		assertEquals("The arithmetic of queues", title(9));
		assertEquals("Glass and how it flows", title(10));
	}

	@Test
	public void emptyFeedAndEmptyPackShowTheirMessages() {
		feedOf("5", "9d6f21c8");
		// User 5 has nothing in the feed, so the list holds only the disabled message row.
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_feed_msg).getVisibility());
		// a tap on the message never reaches onListItemClick
		assertFalse(list().getAdapter().isEnabled(0));
		// A second activity, now for user 3, whose pack is empty; main now refers to this
		// activity.
		feedOf("3", "5c27e9f0");
		showSection(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_mypack_msg).getVisibility());
	}

	@Test
	public void aFeedThatFailedToLoadShowsOnTheNextLoad() throws Exception {
		// The server is down during the first load, so that load fails.
		backend.stop();
		feedOf("1", "3f9a2c71");
		backend = BackendServer.start(0);
		// The new server may have a different address, so the property is set again.
		System.setProperty(HttpRequest.BACKEND, backend.url());
		// Pausing and resuming the activity makes the feed load again.
		controller.pause().resume();
		settle();
		assertEquals("How bridges carry load", title(0));
	}

	@Test
	public void anEmptyMyPackShowsAnArticleSavedLater() throws Exception {
		feedOf("3", "5c27e9f0");
		showSection(1);
		get(Constants.URL_SAVE_TO_PACK, "i", "501", "user_id", "3", "key", "5c27e9f0");
		controller.pause().resume();
		settle();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("How bridges carry load", title(0));
	}

	@Test
	public void myPackListsTheSavedArticlesAndOpensThemForReading() {
		feedOf("1", "3f9a2c71");
		showSection(1);
		assertEquals("My Pack", main.getActionBar().getTitle());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Notes on slow cooking", title(0));
		tap(list(), 0);
		Intent reading = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadingActivity.class.getName(), reading.getComponent().getClassName());
		assertEquals("12", reading.getStringExtra("articleId"));
		assertEquals("Notes on slow cooking", reading.getStringExtra("articleTitle"));
	}

	@Test
	public void saveButtonMovesTheArticleToMyPack() {
		feedOf("1", "3f9a2c71");
		row(0).findViewById(R.id.save_image).performClick();
		settle();
		assertEquals("Article saved to My Pack", ShadowToast.getTextOfLatestToast());
		// The saved article leaves the feed at once and appears first in My Pack.
		assertEquals("A short history of maps", title(0));
		showSection(1);
		assertEquals("How bridges carry load", title(0));
	}

	@Test
	public void aSaveThatDoesNotReachTheServerKeepsTheRow() {
		feedOf("1", "3f9a2c71");
		// Stopped after the feed has loaded, so only the save request fails.
		backend.stop();
		row(0).findViewById(R.id.save_image).performClick();
		settle();
		// No toast is shown at all, and the row keeps its save button.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("How bridges carry load", title(0));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.save_image).getVisibility());
	}

	@Test
	public void removeButtonTrashesTheArticleForGood() {
		feedOf("1", "3f9a2c71");
		row(0).findViewById(R.id.remove_image).performClick();
		settle();
		assertEquals("A short history of maps", title(0));
		// Ten rows less the trashed one.
		assertEquals(9, list().getAdapter().getCount());
		// coming back to the feed reloads it: a ninth article fills the page, the trashed one stays out
		controller.pause().resume();
		settle();
		assertEquals(10, list().getAdapter().getCount());
		assertEquals("A short history of maps", title(0));
		assertEquals("The arithmetic of queues", title(8));
	}

	@Test
	public void tappingAnUnsavedRowOffersSavingOrTheBrowser() {
		feedOf("1", "3f9a2c71");
		tap(list(), 0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("What do you want to do?", dialog.getTitle().toString());
		// Item 1 of the dialog opens the article's address in the browser, and item 0 saves it.
		dialog.clickOnItem(1);
		assertOpenedInBrowser(main, "https://news.example/501");

		tap(list(), 0);
		// Without settle() the save task is still queued, yet the row has already left the feed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("A short history of maps", title(0));
		// leaving the feed before the server answers
		showSection(1);
		assertEquals("How bridges carry load", title(0));
	}
}
