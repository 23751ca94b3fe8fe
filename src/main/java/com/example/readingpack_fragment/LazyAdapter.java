/*
 * Binds a JSONArray of feed articles to list rows, inflating one reading_list_item per position
 * and filling in the title, image, reading time and up to three avatars of linked users. Each row
 * carries the article's ids, url, title and saved state as view tags. The save and remove buttons
 * read these tags from their parent and start SaveToPack or ArchiveItem. Those tasks call the
 * server off the main thread with the user id and key from the "ReadingPack" preferences. In
 * onPostExecute they either drop the item through removeItem or, after an IOException, redraw the
 * rows. setData and removeItem replace the shared data array rather than edit it.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapter extends BaseAdapter{

	/**
	 * Caps the avatars shown per row; with 5 linked users, 3 images show and the extra text reads
	 * "and 2 more ".
	 */
	private static final int MAX_USER_IMAGES_PER_ITEM = 3;
	/**
	 * Only this exact string in item_is_saved_for_later marks an article as already saved.
	 */
	private static final String SAVED_FOR_LATER = "1";
	protected static String TAG = "LazyAdapter";

	protected Activity activity;
	protected JSONArray data;
	private SharedPreferences sp = null;
	
	/**
	 * Static, so each new adapter replaces the inflater for every instance with one from its own
	 * activity.
	 */
	protected static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 

	//constructor - used get data from the parent activity passed to by the constructor 
	//("this" keyword from parent activity) & init the LayoutInflater
	public LazyAdapter(Activity a, JSONArray d, String callcode) {
		activity = a;
		Log.d(TAG, callcode+activity.toString());
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//load and init image loader
		imageLoader=new ImageLoader(activity.getApplicationContext());
		sp = activity.getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// data must be non-null here; the row count is simply the array length.
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the JSON object, so callers must look the article up in data
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so each row starts
		// from the layout defaults and avatars added to one row never appear in another.
		View vi = inflater.inflate(R.layout.reading_list_item, null);
		
		RelativeLayout rl = (RelativeLayout)vi.findViewById(R.id.feed_item_rel_layout);
		ImageView image=(ImageView)vi.findViewById(R.id.image);

		try {
			
			JSONObject jObject = data.getJSONObject(position);
			// A missing key makes getString throw; the catch below then logs it and the row is
			// returned only partly filled.
			if(jObject.getString("id") != null)
			{
				String imageid = getImageURL(jObject.getString(Constants.FEED_JSON_ITEM_IMAGE));
				//set the selected image of the listItem
				imageLoader.DisplayImage(imageid,image);
				//set the name of listItem
				TextView tv = (TextView)vi.findViewById(R.id.item_title);

				tv.setText(jObject.getString(Constants.FEED_JSON_ARTICE_TITLE));
				// The click handlers only receive the button, so they reach these tags through its
				// direct parent; save_image and remove_image must therefore stay direct children
				// of the row root.
				vi.setTag(R.id.article_id, jObject.getString("id"));
				vi.setTag(R.id.article_global_id, jObject.getString("item_global_id"));
				vi.findViewById(R.id.save_progress).setVisibility(View.INVISIBLE);
				vi.findViewById(R.id.save_image).setVisibility(View.VISIBLE);
				ImageView imSaveToPack = (ImageView)vi.findViewById(R.id.save_image);
            	imSaveToPack.setOnClickListener(saveHandler);

            	ImageView imRemove = (ImageView)vi.findViewById(R.id.remove_image);
            	imRemove.setOnClickListener(removeHandler);
            	vi.setTag(R.id.article_url, jObject.get("item_url"));
            	vi.setTag(R.id.article_title, jObject.get("item_title"));
            	String is_saved = jObject.getString("item_is_saved_for_later");
            	
            	// For a saved article the save button stays hidden and the row is tagged "saved".
            	if(is_saved.equals(SAVED_FOR_LATER))
            	{
            		// Hide button.
            		vi.findViewById(R.id.save_image).setVisibility(View.INVISIBLE);
            		
            		vi.setTag(R.id.is_saved, "saved");
            	}
                
                TextView recommendations = (TextView) vi.findViewById(R.id.recommendations);
            	
				JSONArray linkedUsers = new JSONArray();
				
				// An empty string means no linked users; any other value must be a JSON array or
				// getJSONArray throws.
				if(!jObject.getString("item_linked_users").equals(""))
				{
					linkedUsers = jObject.getJSONArray("item_linked_users");
					
					int lastImageId = 0;
					if(linkedUsers.length() > 0)
					{
						ImageView lastIV = (ImageView) vi.findViewById(R.id.user_image_1);
						imageLoader.DisplayRoundedImage(linkedUsers.getJSONObject(0).getString("user_image"),lastIV);
						lastIV.setVisibility(View.VISIBLE);
						lastImageId = lastIV.getId();
						
	                    // The first avatar reuses user_image_1 from the layout and the rest are
	                    // created here, each placed right of the previous one. Example: 4 users
	                    // run i = 1 and 2, giving 3 avatars.
	                    for(int i=1; i<linkedUsers.length() && i<MAX_USER_IMAGES_PER_ITEM; i++)
	                    {
	                        ImageView newIV = new ImageView(activity);
	                        newIV.setPadding(0, 0, 0, 10);
	                        // RelativeLayout anchors need view ids, so ids 1 and 2 let the next
	                        // avatar and the reading-time label sit RIGHT_OF them.
	                        newIV.setId(i);
	                        // Copies the first avatar's width and height so every avatar has the
	                        // same size.
	                        RelativeLayout.LayoutParams lprams = new RelativeLayout.LayoutParams(lastIV.getLayoutParams());
	                        lprams.addRule(RelativeLayout.RIGHT_OF, lastImageId);
	                        lprams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                        lprams.setMargins(5, 1, 5, 1);
	                        //set the layoutparam of the new image.
	                        newIV.setLayoutParams(lprams);
	  
	                        imageLoader.DisplayRoundedImage(linkedUsers.getJSONObject(i).getString("user_image"), newIV);
	                        
	                        rl.addView(newIV);
	                        lastImageId = newIV.getId();
	                    }
	                    
					}

            		// These params belong to the reading-time label and are changed in place by
            		// both branches below.
            		RelativeLayout.LayoutParams paramsQ = (RelativeLayout.LayoutParams)vi.findViewById(R.id.reading_length).getLayoutParams();

	                // Example: 5 users leave lastImageId at 2, so the text "and 2 more " is
	                // anchored right of the third avatar.
	                if(linkedUsers.length() > MAX_USER_IMAGES_PER_ITEM)
	                {
		                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		                           RelativeLayout.LayoutParams.WRAP_CONTENT,
		                           RelativeLayout.LayoutParams.WRAP_CONTENT);
		           
		                params.addRule(RelativeLayout.RIGHT_OF, lastImageId);
		                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                recommendations.setLayoutParams(params);    
		                recommendations.setText("and " + String.valueOf(linkedUsers.length() - MAX_USER_IMAGES_PER_ITEM) + " more ");
		            	recommendations.setVisibility(View.VISIBLE);
		            	paramsQ.setMargins(0, 0, 0, 0);
	                }
	                else
		            {
                        // With at most three users, the reading time follows the last avatar
                        // directly.
                        paramsQ.addRule(RelativeLayout.RIGHT_OF, lastImageId);
                        paramsQ.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsQ.setMargins(0, 0, 0, 0);
		            }
					
				}
				else
				{
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vi.findViewById(R.id.reading_length).getLayoutParams();
                    // An anchor of 0 clears the RIGHT_OF rule, so with no linked users the label
                    // is placed by a 40 pixel left margin instead.
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins(40, 0, 0, 0);

				}
				
				TextView reading = (TextView)vi.findViewById(R.id.reading_length);
				reading.setText(" • " + jObject.getString("item_reading_time"));
			}

		} catch (JSONException e) {
			Log.d(TAG, "Exception in:"+position);
			e.printStackTrace();
		}

		
		return vi;
	}

	View.OnClickListener saveHandler = new View.OnClickListener() {
        public void onClick(View v) {
			// The button hides and the spinner shows at once; the row goes away only when the server
			// has answered.
			v.setVisibility(View.INVISIBLE);
			// The parent is the row root holding the spinner and the tags set in getView.
			View parent = (View) v.getParent();
			parent.findViewById(R.id.save_progress).setVisibility(View.VISIBLE);
        	saveToPack(parent.getTag(R.id.article_global_id).toString());
        }
    };
    View.OnClickListener removeHandler = new View.OnClickListener() {
        public void onClick(View v) {
			v.setVisibility(View.INVISIBLE);
			View parent = (View) v.getParent();
			parent.findViewById(R.id.trash_progress).setVisibility(View.VISIBLE);
        	// The local id goes to the server and the global id is used afterwards to remove the
        	// row from data.
        	removeArticle(parent.getTag(R.id.article_id).toString(), parent.getTag(R.id.article_global_id).toString());
        }
    };

	public void setData(JSONArray json)
	{
		// Replaces the array reference and redraws; the adapter keeps using the caller's array.
		data = json;
		notifyDataSetChanged();
	}
	
	public void removeItem(String globalId)
	{
		// Builds a new array without the matching entries, so data is swapped only once the whole
		// copy succeeds.
		JSONArray newData = new JSONArray();
		JSONObject jObjectData;
		 
		int len = data.length();
		try {
			if (data != null) { 
			   for (int i=0;i<len;i++){ 
			    
				jObjectData = data.getJSONObject(i);
				// Every entry with this global id is dropped, duplicates included; a malformed
				// entry throws, and data is then left as it was.
				if(!jObjectData.getString("item_global_id").equals(globalId))
				{
					newData.put(jObjectData);
				}

			   }
			} 
			data = newData;
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} 

	}
	
	private String getImageURL(String imageName) {
		// An empty name becomes null before it reaches the image loader; any other string passes
		// through unchanged.
		if(imageName.equals("")) {  
			return null;
		}
		else
		{
			return imageName;
		}
	}
	
	
	private void removeArticle(String articleId, String globalArticleId) {
		ArchiveItem favoriteTask = new ArchiveItem();
		// The order must match ArchiveItem's indexes: 0 local article id, 1 user id, 2 key, 3
		// global id.
		String[] params = {articleId, sp.getString(Constants.USER_ID,"0"), sp.getString(Constants.KEY,"0"), globalArticleId};
		favoriteTask.execute(params);
	}
	
	public void saveToPack(String articleId) {
		SaveToPack saveToPackTask = new SaveToPack();
		// saveHandler passes the global id here, which SaveToPack sends as "i" and later hands
		// back to removeItem.
		String[] params = {articleId, sp.getString(Constants.USER_ID,"0"), sp.getString(Constants.KEY,"0")};
		saveToPackTask.execute(params);
	}
	
	//sends the article to the trash on the server, then drops it from the list
	private class ArchiveItem extends AsyncTask<String, Void, String>
	{
        
		
			@Override
            protected String doInBackground(String... params) {
				    // Each task run builds its own HttpRequest.
				    HttpRequest h = new HttpRequest();
	
	            	List<NameValuePair> list = new ArrayList<NameValuePair>();
		        	// A trash request is sent with both thumbs at 0 and trash at 1, keyed by the
		        	// local article id.
		        	list.add(new BasicNameValuePair("id", params[0]));
		        	list.add(new BasicNameValuePair("thumbUp", "0"));
		        	list.add(new BasicNameValuePair("thumbDown", "0"));
		        	list.add(new BasicNameValuePair("trash", "1"));
		        	list.add(new BasicNameValuePair("user_id", params[1]));
		        	list.add(new BasicNameValuePair("key", params[2]));
	                try {
						// The reply is only logged; any call that ends without an IOException
						// counts as success.
						String s = h.HttpGet("https://articles-app.example/includes/ajax/thumb.php?method=api",list);
						Log.d(TAG, s+"");
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

	            // Returns the global id once the server has answered, so the row is removed.
	            return params[3];
            }

            @Override
	        protected void onPostExecute(String result) {
        		// onPostExecute runs on the main thread, where the adapter's data can be changed
        		// and the list notified.
        		super.onPostExecute(result);
        		
				// Nothing was trashed: the rows are drawn again, with their buttons.
				if (result == null) {
					notifyDataSetChanged();
					return;
				}
				removeItem(result);
        		
        }
	
	}

	
	/**
	 * Saves one article for the user; execute needs the parameters ordered as article id, user id,
	 * key.
	 */
	public class SaveToPack extends AsyncTask<String, Void, String>{


		@Override
		protected String doInBackground(String... params) {

			HttpRequest h = new HttpRequest();
			
			Log.d("followup -> ArticleId", params[0]);
			Log.d("followup -> User Id", params[1]);
			
			
        	List<NameValuePair> list = new ArrayList<NameValuePair>();
        	list.add(new BasicNameValuePair("user_id", params[1]));
           	// The article id is sent under the parameter name "i".
           	list.add(new BasicNameValuePair("i", params[0]));
           	list.add(new BasicNameValuePair("key", params[2]));

           	String s;
			try {
				s = h.HttpGet("https://articles-app.example/includes/api/article/save.php?method=api", list);
				Log.d(TAG, s+"");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// Returning the id tells onPostExecute the save went through.
			return params[0];
		}
		
		@Override
        protected void onPostExecute(String result) {
			
			// Nothing was saved: the rows are drawn again, with their save buttons.
			if (result == null) {
				notifyDataSetChanged();
				return;
			}
			// Saved articles leave this list, and the toast shows once the server has answered.
			removeItem(result);

			// Uses the application context so the toast does not depend on the activity still
			// being shown.
			Context context = activity.getApplicationContext();
			CharSequence text = "Article saved to My Pack";
			int duration = Toast.LENGTH_SHORT;
			
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

		}		
	}
}
