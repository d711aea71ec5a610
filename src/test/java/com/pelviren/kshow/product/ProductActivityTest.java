/*
 * Drives the product screens after login and download. It covers the grid with names and colour
 * counts, switching catalogue and library, and name search. It also covers the show screen, where
 * colours, areas and materials redraw the door picture; the results are checked by sampling pixels
 * at fixed fractions. Background drawing is waited for with await. composeSlowly holds the shared
 * SQLite database in a transaction from another thread so the composing thread blocks. The last
 * test uses it to swipe or destroy the screen mid-composition and then checks that no crash log
 * appears.
 */
package com.pelviren.kshow.product;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.adapter.MyAdapter;
import com.pelviren.kshow.aboutMore.AboutMoreActivityTest;
import com.pelviren.kshow.db.ProductAreaService;
import com.pelviren.kshow.imageControl.EntireImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
			// Adding "" turns the two CharSequences into one String.
			String text = ((TextView) cell.findViewById(R.id.fill_text)).getText() + ""
					+ ((TextView) cell.findViewById(R.id.list_text)).getText();
			String colours = ((TextView) cell.findViewById(R.id.change_text)).getText().toString();
			// Cells with an empty colour text show the name alone, as the search results below do.
			cells.add(colours.isEmpty() ? text : text + " " + colours);
		}
		return cells;
	}

	/** Taps a row of a laid-out list. */
	private static void tap(AbsListView list, int position) {
		// Idles before the tap so the rows exist, and after it so work the click posts has run.
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Lets the screen's threads run until the condition holds. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// At most 400 rounds of 25 ms, about 10 s plus the checks themselves, before failing with
		// the given label.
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
		// Fractions are truncated to a pixel index; for example, 0.5 of a 300-pixel width gives
		// column 150. The mask drops the alpha byte.
		return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())) & 0xFFFFFF;
	}

	/** Opens the catalogue's first product and waits for its colours, its areas and its first page. */
	private static ActivityController<ProductShowActivity> open(ProductActivity activity) throws Exception {
		// Tapping cell 0 only starts ProductShowActivity; the recorded intent is turned into a
		// controller.
		tap((GridView) activity.findViewById(R.id.girdView), 0);
		ActivityController<ProductShowActivity> controller = Robolectric.buildActivity(ProductShowActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		final ProductShowActivity show = controller.get();
		// Ready once the colour list has an adapter, the area row has children and page 0 exists,
		// found by view id 0.
		await("product shown", () -> ((ListView) show.findViewById(R.id.right)).getAdapter() != null
				&& ((LinearLayout) show.findViewById(R.id.linear)).getChildCount() > 0
				&& show.findViewById(R.id.pager).findViewById(0) != null);
		return controller;
	}

	/** Double tap on the pager: the screen opens the whole picture. */
	private static Intent doubleTap(ProductShowActivity show) {
		View pager = show.findViewById(R.id.pager);
		View.OnTouchListener touch = shadowOf(pager).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// Down, up, down within 150 ms, all at (20, 20); no closing up is sent.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN };
		long[] times = { t, t + 50, t + 150 };
		for (int i = 0; i < 3; i++) {
			touch.onTouch(pager, MotionEvent.obtain(times[i], times[i], actions[i], 20, 20, 0));
		}
		return shadowOf(show).getNextStartedActivity();
	}

	/**
	 * Taps a material while another thread holds the database; gives the thread composing the
	 * picture once it waits for the database in drawBom, which it gets half a second later.
	 */
	private static Thread composeSlowly(ProductShowActivity show, GridView materials) throws Exception {
		final SQLiteDatabase db = MyApplication.getApp().getDataBase();
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Takes a transaction and keeps it until released, then 500 ms more, so the composer
		// blocks on the database meanwhile.
		new Thread(() -> {
			db.beginTransaction();
			held.countDown();
			try {
				release.await();
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			db.endTransaction();
		}).start();
		// The tap waits until the transaction is held, so the composition cannot finish first.
		held.await();
		tap(materials, 0);
		// The composer is read from the private threadColor field after the tap has started it.
		final Thread composer = ReflectionHelpers.getField(show, "threadColor");
		// Either waiting state counts as blocked on the database.
		await("composing", () -> composer.getState() == Thread.State.TIMED_WAITING
				|| composer.getState() == Thread.State.WAITING);
		// Released only once the composer is blocked; the 500 ms that follow give the caller time
		// to swipe or leave.
		release.countDown();
		return composer;
	}

	/** Colours compared per channel, loosely, since the shown picture is RGB_565. */
	private static boolean near(int rgb, int expected) {
		// Shifts 0, 8 and 16 compare blue, green and red. Each may differ by 8, so 0x643c1e
		// against 0x603c20 passes: 4, 0 and 2 apart.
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
		// The first catalogue's two products, each with two colours.
		assertEquals(Arrays.asList("平开门A 2 色", "平开门B 2 色"), grid(activity));

		activity.doCatelog(null);
		tap((ListView) activity.findViewById(R.id.list_catelog), 1);
		assertEquals(Arrays.asList("推拉门A 1 色"), grid(activity));

		activity.showLibrary(null);
		// Choosing library row 1 changes both the label and the grid.
		tap((ListView) activity.findViewById(R.id.list_library), 1);
		assertEquals("经典家居馆", ((TextView) activity.findViewById(R.id.textLib)).getText().toString());
		assertEquals(Arrays.asList("衣柜门A 1 色"), grid(activity));
	}

	@Test
	public void showRecoloursChangesMaterialsShowsWholePictureAndSwipes() throws Exception {
		final ProductShowActivity show = open(products()).get();
		final ViewPager pager = (ViewPager) show.findViewById(R.id.pager);
		final ListView colours = (ListView) show.findViewById(R.id.right);
		final LinearLayout areas = (LinearLayout) show.findViewById(R.id.linear);
		final GridView materials = (GridView) show.findViewById(R.id.bottom);
		// Two area buttons and the frame's first colour show that page 0 has been drawn.
		await("product shown", () -> areas.getChildCount() == 2
				&& near(pixel((ImageView) pager.findViewById(0), FRAME, FRAME), 0x78461e));
		// Page 0's image is kept and reused for every sampled check.
		final ImageView image = (ImageView) pager.findViewById(0);
		assertEquals("平开门A", ((TextView) show.findViewById(R.id.productName)).getText().toString());

		// colour 胡桃木 redraws the frame brown
		tap(colours, 1);
		await("recoloured", () -> near(pixel(image, FRAME, FRAME), 0x643c1e));

		// area 门芯, material 白玻 (drawn under the product) fills the panel
		areas.getChildAt(0).performClick();
		// Two materials for the panel; the strip has one.
		assertEquals(2, materials.getAdapter().getCount());
		tap(materials, 0);
		await("panel glass", () -> near(pixel(image, 0.5, PANEL), 0xc8e6f5));
		// area 装饰条, material 木纹板 drawn over its strip only
		areas.getChildAt(1).performClick();
		assertEquals(1, materials.getAdapter().getCount());
		tap(materials, 0);
		await("strip wood", () -> near(pixel(image, 0.5, STRIP), 0xa06e3c));
		// Earlier choices survive the strip change: the panel glass and the frame colour are
		// unchanged.
		assertTrue(near(pixel(image, 0.5, PANEL), 0xc8e6f5) && near(pixel(image, FRAME, FRAME), 0x643c1e));

		// double tap: the whole picture as it is now
		Intent entire = doubleTap(show);
		assertEquals(EntireImageActivity.class.getName(), entire.getComponent().getClassName());
		EntireImageActivity whole = Robolectric.buildActivity(EntireImageActivity.class, entire).setup().get();
		ImageView wholeView = (ImageView) whole.findViewById(R.id.entire_pager);
		// The whole-picture screen shows the picture in its current, recoloured state.
		assertTrue(near(pixel(wholeView, 0.5, STRIP), 0xa06e3c) && near(pixel(wholeView, FRAME, FRAME), 0x643c1e));

		// swipe to the catalogue's next product: its name and its own colours
		pager.setCurrentItem(1);
		// Done once row 1 of the colour list shows the next product's own colour.
		await("next product", () -> colours.getAdapter() != null
				&& "银灰".equals(((TextView) colours.getAdapter().getView(1, null, colours)
						.findViewById(R.id.text_list)).getText().toString()));
		assertEquals("平开门B", ((TextView) show.findViewById(R.id.productName)).getText().toString());
	}

	@Test
	public void searchFiltersByNameAndClearingRestoresTheGrid() throws Exception {
		ProductActivity activity = products();
		EditText search = (EditText) activity.findViewById(R.id.et_searchtext_search);
		// Each setText filters the grid at once and swaps in a MyAdapter.
		search.setText("b");
		GridView grid = (GridView) activity.findViewById(R.id.girdView);
		assertTrue(grid.getAdapter() instanceof MyAdapter);
		assertEquals(Arrays.asList("平开门B"), grid(activity));
		search.setText("开门");
		assertEquals(Arrays.asList("平开门A", "平开门B"), grid(activity));
		search.setText("衣柜");		// another catalogue's product is not found here
		assertEquals(new ArrayList<String>(), grid(activity));

		activity.findViewById(R.id.ib_searchtext_delete).performClick();
		// Clearing puts back the very same static imageAdapter instance.
		assertSame(ProductActivity.imageAdapter, grid.getAdapter());
		assertEquals(Arrays.asList("平开门A 2 色", "平开门B 2 色"), grid(activity));
	}

	@Test
	public void recycledCellKeepsItsOwnPicture() throws Exception {
		RecycledRows.keepOwnPicture((GridView) products().findViewById(R.id.girdView));
	}

	@Test
	public void ovalAreasOfOnePartAndAClippedStripAreFilledWhole() throws Exception {
		ProductActivity activity = products();
		ProductAreaService service = new ProductAreaService();
		// the panel as two ovals, one above the other; the strip's material clipped to it (type 1)
		service.insertProductArea(new Object[] { 801, "1000001", "门芯", "0.2,0.15;0.8,0.15;0.8,0.5;0.2,0.5", "", "501,502", 0, 1, 0, 0 });
		// A second 门芯 row with the same materials, so choosing the first area must fill both
		// ovals.
		service.insertProductArea(new Object[] { 806, "1000001", "门芯", "0.2,0.5;0.8,0.5;0.8,0.85;0.2,0.85", "", "501,502", 0, 1, 0, 0 });
		// The strip's rectangle, 0.45 to 0.55 down, overlaps both ovals where they meet at 0.5.
		service.insertProductArea(new Object[] { 802, "1000001", "装饰条", "0.3,0.45;0.7,0.45;0.7,0.55;0.3,0.55", "", "503", 1, 0, 0, 0 });
		// The rows are inserted before the show screen opens and reads the areas.
		ProductShowActivity show = open(activity).get();
		final ImageView image = (ImageView) show.findViewById(R.id.pager).findViewById(0);
		LinearLayout areas = (LinearLayout) show.findViewById(R.id.linear);
		GridView materials = (GridView) show.findViewById(R.id.bottom);
		areas.getChildAt(0).performClick();
		tap(materials, 0);
		// 0.32 and 0.68 down lie inside the upper and the lower oval.
		await("glass in both ovals", () -> near(pixel(image, 0.5, 0.32), 0xc8e6f5) && near(pixel(image, 0.5, 0.68), 0xc8e6f5));
		areas.getChildAt(1).performClick();
		tap(materials, 0);
		// 0.5 and 0.65 across both lie within the strip's span of 0.3 to 0.7.
		await("wood over the whole strip", () -> near(pixel(image, 0.5, STRIP), 0xa06e3c) && near(pixel(image, 0.65, STRIP), 0xa06e3c));
		// 0.6 down is below the strip but inside the lower oval, so glass must still show there.
		assertTrue(near(pixel(image, 0.5, 0.6), 0xc8e6f5));		// and only there
	}

	@Test
	public void doubleTapOnAPictureThatFailsToLoadOpensTheEmptyWholeView() throws Exception {
		ProductActivity activity = products();
		// Appending to file_url makes product 1000001's picture path one that does not exist.
		MyApplication.getApp().getDataBase().execSQL("UPDATE product SET file_url = file_url || '.gone' WHERE id = 1000001");
		Intent entire = doubleTap(open(activity).get());
		assertEquals(EntireImageActivity.class.getName(), entire.getComponent().getClassName());
	}

	@Test
	public void swipingOrLeavingWhileAPictureIsComposedWaitsForIt() throws Exception {
		ActivityController<ProductShowActivity> controller = open(products());
		ProductShowActivity show = controller.get();
		ViewPager pager = (ViewPager) show.findViewById(R.id.pager);
		LinearLayout areas = (LinearLayout) show.findViewById(R.id.linear);
		GridView materials = (GridView) show.findViewById(R.id.bottom);
		areas.getChildAt(1).performClick();
		tap(materials, 0);
		// Wood on the first product's strip, so the test can later check that it does not reach
		// the next product.
		await("strip wood", () -> near(pixel((ImageView) pager.findViewById(0), 0.5, STRIP), 0xa06e3c));
		// glass for the panel, still being drawn when the next product is swiped to
		areas.getChildAt(0).performClick();
		// The swipe happens while the composer is blocked, and join waits for it to end.
		Thread composer = composeSlowly(show, materials);
		pager.setCurrentItem(1);
		composer.join();
		// The next product has a single area.
		await("next product", () -> areas.getChildCount() == 1);
		assertFalse(near(pixel((ImageView) pager.findViewById(1), 0.5, STRIP), 0xa06e3c));	// not the last one's strip
		// list() gives null when no crash directory exists, so nothing crashed.
		assertNull(new File(show.getFilesDir(), "crash").list());

		// leaving while the next product's glass is drawn: no crash
		areas.getChildAt(0).performClick();
		composer = composeSlowly(show, materials);
		// The screen is torn down while the composer waits; it must still finish without writing a
		// crash log.
		controller.pause().stop().destroy();
		composer.join();
		assertNull(new File(show.getFilesDir(), "crash").list());
	}
}
