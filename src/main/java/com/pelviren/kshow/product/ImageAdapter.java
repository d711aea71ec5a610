/*
 * Binds a product grid from a map of parallel arrays keyed "thumb_url", "names", "ids",
 * "colorCount" and "blSelect", where one position indexes each array. getView reuses or inflates a
 * row through its ViewHolder, then shows the name and colour count and keeps the row's id in the
 * holder. In selection mode the checkbox writes its state straight into the shared Boolean[] and
 * adjusts a running count that is pushed to MyApplication. The thumbnail then loads
 * asynchronously, and its progress bar is hidden on success or failure.
 */
package com.pelviren.kshow.product;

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

public class ImageAdapter extends BaseAdapter {
	  
	private ImageLoader imageLoader =ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * The arrays are stored by reference, so "blSelect" writes are visible to the caller.
	 */
	private Map<String, Object[]> map;
	private Activity activity;
	private Boolean selectState=false;//选择框显示状态
	/**
	 * Tracks only net toggles made through this adapter, starting from 0.
	 */
	private int selectedCount=0;//选择个数
	   
	   public ImageAdapter(Activity activity,Boolean selectState,DisplayImageOptions options, Map<String, Object[]> map) {
		      this.activity = activity;
		      this.selectState=selectState;
		      this.options=options;
		      this.map=map;
	    }


	@Override
	public int getCount() {
		
		// The row count comes from the thumbnail array, and a missing key gives 0 rows, but the
		// map itself must not be null.
		return map.get("thumb_url")!=null ?map.get("thumb_url").length:0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		 View vi=convertView;  
	     ViewHolder holder;  
	      if(convertView==null){
			  
		     vi = activity.getLayoutInflater().inflate(R.layout.grid_product_item, parent,false);          
		     
		     holder=new ViewHolder();  
		  
		     holder.txt= (TextView)vi.findViewById(R.id.list_text);  
		     holder.image=(ImageView)vi.findViewById(R.id.list_image);  
		     holder.image.setId(position); 
		     holder.progressBar = (ProgressBar)vi.findViewById(R.id.progress); 
		     holder.change=(TextView) vi.findViewById(R.id.change_text);
		     holder.ckbSelect=(CheckBox)vi.findViewById(R.id.ckb_select);
		     vi.setTag(holder); 
	      }  
	      else {
			holder=(ViewHolder)vi.getTag();
		} 
	       // These casts require "names" and "ids" to be String[] at least as long as "thumb_url".
	       holder.txt.setText(((String[]) map.get("names")) [position]);  
	       holder.id=((String[]) map.get("ids")) [position]; 
	       if (map!=null) {
	    	   // The colour count is followed by a fixed suffix.
	    	   holder.change.setText(((String[]) map.get("colorCount")) [position]+" 色");
		}
	      else {
			holder.change.setText(0+" 色");
		}
	       
	    
	       if (selectState) {
	    	   holder.ckbSelect.setVisibility(View.VISIBLE);
	    	   holder.ckbSelect.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// 状态未变（视图复用时的 setChecked）不计数
						if (Boolean.valueOf(isChecked).equals(((Boolean[]) map.get("blSelect"))[position])) {
							return;
						}
					
						((Boolean[]) map.get("blSelect"))[position]=isChecked;
						
						if (isChecked) 
						{
							selectedCount++;
						}
						else
						{
							selectedCount--;
						}
						MyApplication.getApp().setSelectedCount(selectedCount);
					}
				});
	    	   // Unboxes the entry, so a null in "blSelect" throws NullPointerException here, and
	    	   // the listener set above may fire but returns early.
	    	   holder.ckbSelect.setChecked(((Boolean[]) map.get("blSelect"))[position]);
	       }
	    	   
	      
	      // displayImage binds the load to the row's ImageView, so a recycled row drops its
	      // earlier load and no stale callback reaches it.
	      imageLoader.displayImage(((String[]) map.get("thumb_url")) [position], holder.image,options, 
				new SimpleImageLoadingListener(){
      	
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
					// The bar is hidden before the bitmap is set, the same as in the failure path.
					holder.progressBar.setVisibility(View.GONE);
					holder.image.setImageBitmap(loadedImage);	
				}
      },
      new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view,
					int current, int total) {

			}

		});
      return vi;
	}
	private class  ViewHolder {  
	   
	    /**
	     * Holds the value from "ids" for the position this row was last bound to.
	     */
	    String id; 
	    TextView txt;  
	    ImageView image;   
	    ProgressBar progressBar;  
	    TextView change;
	    CheckBox ckbSelect;
	    int view;
	    int buy;
	    String fileUrl;
	  } 
}
