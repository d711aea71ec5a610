/*
 * Shows a grid of room thumbnails with their names and, in select mode, a checkbox on each cell.
 * The data is a map of parallel arrays indexed by position: "thumbUrls", "names" and "blSelect".
 * getView reuses rows through ViewHolder and writes checkbox changes back into the "blSelect"
 * array. It keeps a running selection count that it pushes to MyApplication. Thumbnails load
 * asynchronously through the shared ImageLoader, with the row's progress bar shown during a load.
 */
package com.pelviren.kshow.room;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;

import java.util.Map;

public class RoomAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Keys "thumbUrls" and "names" hold String[] and "blSelect" holds Boolean[], all read at the
	 * same position, so each array must be at least as long as "thumbUrls".
	 */
	private Map<String, Object[]> map;// 地址 名称 选择
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Fixed at construction; checkboxes are shown and wired only when true.
	 */
	private Boolean selectState = false;
	/**
	 * Starts at zero and is not seeded from entries already true in "blSelect", so it counts only
	 * changes made through this adapter's checkboxes.
	 */
	private int selectedCount = 0;
	public RoomAdapter(Activity a, Boolean selectState,
			Map<String, Object[]> map, DisplayImageOptions options) {
		activity = a;
		this.selectState = selectState;
		this.map = map;
		this.options = options;
	}

	@Override
	public int getCount() {
		// The row count comes from the "thumbUrls" array alone; a null map gives an empty grid.
		return map != null ? map.get("thumbUrls").length : 0;
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed, so callers read the map arrays by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated against the parent but not attached, and its looked-up views are
		// cached in the tag so recycled rows skip findViewById.
		if (convertView == null) {

			convertView = activity.getLayoutInflater().inflate(
					R.layout.grid_room_item, parent, false);

			holder = new ViewHolder();
			holder.txt = (TextView) convertView.findViewById(R.id.image_name);
			holder.image = (ImageView) convertView
					.findViewById(R.id.list_image);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progress);
			holder.ckbSelect = (CheckBox) convertView
					.findViewById(R.id.ckb_select);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();
		// The cast assumes "names" holds a String[].
		holder.txt.setText(((String[]) map.get("names"))[pos]);

		if (selectState) {
			holder.ckbSelect.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind so it captures this row's pos, and a recycled
			// checkbox then writes to the new row's slot. It is set before setChecked, so a
			// programmatic check also reaches it. For example, with blSelect[3] true, a recycled
			// box showing false gets setChecked(true), and the listener sees true equal to the
			// stored value and returns without counting.
			holder.ckbSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// An unchanged mark (setChecked on a recycled row) is not counted.
							if (Boolean.valueOf(isChecked).equals(((Boolean[]) map.get("blSelect"))[pos])) {
								return;
							}
							((Boolean[]) map.get("blSelect"))[pos] = isChecked;
							// Each real change moves the running count, which is pushed to the
							// application.
							if (isChecked)
								selectedCount++;
							else
								selectedCount--;
							MyApplication.getApp()
									.setSelectedCount(selectedCount);
						}
					});
			// The stored Boolean is unboxed here, so every "blSelect" entry must be non-null.
			holder.ckbSelect.setChecked(((Boolean[]) map.get("blSelect"))[pos]);

		}
		// displayImage binds the load to the row's ImageView, so a recycled row drops its earlier
		// load and no stale callback reaches it.
		imageLoader.displayImage(
				((String[]) map.get("thumbUrls"))[pos],
				holder.image,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// Each new load starts with the bar reset to zero and visible, which also
						// covers a recycled row whose bar was hidden.
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
						// The loaded bitmap is set explicitly once the load completes.
						holder.image.setImageBitmap(loadedImage);
					}
				}, new ImageLoadingProgressListener() {
					// Progress is ignored, so the bar stays at zero while visible.
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
				});

		return convertView;
	}

	/**
	 * Holds the four child views of one inflated grid cell.
	 */
	private class ViewHolder {
		TextView txt;
		ImageView image;
		ProgressBar progressBar;
		CheckBox ckbSelect;
	}
}
