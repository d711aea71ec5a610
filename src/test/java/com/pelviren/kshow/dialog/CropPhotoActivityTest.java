package com.pelviren.kshow.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.pelviren.kshow.Kshow;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class CropPhotoActivityTest {

	/** 64x48 pixels, so the screen shows it enlarged. */
	private static final Uri PICTURE = Uri.fromFile(new File("stubs/backend/data/images/room201.png").getAbsoluteFile());

	@Before
	public void freshApp() throws Exception {
		Kshow.app();
		new File(MyApplication.getApp().getStorageUrl()).mkdirs();		// as the login makes it
	}

	private static CropPhotoActivity crop(Intent intent) {
		return Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
	}

	private static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Presses at x, y, drags by dx, dy, draws the screen meanwhile and lets go. */
	private static void drag(View view, float x, float y, int dx, int dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		draw(view);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Without a picture, or when a second one cannot be opened, the screen draws; save says it failed. */
	@Test
	public void noPictureDrawsAndSaveReportsTheFailure() {
		CropView view = (CropView) crop(new Intent().setData(PICTURE)).findViewById(R.id.cropView);
		draw(view);
		view.setUri(Uri.fromFile(new File("missing.png").getAbsoluteFile()));
		draw(view);

		CropPhotoActivity empty = crop(new Intent());
		draw(empty.findViewById(R.id.cropView));
		empty.findViewById(R.id.btnSave).performClick();
		assertEquals("保存失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File((String) ReflectionHelpers.getField(empty, "path")).exists());
	}

	/** Each corner drags in on a picture scaled by a fraction; the area then moves whole up to the border. */
	@Test
	public void cornersDragInAndTheAreaMovesWholeUpToTheBorder() {
		View view = crop(new Intent().setData(PICTURE)).findViewById(R.id.cropView);
		view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 700, 500);
		draw(view);		// scaled by 500/48: the picture spans x 16.67 to 683.33
		float[] area = ReflectionHelpers.getField(view, "chooseArea");
		drag(view, area[0] + 5, area[1] + 5, 100, 50);
		drag(view, area[2] - 5, area[3] + 5, -100, 50);
		drag(view, area[4] - 5, area[5] - 5, -100, -50);
		drag(view, area[6] + 5, area[7] - 5, 100, -50);
		drag(view, 350, 250, -300, -20);		// from inside, 100 left is all there is
		float left = 50 / 3f, right = left + 466.67f;
		assertArrayEquals(new float[] { left, 30, right, 30, right, 430, left, 430 }, area, 0.01f);
	}
}
