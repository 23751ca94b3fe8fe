/*
 * Lets a new user register either by sending name, email and hashed password to a signup endpoint
 * or by connecting a Facebook account. The form path starts SignupAction from the button click
 * and, on a "done" reply, hands the email and hashed password to LoginActivity. The Facebook path
 * starts when the session opens: updateView fetches the Graph user, stores its profile fields and
 * the access token in fields, and UserFBLoginTask sends them. That reply gives the user_id and
 * user_key, which saveSessionData writes to preferences before MainActivity starts. Every
 * lifecycle call is forwarded to uiHelper so the Facebook session is kept in step with the
 * fragment.
 */
package com.example.readingpack_fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.readingpackcom.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SignupForm extends Fragment {

	/**
	 * Preferences file shared with the rest of the app; saveSessionData writes the server's user
	 * id, key and auth flag here.
	 */
	private SharedPreferences sp;
	private EditText viFirstName;
	private EditText viLastName;
	private EditText viEmail;
	private EditText viPassword;
	private TextView tvLogin;
	private Button viSignUp;
	private ProgressBar mSignUpBar;
	
	/** Facebook login button and related fields */
	private LoginButton mFBLoginButton;
	private UiLifecycleHelper uiHelper;
	/**
	 * Every session state change lands in this callback, which reruns updateView.
	 */
	private Session.StatusCallback callback = new SessionStatusCallback();
	/**
	 * Read permissions given to the login button; the reopen in onCreate builds its own list with
	 * the same two entries.
	 */
	private final List<String> mPermissions = Arrays.asList("basic_info", "email");
	private static final String TAG = "SignupForm";
	private static final String FB_AUTH_URL = "https://api.example/includes/api/auth/fb_auth.php?method=api&appId=facebook";
	private View mLoginFormView;
	private View mLoginStatus;
	
	/** FACEBOOK retrieved information */
	private String mUserFBId;
	private String mUserEmail;
	private String mFirstName;
	private String mLastName;
	private String mAccessToken;
	
	/** readingpack retrieved information */
	private String mIsAuth;
	private String mUserId;
	private String mUserKey;
	/**
	 * Set in SignupAction's background step and reused in its onPostExecute, so LoginActivity
	 * receives the hash rather than the typed password. If hashing throws, the field keeps what it
	 * held before, which is null on the first attempt.
	 */
	private String mHashedPass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = getActivity().getApplicationContext().getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
		
		// The helper gets the same callback, so session changes it forwards also reach updateView.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		
		uiHelper.onCreate(savedInstanceState);
		
		Session session = Session.getActiveSession();
        // A session is only set up when none is active: it is restored from saved state if
        // possible, otherwise created fresh. In the CREATED_TOKEN_LOADED state a cached token is
        // present, so the session is opened for reading with the same permissions and callback.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(), null, callback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("basic_info", "email"))
                    .setCallback(callback));
            }
        }
		// Runs even when the session is not yet open; updateView then does nothing, and the status
		// callback calls it again after the session opens.
		updateView();
	}
	
	private void updateView() {
		Log.d(TAG, "updateView on signup");
	    final Session session = Session.getActiveSession();
		Log.d(TAG, "" + session.getState().toString());

	    // Only an open session starts the asynchronous "me" request. Its callback fills the
	    // Facebook fields, shows the welcome toast and starts UserFBLoginTask.
	    if (session.isOpened()) {
	        // If the session is open, make an API call to get user data
	        // and define a new callback to handle the response
	        Request request = Request.newMeRequest(session,
	                new Request.GraphUserCallback() {
			                @Override           
							public void onCompleted(GraphUser user, Response response) {
	                        	Log.d(TAG, "" + user.getId());
	                        	mUserFBId = user.getId();
	                        	Log.d(TAG, "" + user.asMap().get("email"));
	                        	// The email key can be absent from the map. In that case
	                        	// mUserEmail keeps its previous value, and UserFBLoginTask sends
	                        	// "0" if it is still null.
	                        	if (user.asMap().get("email") != null) {
	                        		mUserEmail = user.asMap().get("email").toString();
	                        	}
	                        	mFirstName = user.getFirstName();
	                        	mLastName = user.getLastName();
	                        	// The token comes from the session captured as final, and reaches
	                        	// the server as the "access" parameter.
	                        	mAccessToken = session.getAccessToken();
	                        	showToast();
	                        	new UserFBLoginTask().execute();
	                }
	            });
	        request.executeAsync();
	    }
	}
	
	/*
	 *  OnCreateView function
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_signup_form,
				container, false);
		
		tvLogin = (TextView) rootView.findViewById(R.id.have_account);
		tvLogin.setOnClickListener(new onTextClick());
		
		mLoginFormView = rootView.findViewById(R.id.sign_up_form);
		mLoginStatus = rootView.findViewById(R.id.login_status);
		
		/** FACEBOOK BUTTON */
		mFBLoginButton = (LoginButton) rootView.findViewById(R.id.fbSignUpButton);
		// Tying the button to this fragment makes the login result come back through this
		// fragment's onActivityResult, which hands it to uiHelper.
		mFBLoginButton.setFragment(this);
		mFBLoginButton.setReadPermissions(mPermissions);
		
		mSignUpBar = (ProgressBar) rootView.findViewById(R.id.signup_bar);
		viFirstName = (EditText) rootView.findViewById(R.id.first_name);
		viLastName = (EditText) rootView.findViewById(R.id.last_name);
		viEmail = (EditText) rootView.findViewById(R.id.email);
		viPassword = (EditText) rootView.findViewById(R.id.password);
		viSignUp = (Button) rootView.findViewById(R.id.sign_in_button);
		viSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked SignUp!");
				
				// The button stays hidden while the progress bar shows, so a second SignupAction
				// cannot start; onPostExecute shows the button again.
				viSignUp.setVisibility(View.INVISIBLE);
				mSignUpBar.setVisibility(View.VISIBLE);
				new SignupAction().execute();
			}
		});

		return rootView;
	}

	public static SignupForm newInstance() {
		SignupForm signUpForm = new SignupForm();
		return signUpForm;
	}
	
	public void showToast() {
		Toast toast = Toast.makeText(getActivity(), "Welcome. Connecting...", Toast.LENGTH_LONG);
		toast.show();
	}
	
	public void doLogin(String useremail, String userpassword) {

		// LoginActivity gets the email, the hashed password and the flag "signup". Finishing this
		// activity keeps Back from returning to the form.
		Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
		i.putExtra("email", useremail);
		i.putExtra("password", userpassword);
		i.putExtra("flag", "signup");
		startActivity(i);
		getActivity().finish();
	}
	
	protected void startFeedActivity() {
		Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
		startActivity(i);
		getActivity().finish();
	}
	
	/**
	 * Only the have_account view is handled: it opens LoginActivity with no extras and finishes
	 * the current activity.
	 */
	private class onTextClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.have_account) {
				Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		}
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	Log.d(TAG, "Status callback" + exception);
            updateView();          
        }
    }
	
	/**
	 * The three values come from UserFBLoginTask's reply. commit writes them synchronously, so
	 * they are stored before startFeedActivity runs.
	 */
	private void saveSessionData() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", mUserId);
		editor.putString("auth", mIsAuth);
		editor.putString("user_key", mUserKey);
		
		Log.d(TAG, "" + mUserId);
		Log.d(TAG, "" + mIsAuth);
		
		editor.commit();
	}
	
	/**
	 * Only logs. onResume calls it when the current session is either open or closed.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");            
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }
	
	@Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d(TAG, "onActivityResylt called!");
    	// uiHelper must receive the result so the Facebook session can complete its login and
    	// report through callback.
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    	Log.d(TAG, "" + requestCode);
		Log.d(TAG, "" + resultCode);
		Log.d(TAG, "" + data);
    }
    
    
    /**
     * Reads the form fields, hashes the password through SHA1hashing and posts the fields together
     * with sent_form=1. It returns the raw reply text, or an empty string when the post throws.
     */
    public class SignupAction extends AsyncTask<String, Void, String> {
    	
    	@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "Building http request");
			HttpRequest httpRequest = new HttpRequest();
			
			try {
        		mHashedPass = SHA1hashing.SHA1(viPassword.getText().toString());
        	} catch (NoSuchAlgorithmException e1) {
        		e1.printStackTrace();
        	} catch (UnsupportedEncodingException e1) {
        		e1.printStackTrace();
        	}
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("user_email", viEmail.getText().toString()));
			parameters.add(new BasicNameValuePair("user_firstName", viFirstName.getText().toString()));
			parameters.add(new BasicNameValuePair("user_lastName", viLastName.getText().toString()));
			parameters.add(new BasicNameValuePair("user_password", mHashedPass));
			parameters.add(new BasicNameValuePair("sent_form", "1"));

			String strjson = "";
			
			try {
				strjson = httpRequest.makeHttpPost(new URL("https://api.example/includes/api/signup/?method=api"), parameters);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strjson;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mSignUpBar.setVisibility(View.GONE);
			viSignUp.setVisibility(View.VISIBLE);
			Log.d(TAG, "" + result);
			try {
				// An empty or non-JSON reply, an empty array or a first object without "signup"
				// all throw JSONException. So every outcome other than signup equal to "done" ends
				// at the toast. Example: [{"signup":"done"}] calls doLogin and returns before the
				// toast.
				JSONArray jsonArr = new JSONArray(result);
				if (jsonArr.getJSONObject(0).getString("signup").equals("done")) {
					doLogin(viEmail.getText().toString(), mHashedPass);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Refused, or no answer: the user is told and can send the form again.
			Toast.makeText(getActivity(), "Could not sign up. Please check your details and try again", Toast.LENGTH_LONG).show();
		}
    	
    }
    
    /**
     * Sends the Facebook id, email, names and access token to FB_AUTH_URL as a GET. It returns the
     * reply text, or an empty string when the request throws.
     */
    public class UserFBLoginTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			Log.d("ID", mUserFBId);
			if (mUserEmail != null) {
				Log.d("email", mUserEmail);
			}
			else {
				// A missing email is sent as "0".
				mUserEmail = "0";
			}
			Log.d("firstname", mFirstName);
			Log.d("lastname", mLastName);
			
			
			HttpRequest httpRequest = new HttpRequest();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("user_id", mUserFBId));
			parameters.add(new BasicNameValuePair("user_email", mUserEmail));
			parameters.add(new BasicNameValuePair("user_firstName", mFirstName));
			parameters.add(new BasicNameValuePair("user_lastName", mLastName));
			parameters.add(new BasicNameValuePair("access", mAccessToken));
			
			String strjson = "";
			
			try {
				Log.d(TAG, "SENDING HTTP REQUEST");
				strjson = httpRequest.HttpGet(FB_AUTH_URL, parameters);
				Log.d(TAG, "" + strjson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strjson;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try {
				// The constructor never returns null, so the branch always runs. Any parse
				// failure, empty array or missing key goes to the catch and shows the toast.
				// Example: [{"user_id":"42","user_key":"k"}] stores 42 and k with auth "true",
				// then opens MainActivity.
				JSONArray jsonArr = new JSONArray(result);
				Log.d(TAG, "DOING LOGIN 1");
				if (jsonArr != null) {
					jsonArr.getJSONObject(0);
					Log.d(TAG, "DOING LOGIN 2");
					mIsAuth = "true";
					mUserId = jsonArr.getJSONObject(0).getString("user_id");
					mUserKey = jsonArr.getJSONObject(0).getString("user_key");
					saveSessionData();
					startFeedActivity();
					
				}
			} catch (Exception e) {
				
				e.printStackTrace();
				Toast.makeText(getActivity(), "Could not sign in with Facebook", Toast.LENGTH_LONG).show();
			}

		}
    	
    }
}
