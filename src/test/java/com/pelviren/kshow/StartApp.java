package com.pelviren.kshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the backend stand-in, then the app's own MyApplication and
 * LoginActivity under Robolectric. Prints the texts the screen shows and saves a PNG of it to
 * target/screen.png (with -Dkshow.user and -Dkshow.password it then logs in, and the screen that
 * opens goes to target/screen2.png, the login screen started again to target/screen3.png).
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("kshow.central") == null) {
			System.out.println("backend stand-in: " + Kshow.backend().url());
		}
		Kshow.app();
		Kshow.wifi(true);
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		show(activity, "target/screen.png");
		// -Dkshow.user=NAME -Dkshow.password=PASSWORD: logs in and shows the screen it opens
		String user = System.getProperty("kshow.user");
		if (user != null) {
			((EditText) activity.findViewById(R.id.edit_user)).setText(user);
			((EditText) activity.findViewById(R.id.edit_password)).setText(System.getProperty("kshow.password", ""));
			activity.findViewById(R.id.btnLogin).performClick();
			Kshow.settle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				show(activity, "target/screen.png");
			} else {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				show(Robolectric.buildActivity(screen, next).setup().get(), "target/screen2.png");
			}
			// started again: the login photos that the login synced
			show(Robolectric.buildActivity(LoginActivity.class).setup().get(), "target/screen3.png");
		}
	}

	/** Prints the texts the screen shows and saves a PNG of it. */
	private static void show(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
		}
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 600);
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(file);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
