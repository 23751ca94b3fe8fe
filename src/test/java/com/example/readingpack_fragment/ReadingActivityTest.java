package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.app.readingpackcom.R;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ReadingActivityTest extends AppTestBase {

	private ReadingActivity open(String itemId, String title) {
		return start(ReadingActivity.class, new Intent().putExtra("articleId", itemId).putExtra("articleTitle", title));
	}

	private static View mustReadButton(ReadingActivity reading) {
		reading.findViewById(R.id.reading_webview).scrollTo(0, 200);
		return reading.findViewById(R.id.btnOk);
	}

	@Test
	public void readingAnArticleShowsItAndSendsTheMustRead() throws Exception {
		logIn("1", "3f9a2c71");
		ReadingActivity reading = open("12", "Notes on slow cooking");
		assertEquals("Notes on slow cooking", reading.getActionBar().getTitle());
		CustomizedWebView web = (CustomizedWebView) reading.findViewById(R.id.reading_webview);
		assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<h1>Notes on slow cooking</h1>"));
		assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg.contains("ReadingActivity"));

		View mustRead = mustReadButton(reading);
		assertEquals(View.VISIBLE, mustRead.getVisibility());
		mustRead.performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Congrats! 2 followers got your recommendation.",
				((TextView) dialog.findViewById(R.id.processing_text)).getText().toString());
		assertTrue(adasList("select", "up", "user", ADA, "view", "public").contains("Notes on slow cooking"));

		dialog.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(reading).getNextStartedActivity();
		assertEquals("Notes on slow cooking http://short.example/12 by (@samwriter) via @SampleShareApp",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		dialog.findViewById(R.id.close_button).performClick();
		assertTrue(reading.isFinishing());
	}

	@Test
	public void scrollingWithinTheArticleLeavesTheMustReadButtonAlone() {
		logIn("1", "3f9a2c71");
		ReadingActivity reading = open("12", "Notes on slow cooking");
		CustomizedWebView web = (CustomizedWebView) reading.findViewById(R.id.reading_webview);
		// the web view has no layout here: give it a height, then scroll to the middle and a little up
		web.setBottom(400);
		int scrollable = (int) (web.getContentHeight() * web.getScale() - web.getHeight());
		web.scrollTo(0, scrollable / 2);
		web.scrollTo(0, scrollable * 2 / 5);
		assertEquals(View.GONE, reading.findViewById(R.id.btnOk).getVisibility());
	}

	@Test
	public void anArticleAlreadyRatedUpGetsNoMustReadButton() {
		logIn("2", "b81d04e6");
		assertEquals(View.GONE, mustReadButton(open("21", "How bridges carry load")).getVisibility());
	}

	@Test
	public void removeAsksFirstThenTrashesTheArticle() throws Exception {
		logIn("1", "3f9a2c71");
		ReadingActivity reading = open("12", "Notes on slow cooking");
		shadowOf(reading).clickMenuItem(R.id.remove);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(reading.isFinishing());

		shadowOf(reading).clickMenuItem(R.id.remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(reading.isFinishing());
		assertFalse(adasList("select", "me").contains("Notes on slow cooking"));
	}

	@Test
	public void aMustReadOrRemovalThatDoesNotReachTheServerTellsTheReader() {
		logIn("1", "3f9a2c71");
		ReadingActivity reading = open("12", "Notes on slow cooking");
		View mustRead = mustReadButton(reading);
		backend.stop();
		mustRead.performClick();
		settle();
		assertEquals("Could not send your must-read", ShadowToast.getTextOfLatestToast());
		shadowOf(reading).clickMenuItem(R.id.remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Could not remove the article", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewSourceOpensTheArticleInTheBrowser() {
		logIn("1", "3f9a2c71");
		ReadingActivity reading = open("12", "Notes on slow cooking");
		shadowOf(reading).clickMenuItem(R.id.view_source);
		assertOpenedInBrowser(reading, "https://news.example/512");
	}

	@Test
	public void offlineOpensNoInternetAndLoadsNothing() {
		logIn("1", "3f9a2c71");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ReadingActivity reading = open("12", "Notes on slow cooking");
		next(reading, NoInternetActivity.class);
		assertNull(shadowOf((CustomizedWebView) reading.findViewById(R.id.reading_webview)).getLastLoadData());
		assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).isEmpty());
	}
}
