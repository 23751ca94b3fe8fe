/*
 * Fetches an image from a URL on an AsyncTask, optionally crops it to a circle, and sets it on the
 * view in onPostExecute. The placeholder is set synchronously first and stays whenever the fetch
 * or the decode fails.
 */
package com.example.readingpack_fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.app.readingpackcom.R;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches images off the main thread and sets them on their views on the main thread; the
 * placeholder shows until then, and stays for a null URL.
 */
public class ImageLoader {

	/**
	 * The context is not kept.
	 */
	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, false);
	}

	public void DisplayRoundedImage(String url, ImageView imageView) {
		display(url, imageView, true);
	}

	private void display(final String url, final ImageView imageView, final boolean rounded) {
		imageView.setImageResource(R.drawable.placeholder);
		if (url == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					// open() applies the same backend override as the API calls, so images come
					// from that host too.
					byte[] data = HttpRequest.bytes(HttpRequest.open(new URL(url)).getInputStream());
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// decodeByteArray returns null for data it cannot decode; that skips rounding
					// and leaves the placeholder in place.
					return rounded && bitmap != null ? round(bitmap) : bitmap;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	private static Bitmap round(Bitmap bitmap) {
		// The result is a square with the shorter side's length and transparent corners. The
		// unscaled shader is anchored at the top-left, so a 300x200 image shows its left 200x200
		// part inside the circle.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return rounded;
	}
}
