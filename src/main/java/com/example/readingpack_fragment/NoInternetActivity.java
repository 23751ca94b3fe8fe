/*
 * Shows the no_internet string in a plain TextView as the whole screen, with no layout file.
 */
package com.example.readingpack_fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.app.readingpackcom.R;

public class NoInternetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setText(R.string.no_internet);
		setContentView(message);
	}
}
