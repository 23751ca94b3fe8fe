/*
 * Logs a user in by sending the e-mail and a SHA-1 hashed password to the user-info endpoint on an
 * AsyncTask. It then stores the returned user fields in the ReadingPack preferences and hands over
 * to MainActivity. A login starts either from the button, where the typed password is hashed here,
 * or at creation from the intent extras, where the password is passed on as given.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with e-mail and password. Started by SignupForm with extras email, password (already
 * hashed) and flag "signup", it logs in at once.
 */
public class LoginActivity extends Activity {

	private SharedPreferences sp;
	private EditText viEmail;
	private EditText viPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// MainActivity reads this same preference file to decide whether a user is logged in.
		sp = getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);

		viEmail = (EditText) findViewById(R.id.email);
		viPassword = (EditText) findViewById(R.id.password);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new UserLoginTask().execute(viEmail.getText().toString(),
							SHA1hashing.SHA1(viPassword.getText().toString()));
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

		Intent intent = getIntent();
		// Any other flag, or none at all, leaves the screen waiting for the button.
		if ("signup".equals(intent.getStringExtra("flag"))) {
			new UserLoginTask().execute(intent.getStringExtra("email"), intent.getStringExtra("password"));
		}
	}

	public class UserLoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("email", params[0]));
			parameters.add(new BasicNameValuePair("password", params[1]));

			// A failed request returns the empty string, which onPostExecute cannot parse and
			// reports as a failed login.
			String result = "";
			try {
				result = new HttpRequest().HttpGet(Constants.URL_USER_INFO, parameters);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Any JSONException ends in the login_failed toast with nothing stored. That
				// covers an empty or non-array answer, and a first row that lacks one of these
				// fields, such as an error row.
				JSONObject user = new JSONArray(result).getJSONObject(0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(Constants.USER_ID, user.getString("user_id"));
				editor.putString(Constants.KEY, user.getString("user_key"));
				editor.putString(Constants.USER_EMAIL, user.getString("user_email"));
				editor.putString(Constants.USER_FIRST_NAME, user.getString("user_first_name"));
				editor.putString(Constants.USER_LAST_NAME, user.getString("user_last_name"));
				editor.putString(Constants.USER_FOLLOWERS, user.getString("user_followers"));
				editor.putString(Constants.IS_AUTH, "true");
				// commit() writes synchronously, so the MainActivity started next already sees
				// IS_AUTH as true.
				editor.commit();

				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				// Finishing takes the login screen off the back stack.
				finish();
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
