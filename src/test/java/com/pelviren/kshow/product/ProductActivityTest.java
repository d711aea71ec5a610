package com.pelviren.kshow.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.adapter.MyAdapter;
import com.pelviren.kshow.aboutMore.AboutMoreActivityTest;
import com.pelviren.kshow.imageControl.EntireImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

	/** Places in a door picture (fractions): its frame, its panel (area 门芯), its strip (area 装饰条). */
	private static final double FRAME = 0.02, PANEL = 0.25, STRIP = 0.5;

	/** Login, download under More, then the product tab. */
	private static ProductActivity products() throws Exception {
		return AboutMoreActivityTest.open(AboutMoreActivityTest.loginAndDownload(), R.id.btnProduct,
				ProductActivity.class);
	}

	/** The texts of each cell as the grid's adapter draws it. */
	private static List<String> grid(ProductActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.girdView);
		List<String> cells = new ArrayList<String>();
		Adapter adapter = grid.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View cell = adapter.getView(i, null, grid);
			String text = ((TextView) cell.findViewById(R.id.fill_text)).getText() + ""
					+ ((TextView) cell.findViewById(R.id.list_text)).getText();
			String colours = ((TextView) cell.findViewById(R.id.change_text)).getText().toString();
			cells.add(colours.isEmpty() ? text : text + " " + colours);
		}
		return cells;
	}

	/** Taps a row of a laid-out list. */
	private static void tap(AbsListView list, int position) {
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Lets the screen's threads run until the condition holds. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail(what);
	}

	/** The colour at a place given as fractions of the shown picture's width and height. */
	private static int pixel(ImageView image, double x, double y) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())) & 0xFFFFFF;
	}

	/** Colours compared per channel, loosely, since the shown picture is RGB_565. */
	private static boolean near(int rgb, int expected) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((rgb >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void gridShowsNamesWithColourCountsAndFollowsCatelogAndLibrary() throws Exception {
		ProductActivity activity = products();
		assertEquals(Arrays.asList("平开门A 2 色", "平开门B 2 色"), grid(activity));

		activity.doCatelog(null);
		tap((ListView) activity.findViewById(R.id.list_catelog), 1);
		assertEquals(Arrays.asList("推拉门A 1 色"), grid(activity));

		activity.showLibrary(null);
		tap((ListView) activity.findViewById(R.id.list_library), 1);
		assertEquals("经典家居馆", ((TextView) activity.findViewById(R.id.textLib)).getText().toString());
		assertEquals(Arrays.asList("衣柜门A 1 色"), grid(activity));
	}

	@Test
	public void showRecoloursChangesMaterialsShowsWholePictureAndSwipes() throws Exception {
		ProductActivity activity = products();
		tap((GridView) activity.findViewById(R.id.girdView), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		final ProductShowActivity show = Robolectric.buildActivity(ProductShowActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) show.findViewById(R.id.pager);
		final ListView colours = (ListView) show.findViewById(R.id.right);
		final LinearLayout areas = (LinearLayout) show.findViewById(R.id.linear);
		final GridView materials = (GridView) show.findViewById(R.id.bottom);
		await("product shown", () -> colours.getAdapter() != null && areas.getChildCount() == 2
				&& pager.findViewById(0) != null
				&& near(pixel((ImageView) pager.findViewById(0), FRAME, FRAME), 0x78461e));
		final ImageView image = (ImageView) pager.findViewById(0);
		assertEquals("平开门A", ((TextView) show.findViewById(R.id.productName)).getText().toString());

		// colour 胡桃木 redraws the frame brown
		tap(colours, 1);
		await("recoloured", () -> near(pixel(image, FRAME, FRAME), 0x643c1e));

		// area 门芯, material 白玻 (drawn under the product) fills the panel
		areas.getChildAt(0).performClick();
		assertEquals(2, materials.getAdapter().getCount());
		tap(materials, 0);
		await("panel glass", () -> near(pixel(image, 0.5, PANEL), 0xc8e6f5));
		// area 装饰条, material 木纹板 drawn over its strip only
		areas.getChildAt(1).performClick();
		assertEquals(1, materials.getAdapter().getCount());
		tap(materials, 0);
		await("strip wood", () -> near(pixel(image, 0.5, STRIP), 0xa06e3c));
		assertTrue(near(pixel(image, 0.5, PANEL), 0xc8e6f5) && near(pixel(image, FRAME, FRAME), 0x643c1e));

		// double tap: the whole picture as it is now
		View.OnTouchListener touch = shadowOf(pager).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN };
		long[] times = { t, t + 50, t + 150 };
		for (int i = 0; i < 3; i++) {
			touch.onTouch(pager, MotionEvent.obtain(times[i], times[i], actions[i], 20, 20, 0));
		}
		Intent entire = shadowOf(show).getNextStartedActivity();
		assertEquals(EntireImageActivity.class.getName(), entire.getComponent().getClassName());
		EntireImageActivity whole = Robolectric.buildActivity(EntireImageActivity.class, entire).setup().get();
		ImageView wholeView = (ImageView) whole.findViewById(R.id.entire_pager);
		assertTrue(near(pixel(wholeView, 0.5, STRIP), 0xa06e3c) && near(pixel(wholeView, FRAME, FRAME), 0x643c1e));

		// swipe to the catalogue's next product: its name and its own colours
		pager.setCurrentItem(1);
		await("next product", () -> colours.getAdapter() != null
				&& "银灰".equals(((TextView) colours.getAdapter().getView(1, null, colours)
						.findViewById(R.id.text_list)).getText().toString()));
		assertEquals("平开门B", ((TextView) show.findViewById(R.id.productName)).getText().toString());
	}

	@Test
	public void searchFiltersByNameAndClearingRestoresTheGrid() throws Exception {
		ProductActivity activity = products();
		EditText search = (EditText) activity.findViewById(R.id.et_searchtext_search);
		search.setText("b");
		GridView grid = (GridView) activity.findViewById(R.id.girdView);
		assertTrue(grid.getAdapter() instanceof MyAdapter);
		assertEquals(Arrays.asList("平开门B"), grid(activity));
		search.setText("开门");
		assertEquals(Arrays.asList("平开门A", "平开门B"), grid(activity));
		search.setText("衣柜");		// another catalogue's product is not found here
		assertEquals(new ArrayList<String>(), grid(activity));

		activity.findViewById(R.id.ib_searchtext_delete).performClick();
		assertSame(ProductActivity.imageAdapter, grid.getAdapter());
		assertEquals(Arrays.asList("平开门A 2 色", "平开门B 2 色"), grid(activity));
	}

	@Test
	public void recycledCellKeepsItsOwnPicture() throws Exception {
		RecycledRows.keepOwnPicture((GridView) products().findViewById(R.id.girdView));
	}
}
