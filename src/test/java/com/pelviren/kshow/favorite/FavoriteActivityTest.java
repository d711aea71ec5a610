/*
 * Drives the saved-favorites screens end to end under Robolectric, using helpers from
 * RoomShowActivityTest to open a room, place a product and save it. Clicking the favorite menu
 * item stores a row that FavoriteService reads back. The favorites grid is built from the intent
 * the room screen records. Tapping a cell opens FavoriteShowActivity, two checked cells give
 * ImageCompareActivity the file URLs of both favorites, and the delete item switches selection
 * mode and removes checked rows. The second test checks recycled grid cells with RecycledRows. The
 * one-second sleeps between saves keep the saved pictures' file names distinct.
 */
package com.pelviren.kshow.favorite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.db.FavoriteService;
import com.pelviren.kshow.room.RoomActivity;
import com.pelviren.kshow.room.RoomShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.pelviren.kshow.room.RoomShowActivityTest.at;
import static com.pelviren.kshow.room.RoomShowActivityTest.await;
import static com.pelviren.kshow.room.RoomShowActivityTest.image;
import static com.pelviren.kshow.room.RoomShowActivityTest.near;
import static com.pelviren.kshow.room.RoomShowActivityTest.open;
import static com.pelviren.kshow.room.RoomShowActivityTest.picture;
import static com.pelviren.kshow.room.RoomShowActivityTest.product;
import static com.pelviren.kshow.room.RoomShowActivityTest.room;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class FavoriteActivityTest {

	private static GridView grid(FavoriteActivity favorites) {
		// Runs pending main-thread work first so the grid's adapter and children reflect the
		// latest data.
		ShadowLooper.idleMainLooper();
		return (GridView) favorites.findViewById(R.id.girdView);
	}

	/**
	 * The position is a visible child index, which matches the adapter position here because both
	 * cells are on screen.
	 */
	private static void check(FavoriteActivity favorites, int position) {
		((CheckBox) grid(favorites).getChildAt(position).findViewById(R.id.ckb_select)).setChecked(true);
	}

	/**
	 * Returns null while nothing or a non-bitmap drawable is shown, so await keeps polling until a
	 * picture arrives.
	 */
	private static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Two rooms saved with a product; the tab lists them, opens one, compares two and deletes one. */
	@Test
	public void savedFavoritesListedOpenedComparedAndDeleted() throws Exception {
		RoomActivity room = room();
		RoomShowActivity show = open(room).get();
		product(show, 0);
		assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_favorite));
		FavoriteService saved = new FavoriteService();		// the full picture is not its thumbnail's file
		// Both calls read the first favorite; its file_url must differ from its thumb_url.
		assertNotEquals(saved.selectFavorite().get(0).get("file_url"), saved.selectFavorite().get(0).get("thumb_url"));
		Thread.sleep(1100);		// saved pictures are named by the second
		((ViewPager) show.findViewById(R.id.room_pager)).setCurrentItem(1, false);
		// The first product again, but on the second room page, so the two favorites show
		// different rooms.
		product(show, 0);
		assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_favorite));
		// The colour sampled at 10% across and halfway down the product picture; the saved
		// pictures are compared against it within 24 per channel.
		final int brown = at(image("p1000001"), 0.1f, 0.5f);

		room.findViewById(R.id.btnMyLikePhoto).performClick();
		// The button only starts an intent. Robolectric records it, and the test builds the
		// activity from it.
		ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class,
				shadowOf(room).getNextStartedActivity()).setup();
		FavoriteActivity favorites = controller.get();
		GridView grid = grid(favorites);
		// One cell per saved favorite.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("客厅二", ((TextView) grid.getChildAt(1).findViewById(R.id.image_name)).getText().toString());

		// opening 客厅二 shows its saved picture in the room-show screen
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		FavoriteShowActivity open = Robolectric.buildActivity(FavoriteShowActivity.class,
				shadowOf(favorites).getNextStartedActivity()).setup().get();
		// Opening the favorite sets the app-wide activity flag to favoriteShow.
		assertEquals("favoriteShow", MyApplication.getApp().getActivityFlag());
		// The pager starts on item 1, the position of the tapped cell.
		assertEquals(1, ((ViewPager) open.findViewById(R.id.room_pager)).getCurrentItem());
		assertTrue(near(at(picture(open), 0.115f, 0.5f), brown, 24));

		// compare: with only one checked it asks for two; with both it shows both side by side
		assertTrue(shadowOf(favorites).clickMenuItem(R.id.action_compare));
		// After the first compare click, one checked cell followed by another click gives only the
		// prompt.
		check(favorites, 0);
		shadowOf(favorites).clickMenuItem(R.id.action_compare);
		assertEquals("请选择两张图片", ShadowToast.getTextOfLatestToast());
		shadowOf(favorites).clickMenuItem(R.id.action_compare);
		// Both cells are checked before the last compare click, which starts the comparison.
		check(favorites, 0);
		check(favorites, 1);
		shadowOf(favorites).clickMenuItem(R.id.action_compare);
		Intent compare = shadowOf(favorites).getNextStartedActivity();
		// The extras hold the file_url of the first and second favorites, in grid order.
		assertEquals(new FavoriteService().selectFavorite().get(0).get("file_url"), compare.getStringExtra("first"));
		assertEquals(new FavoriteService().selectFavorite().get(1).get("file_url"), compare.getStringExtra("second"));
		ImageCompareActivity both = Robolectric.buildActivity(ImageCompareActivity.class, compare).setup().get();
		final ImageView first = (ImageView) both.findViewById(R.id.compare_image1);
		final ImageView second = (ImageView) both.findViewById(R.id.compare_image2);
		// The images load in the background, so this polls until both are shown and a sampled
		// point of each is near the product's colour.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shown(first) != null && near(at(shown(first), 0.3f, 0.575f), brown, 24)
						&& shown(second) != null && near(at(shown(second), 0.115f, 0.5f), brown, 24);
			}
		});

		// back from the comparison: select, check 客厅一, delete
		controller.pause().resume();
		// The first delete click enters selection mode, and the item's title changes.
		shadowOf(favorites).clickMenuItem(R.id.action_delete);
		assertEquals("删除", shadowOf(favorites).getOptionsMenu().getItem(1).getTitle().toString());
		check(favorites, 0);
		// The second click deletes the checked first favorite and restores the title.
		shadowOf(favorites).clickMenuItem(R.id.action_delete);
		assertEquals("选择", shadowOf(favorites).getOptionsMenu().getItem(1).getTitle().toString());
		// The grid and the table are both down to the remaining favorite.
		assertEquals(1, grid(favorites).getAdapter().getCount());
		assertEquals(1, new FavoriteService().selectFavorite().size());
		assertEquals("客厅二", new FavoriteService().selectFavorite().get(0).get("name"));
	}

	/** Two rooms saved; a recycled cell keeps its own picture and, in selection mode, the count of checks. */
	@Test
	public void recycledCellKeepsItsPictureAndTheCountOfChecks() throws Exception {
		RoomActivity room = room();
		RoomShowActivity show = open(room).get();
		// One favorite per room page, so the grid gets two cells.
		for (int page = 0; page < 2; page++) {
			((ViewPager) show.findViewById(R.id.room_pager)).setCurrentItem(page, false);
			product(show, 0);
			assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_favorite));
			Thread.sleep(1100);		// saved pictures are named by the second
		}
		room.findViewById(R.id.btnMyLikePhoto).performClick();
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class,
				shadowOf(room).getNextStartedActivity()).setup().get();
		// Recycling is checked outside selection mode; keepCount then runs with selection mode on.
		RecycledRows.keepOwnPicture(grid(favorites));
		shadowOf(favorites).clickMenuItem(R.id.action_delete);
		RecycledRows.keepCount(grid(favorites));
		shadowOf(favorites).clickMenuItem(R.id.action_delete);		// selection mode off again
	}
}
