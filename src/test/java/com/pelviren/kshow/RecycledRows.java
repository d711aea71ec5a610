package com.pelviren.kshow;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** A list row bound again to another position, as scrolling recycles it. */
public final class RecycledRows {

	private RecycledRows() {
	}

	private static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The picture the view shows when it is one the loader loaded (in its memory cache), else null. */
	public static Bitmap loaded(ImageView view) {
		MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
		Bitmap shown = shown(view);
		for (String key : cache.keys()) {
			if (shown != null && cache.get(key) == shown) {
				return shown;
			}
		}
		return null;
	}

	/** The row's picture view (some adapters give it the position as id). */
	private static ImageView image(View view) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView image = image(((ViewGroup) view).getChildAt(i));
			if (image != null) {
				return image;
			}
		}
		return view instanceof ImageView ? (ImageView) view : null;
	}

	/**
	 * A row shows row 0's loaded picture; it is bound to row 1, whose picture is not loaded, and at
	 * once to row 0 again. After row 1's load has had its time, the row still shows row 0's picture.
	 */
	public static void keepOwnPicture(AbsListView list) throws Exception {
		Adapter adapter = list.getAdapter();
		View row = adapter.getView(0, null, list);
		ImageView view = image(row);
		for (int i = 0; i < 400 && loaded(view) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		Bitmap first = loaded(view);
		assertNotNull(first);
		MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
		for (String key : cache.keys()) {		// row 1's picture has to be loaded again
			if (cache.get(key) != first) {
				cache.remove(key);
			}
		}
		adapter.getView(1, row, list);
		adapter.getView(0, row, list);
		for (int i = 0; i < 60 && shown(view) == first; i++) {		// a stale load would show row 1's
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertSame(first, shown(view));
	}

	/** In selection mode, row 0 checked and bound to unchecked row 1 leaves one check counted. */
	public static void keepCount(AbsListView list) {
		Adapter adapter = list.getAdapter();
		View row = adapter.getView(0, null, list);
		((CheckBox) row.findViewById(R.id.ckb_select)).setChecked(true);
		adapter.getView(1, row, list);
		assertEquals(1, MyApplication.getApp().getSelectedCount());
	}
}
