package com.pelviren.kshow.adapter;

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

import java.util.List;

/**
 *	this is the class for custmize the adapter and filling the grid view
 */
public class MyAdapter extends BaseAdapter {

	/**
	 * thumbUrls and names are parallel lists; names must be at least as long as thumbUrls.
	 */
	private List<String> thumbUrls;
	private List<String> names;
	/**
	 * Uses the shared loader singleton; options is never assigned here, so it stays null.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private Activity activity;
	private Boolean selectState = false;
	/**
	 * Counts checks made through this adapter only, starting from zero, even if blSelect already
	 * has entries set to true.
	 */
	private int selectedCount = 0;
	/**
	 * The caller's array is written in place; it must hold at least getCount() entries, none null,
	 * because getView unboxes them.
	 */
	private Boolean[] blSelect;
	
	public MyAdapter(Activity activity, Boolean selectState, List<String> thumbUrls, List<String> names, Boolean[] blSelect) {
		this.activity = activity;
		this.selectState = selectState;
		this.thumbUrls = thumbUrls;
		this.names = names;
		this.blSelect = blSelect;
	}

	@Override
	public int getCount() {
		return thumbUrls != null? thumbUrls.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final int pos;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.grid_product_item, parent, false);
			holder = new ViewHolder();
			holder.txt = (TextView) convertView.findViewById(R.id.fill_text);
			holder.image = (ImageView) convertView.findViewById(R.id.list_image);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.ckbSelect = (CheckBox) convertView.findViewById(R.id.ckb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txt.setText(names.get(position));
        pos = position;
        // In non-select mode the checkbox visibility is left as the layout or an earlier bind set
        // it.
        if(selectState) {			
			holder.ckbSelect.setVisibility(View.VISIBLE);	
			// The new listener must be set before setChecked, or restoring state on a recycled row
			// would fire the old row's listener with the old position. setChecked here then fires
			// the new listener, whose equality check keeps selectedCount unchanged.
			holder.ckbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// An unchanged mark (setChecked on a recycled row) is not counted.
					if (Boolean.valueOf(isChecked).equals(blSelect[pos])) {
						return;
					}
					blSelect[pos] = isChecked;
					if(isChecked) selectedCount++;
					else selectedCount--;
					// Publishes the running total app-wide after each change.
					MyApplication.getApp().setSelectedCount(selectedCount);
				}
			});
			holder.ckbSelect.setChecked(blSelect[pos]);
        }

		imageLoader.displayImage(thumbUrls.get(position), holder.image, options, new SimpleImageLoadingListener() {
		    
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				holder.progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				holder.progressBar.setVisibility(View.GONE);
			}
		}, new ImageLoadingProgressListener() {


				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// Percentage of bytes received, e.g. 512 of 2048 gives 25; the total must be
					// above zero, since dividing by zero gives NaN and Math.round then returns 0.
					holder.progressBar.setProgress(Math.round(100.0f * current / total));
				}
			});

		return convertView;
	}

	private class ViewHolder {
		TextView txt;
		ImageView image;
        CheckBox ckbSelect;
		ProgressBar progressBar;
	}
}
