/*
 * Shows a swipeable list of images fetched from URLs, one page per URL. The pager calls
 * instantiateItem to inflate a page layout, start an asynchronous load into its image view and add
 * the page to the container. The inflated layout itself is the page key, matched in
 * isViewFromObject and removed in destroyItem. A spinner on each page is shown while loading and
 * hidden on success or failure, with a toast on failure.
 */
package com.pelviren.kshow.favorite;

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

import java.util.ArrayList;

public class ImageFavoriteAdapter extends PagerAdapter {
	private ArrayList<String> imageUrls;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	Activity activity;
	/**
	 * Stores the given list reference rather than a copy; the activity must be non-null, as the
	 * inflater is taken from it and toasts use it.
	 */
	public ImageFavoriteAdapter(ArrayList<String> paperUrls, ImageLoader imageloader,Activity Activity) 
	{
		this.imageUrls =paperUrls;
		this.activity=Activity;
		this.imageLoader = imageloader;
		inflater = activity.getLayoutInflater();
	}
	


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager.
		return imageUrls!=null?imageUrls.size():0;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) 
	{
		View imageLayout = inflater.inflate(R.layout.image_process, view, false);
		assert imageLayout != null;
		
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.paper_image);
		imageView.setId(position);
		final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.paper_loading);
		// Ids are changed per page: the image view takes the position, and the spinner takes the
		// R.integer.ID_POSITION resource value plus the position.
		spinner.setId(R.integer.ID_POSITION+position);

		// The spinner is final so the listener callbacks, which may run after this method returns,
		// can reach it.
		imageLoader.displayImage(imageUrls.get(position), imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
			{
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

		view.addView(imageLayout, 0);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	 public int getItemPosition(Object object) {

	    // POSITION_NONE makes the pager treat every page as gone on each notifyDataSetChanged, so
	    // all pages are destroyed and rebuilt from the current list.
	    return POSITION_NONE;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	/**
	 * No pager state is kept, and restoreState likewise ignores what it is given.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	

}
