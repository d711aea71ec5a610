package com.pelviren.kshow.aboutMore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelviren.kshow.Kshow;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.db.LibraryVersionService;
import com.pelviren.kshow.room.RoomActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutMoreActivityTest {

	/** Logs in, goes from the room tab to More and downloads everything there; gives the More screen. */
	public static AboutMoreActivity loginAndDownload() throws Exception {
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class,
				Kshow.login(Kshow.USER, Kshow.PASSWORD)).setup().get();
		AboutMoreActivity more = open(room, R.id.btnMore, AboutMoreActivity.class);
		download(more);
		return more;
	}

	/** Taps a button of a screen and starts the screen it opens. */
	public static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * More -> download screen -> download button (unless the screen started downloading by itself,
	 * as it does after an unfinished earlier download), then waits until the run is done.
	 */
	private static void download(AboutMoreActivity more) throws Exception {
		DownloadActivity download = open(more, R.id.btnOffline, DownloadActivity.class);
		if (bar(download, 4) < 100) {		// bar 4: the tables
			download.findViewById(R.id.btnDownLoad).performClick();
		}
		finished(download);
	}

	private static int bar(DownloadActivity download, int id) {		// DownloadActivity numbers its bars 0..6
		return ((ProgressBar) download.findViewById(id)).getProgress();
	}

	/** Waits until the run has counted all its seven parts, as a complete one, and every bar is full. */
	private static void finished(DownloadActivity download) throws Exception {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			boolean done = (Integer) ReflectionHelpers.getStaticField(DownloadActivity.class, "downTimes") == 7;
			for (int id = 0; id < 7; id++) {
				done &= bar(download, id) == 100;
			}
			if (done) {
				return;
			}
			Thread.sleep(50);
		}
		fail("download did not finish");
	}

	/** Every table holds the stand-in backend's rows, as a download stores them; gives the database. */
	public static SQLiteDatabase everyTableStored() {
		SQLiteDatabase db = MyApplication.getApp().getDataBase();
		String[] tables = { "user", "library", "room_catelog", "room", "product_catelog", "product",
				"product_area", "color_setting", "color", "bom", "case_catelog", "cases", "case_photo" };
		long[] rows = { 1, 2, 3, 4, 3, 4, 5, 6, 3, 3, 3, 3, 4 };
		for (int i = 0; i < tables.length; i++) {
			assertEquals(tables[i], rows[i], DatabaseUtils.queryNumEntries(db, tables[i]));
		}
		return db;
	}

	@Test
	public void moreShowsVersionAndDownloadStoresEveryTableWithLocalRoomPictures() throws Exception {
		AboutMoreActivity more = loginAndDownload();
		assertEquals("1.0", ((TextView) more.findViewById(R.id.about_version_code)).getText().toString());
		// a second download (files already in the storage folder) must point the rows at them too
		for (int run = 0; run < 2; run++) {
			if (run == 1) {
				download(more);
			}
			SQLiteDatabase db = everyTableStored();
			String storage = new File(MyApplication.getApp().getStorageUrl()).getAbsolutePath();
			Cursor c = db.rawQuery("SELECT file_url FROM room", null);
			List<String> urls = new ArrayList<String>();
			while (c.moveToNext()) {
				urls.add(c.getString(0));
			}
			c.close();
			for (String url : urls) {
				assertTrue(run + ": " + url, url.startsWith("file://" + storage + "/"));
				FileInputStream in = new FileInputStream(url.substring("file://".length()));
				int b0 = in.read(), b1 = in.read();
				in.close();
				assertTrue(b0 == 0xFF && b1 == 0xD8);		// a JPEG, i.e. compressed
			}
		}
	}

	@Test
	public void downloadLeavesTheScreenFreeAndAgainWithNoRoomsCompletesAndStoresTheVersion() throws Exception {
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class,
				Kshow.login(Kshow.USER, Kshow.PASSWORD)).setup().get();
		AboutMoreActivity more = open(room, R.id.btnMore, AboutMoreActivity.class);
		more.findViewById(R.id.btnOffline).performClick();
		ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class,
				shadowOf(more).getNextStartedActivity()).setup();
		View button = screen.get().findViewById(R.id.btnDownLoad);
		button.performClick();
		assertEquals(0, bar(screen.get(), 4));		// the tap returns before the server has answered
		finished(screen.get());
		// the same screen downloads again, the server now sending no rooms
		MyApplication.getApp().getAllJsonObject().put("room", new JSONArray());
		button.performClick();
		finished(screen.get());
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.getApp().getDataBase(), "room"));
		screen.pause().stop().destroy();		// a complete run: leaving stores its version
		assertNotNull(new LibraryVersionService().selectLibraryVersion(
				new String[] { MyApplication.getApp().getVersionId(), "" }));
	}

	@Test
	public void quitAsksFirstThenConfirmClosesEveryScreenAndCancelKeepsThem() throws Exception {
		Intent intent = Kshow.login(Kshow.USER, Kshow.PASSWORD);
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
		AboutMoreActivity more = Robolectric.buildActivity(AboutMoreActivity.class, intent).setup().get();

		more.findViewById(R.id.quit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.infodlg_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(room.isFinishing() || more.isFinishing());

		more.findViewById(R.id.quit).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.infodlg_confirm).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(room.isFinishing() && more.isFinishing());
	}
}
