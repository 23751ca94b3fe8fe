/*
 * Stand-in for Google Analytics (an analytics service, not rebuilt here): its trackers write the
 * hits they would send to the log, under the tag Tracker.TAG.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		// Builds a new object on every call, where the library returns one shared instance.
		return new GoogleAnalytics(context.getApplicationContext());
	}

	/**
	 * Empty here, where the library uses this call for automatic activity tracking.
	 */
	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** A tracker for the config in res/xml whose string "ga_trackingId" names the property. */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser xml = context.getResources().getXml(configResId);
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(xml.getAttributeValue(null, "name"))) {
					trackingId = xml.nextText();
				}
			}
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return new Tracker(trackingId);
	}
}
