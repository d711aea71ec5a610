/*
 * Feeds a list of image rows from a map of parallel string arrays: each row shows the label from
 * "bomNames" and loads the picture at the same index of "bomThumbs" through the shared
 * ImageLoader, using the options given. getView inflates a row only when no recycled view is
 * offered, caches its child views in a ViewHolder kept as the row's tag, and rebinds that holder
 * on reuse. The load callbacks show the row's progress bar when a load starts and hide it when the
 * load fails or completes. getDecodeBitmap reads only the loader's memory cache and starts no
 * load.
 */
package com.pelviren.kshow.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelviren.kshow.R;

import java.util.List;
import java.util.Map;

public class BomAdapter extends BaseAdapter {

    /**
     * Held by reference; "bomThumbs" sets the row count, and "bomNames" must have at least that
     * many entries or getView throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, String[]> map;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private Activity activity;

    public BomAdapter(Map<String, String[]> map,
                      ImageLoader imageLoader,
                      DisplayImageOptions options,
                      Activity activity) {
        this.map = map;
        this.imageLoader = imageLoader;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public int getCount() {
        // With no "bomThumbs" key, map.get returns null and this throws NullPointerException; an
        // empty array gives an empty list.
        return map.get("bomThumbs").length;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.vertical_list_layout, parent, false);
            holder = new ViewHolder();
            holder.txt = (TextView) convertView.findViewById(R.id.text_list);
            holder.image = (ImageView) convertView.findViewById(R.id.image_list);
            // Only the inflate branch runs this, so a recycled row keeps the id of the position it
            // was first created for.
            holder.image.setId(position);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.txt.setText(map.get("bomNames")[position]);

        // displayImage binds the load to the row's ImageView, so a recycled row drops its earlier
        // load and no stale callback reaches it.
        imageLoader.displayImage(
                map.get("bomThumbs")[position],
                holder.image,
                options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Resetting to 0 keeps a recycled row from showing the level its earlier
                        // load reached.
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
                        holder.image.setImageBitmap(loadedImage);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });

        return convertView;
    }
    public Bitmap getDecodeBitmap(String imageUri) {
        Bitmap bitmap = null;
        // Returns the first bitmap the memory cache holds for this URI, or null after logging an
        // error when none is cached.
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, imageLoader.getMemoryCache());
        if (bitmaps.size() != 0)
            bitmap = bitmaps.get(0);
        else if (bitmap == null)
            Log.e("error", "BITMAP IS NULL");
        return bitmap;
    }

    /**
     * Kept in the row's tag; getView reads it back on reuse instead of calling findViewById again.
     */
    private class ViewHolder {
        TextView txt;
        ImageView image;
        ProgressBar progressBar;
    }
}
