/*
 * Gathers the app's shared string constants. These are preference keys for the signed-in user,
 * server endpoint addresses that each carry a method=api query, and JSON field names of feed
 * items. LazyAdapter reads USER_ID and KEY from its "ReadingPack" preferences and uses the feed
 * item keys for image and title. Everything is static final and the class is final, so callers use
 * the values by name without creating an instance.
 */
package com.example.readingpack_fragment;

public final class Constants {

	// ========================================================
	// Server URLs
	// ========================================================

	public static final String IS_AUTH="auth";
	/**
	 * Preference key for the user's API key, which LazyAdapter sends to the server as the "key"
	 * parameter.
	 */
	public static final String KEY = "user_key";
	/**
	 * Preference key for the user id, sent by LazyAdapter as "user_id"; when either key is unset,
	 * LazyAdapter sends "0" instead.
	 */
	public static final String USER_ID="user_id";
	public static final String USER_EMAIL="user_email"; 
	public static final String USER_FIRST_NAME="user_first_name";
	public static final String USER_LAST_NAME="user_last_name";
	public static final String URL_ABOUT="https://articles-app.example/about/?ref=android";
	public static final String URL_FEEDBACK="https://articles-app.example/feedback/?ref=android";
	public static final String URL_SETTINGS="https://articles-app.example/profile/?ref=android";
	public static final String FIRST_RUN="firstrun";
	public static final String USER_FOLLOWERS = "user_followers";
	// ------ Feed screen keys and urls
	
	// ARTICLES URLS
	public static final String URL_READING_FEED = "https://articles-app.example/includes/api/list/?method=api";
	/**
	 * Same endpoint as the trash request in LazyAdapter.ArchiveItem, which writes the address out
	 * rather than using this constant.
	 */
	public static final String URL_A_MUST_READ = "https://articles-app.example/includes/ajax/thumb.php?method=api";
	
	// Compose URL for authenticating users.
	public static final String URL_USER_INFO = "https://articles-app.example/includes/api/user/?method=api&";
	public static final String URL_FOLLOW = "https://articles-app.example/includes/ajax/follow.php?method=api";
	
	public static final String URL_SIGNUP = "https://articles-app.example/includes/api/signup/?method=api";
	public static final String URL_USER_LIST = "https://articles-app.example/includes/api/users_list/?method=api";

	// Compose URL for retrieving the user image.
	public static final String URL_USER_IMAGE = "https://articles-app.example/profile/images/large_";
	/**
	 * Ends in a file-name prefix, so the address is only complete with an image name appended.
	 */
	public static final String URL_USER_IMAGE_SMALL = "https://articles-app.example/profile/images/small_";
	
	/**
	 * Holds the same address as URL_ARTICLE.
	 */
	public static final String URL_ARTICLE_HTML = "https://articles-app.example/includes/api/article/?method=api";	
	public static final String URL_ARTICLE = "https://articles-app.example/includes/api/article/?method=api";
	public static final String URL_SAVE = "https://articles-app.example/save/?method=api";
	public static final String URL_NOTIFICATIONS = "https://articles-app.example/includes/api/notifications/?method=api";
	/**
	 * Same endpoint that LazyAdapter.SaveToPack calls, written out there rather than read from
	 * here.
	 */
	public static final String URL_SAVE_TO_PACK = "https://articles-app.example/includes/api/article/save.php?method=api";
	
	// Json values
	public static final String FEED_JSON_ITEM_ID = "id";
	/**
	 * Feed item key for the image name; LazyAdapter turns an empty value into a null image
	 * address.
	 */
	public static final String FEED_JSON_ITEM_IMAGE = "item_image";
	public static final String FEED_JSON_ARTICE_TITLE = "item_title";
	public static final String FEED_JSON_ARTICLE_URL = "item_rewrite_title";
}
