package com.example.readingpack_fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.readingpackcom.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: MainActivity under Robolectric, against the backend replacement that AppTestBase
 * starts in this JVM. With -Dlogin=EMAIL:PASSWORD it first logs in through LoginActivity. Writes
 * the screen it shows to target/start.png and prints the screen's text. Not a test: the test
 * command skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		String login = System.getProperty("login");
		if (login != null) {
			Activity loginScreen = start(LoginActivity.class, new Intent());
			((EditText) loginScreen.findViewById(R.id.email)).setText(login.substring(0, login.indexOf(':')));
			((EditText) loginScreen.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
			loginScreen.findViewById(R.id.sign_in_button).performClick();
			settle();
		}
		Activity main = start(MainActivity.class, new Intent());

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
