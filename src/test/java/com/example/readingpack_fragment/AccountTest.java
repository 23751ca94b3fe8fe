/*
 * Drives sign-up, e-mail login and Facebook sign-in through the real screens against the test
 * backend. It checks the activities started, the stored session and the toasts. Each flow clicks a
 * button, settles the background work, then follows the started activity with next().
 */
package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.app.readingpackcom.R;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("ReadingPack", Context.MODE_PRIVATE);
	}

	private MainActivity signUp(String email) {
		// An empty intent and no stored session make MainActivity show the sign-up form.
		MainActivity main = start(MainActivity.class, new Intent());
		type(main, R.id.first_name, "Nia");
		type(main, R.id.last_name, "Moss");
		type(main, R.id.email, email);
		type(main, R.id.password, "nia-pass");
		// The sign-up form's submit button shares its id with the login button.
		main.findViewById(R.id.sign_in_button).performClick();
		settle();
		return main;
	}

	private static void assertShowsFeed(MainActivity main) {
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ReadingFeedListFragment);
	}

	@Test
	public void signUpLogsTheNewUserInAndShowsTheFeed() throws Exception {
		// A new address, so the backend accepts the sign-up.
		MainActivity main = signUp("nia@example.com");
		LoginActivity login = next(main, LoginActivity.class);
		// The password reaches LoginActivity already hashed, which is why that path does not hash
		// it again.
		assertEquals(SHA1hashing.SHA1("nia-pass"), login.getIntent().getStringExtra("password"));
		assertEquals("true", prefs(login).getString("auth", null));
		assertEquals("nia@example.com", prefs(login).getString("user_email", null));
		MainActivity feed = next(login, MainActivity.class);
		assertShowsFeed(feed);
		// a new user's feed is empty
		assertEquals(View.VISIBLE, feed.findViewById(R.id.empty_feed_msg).getVisibility());
	}

	@Test
	public void signUpWithATakenEmailStaysOnTheForm() {
		// This address belongs to a user the backend already has.
		MainActivity main = signUp("ada@example.com");
		assertNull(shadowOf(main).getNextStartedActivity());
		// Nothing was stored, so the auth key reads as absent rather than as "false".
		assertNull(prefs(main).getString("auth", null));
		// the user is told, and the form can be sent again
		assertEquals("Could not sign up. Please check your details and try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
	}

	@Test
	public void logInStoresTheUserAndShowsTheFeed() {
		MainActivity main = start(MainActivity.class, new Intent());
		// The have_account link opens LoginActivity without logging anyone in.
		main.findViewById(R.id.have_account).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.email, "ada@example.com");
		type(login, R.id.password, "ada-pass");
		login.findViewById(R.id.sign_in_button).performClick();
		settle();
		SharedPreferences sp = prefs(login);
		// These values belong to the seeded user and match ADA and ADAS_KEY in AppTestBase.
		assertEquals("1", sp.getString(Constants.USER_ID, null));
		assertEquals("3f9a2c71", sp.getString(Constants.KEY, null));
		assertEquals("Ada", sp.getString(Constants.USER_FIRST_NAME, null));
		assertEquals("Lovelace", sp.getString(Constants.USER_LAST_NAME, null));
		assertEquals("2", sp.getString(Constants.USER_FOLLOWERS, null));
		assertEquals("true", sp.getString(Constants.IS_AUTH, null));
		assertShowsFeed(next(login, MainActivity.class));
	}

	@Test
	public void aWrongPasswordTellsTheUserAndStoresNothing() {
		// Started with no flag extra, so nothing happens until the button is clicked.
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.email, "ada@example.com");
		type(login, R.id.password, "not-it");
		login.findViewById(R.id.sign_in_button).performClick();
		settle();
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		// A failed login leaves the preferences untouched, so user_id is still absent.
		assertNull(prefs(login).getString(Constants.USER_ID, null));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookSignInSendsTheUserToTheBackendAndShowsTheFeed() {
		// The stubbed session hands this user to the sign-in. The backend must then answer with a
		// real key rather than "0".
		Session.setUserForSignIn(new GraphUser("fb-77", "Fay", "Bell", "fay@example.com"));
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.fbSignUpButton).performClick();
		settle();
		assertEquals("true", prefs(main).getString("auth", null));
		String key = prefs(main).getString("user_key", null);
		assertTrue(key != null && !key.equals("0"));
		assertShowsFeed(next(main, MainActivity.class));
	}

	@Test
	public void facebookSignInWithoutAUserOpensNothing() {
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.fbSignUpButton).performClick();
		settle();
		// With no stubbed user, the session ends closed and no activity is started.
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
