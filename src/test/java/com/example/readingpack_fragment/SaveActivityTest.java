package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.app.readingpackcom.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class SaveActivityTest extends AppTestBase {

	/** Shares a link the way another app does: an ACTION_SEND that the manifest routes here. */
	private SaveActivity share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		return start(SaveActivity.class, send);
	}

	@Test
	public void aSharedLinkIsSavedToMyPack() {
		logIn("1", "3f9a2c71");
		SaveActivity save = share("https://blog.example/post?id=7&ref=share");
		assertEquals("Saved to My Pack", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isFinishing());

		MainActivity main = start(MainActivity.class, new Intent());
		shadowOf(main).clickMenuItem(1);
		settle();
		ListView myPack = listView(main.findViewById(android.R.id.content));
		assertEquals(2, myPack.getAdapter().getCount());
		assertEquals("https://blog.example/post?id=7&ref=share", ((TextView) myPack.getAdapter()
				.getView(1, null, myPack).findViewById(R.id.item_title)).getText().toString());
	}

	@Test
	public void loggedOutAsksToLogInFirst() {
		share("https://blog.example/post");
		assertEquals("Please login using the app first", ShadowToast.getTextOfLatestToast());
	}
}
