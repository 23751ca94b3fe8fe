package com.example.readingpack_fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.readingpackcom.R;
import com.example.backend.BackendServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app: MainActivity under Robolectric, against the backend replacement started in this
 * JVM. With -Dlogin=EMAIL:PASSWORD it first logs in through LoginActivity. Writes the screen it
 * shows to target/start.png and prints the screen's text. Not a test: the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final PausedExecutorService background = new PausedExecutorService();

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start(0);
		System.setProperty(HttpRequest.BACKEND, backend.url());
		ShadowPausedAsyncTask.overrideExecutor(background);

		String login = System.getProperty("login");
		if (login != null) {
			Activity loginScreen = Robolectric.setupActivity(LoginActivity.class);
			((EditText) loginScreen.findViewById(R.id.email)).setText(login.substring(0, login.indexOf(':')));
			((EditText) loginScreen.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
			loginScreen.findViewById(R.id.sign_in_button).performClick();
			settle();
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		settle();

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		settle();
		screen.draw(new Canvas(picture));
		FileOutputStream png = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screen written to target/start.png; its text:");
		print(screen);
		backend.stop();
	}

	/** Runs the app's background tasks and the main looper until neither has work left. */
	private void settle() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
