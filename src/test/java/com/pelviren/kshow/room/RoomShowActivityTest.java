package com.pelviren.kshow.room;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.aboutMore.AboutMoreActivityTest;
import com.pelviren.kshow.db.FavoriteService;
import com.pelviren.kshow.db.ProductAreaService;
import com.pelviren.kshow.dialog.ChangeNumDlg;
import com.pelviren.kshow.favorite.FavoriteShowActivity;
import com.pelviren.kshow.imageControl.EntireImageActivity;
import com.pelviren.kshow.imageControl.MyImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class RoomShowActivityTest {

	/** 客厅一's door area and the product frame's share of the product width, from the stand-in's data. */
	static final float LEFT = 0.25f, RIGHT = 0.75f, TOP = 0.2f, BOTTOM = 0.95f, FRAME = 8 / 40f;

	/** Login, download under More, then the room tab. */
	public static RoomActivity room() throws Exception {
		return AboutMoreActivityTest.open(AboutMoreActivityTest.loginAndDownload(), R.id.btnRoom, RoomActivity.class);
	}

	/** A tap on the first room of the room tab. */
	public static ActivityController<RoomShowActivity> open(RoomActivity room) throws Exception {
		tap((GridView) room.findViewById(R.id.girdView), 0);
		return Robolectric.buildActivity(RoomShowActivity.class, shadowOf(room).getNextStartedActivity()).setup();
	}

	public static void tap(AbsListView list, int position) {
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				Thread.sleep(50);		// the thread's message follows its drawing
				ShadowLooper.idleMainLooper();
				return;
			}
			Thread.sleep(25);
		}
		fail("the screen did not get there");
	}

	/**
	 * The screen's worker threads are done. Until then the picture they replace may already be
	 * recycled while the screen still holds it.
	 */
	public static boolean idle(FavoriteShowActivity show) {
		for (String name : new String[] { "threadPro", "threadLoad", "threadBom" }) {
			Thread thread = ReflectionHelpers.getField(show, name);
			if (thread != null && thread.isAlive()) {
				return false;
			}
		}
		return true;
	}

	/** Taps a product of the bottom grid and waits until it is drawn and its colours are listed. */
	public static void product(final FavoriteShowActivity show, int position) throws Exception {
		final MyImageView view = (MyImageView) show.findViewById(R.id.room_image);
		final Bitmap before = view.getImage();
		tap((GridView) show.findViewById(R.id.room_bottom), position);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return idle(show) && view.getImage() != before && show.findViewById(R.id.room_rightProgress).getVisibility() != View.VISIBLE;
			}
		});
	}

	/** Taps a row of the right list (colour or material) and waits for the redrawn product. */
	static void pick(RoomShowActivity show, int position) throws Exception {
		final MyImageView view = (MyImageView) show.findViewById(R.id.room_image);
		final Bitmap before = view.getImage();
		tap((ListView) show.findViewById(R.id.room_right), position);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return idle(show) && view.getImage() != before;
			}
		});
	}

	/** The picture that export, favorite and the whole view are made of. */
	public static Bitmap picture(FavoriteShowActivity show) {
		Bitmap picture = show.getCurrentBitmap();
		show.reGetPoints();
		return picture;
	}

	/**
	 * What the screen shows of the room page with the product view over it: the decor view drawn,
	 * as StartApp does, cut to the page's frame.
	 */
	static Bitmap screen(FavoriteShowActivity show) {
		View root = show.getWindow().getDecorView(), frame = (View) show.findViewById(R.id.room_pager).getParent();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int[] corner = new int[2];
		frame.getLocationInWindow(corner);
		return Bitmap.createBitmap(screen, corner[0], corner[1], frame.getWidth(), frame.getHeight());
	}

	public static Bitmap image(String name) throws Exception {
		return decode(new File("stubs/backend/data/images/" + name + ".png"));
	}

	public static Bitmap decode(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static int at(Bitmap bitmap, float x, float y) {
		return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())) & 0xFFFFFF;
	}

	/** Colours compared per channel within a tolerance (RGB_565, JPEG). */
	public static boolean near(int rgb, int expected, int tolerance) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((rgb >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > tolerance) {
				return false;
			}
		}
		return true;
	}

	/** The door area's point at x, y of the product picture. */
	static int door(Bitmap picture, float x, float y) {
		return at(picture, LEFT + x * (RIGHT - LEFT), TOP + y * (BOTTOM - TOP));
	}

	/**
	 * The door's left and right edges on the drawn screen stand on the photo's opening, a quarter
	 * and three quarters of the photo's width.
	 */
	private static void onOpening(RoomShowActivity show, int door, int wall) {
		Bitmap room = screen(show);
		Rect photo = box(room, wall), drawn = box(room, door);
		assertEquals(photo.left + LEFT * photo.width(), drawn.left, 2);
		assertEquals(photo.left + RIGHT * photo.width(), drawn.right, 2);
	}

	/** The bitmaps the image loader's memory cache holds now (a weakly held one may be gone). */
	private static List<Bitmap> cached() {
		MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (String key : cache.keys()) {
			if (cache.get(key) != null) {
				bitmaps.add(cache.get(key));
			}
		}
		return bitmaps;
	}

	/** None of them is recycled, so the loader can hand them out again. */
	private static void usable(List<Bitmap> bitmaps) {
		for (Bitmap bitmap : bitmaps) {
			assertFalse(bitmap.isRecycled());
		}
	}

	/** The product is drawn on the room's door area; its colours and the area's materials change it. */
	@Test
	public void productDrawnOnDoorAreaRecolouredAndGivenMaterials() throws Exception {
		RoomActivity rooms = room();
		ImageLoader.getInstance().clearMemoryCache();		// of earlier tests
		ActivityController<RoomShowActivity> controller = open(rooms);
		RoomShowActivity show = controller.get();
		assertSame(show, RoomShowActivity.roomShowActivity);
		assertEquals("roomShow", MyApplication.getApp().getActivityFlag());
		Bitmap room = image("room101");
		int wall = at(room, 0.1f, 0.5f), opening = at(room, 0.5f, 0.6f);
		int brown = at(image("p1000001"), 0.1f, 0.5f);
		assertFalse(near(brown, opening, 24));

		product(show, 0);
		Bitmap picture = picture(show);
		assertTrue(near(door(picture, FRAME / 2, 0.5f), brown, 10));
		assertTrue(near(door(picture, 0.5f, 0.5f), opening, 10));		// the product's open centre
		assertTrue(near(at(picture, 0.1f, 0.5f), wall, 10));
		assertTrue(near(at(picture, LEFT - 0.02f, 0.6f), wall, 10));
		onOpening(show, brown, wall);

		// 色卡 is chosen first: the second colour (胡桃木) draws that colour's picture
		LinearLayout areas = (LinearLayout) show.findViewById(R.id.line_name);
		assertEquals("色卡 门芯 装饰条", ((TextView) areas.getChildAt(0)).getText() + " "
				+ ((TextView) areas.getChildAt(1)).getText() + " " + ((TextView) areas.getChildAt(2)).getText());
		List<Bitmap> cached = cached();
		pick(show, 1);
		usable(cached);
		assertTrue(near(door(picture(show), FRAME / 2, 0.5f), at(image("cs702"), 0.1f, 0.5f), 10));
		assertEquals("产品名称：平开门A 产品颜色：胡桃木", ((TextView) show.findViewById(R.id.pro_detail)).getText().toString());
		onOpening(show, at(image("cs702"), 0.1f, 0.5f), wall);

		// 门芯 lists its materials; 白玻 (under the product) fills the open centre, the frame stays
		areas.getChildAt(1).performClick();
		assertEquals(2, ((ListView) show.findViewById(R.id.room_right)).getAdapter().getCount());
		pick(show, 0);
		picture = picture(show);
		assertTrue(near(door(picture, 0.5f, 0.5f), at(image("bom501"), 0.5f, 0.5f), 10));
		assertTrue(near(door(picture, FRAME / 2, 0.5f), at(image("cs702"), 0.1f, 0.5f), 10));

		// 平开门B's 门芯 as two areas, an oval on the left and a cropped one (type 1) on the right:
		// 木纹板 fills both
		ProductAreaService productAreas = new ProductAreaService();
		productAreas.insertProductArea(new Object[] { "803", "1000002", "门芯", "0.1,0.15;0.45,0.15;0.45,0.85;0.1,0.85", "", "501,503", "0", "1", "0", "0" });
		productAreas.insertProductArea(new Object[] { "806", "1000002", "门芯", "0.55,0.15;0.9,0.15;0.9,0.85;0.55,0.85", "", "501,503", "1", "0", "0", "0" });
		product(show, 1);
		areas.getChildAt(1).performClick();
		pick(show, 1);
		picture = picture(show);
		int wood = at(image("bom503"), 0.5f, 0.5f);
		assertTrue(near(door(picture, 0.275f, 0.5f), wood, 10));
		assertTrue(near(door(picture, 0.725f, 0.5f), wood, 10));
		assertTrue(near(door(picture, 0.95f, 0.5f), at(image("p1000002"), 0.95f, 0.5f), 10));		// the frame beside it
		cached = cached();
		controller.destroy();
		usable(cached);
	}

	private static MotionEvent touch(long down, long time, int action) {
		return MotionEvent.obtain(down, time, action, 300, 250, 0);
	}

	/** A long press on the room opens the door count, brightness and flip dialog. */
	private static Dialog longPress(RoomShowActivity show) {
		ViewPager pager = (ViewPager) show.findViewById(R.id.room_pager);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.dispatchTouchEvent(touch(now, now + 1000, MotionEvent.ACTION_UP));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChangeNumDlg && dialog.isShowing());
		return dialog;
	}

	/** The bounds of the screen's pixels near a colour (empty when there are none). */
	private static Rect box(Bitmap screen, int rgb) {
		Rect box = new Rect(screen.getWidth(), screen.getHeight(), 0, 0);
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (near(screen.getPixel(x, y) & 0xFFFFFF, rgb, 10)) {
					box.set(Math.min(box.left, x), Math.min(box.top, y), Math.max(box.right, x + 1), Math.max(box.bottom, y + 1));
				}
			}
		}
		return box;
	}

	/** The dialog's light bar, flip box and number bar each change the door on screen. */
	@Test
	public void longPressDialogBrightensFlipsAndSplitsTheDoorOnScreen() throws Exception {
		final RoomShowActivity show = open(room()).get();
		product(show, 0);
		Dialog dialog = longPress(show);
		int brown = at(image("p1000001"), 0.1f, 0.5f), handle = at(image("p1000001"), 0.86f, 0.5f);
		Bitmap before = screen(show);
		Rect door = box(before, brown);
		assertTrue(box(before, handle).centerX() > door.centerX());
		assertFalse(near(before.getPixel(door.centerX(), door.centerY()) & 0xFFFFFF, brown, 10));

		dialog.findViewById(R.id.ckbContrary).performClick();		// the handle goes left
		Rect knob = box(screen(show), handle);
		assertTrue(!knob.isEmpty() && knob.centerX() < door.centerX());

		((SeekBar) dialog.findViewById(R.id.skbLight)).setProgress(230);		// 103 brighter, still flipped
		Bitmap light = screen(show);
		assertTrue(box(light, brown).isEmpty());
		assertFalse(box(light, brown + 0x676767).isEmpty());
		knob = box(light, 0xFFFF8F);
		assertTrue(!knob.isEmpty() && knob.centerX() < door.centerX());

		final MyImageView view = (MyImageView) show.findViewById(R.id.room_image);
		final Bitmap one = view.getImage();
		((SeekBar) dialog.findViewById(R.id.skbNumber)).setProgress(1);		// 2 panels, as 两扇
		await(new Callable<Boolean>() {
			public Boolean call() {
				return idle(show) && view.getImage() != one;
			}
		});
		assertTrue(near(screen(show).getPixel(door.centerX(), door.centerY()) & 0xFFFFFF, brown, 10));

		// light on the two panels: brighter, and still only on the door
		((SeekBar) dialog.findViewById(R.id.skbLight)).setProgress(200);		// 73 brighter
		Rect lit = box(screen(show), brown + 0x494949);
		assertTrue(!lit.isEmpty() && lit.right <= door.right + 2);
	}

	/**
	 * Door count 2 from the menu, the long-press dialog, the whole picture on a double tap, export,
	 * favorite, and a swipe to the next room.
	 */
	@Test
	public void doorCountDialogWholePictureExportFavoriteAndSwipe() throws Exception {
		ActivityController<RoomShowActivity> controller = open(room());
		final RoomShowActivity show = controller.get();
		product(show, 0);
		int brown = at(image("p1000001"), 0.1f, 0.5f);
		assertFalse(near(door(picture(show), 0.5f, 0.5f), brown, 10));

		// 门扇 -> 两扇: two panels, the frames meet in the middle of the door
		MenuBuilder menu = new MenuBuilder(show);
		show.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.room_action_door, 0);		// opens MyActionProvider's submenu
		MenuBuilder doors = (MenuBuilder) menu.findItem(R.id.room_action_door).getSubMenu();
		assertEquals("两扇", doors.getItem(1).getTitle().toString());
		final MyImageView view = (MyImageView) show.findViewById(R.id.room_image);
		final Bitmap one = view.getImage();
		doors.performItemAction(doors.getItem(1), 0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return idle(show) && view.getImage() != one;
			}
		});
		assertTrue(near(door(picture(show), 0.5f, 0.5f), brown, 10));

		longPress(show).dismiss();

		// a double tap shows the whole picture
		ViewPager pager = (ViewPager) show.findViewById(R.id.room_pager);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN));
		pager.dispatchTouchEvent(touch(now, now + 50, MotionEvent.ACTION_UP));
		pager.dispatchTouchEvent(touch(now + 150, now + 150, MotionEvent.ACTION_DOWN));
		pager.dispatchTouchEvent(touch(now + 150, now + 200, MotionEvent.ACTION_UP));
		EntireImageActivity entire = Robolectric.buildActivity(EntireImageActivity.class,
				shadowOf(show).getNextStartedActivity()).setup().get();
		Bitmap whole = ((BitmapDrawable) ((ImageView) entire.findViewById(R.id.entire_pager)).getDrawable()).getBitmap();
		assertTrue(near(door(whole, 0.5f, 0.5f), brown, 10));
		controller.pause().resume();

		// export writes a JPEG of it into Kshow/exportFiles
		File exports = new File(new File(MyApplication.getApp().getStorageUrl()).getParentFile(), "exportFiles");
		File exported = new File(exports, "客厅一.jpg");
		exported.delete();
		assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_export));
		assertEquals("导出成功，文件保存到Kshow/exportFiles！", ShadowToast.getTextOfLatestToast());
		Bitmap jpeg = decode(exported);
		assertTrue(near(door(jpeg, 0.5f, 0.5f), brown, 24));
		assertTrue(near(door(jpeg, 0.3f, 0.5f), at(image("room101"), 0.5f, 0.6f), 24));

		// favorite saves it
		assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_favorite));
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("客厅一", new FavoriteService().selectFavorite().get(0).get("name"));

		// the swipe ends on the next room, 客厅二: two door areas, two panels each, the shelter kept clear
		pager.setCurrentItem(1, false);
		product(show, 0);
		Bitmap room = image("room102");
		assertFalse(near(at(room, 0.235f, 0.8f), brown, 24));
		for (Bitmap picture : new Bitmap[] { picture(show), screen(show) }) {
			assertTrue(near(at(picture, 0.115f, 0.5f), brown, 10));
			assertTrue(near(at(picture, 0.615f, 0.5f), brown, 10));
			assertTrue(near(at(picture, 0.235f, 0.8f), at(room, 0.235f, 0.8f), 10));
		}
	}

	/** The products, colours and materials lists: a recycled row keeps its own picture. */
	@Test
	public void recycledRowsKeepTheirOwnPictures() throws Exception {
		RoomShowActivity show = open(room()).get();
		RecycledRows.keepOwnPicture((GridView) show.findViewById(R.id.room_bottom));
		product(show, 0);
		ListView right = (ListView) show.findViewById(R.id.room_right);
		RecycledRows.keepOwnPicture(right);
		((LinearLayout) show.findViewById(R.id.line_name)).getChildAt(1).performClick();
		RecycledRows.keepOwnPicture(right);
	}
}
