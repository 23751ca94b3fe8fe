/*
 * Shows one article and lets the reader rate, share, open or remove it. onCreate reads the user id
 * and key from the "ReadingPack" preferences and the article id and title from the intent. If the
 * device is online, it sends an analytics screen hit and starts LoadArticle, which fetches the
 * article JSON into fields and then loads the HTML into the web view. The web view's bottom
 * callbacks show or hide the must-read button; tapping it opens a dialog and posts a thumb-up
 * through MustRead. Menu actions share a text built from the loaded fields, open the source URL,
 * or confirm and post a trash request through Trash.
 */
package com.example.readingpack_fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.app.readingpackcom.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnBottomReachedListener so the CustomizedWebView can call onBottomReached and
 * onBottomLeft as the reader scrolls; these two callbacks are the only places btnMustRead changes
 * visibility.
 */
public class ReadingActivity extends Activity implements CustomizedWebView.OnBottomReachedListener
{
	/**
	 * Keys for mTrackers. getTracker builds APP_TRACKER from PROPERTY_ID, GLOBAL_TRACKER from
	 * R.xml.global_tracker, and any other name from R.xml.ecommerce_tracker.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	/**
	 * Caches at most one Tracker per name, so repeated getTracker calls return the same instance.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	// Google Analytics tracker
    private Tracker GoogleTracker;
    public static int GLOBAL_TRACKER = 0;
    private static final String TAG = "ReadingActivity";
    private static final String PROPERTY_ID = "UA-00000000-0";

	// Class variables
	private CustomizedWebView wv;
	private ImageButton btnMustRead;
	private ShareActionProvider mShareProvider;
	private Dialog aMustReadDialog;
	private boolean isProgressVisible;

	// Pref
	private JSONArray data;
	private SharedPreferences sp;
	private String articleContent;
	private String userKey;
	private String userId;
	private String articleId;
	private String articleTitle;
	private String author;
	private String articleURL;
	private String authorTwitter;
	private String articleOriginal;
	/**
	 * isRead and ratingUp start as "0" in onCreate and keep that value unless LoadArticle parses
	 * them, so a failed load never disables the must-read button.
	 */
	private String isRead;
	private String ratingUp;

	private static final int ICON_PROGRESS = 0;
	private static final int ICON_THUMB = 1;
	private static final int ICON_V = 2;


	private ViewGroup mainScreen;
	private ViewGroup hiddenPanel;
	private ViewGroup root;
	private float height;
	private int iconState;
	private boolean isPanelShown;


	/**
	 * Preferences and extras are read before LoadArticle starts, because its background request
	 * reads articleId, userKey and userId.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading);

		// Fields
		isProgressVisible = true;
		sp = getApplicationContext().getSharedPreferences("ReadingPack",
				Context.MODE_PRIVATE);
		userId = sp.getString("user_id", "0");
		userKey = sp.getString("user_key", "0");

		articleId = getIntent().getExtras().getString("articleId");
		articleOriginal = getIntent().getExtras().getString("viewOriginal");
		articleTitle = getIntent().getExtras().getString("articleTitle");
		getActionBar().setTitle(articleTitle);
		// Dims the system bars; onTouchEvent applies the same flag again after each touch.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		isRead = "0";
		ratingUp = "0";

		wv = (CustomizedWebView) findViewById(R.id.reading_webview);
		wv.getSettings().setJavaScriptEnabled(true);
	    wv.setOnBottomReachedListener(this, 95, 5);

		btnMustRead = (ImageButton) findViewById(R.id.btnOk);
		btnMustRead.setOnClickListener(new onButtonClick());

		// When offline, checkInternetConnection has already launched NoInternetActivity. No
		// tracker hit is sent and no article is loaded, so this activity stays on screen with an
		// empty web view.
		if (checkInternetConnection()) {
            GoogleTracker = getTracker(TrackerName.APP_TRACKER);
            GoogleTracker.setScreenName(TAG);
            GoogleTracker.send(new HitBuilders.AppViewBuilder().build());

			// Load article
			LoadArticle mCurrentTask = new LoadArticle();
			mCurrentTask.execute();
			// With a WebViewClient set, links followed inside the article load in this web view
			// rather than in an external browser.
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// reportActivityStart here and reportActivityStop in onStop bracket the visible period for
		// analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Lazily creates each tracker on first request. The method is synchronized so two callers
	 * cannot both see the key missing and each put a tracker.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerId == TrackerName.APP_TRACKER
    				? analytics.newTracker(PROPERTY_ID)
    				: trackerId == TrackerName.GLOBAL_TRACKER ? analytics.newTracker(R.xml.global_tracker)
    				        : analytics.newTracker(R.xml.ecommerce_tracker);

            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }

	/**
	 * Returns true only when there is an active network that reports connected. Otherwise it also
	 * starts NoInternetActivity, so callers should not start that activity again.
	 */
	protected boolean checkInternetConnection(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(
				Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()){
			Intent i = new Intent(getApplicationContext(), NoInternetActivity.class);
			startActivity(i);
		}
		return (netInfo != null && netInfo.isConnected());
	}

	// Keep the system bars dimmed on touch
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);


		// Returning false reports the touch as not consumed; the method only re-applies the
		// low-profile flag.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Runs when the menu is first built and again after invalidateOptionsMenu, so the share
		// intent is rebuilt with the current field values each time.
		getMenuInflater().inflate(R.menu.reading, menu);

		MenuItem item = menu.findItem(R.id.menu_item_share);
		mShareProvider = (ShareActionProvider) item.getActionProvider();

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, getShareIntentText());
		setShareActionIntent(i);
		return true;
	}

	private void setShareActionIntent(Intent i) {
		// mShareProvider is only set in onCreateOptionsMenu, so a call made before the menu exists
		// is ignored.
		if (mShareProvider != null) {
			mShareProvider.setShareIntent(i);
		}
	}

	private String getShareIntentText() {
		return articleTitle + " " + "http://short.example/" + articleId
				+ " by (" + authorTwitter + ") via @SampleShareApp";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share item is handled by its ShareActionProvider. Only remove and view_source are
		// dispatched here, and super is called for every item.
		int id = item.getItemId();
		switch (id) {
		case R.id.remove:
			remove();
			break;
		case R.id.view_source:
			openInBrowser();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the congratulation dialog and sends the thumb-up in parallel. The follower count comes
	 * from "user_followers" and reads "unknown" when that key is absent. Closing the dialog also
	 * finishes the activity.
	 */
	private void mustRead() {
		aMustReadDialog = new Dialog(this);
		aMustReadDialog.setContentView(R.layout.share_dialog);
		aMustReadDialog.setTitle("A Must Read");

		String text = "Congrats!"+ " " + sp.getString("user_followers", "unknown") + " followers got your recommendation.";

		TextView tv = (TextView) aMustReadDialog
				.findViewById(R.id.processing_text);
		tv.setText(text);

		aMustReadDialog.show();

		Button shareButton = (Button) aMustReadDialog
				.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, getShareIntentText());
				startActivity(Intent.createChooser(i, "Share via..."));
			}
		});

		Button close = (Button) aMustReadDialog
				.findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aMustReadDialog.dismiss();
				finish();
			}
		});

		// thumbUp, thumbDown, trash
		String[] query = {"1", "0", "0"};
		// MustRead reads its three parameters in the order thumbUp, thumbDown, trash, so
		// {"1","0","0"} sends only a thumb-up.
		MustRead mCurrentTask = new MustRead();
		mCurrentTask.execute(query);
	}

	/**
	 * Sends the same request as mustRead with the flags {"0","1","0"}, which is a thumb-down only.
	 */
	private void thumbDown() {
		String[] query = {"0", "1", "0"};
		MustRead mCurrentTask = new MustRead();
		mCurrentTask.execute(query);
	}

	private void openInBrowser() {
		// articleURL stays null until LoadArticle parses item_url, so before a successful load
		// this menu item does nothing.
		if (articleURL != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(articleURL));
			startActivity(i);
		}
	}

	/**
	 * Asks for confirmation before trashing. The negative button has an empty handler, so choosing
	 * it just closes the dialog and leaves the article open.
	 */
	private void remove() {

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Remove article");
		ad.setMessage("Are you sure?");
		ad.setPositiveButton("Sure", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// calling class method to remove
				Trash remove = new Trash();
				remove.execute();

				// The activity finishes without waiting for the request; a failed one shows a
				// message.
				finish();
			}
		});

		ad.setNegativeButton("Oops, NO!",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ad.show();
	}


	/**
	 * Click handler for btnMustRead; each tap opens a new must-read dialog and sends another
	 * thumb-up request.
	 */
	private class onButtonClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			mustRead();
		}

	}

	@Override
	public void onBottomReached(View v) {
		// The button becomes visible when the web view reports the bottom and is hidden again when
		// the reader scrolls away from it.
		btnMustRead.setVisibility(View.VISIBLE);
	}


	@Override
	public void onBottomLeft(View v) {
		btnMustRead.setVisibility(View.GONE);
	}

	/**
	 * Load the article in background.
	 *
	 */
	public class LoadArticle extends AsyncTask<Void, Void, String>
	{

		/**
		 * Fetches the article and copies fields from the first array element in a fixed order.
		 * getString throws on a missing key, so the fields assigned before it keep their new
		 * values and the later ones keep their old ones. The raw response is returned either way;
		 * onPostExecute uses the fields, not the string.
		 */
		@Override
		protected String doInBackground(Void... params)
		{
			HttpRequest listRequest = new HttpRequest();
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();

			listParameters.add(new BasicNameValuePair("id", articleId));
			listParameters.add(new BasicNameValuePair("key", userKey));
			listParameters.add(new BasicNameValuePair("user_id", userId));

			String result = "";
			// Get the JSON from server
			try
			{
				result = listRequest
						.HttpGet(
								"https://service.example/includes/api/article/?method=api",
								listParameters);

				// An empty array or a non-array body throws JSONException here, which leaves
				// articleContent null.
				data = new JSONArray(result);
				JSONObject obj = data.getJSONObject(0);
				articleContent = obj.getString("item_content");
				articleURL = obj.getString("item_url");
				author = obj.getString("item_author");
				authorTwitter = obj.getString("item_twitter_creator");
				isRead = obj.getString("item_is_read");
				ratingUp = obj.getString("item_rating_up");
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs even when the load failed, in which case articleContent may still be null and the
			// reader is told.
			isProgressVisible = false;
			// Re-running onCreateOptionsMenu refreshes the share intent so it includes the
			// authorTwitter value loaded just now.
			invalidateOptionsMenu();
			// Load the content
			if (articleContent == null) {
				Toast.makeText(getApplicationContext(), "Could not load the article", Toast.LENGTH_LONG).show();
			} else if (wv != null) {

				wv.loadData(articleContent, "text/html; charset=UTF-8", null);

			}

			// If already marked as must read disable it.
			if (isRead.equals("1") && ratingUp.equals("1")) {
				// A null listener stops bottom callbacks, so the must-read button is never shown
				// for an article the server reports as read and already rated up.
				wv.setOnBottomReachedListener(null, 0, 0);
			}

		}
	}

	/**
	 * Send the article rating.
	 *
	 */
	public class MustRead extends AsyncTask<String, Void, String> {

		/**
		 * Expects exactly three string parameters, in the order thumbUp, thumbDown, trash. It
		 * returns null only on IOException; any response body, including an error page, counts as
		 * sent.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpRequest listRequest = new HttpRequest();
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("id", articleId));
			listParameters.add(new BasicNameValuePair("thumbUp", params[0]));
			listParameters.add(new BasicNameValuePair("thumbDown", params[1]));
			listParameters.add(new BasicNameValuePair("trash", params[2]));
			listParameters.add(new BasicNameValuePair("user_id", userId));
			listParameters.add(new BasicNameValuePair("key", userKey));

			String result = "";
			// Get the JSON from server
			try {
				result = listRequest
						.HttpGet(
								"https://service.example/includes/ajax/thumb.php?method=api",
								listParameters);
				Log.d(TAG, "" + result);

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a network failure reaches the user; a non-null response is ignored.
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Could not send your must-read", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Trash.
	 *
	 */
	public class Trash extends AsyncTask<String, Void, String> {

		/**
		 * Posts to the same endpoint as MustRead but with fixed flags that set only trash.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpRequest listRequest = new HttpRequest();
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("id", articleId));
			listParameters.add(new BasicNameValuePair("thumbUp", "0"));
			listParameters.add(new BasicNameValuePair("thumbDown", "0"));
			listParameters.add(new BasicNameValuePair("trash", "1"));
			listParameters.add(new BasicNameValuePair("user_id", userId));
			listParameters.add(new BasicNameValuePair("key", userKey));

			String result = "";
			// Get the JSON from server
			try {
				result = listRequest
						.HttpGet(
								"https://service.example/includes/ajax/thumb.php?method=api",
								listParameters);
				Log.d(TAG, "" + result);

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// remove calls finish right after starting this task, so the activity is usually
			// finishing by now; the toast is therefore made from the application context.
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Could not remove the article", Toast.LENGTH_LONG).show();
			}
		}
	}
}
