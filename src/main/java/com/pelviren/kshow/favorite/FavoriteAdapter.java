/*
 * Binds the favorites map built by FavoriteActivity to grid cells. The cell count comes from
 * "thumbArrayList", and each cell shows the entry's name, a thumbnail loaded in the background
 * through Universal Image Loader and, in selection mode, a checkbox. The checkbox writes "true" or
 * "false" back into the shared "selectArrayList" at the cell's index, which is where
 * FavoriteActivity later reads the choices. A running count of checks is also reported to
 * MyApplication.
 */
package com.pelviren.kshow.favorite;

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

import java.util.ArrayList;
import java.util.Map;

public class FavoriteAdapter extends BaseAdapter {

	/** 上下文 **/
	private Activity activity;
	/** 图片管理器 **/
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/** 是否选中 **/
	private Boolean selectState = false;
	/** 参数 **/
	private DisplayImageOptions options;

	/** 数据 **/
	private Map<String, ArrayList<String>> map;

	/**
	 * The count belongs to each adapter instance, so it starts at 0 every time FavoriteActivity
	 * builds a new adapter.
	 */
	private int selectedCount = 0;

	public FavoriteAdapter(Activity activity, Boolean selectState,
			Map<String, ArrayList<String>> map, DisplayImageOptions options) {
		super();
		this.activity = activity;
		this.selectState = selectState;
		this.map = map;
		this.options = options;
	}

	@Override
	public int getCount() {
		// No map means an empty grid. Otherwise every list is treated as having the same length as
		// the thumbnail list.
		return map != null ? this.map.get("thumbArrayList").size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Callers work from the position rather than an item object.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		final ViewHolder holder;

		// A new cell stores its child views in a holder kept as the view's tag, so recycled cells
		// skip the lookups.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.grid_favorite_item, parent, false);
			holder = new ViewHolder();
			holder.txt = (TextView) convertView.findViewById(R.id.image_name);
			holder.image = (ImageView) convertView.findViewById(R.id.list_image);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progress);
			holder.ckbSelect = (CheckBox) convertView
					.findViewById(R.id.ckb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txt.setText(this.map.get("nameArrayList").get(position));

		if (this.selectState) {

			holder.ckbSelect.setVisibility(View.VISIBLE);

			// The listener is replaced on every bind so a recycled checkbox writes to the position
			// it now shows, not the one it showed before.
			holder.ckbSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// An unchanged mark (setChecked on a recycled cell) is not counted.
							if (Boolean.valueOf(map.get("selectArrayList").get(position)) == isChecked) {
								return;
							}

							// Removing and then inserting at position replaces the mark in place,
							// keeping this list the same length as the others.
							map.get("selectArrayList").remove(position);
							map.get("selectArrayList").add(position,
									String.valueOf(isChecked));

							if (isChecked) {
								selectedCount++;
							} else {
								selectedCount--;
							}
							MyApplication.getApp().setSelectedCount(
									selectedCount);
						}
					});
			// The stored mark is restored so checks survive scrolling and adapter rebuilds; the
			// listener's equality check keeps the count unchanged then.
			holder.ckbSelect.setChecked(Boolean.valueOf(this.map.get(
					"selectArrayList").get(position)));

		}

		// displayImage binds the load to the cell's ImageView, so a recycled cell drops its earlier
		// load and no stale callback reaches it.
		this.imageLoader.displayImage(this.map.get("thumbArrayList")
				.get(position), holder.image, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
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
						holder.image.setImageBitmap(loadedImage);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
				});
		return convertView;

	}

	private class ViewHolder {
		public TextView txt;
		public ImageView image;
		public ProgressBar progressBar;
		public CheckBox ckbSelect;
	}

}
