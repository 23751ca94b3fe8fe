/*
 * Shows one of three article lists fetched from a remote list API. The "section_number" argument
 * picks the list: the user's pack (9 rows with a load-more footer), a 500-row list, or another
 * user's shared list with a user-info header. onCreate reads the stored user id and key, picks the
 * query and limit, and starts LoadReadingList. That task fills the shared feed_data field in the
 * background, then builds or refills the LazyAdapter and shows or hides the footer and empty-list
 * header. Tapping a row loads more, opens the article, or offers to save it through SaveToPack,
 * which reloads the list if the request fails.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ReadingFeedListFragment extends ListFragment {
	private SharedPreferences sp;
	private final static String TAG = "ReadingFeedListFragment";
	/**
	 * Sent as "select" ("mypack", "me" or "up"); it also decides which header or footer
	 * onViewCreated adds and which empty message onPostExecute shows.
	 */
	private String mQuery;
	private String mSharedListUser;
	private String mUserId;
	private String mUserKey;
	/**
	 * Kept as a string because it goes out as a request parameter; onPostExecute parses it to
	 * decide whether more rows can exist.
	 */
	private String mNumOfItems;
	private LazyAdapter lazy;
	private EndlessScrollListener mScrollListener;
	private View footerView;
	private View headerView;
	/**
	 * Last parsed reply, written on the background thread and read on the UI thread; it is
	 * replaced only when a reply parses, so a failed load leaves the previous array in place.
	 */
	private JSONArray feed_data;
	private boolean showLoadMore;
	/**
	 * Indices into the dialog's items array in onListItemClick, so they must follow that array's
	 * order.
	 */
	private final static int SAVE_TO_PACK = 0;
	private final static int VIEW_ORIGINAL = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Same preferences file as SaveActivity; a missing id or key falls back to "0".
		sp = this.getActivity().getApplicationContext().
                    getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
		mUserId = sp.getString("user_id", "0");
		mUserKey = sp.getString("user_key", "0");
		
		// newInstance only puts "section_number", so a caller opening section 3 must also add
		// "shared_list_user_id" to the arguments.
		switch (this.getArguments().getInt("section_number")) {
		case 1:
			mQuery = "mypack";
			// The first page size; LoadMore grows the limit by the same 9.
			mNumOfItems = "9";
			
			break;
		case 2:
			mQuery = "me";
			mNumOfItems = "500";
			break;
		case 3:
			mQuery = "up";
			mNumOfItems = "500";
			mSharedListUser = this.getArguments().getString("shared_list_user_id");
			
			break;
		default: break;
		}
		
		// Created before the first load because doInBackground calls setLoading on it.
		mScrollListener = new EndlessScrollListener();
		new LoadReadingList().execute();
	}
	
  @Override
	public void onResume() {
		super.onResume();
		updateAllFeeds();
	}
  
  @Override
  public void onStart() {
  	super.onStart();
  }
  
	public static ReadingFeedListFragment newInstance(int position) {
		ReadingFeedListFragment fragment = new ReadingFeedListFragment();
	    Bundle args = new Bundle();
	    args.putInt("section_number", position);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public void refreshList() {
		new LoadReadingList().execute();
	}
	
	private void updateAllFeeds() {
		// Only a MainActivity host is asked to refresh; under any other activity resuming reloads
		// nothing.
		if (this.getActivity() instanceof MainActivity) {
			// Update all feeds
			((MainActivity) this.getActivity()).refreshLists();
		}
	}
  
   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
   	super.onListItemClick(l, v, position, id);
   	// The load-more footer is added with R.id.load_more as its data object (see onViewCreated), so
   	// getItemAtPosition returns that Integer when the footer is tapped.
   	if ( (Integer) l.getItemAtPosition(position) == R.id.load_more ) {
   		LoadMore();
   	} else {
   		Log.d(TAG, "crash "+v.getTag(R.id.article_id));
   		// Article data comes from tags on the row view, not from feed_data.
   		final String articleId = v.getTag(R.id.article_id).toString();
   		final String globalId = (String) v.getTag(R.id.article_global_id);
   		final String articleTitle = v.getTag(R.id.article_title).toString();
   		final String articleUrl = v.getTag(R.id.article_url).toString();
   		final CharSequence[] items = {"Save to My Pack", "Open in a browser"};
   		// Shared lists skip the dialog and open the article URL directly in a browser.
   		if (mQuery.equals("up")) {
   			startReadingActivityWithOriginal(articleId, articleTitle, articleUrl); // Launch article in a browser
   		} else {
     		// String.valueOf turns a missing tag into "null", so only an explicit "saved" tag
     		// opens the in-app reader.
     		if (String.valueOf(v.getTag(R.id.is_saved)).equals("saved")) {
   				startReadingActivity(v.getTag(R.id.article_id).toString(), v.getTag(R.id.article_title).toString());
     		} else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		    	builder.setTitle("What do you want to do?");
		    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	switch(item) {
		    	    		case SAVE_TO_PACK: // Save to my pack
		    	      		// The row is removed before the server answers; SaveToPack reloads the
		    	      		// list on failure, which brings the row back.
		    	      		saveToPack(globalId, mUserId, mUserKey);
		        				removeItemFromList(globalId);
		    	    			break;
		    	    		case VIEW_ORIGINAL: // Launch article in a browser
		    	    			startReadingActivityWithOriginal(articleId, articleTitle, articleUrl);
		    	    			break;
		    	    		default: // Do nothing, just close the dialog;
		    	    			dialog.cancel();
		    	    			break;
		    	    	}
		          }
			    });
			    AlertDialog dialog = builder.create();
			    dialog.show();
			  }
   		} 
    }
	}
   
	/**
	 * Builds a comma-separated list of every loaded item_global_id, e.g. ids a, b, c give "a,b,c";
	 * the loop stops one short so the last id gets no trailing comma.
	 */
	private void LoadMore() {
		String excludes = "";
		try {
			for (int i=0; i<feed_data.length()-1; i++) {
				excludes += feed_data.getJSONObject(i).getString("item_global_id");
				excludes += ",";
				Log.d("excludes", excludes);
			}
			excludes += feed_data.getJSONObject(feed_data.length()-1).getString("item_global_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The footer shows a progress bar instead of the button until onPostExecute hides the bar
		// again.
		footerView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		footerView.findViewById(R.id.load_more).setVisibility(View.GONE);
		// The limit is the loaded count plus 9, e.g. 9 rows loaded gives a limit of 18. Passing
		// two strings is what makes doInBackground send "exception" and "limit".
		String[] exceptionPlusLimit = {excludes, String.valueOf(feed_data.length()+9)}; // Load 9 more articles
		
		new LoadReadingList().execute(exceptionPlusLimit);
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  if (requestCode==1 && resultCode==Activity.RESULT_OK) {
	  	Context context = this.getActivity().getApplicationContext();
        CharSequence text = "xxx people got your recommendation!";
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
	  }
	}
	
  private void removeItemFromList(String itemId) {
  	lazy.removeItem(itemId);
  }
  
  private void startPeopleActivity() {
	Intent i = new Intent(getActivity().getApplicationContext(), UsersActivity.class);
	this.startActivityForResult(i, 1);
  }
  
  private void startReadingActivity(String articleID, String title) {
	Intent i = new Intent(getActivity().getApplicationContext(), ReadingActivity.class);
	i.putExtra("articleId", articleID);
	i.putExtra("articleTitle", title);
	this.startActivityForResult(i, 1);
  }
  
  private void startReadingActivityWithOriginal(String articleID, String title, String itemUrl) {
  	// Launch article in a browser
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(itemUrl));
		startActivity(i);
	
  }
  
  /**
   * Parameter order (id, user, key) must match how SaveToPack reads params[0], [1] and [2].
   */
  public void saveToPack(String articleId, String user, String key) {
		String[] params = {articleId, user, key};
		new SaveToPack().execute(params);
	}
  
	public class LoadReadingList extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... exceptions) {
			// The flag stays raised while the request runs and is lowered in onPostExecute, so the
			// scroll listener does not fire in between.
			mScrollListener.setLoading(true);
			HttpRequest listRequest = new HttpRequest();
  			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
  			listParameters.add(new BasicNameValuePair("select", mQuery));
  			// Only LoadMore passes two strings; onCreate and refreshList pass none and get the
  			// section's default limit.
  			if (exceptions.length == 2) {
  				listParameters.add(new BasicNameValuePair("exception", exceptions[0]));
  				listParameters.add(new BasicNameValuePair("limit", exceptions[1]));
  			} else {
  				listParameters.add(new BasicNameValuePair("limit", mNumOfItems));
  			}
  			if (mQuery!=null && mQuery.equals("up")) {
  				listParameters.add(new BasicNameValuePair("user", mSharedListUser));
  				listParameters.add(new BasicNameValuePair("view", "public"));
  			}
  			// The stored credentials go with every list request.
  			listParameters.add(new BasicNameValuePair("user_id", mUserId));
  			listParameters.add(new BasicNameValuePair("key", mUserKey));

			try {
				feed_data = new JSONArray(listRequest.HttpGet("https://service.example/includes/api/list/?method=api", 
						listParameters));
			} catch (IOException e) {
      	e.printStackTrace();
      } catch (JSONException e) {
      	e.printStackTrace();
      }
			
			return null;
		}
		
	@Override
	protected void onPostExecute(Void result) {
	  super.onPostExecute(result);
	  
	  mScrollListener.setLoading(false);
	  Log.d(TAG, "result:"+result);
	  Log.d(TAG, "result:"+String.valueOf(feed_data));
	  
	  // The fragment may be detached by the time the task finishes, and a first load that failed
	  // leaves no data. In either case no views are touched.
	  if (getActivity() != null && feed_data != null) {
	  
	  	boolean isEmptyList = false;
	  	boolean resetAdapter = false;
	  	
	  	try {
	  		// The server marks an empty list with "isEmpty" in its first object. A reply without
	  		// that key, or an empty array, throws here and is treated as non-empty.
	  		if (feed_data.getJSONObject(0).getString("isEmpty").equals("true")) {
	  			isEmptyList = true;
	  		}
	  	} catch (JSONException e) {
	  	  e.printStackTrace();
	  	}
	  	
	  	// On later loads the existing adapter is refilled in place instead of being replaced.
	  	if (lazy != null) {
	  		// An empty reply shows no rows; rows that come later replace the empty message.
	  		lazy.setData(isEmptyList ? new JSONArray() : feed_data);
	  		if (!isEmptyList) {
	  			// Once rows arrive, the empty-list message added below is taken off.
	  			getListView().removeHeaderView(headerView);
	  		}
	  		
	  		if (footerView != null) {
		  		footerView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		  		
		  		if (!isEmptyList) {
		  			footerView.findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		  		}
	  			
	  			if (mQuery.equals("up") && isEmptyList) {
	  				resetAdapter = true;
	  			}
	  		}
	  		
	  	} else {
	  		if (isEmptyList) {
	  			if (footerView != null) {
						footerView.findViewById(R.id.load_more).setVisibility(View.GONE);
					}
	  		}
	  		
	  		// The first load always builds the adapter from feed_data, even an empty reply;
	  		// resetAdapter clears it afterwards where needed.
	  		lazy = new LazyAdapter(getActivity(), feed_data, "ReadingFeedFragment");
	  		setListAdapter(lazy);
	  		
	  		if (mQuery.equals("up") && isEmptyList) {
	  			resetAdapter = true;
	  		}
	  	}
	  	
	  	// Compares with the base size, e.g. "mypack" with a reply of 5 rows (5 < 9) drops the
	  	// load-more footer.
	  	if (feed_data.length() < Integer.valueOf(mNumOfItems)) { // No more items to load
					getListView().removeFooterView(footerView);
					
					// A header is added only when none exists, so repeated empty replies do not
					// stack messages; shared lists already have the user-info header and get no
					// empty message here.
					if (getListView().getHeaderViewsCount() == 0 && isEmptyList) {
					  if (mQuery.equals("mypack")) {
					  	headerView = View.inflate(getActivity(), R.layout.feed_footer, null);
					  	// The footer layout is reused as a non-selectable header that shows only
					  	// the empty-pack message; the white background replaces the grey set in
					  	// onViewCreated.
					  	getListView().addHeaderView(headerView, R.id.empty_feed_msg, false);
		  				getListView().setBackgroundColor(Color.WHITE);
		  				headerView.findViewById(R.id.load_more).setVisibility(View.GONE);
		  				headerView.findViewById(R.id.empty_feed_msg).setVisibility(View.VISIBLE);
		  				resetAdapter = true;
					  }
					  
					  if (mQuery.equals("me")) {
						  headerView = View.inflate(getActivity(), R.layout.feed_footer, null);
						  getListView().addHeaderView(headerView, R.id.empty_mypack_msg, false);
			  				getListView().setBackgroundColor(Color.WHITE);
			  				headerView.findViewById(R.id.load_more).setVisibility(View.GONE);
			  				headerView.findViewById(R.id.empty_mypack_msg).setVisibility(View.VISIBLE);
			  				resetAdapter = true;
						  }
	  			}
		
			}
	  	
	  	// The list shows no rows, only its headers; lazy stays attached, so later loads that
	  	// take the setData branch show their rows.
	  	if (resetAdapter) {
	  		lazy.setData(new JSONArray());
	  	}
	  }
	  
	}

	}
	
/**
 * Sends an item id and its thumb-up, thumb-down and trash values with the credentials; an
 * IOException yields "" and the reply is not used afterwards.
 */
private class ArchiveItem extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpRequest listRequest = new HttpRequest();
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("id", params[0]));
			listParameters.add(new BasicNameValuePair("thumbUp", params[1]));
			listParameters.add(new BasicNameValuePair("thumbDown", params[2]));
			listParameters.add(new BasicNameValuePair("trash", params[3]));
			listParameters.add(new BasicNameValuePair("user_id", mUserId));
			listParameters.add(new BasicNameValuePair("key", mUserKey));
			
			String result = "";
			try {
				result = listRequest.HttpGet("https://service.example/includes/ajax/thumb.php?method=api", listParameters);
				Log.d(TAG, ""+result);
			} catch (IOException e) {
      	e.printStackTrace();
      }
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	
	/**
	 * Returns null only when the request throws an IOException; onPostExecute uses that null to
	 * tell failure from a reply.
	 */
	public class SaveToPack extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpRequest listRequest = new HttpRequest();
			Log.d("followup -> ArticleId", params[0]);
			Log.d("followup -> User Id", params[1]);
			List<NameValuePair> listParameters = new ArrayList<NameValuePair>();
			listParameters.add(new BasicNameValuePair("user_id", params[1]));
  		// The article's global id goes out under the key "i".
  		listParameters.add(new BasicNameValuePair("i", params[0]));
  		listParameters.add(new BasicNameValuePair("key", params[2]));
  		String result = "";
			try {
				result = listRequest.HttpGet("https://service.example/includes/api/article/save.php?method=api", 
						listParameters);
				Log.d(TAG, ""+result);
			} catch (IOException e) {
      	e.printStackTrace();
      	return null;
      }
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The user may have left the screen before the answer came.
			if (getActivity() == null) {
				return;
			}
			// Nothing was saved: loading the list again brings the row back.
			if (result == null) {
				refreshList();
				return;
			}
			Context context = getActivity().getApplicationContext();
      CharSequence text = "Article saved to My Pack";
      int duration = Toast.LENGTH_SHORT;
      Toast toast = Toast.makeText(context, text, duration);
      toast.show();
		}
	}
	
	// Listener for the list view
		private class EndlessScrollListener implements AbsListView.OnScrollListener {
			
			private static final String TAG = "CacheToDBActivity.EndlessScrollListener";
			/**
			 * Starts raised so nothing fires before the first load finishes.
			 */
			private boolean loading = true;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Detect when scrolled to bottom.
				Log.d(TAG, "onScroll");
				 
				// True once the last row is on screen, e.g. 20 rows with 5 visible from row 15
				// gives 20 - 5 = 15 <= 15; the flag is then raised again until a load lowers it.
				if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
					Log.d(TAG, "Load Next Page!");
					 
					loading = true;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "onScrollStateChanged");
			}
			
			public boolean isLoading() {
				return loading;
			}

			public void setLoading(boolean loading) {
				this.loading = loading;
			}
			
		}
  
  private void archive () {
	  String[] params = {"0", "0", "1"};
	  new ArchiveItem().execute(params);
  }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.getListView().setDividerHeight(0);
		this.getListView().setDivider(null);
		this.getListView().setBackgroundColor(Color.rgb(204, 204, 204));
	    final View userInfoHeader;
	    
	    // "mypack" gets the load-more footer, "me" gets no extra views, and only the shared list
	    // ("up") gets the user-info header and the scroll listener.
	    if (!mQuery.equals("up")) { // Not shared list
	    	if (mQuery.equals("mypack")) {
	    		footerView = View.inflate(getActivity(), R.layout.feed_footer, null);
	    		// The footer's data object is the id that onListItemClick checks; it is selectable
	    		// so taps reach onListItemClick.
	    		this.getListView().addFooterView(footerView, R.id.load_more, true);
	    	}
	    	
	    	return;
	    }
	    	
	    userInfoHeader = View.inflate(getActivity(), R.layout.user_info_list_header, null);
	    this.getListView().addHeaderView(userInfoHeader, "UserInfo", false);
	    this.getListView().setOnScrollListener(mScrollListener);
	    
	    // The child fragment shows the shared list owner's details, keyed by the same user id the
	    // list request sends.
	    UserInfoFragment fragment = new UserInfoFragment();
	    Bundle args = new Bundle();
    	args.putString("user_id", mSharedListUser);
    	fragment.setArguments(args);
    	
    	getFragmentManager().beginTransaction().add(R.id.user_info_container, fragment).commit();
	    
	}
	
	


}
