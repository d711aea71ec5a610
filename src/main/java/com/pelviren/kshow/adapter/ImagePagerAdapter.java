/*
 * Shows one page per image URL in a ViewPager: instantiateItem inflates a page, starts the image
 * load into it with a spinner visible, adds the page to the container and returns the page itself
 * as the key, which isViewFromObject matches and destroyItem removes. A failed load shows a toast
 * naming the failure type. Because getItemPosition always answers POSITION_NONE,
 * notifyDataSetChanged makes the pager drop and rebuild every page.
 */
package com.pelviren.kshow.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelviren.kshow.R;

public class ImagePagerAdapter extends PagerAdapter {

	private String[] imageUrls;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	Activity activity;
	public ImagePagerAdapter(String[] imageUrls, ImageLoader imageLoader, Activity activity) {
		this.imageUrls = imageUrls;
		this.activity = activity;
		this.imageLoader = imageLoader;
		// Taken once from the activity and reused for every page.
		inflater = activity.getLayoutInflater();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null array gives an empty pager.
		return imageUrls != null? imageUrls.length : 0;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Makes the pager treat every page as gone on a data change, so changed URLs get freshly
		// built pages.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = inflater.inflate(R.layout.image_process, view, false);
		assert imageLayout != null;
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.paper_image);
		// Each page's image and spinner get position-based ids so that different pages do not
		// share an id; the spinner id is offset by the constant, e.g. position 3 gives R.integer.ID_POSITION + 3.
		imageView.setId(position);
		final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.paper_loading);
		spinner.setId(R.integer.ID_POSITION + position);
		imageLoader.displayImage(imageUrls[position], imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Picks a short message for the failure type, shown as a toast before the spinner
                // is hidden.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;

                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}

		});
		// Adds the page at child index 0; destroyItem later removes this same view.
		view.addView(imageLayout, 0);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so plain equality links a child view to
		// its key.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null keeps no adapter state across pager save and restore; restoreState does
		// nothing with what it is given.
		return null;
	}

}
