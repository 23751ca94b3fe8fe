/*
 * Receives plain text shared from another app, sends it to the save API with the stored user id
 * and key, shows whether it was saved, then closes. Without the "auth" preference set to something
 * other than "false" it closes at once and sends nothing. Sends with other actions or types do no
 * work and leave the activity open.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SaveActivity extends Activity {
	private SharedPreferences sp;
	private String mUserId;
	private String mKey;
	
	private final String TAG = "SaveActivity";
	
	/**
	 * The exact reply string that means the article was saved.
	 */
	private final String RESULT_SAVED = "4";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.save_activity_layout);
		
		// Same preferences file the main app writes its login into.
		sp = this.getApplicationContext().
                getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
		
		mUserId = sp.getString("user_id", "0"); // Get user id
		mKey = sp.getString("user_key", "0"); // Get security key
		
		// If user is not logged in
		if (sp.getString("auth", "false").equals("false")) {
			// Show a message and finish the activity
			Toast.makeText(this.getApplicationContext(), "Please login using the app first", Toast.LENGTH_LONG).show();
			
			// finish() does not return from onCreate, so return here: nothing is sent.
			finish();
			return;
		}
		
		Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();

    // Only ACTION_SEND with type "text/plain" starts a save.
    if (Intent.ACTION_SEND.equals(action) && type != null) {
        if ("text/plain".equals(type)) {
            handleSendText(intent); // Handle text being sent
        }
    }
	}
	
	void handleSendText(Intent intent) {
	  String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	  
	  if (sharedText != null) {
		  try {
				// The whole shared text, not just a URL inside it, is encoded and sent as "url";
				// UTF-8 is always supported, so the catch is not reached in practice.
				sharedText = URLEncoder.encode(sharedText, "UTF-8");
		  	new SaveArticle().execute(sharedText);
		  } catch (UnsupportedEncodingException e) {
		  	e.printStackTrace();
		  }
	  }
	}

	public class SaveArticle extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpRequest request = new HttpRequest();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("url", params[0]));
			parameters.add(new BasicNameValuePair("action", "save"));
			parameters.add(new BasicNameValuePair("key", mKey));
			parameters.add(new BasicNameValuePair("user_id", mUserId));
			
			// On IOException the empty string is returned, which onPostExecute reports as not
			// saved.
			String result = "";
			try {
				result = request.HttpGet("https://service.example/save/?method=api", parameters);
      } catch (IOException e) {
	      e.printStackTrace();
      }
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e(TAG, result);
			// Only an exact RESULT_SAVED reply means saved. Any other reply, including "" after a
			// failed request, tells the user it was not.
			if (result.equals(RESULT_SAVED)) {
				Context context = getApplicationContext();
	      CharSequence text = "Saved to My Pack";
	      int duration = Toast.LENGTH_SHORT;
	      Toast toast = Toast.makeText(context, text, duration);
	      toast.show();
			} else {
				Toast.makeText(getApplicationContext(), "Could not save to My Pack", Toast.LENGTH_SHORT).show();
			}
			// The activity closes after either message, so it never stays on screen once the
			// server has answered.
			finish();
		}

	}

}
