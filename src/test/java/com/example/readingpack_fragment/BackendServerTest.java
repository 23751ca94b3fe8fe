/*
 * Calls the test backend directly through HttpRequest, as the app does. It checks which rows the
 * lists return, that a wrong key is refused, and that a follow shows from both users' side.
 */
package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

/** The backend replacement's rules, called as the app calls them. */
public class BackendServerTest extends AppTestBase {

	/**
	 * A second seeded user's id and key.
	 */
	private static final String CY = "3", CYS_KEY = "5c27e9f0";

	/** The global ids of a list's rows, or the user ids of a people list's. */
	private static String ids(String answer) throws Exception {
		JSONArray rows = new JSONArray(answer);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			// Rows without item_global_id fall back to user_id, and an empty array gives the empty
			// string.
			ids.append(' ').append(rows.getJSONObject(i).optString("item_global_id", rows.getJSONObject(i).optString("user_id")));
		}
		return ids.toString().trim();
	}

	private static String profileField(String viewer, String key, String other, String field) throws Exception {
		return new JSONArray(get(Constants.URL_USER_INFO, "user_id", viewer, "key", key, "i", other)).getJSONObject(0)
				.getString(field);
	}

	@Test
	public void listsSelectByStateUpToTheLimit() throws Exception {
		// A limit of 3 returns the first three rows of ADA's pack.
		assertEquals("501 502 503", ids(adasList("select", "mypack", "limit", "3")));
		// load more: the whole list from the top up to the limit, the rows already shown included
		assertEquals("501 502 503 504 505 506 507 508 509 510 511",
				ids(adasList("select", "mypack", "limit", "18", "exception", "501,502,503,504,505,506,507,508,509")));
		assertEquals("512", ids(adasList("select", "me", "limit", "500")));
		assertEquals("501 502", ids(adasList("select", "up", "user", "2", "view", "public", "limit", "500")));
		// When there is nothing to return, the answer is a one-row marker object, not an empty
		// array.
		assertEquals("[{\"isEmpty\":\"true\"}]", adasList("select", "up", "user", ADA, "view", "public"));
	}

	@Test
	public void aWrongKeyIsRefusedAndChangesNothing() throws Exception {
		assertEquals("[{\"error\":\"wrong user or key\"}]", get(Constants.URL_SAVE_TO_PACK, "user_id", ADA, "key", CYS_KEY, "i", "501"));
		// ADA's own list is the same as before, so the refused save changed nothing.
		assertEquals("512", ids(adasList("select", "me")));
	}

	@Test
	public void followingIsSeenFromBothSides() throws Exception {
		get(Constants.URL_FOLLOW, "user_id", ADA, "key", ADAS_KEY, "i", CY, "action", "add");
		assertEquals("true", profileField(ADA, ADAS_KEY, CY, "user_is_followed_by_me"));
		assertEquals("true", profileField(CY, CYS_KEY, ADA, "user_is_follow_me"));
		// After the follow, CY's only follower is ADA.
		assertEquals("1", ids(get(Constants.URL_USER_LIST, "user_id", CY, "key", CYS_KEY, "select", "followers")));
		// With i set, the list is the following of user i, ADA, as seen by CY.
		assertEquals("2 3 4", ids(get(Constants.URL_USER_LIST, "user_id", CY, "key", CYS_KEY, "select", "following", "i", ADA)));

		get(Constants.URL_FOLLOW, "user_id", ADA, "key", ADAS_KEY, "i", CY, "action", "remove");
		assertEquals("false", profileField(CY, CYS_KEY, ADA, "user_is_follow_me"));
		// After the removal, CY has no followers left.
		assertEquals("", ids(get(Constants.URL_USER_LIST, "user_id", CY, "key", CYS_KEY, "select", "followers")));
	}
}
