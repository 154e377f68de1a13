/*
 * Runs the app's login screen under Robolectric with native graphics at a fixed 360x640dp xhdpi
 * size, optionally logs in through it, then draws the screen on show into target/screen.png and
 * prints its texts. When sgj.mobile is set the credentials are typed and submitted, and the run
 * waits for either a toast or the login screen finishing; if it finished, the activity it started
 * is built from its intent. printTexts walks the view tree depth first, skipping any view that is
 * not VISIBLE together with its children.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (left out of the normal run): starts the backend stand-in, opens the
 * launcher screen, logs in through it when sgj.mobile and sgj.password are given, saves
 * target/screen.png and prints the texts on screen. See the README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends BackendTest {

	@Test
	public void start() throws Exception {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity screen = login;
		String mobile = System.getProperty("sgj.mobile");
		if (mobile != null) {
			type(login, R.id.et_username, mobile);
			type(login, R.id.et_password, System.getProperty("sgj.password", ""));
			click(login, R.id.btn_submit);
			// A toast means the login was refused; finishing means it was accepted.
			waitFor(() -> lastToast() != null || login.isFinishing());
		}
		if (login.isFinishing()) {
			Intent next = nextStarted();
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		} else if (lastToast() != null) {
			System.out.println("toast: " + lastToast());
		}
		View root = screen.getWindow().getDecorView();
		// setup() has laid the window out, so the decor view's size gives the picture size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still print what they
			// ask for.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
