/*
 * Drives the room tab through Robolectric, from login to the grid of rooms. Each test first calls
 * enter to log in, and most also confirm the new-library prompt and wait on the offline download
 * screen. The tests then check the library, catalogue and room lists, the thumbnails, deleting
 * rooms, adding one from the camera or gallery, search, up navigation and the back key. The main
 * looper is idled by hand after clicks and menu picks so that posted work runs, and work off the
 * main thread is awaited by polling. The controller and room fields set by enter are read by most
 * helpers, so enter or enterWithData must run before them.
 */
package com.pelviren.kshow.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.pelviren.kshow.Kshow;
import com.pelviren.kshow.LoginActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.aboutMore.AboutMoreActivity;
import com.pelviren.kshow.aboutMore.AboutMoreActivityTest;
import com.pelviren.kshow.aboutMore.OfflineDownLoadActivity;
import com.pelviren.kshow.adapter.MyAdapter;
import com.pelviren.kshow.db.LibraryVersionService;
import com.pelviren.kshow.db.RoomService;
import com.pelviren.kshow.db.UserService;
import com.pelviren.kshow.dialog.CropPhotoActivity;
import com.pelviren.kshow.favorite.FavoriteActivity;
import com.pelviren.kshow.product.ProductActivity;
import com.pelviren.kshow.search.SearchText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {

	/**
	 * Set by enter. Every helper that looks up views, menus or started intents reads room, so
	 * these helpers fail if enter has not run.
	 */
	private ActivityController<RoomActivity> controller;
	private RoomActivity room;

	/** A new process: no download counted yet, no friend browsing. */
	@Before
	public void freshProcess() throws Exception {
		// downTimes is static, so it survives from one test to the next. It is reset so that the
		// count finished waits on starts at zero in each test.
		ReflectionHelpers.setStaticField(OfflineDownLoadActivity.class, "downTimes", 0);
		// Also a static flag, cleared so that a value set by an earlier test does not carry over.
		ProductActivity.friendBrowsing = false;
	}

	/** Logs in and opens the room tab it leads to. */
	private void enter(String user) throws Exception {
		Intent intent = Kshow.login(user, Kshow.PASSWORD);
		// The login must lead to the room tab. The same intent is then used to build that
		// activity.
		assertEquals(RoomActivity.class.getName(), intent.getComponent().getClassName());
		// setup drives create, start, postCreate, resume and visible in one call.
		controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
		room = controller.get();
	}

	/** Confirms the new library prompt and lets the download screen finish; gives it still open. */
	private ActivityController<OfflineDownLoadActivity> confirmDownload() throws Exception {
		// Expected to be the version prompt raised while the room tab was set up.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("厂家发布了新图库，是否更新？", shadowOf(prompt).getMessage().toString());
		confirm(prompt);
		// Robolectric only records started activities, so the download screen's intent is read
		// back here and built by hand.
		Intent next = shadowOf(room).getNextStartedActivity();
		assertEquals(OfflineDownLoadActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<OfflineDownLoadActivity> offline =
				Robolectric.buildActivity(OfflineDownLoadActivity.class, next).create();
		assertEquals(0, (int) bars(offline.get()).get(4));		// onCreate returns before the server has answered
		// Create already ran above, so the rest of the lifecycle is driven step by step rather
		// than with setup.
		offline.start().postCreate(null).resume().visible().topActivityResumed(true);
		finished(offline.get());
		// Returned still resumed, so callers can press its buttons before tearing it down.
		return offline;
	}

	private static void finished(OfflineDownLoadActivity offline) throws Exception {
		// Done means both that the static counter equals 7 and that all seven bars show 100. For
		// example, bars of 100 six times and 90 once keep the polling going.
		await("download", () -> (Integer) ReflectionHelpers.getStaticField(OfflineDownLoadActivity.class, "downTimes") == 7
				&& bars(offline).equals(Arrays.asList(100, 100, 100, 100, 100, 100, 100)));
	}

	/** Login, download, back on the room tab. */
	private void enterWithData(String user) throws Exception {
		enter(user);
		// The download screen is destroyed first. Then the room tab gets a fresh pause and resume,
		// and the looper is idled so that work it posts has run before callers read its lists.
		confirmDownload().pause().stop().destroy();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	private static void confirm(AlertDialog dialog) {
		// A real click on the positive button runs the dialog's listener. Idling then runs
		// anything that listener posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static List<Integer> bars(OfflineDownLoadActivity offline) {
		List<Integer> bars = new ArrayList<Integer>();
		for (int id = 0; id < 7; id++) {		// the screen numbers its bars 0..6
			// Each bar is found by its id. The cast assumes a ProgressBar sits at each of the
			// seven ids.
			bars.add(((ProgressBar) offline.findViewById(id)).getProgress());
		}
		return bars;
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// At most 600 rounds of a 25 ms sleep, about 15 seconds plus looper time, then the test
		// fails with the given label. Idling before each check lets main-thread callbacks posted
		// by workers land first.
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail(what);
	}

	/** The texts of a list's rows (each row's text view has its position as id) or the grid's names. */
	private List<String> rows(int listId) {
		AbsListView view = (AbsListView) room.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		Adapter adapter = view.getAdapter();
		// A list without an adapter gives an empty list rather than a failure.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the text comes from the
			// adapter's data rather than from the cells on screen.
			View row = adapter.getView(i, null, view);
			rows.add(((TextView) row.findViewById(listId == R.id.girdView ? R.id.image_name : i)).getText().toString());
		}
		return rows;
	}

	private List<String> grid() {
		return rows(R.id.girdView);
	}

	/** Waits until every cell of the grid shows its loaded thumbnail (not the loading stub). */
	private static void thumbnails(RoomActivity room, final int count) throws Exception {
		// Unlike rows, this reads the grid's laid-out children. The grid must therefore end up
		// with exactly count children.
		final GridView grid = (GridView) room.findViewById(R.id.girdView);
		await("thumbnails", () -> {
			boolean shown = grid.getChildCount() == count;
			for (int i = 0; shown && i < count; i++) {
				// A null from loaded counts as not yet shown and keeps the polling going.
				shown = RecycledRows.loaded((ImageView) grid.getChildAt(i).findViewById(R.id.list_image)) != null;
			}
			return shown;
		});
	}

	private void tap(int listId, int position) {
		// Pending posted work runs first, so the children reflect current data. The child at the
		// same index is passed as the clicked view, and position doubles as the row id.
		ShadowLooper.idleMainLooper();
		AbsListView view = (AbsListView) room.findViewById(listId);
		view.performItemClick(view.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private void menu(int item) {
		// Robolectric's recorded options menu is used, so item must be in the menu as it was last
		// created.
		Menu menu = shadowOf(room).getOptionsMenu();
		room.onOptionsItemSelected(menu.findItem(item));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newLibraryVersionDownloadsEverythingOnceAndClearWipesIt() throws Exception {
		enter(Kshow.USER);
		File storage = new File(MyApplication.getApp().getStorageUrl());
		// Emptying the folder means every file checked below must come from this download.
		OfflineDownLoadActivity.deleteFile(storage);		// as installed: no pictures yet
		ActivityController<OfflineDownLoadActivity> offline = confirmDownload();
		SQLiteDatabase db = AboutMoreActivityTest.everyTableStored();
		// every picture of every table is in the storage folder
		Cursor c = db.rawQuery("SELECT file_url, thumb_url FROM room UNION ALL SELECT file_url, thumb_url FROM product"
				+ " UNION ALL SELECT file_url, thumb_url FROM color UNION ALL SELECT file_url, thumb_url FROM color_setting"
				+ " UNION ALL SELECT file_url, thumb_url FROM bom UNION ALL SELECT file_url, thumb_url FROM cases"
				+ " UNION ALL SELECT file_url, thumb_url FROM case_photo", null);
		// 27 rows across the seven tables. Each row gives a full picture and a thumbnail, so 54
		// files are checked.
		assertEquals(27, c.getCount());
		while (c.moveToNext()) {
			for (int i = 0; i < 2; i++) {
				// Stored files are named by HashCodeFileNameGenerator from the URL, so each is
				// looked up the same way.
				File image = new File(storage, new HashCodeFileNameGenerator().generate(c.getString(i)));
				// A file that does not exist also has length 0, so this catches both missing and
				// empty files. The URL serves as the failure message.
				assertTrue(c.getString(i), image.length() > 0);
			}
		}
		c.close();
		// the same screen downloads again: every part is counted anew
		offline.get().findViewById(R.id.btnDownLoad).performClick();
		finished(offline.get());

		// leaving the screen stores the version: a new start (version unknown again) asks nothing
		offline.pause().stop().destroy();
		// Resetting the version to "0" mimics a new start. The assertions below show that setting
		// up the room tab brings back "2" without raising the prompt.
		MyApplication.getApp().setVersionId("0");
		// Clears the recorded dialogs, so the null check only sees dialogs from this new start.
		ShadowAlertDialog.reset();
		ActivityController<RoomActivity> again = Robolectric.buildActivity(RoomActivity.class, room.getIntent()).setup();
		assertEquals("2", MyApplication.getApp().getVersionId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		thumbnails(again.get(), 2);
		// Destroyed before clearing, so the grid cannot write pictures back into the folder after
		// it is deleted.
		again.pause().stop().destroy();		// no grid left to load pictures into the folder again

		// clear: asks first, then deletes the data and the pictures
		offline = Robolectric.buildActivity(OfflineDownLoadActivity.class, room.getIntent()).setup();
		offline.get().findViewById(R.id.btnClear).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除所有数据后将无法恢复，是否继续？", shadowOf(ask).getMessage().toString());
		assertTrue(storage.exists());
		confirm(ask);
		// Deletion is polled for, since it may finish after the click returns.
		await("clear", () -> !storage.exists());
		offline.pause().stop().destroy();
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.getApp().getDataBase(), "room"));
		// Version "2" is no longer found, so the library counts as not downloaded.
		assertNull(new LibraryVersionService().selectLibraryVersion(new String[] { "2", "" }));		// nor recorded as downloaded
	}

	@Test
	public void librariesCataloguesAndRoomsWithThumbnailsFollowWhatIsPicked() throws Exception {
		enterWithData(Kshow.USER);
		// By default the first library and its first catalogue are picked.
		assertEquals("现代家居馆", ((TextView) room.findViewById(R.id.textLib)).getText().toString());
		assertEquals(Arrays.asList("现代家居馆", "经典家居馆"), rows(R.id.list_library));
		assertEquals(Arrays.asList("客厅", "卧室"), rows(R.id.list_catelog));
		assertEquals(Arrays.asList("客厅一", "客厅二"), grid());
		thumbnails(room, 2);

		room.doCatelog(null);
		assertEquals(View.VISIBLE, room.findViewById(R.id.list_catelog).getVisibility());
		// The second catalogue holds a single room, so the grid shrinks to one name.
		tap(R.id.list_catelog, 1);
		assertEquals(Arrays.asList("卧室一"), grid());

		room.showLibrary(null);
		// Picking the second library replaces both the catalogue list and the grid with that
		// library's own entries.
		tap(R.id.list_library, 1);
		assertEquals("经典家居馆", ((TextView) room.findViewById(R.id.textLib)).getText().toString());
		assertEquals(Arrays.asList("书房"), rows(R.id.list_catelog));
		assertEquals(Arrays.asList("书房一"), grid());
	}

	@Test
	public void friendTakesServerFromFriendsListAndSeesOnlyItsLibraries() throws Exception {
		enterWithData(Kshow.FRIEND);
		// The friend's server URL is stored both in the app and in the user table.
		assertEquals(Kshow.backend().url(), MyApplication.getApp().getServerUrl());
		assertEquals(Kshow.backend().url(), new UserService().selectUser().get("server_url"));
		assertEquals(Arrays.asList("经典家居馆"), rows(R.id.list_library));
		assertEquals(Arrays.asList("书房"), rows(R.id.list_catelog));
		assertEquals(Arrays.asList("书房一"), grid());
	}

	@Test
	public void deleteInSelectionModeRemovesCheckedRoomsAfterConfirmation() throws Exception {
		enterWithData(Kshow.USER);
		// The first pick turns selection mode on, which the first item's title shows. The second
		// pick, with one box checked, asks for confirmation and turns the mode off.
		menu(R.id.action_delete_room);
		assertEquals("删除", shadowOf(room).getOptionsMenu().getItem(0).getTitle().toString());
		GridView grid = (GridView) room.findViewById(R.id.girdView);
		// Checks the first cell, 客厅一, through its laid-out child.
		grid.getChildAt(0).findViewById(R.id.ckb_select).performClick();
		menu(R.id.action_delete_room);
		assertEquals("选择", shadowOf(room).getOptionsMenu().getItem(0).getTitle().toString());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除数据后将无法恢复，是否继续？", shadowOf(ask).getMessage().toString());
		confirm(ask);
		assertEquals(Arrays.asList("客厅二"), grid());
		// The room is gone from the database as well, not only from the grid.
		assertNull(new RoomService().selectRoomByName(new String[] { "客厅一" }));
	}

	@Test
	public void addFromGalleryOrCameraCropsAndSavesANewRoomInTheCatalogue() throws Exception {
		enterWithData(Kshow.USER);
		// camera: its picture goes to the crop screen
		menu(R.id.action_add);
		// Item 0 of the add dialog is the camera and item 1 the gallery, as the intents asserted
		// below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's result carries no data, so the crop screen is sent the app's temp file
		// instead.
		shadowOf(room).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(room).getNextStartedActivity();
		assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Uri.fromFile(MyApplication.getApp().getTempFile()), crop.getData());

		// gallery: a picture picked, cropped and saved
		menu(R.id.action_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		// A picture from the test data is handed back as the gallery's choice.
		Uri picture = Uri.fromFile(new File("stubs/backend/data/images/room201.png").getAbsoluteFile());
		shadowOf(room).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
		crop = shadowOf(room).getNextStartedActivity();
		assertEquals(picture, crop.getData());
		CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnSave).performClick();
		assertTrue(cropper.isFinishing());

		// A fresh resume lets the room tab reload the grid, which now includes the saved room.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		List<String> names = grid();		// 客厅's rooms, the saved picture among them
		assertEquals(Arrays.asList("客厅一", "客厅二"), names.subList(0, 2));
		// The third name is chosen by the crop screen, so only its place, and a non-empty name +
		// ".jpg" file in storage, are checked.
		assertEquals(3, names.size());
		assertTrue(new File(MyApplication.getApp().getStorageUrl(), names.get(2) + ".jpg").length() > 0);
	}

	@Test
	public void searchNarrowsTheGridAndClearingRestoresIt() throws Exception {
		enterWithData(Kshow.USER);
		GridView grid = (GridView) room.findViewById(R.id.girdView);
		((EditText) room.findViewById(R.id.et_searchtext_search)).setText("二");
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("客厅二", ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.fill_text)).getText().toString());
		assertEquals("客厅二", shown(grid, 0));		// the result opens, not the catalogue's first room
		View clear = room.findViewById(R.id.ib_searchtext_delete);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		// Clearing puts back the very same static room adapter, not a new one.
		assertSame(RoomActivity.roomAdapter, grid.getAdapter());
		assertEquals(Arrays.asList("客厅一", "客厅二"), grid());
		assertEquals(View.GONE, clear.getVisibility());
		// After clearing, position 1 opens 客厅二 again, as in the full catalogue.
		assertEquals("客厅二", shown(grid, 1));
	}

	/** Taps a room of the grid and gives the name of the room the show screen opens on. */
	private String shown(GridView grid, int position) {
		// This tap clicks a fresh view from the adapter, not a laid-out child.
		RoomShowActivityTest.tap(grid, position);
		RoomShowActivity show = Robolectric.buildActivity(RoomShowActivity.class,
				shadowOf(room).getNextStartedActivity()).setup().get();
		int page = ((ViewPager) show.findViewById(R.id.room_pager)).getCurrentItem();
		// favoriteMap holds parallel lists read by reflection. The name at the pager's current
		// page is the room that is shown.
		Map<String, List<String>> rooms = ReflectionHelpers.getField(show, "favoriteMap");
		// Later taps and menu picks then act on the room tab again.
		controller.pause().resume();		// back on the room tab
		return rooms.get("nameArrayList").get(page);
	}

	@Test
	public void upArrowGoesFromFavoritesToRoomTabAndFromThereToLogin() throws Exception {
		enter(Kshow.USER);
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, room.getIntent()).setup().get();
		shadowOf(favorites).clickMenuItem(android.R.id.home);		// without a parent NavUtils throws
		// The favourites screen's parent is the room tab, and the room tab's parent is the login
		// screen.
		assertEquals(RoomActivity.class.getName(), NavUtils.getParentActivityIntent(favorites).getComponent().getClassName());
		shadowOf(room).clickMenuItem(android.R.id.home);
		assertEquals(LoginActivity.class.getName(), NavUtils.getParentActivityIntent(room).getComponent().getClassName());
		// Up on the room tab also finishes it.
		assertTrue(room.isFinishing());
	}

	@Test
	public void backClosesEveryScreen() throws Exception {
		enter(Kshow.USER);
		AboutMoreActivity more = Robolectric.buildActivity(AboutMoreActivity.class, room.getIntent()).setup().get();
		assertFalse(room.isFinishing() || more.isFinishing());
		// One back press on the room tab finishes it, the More screen and the login screen kept by
		// Kshow.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(room.isFinishing() && more.isFinishing() && Kshow.loginScreen.isFinishing());
	}

	/** A recycled cell keeps its own picture and, in selection mode, the count of checks (also the search's grid). */
	@Test
	public void recycledCellKeepsItsPictureAndTheCountOfChecks() throws Exception {
		enterWithData(Kshow.USER);
		GridView grid = (GridView) room.findViewById(R.id.girdView);
		// Checked first on the room adapter in normal mode.
		RecycledRows.keepOwnPicture(grid);
		((EditText) room.findViewById(R.id.et_searchtext_search)).setText("客厅");
		// Taken while the search is active, so its lists hold the two matching rooms used below.
		Map<String, List<String>> found = ((SearchText) room.findViewById(R.id.seachView)).getSearchImage();
		room.findViewById(R.id.ib_searchtext_delete).performClick();
		menu(R.id.action_delete_room);
		// The same grid, now in selection mode after the menu pick.
		RecycledRows.keepCount(grid);
		// the search's adapter as it is built in selection mode
		grid.setAdapter(new MyAdapter(room, true, found.get("thumb_url"), found.get("name"), new Boolean[] { false, false }));
		RecycledRows.keepCount(grid);
		menu(R.id.action_delete_room);		// selection mode off again
	}
}
