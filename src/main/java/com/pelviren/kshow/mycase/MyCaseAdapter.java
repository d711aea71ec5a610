/*
 * Binds a grid of case entries from a map of parallel string lists, keyed "thumbArrayList",
 * "infoArrayList", "viewTimesArrayList", "timeArrayList" and "selectArrayList", where one position
 * indexes every list. getView inflates a row or reuses a recycled one through its ViewHolder tag,
 * then fills in the texts. When selectState is true it also shows the checkbox and writes each
 * toggle back into "selectArrayList" as a "true"/"false" string, updating a running count that it
 * pushes to MyApplication. Each bind then starts an asynchronous thumbnail load, and a progress
 * bar is shown while that load runs.
 */
package com.pelviren.kshow.mycase;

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

//我的案例的适配器
public class MyCaseAdapter extends BaseAdapter {
	private ImageLoader imageLoader =ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Every list must hold at least getCount() entries, because getView indexes each of them by
	 * position.
	 */
	private Map<String,ArrayList<String>> map;
	private Activity activity;
	private Boolean selectState=false;//选择框显示状态
	/**
	 * Counts only net toggles made through this adapter and starts at 0, so entries already "true"
	 * in the map are not included.
	 */
	private int selectedCount=0;//选择的个数

	 /**
	  * The map is stored by reference, so selection writes reach the caller's lists.
	  */
	 public MyCaseAdapter(Activity activity,Boolean selectState,Map<String,ArrayList<String>>  map) {
	      this.activity = activity;
	      this.selectState=selectState;
	      this.map=map;
	    }
	@Override
	public int getCount() {
		// The size of the thumbnail list sets the row count, and a null map gives 0 rows.
		return   map!=null ?map.get("thumbArrayList").size():0;
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned, so callers read the map by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		 return position;
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {
		 View vi=convertView;  
	     ViewHolder holder;  
	      if(convertView==null){  
		     // Passing false gives the row its layout params from parent without attaching it,
		     // because the grid attaches rows itself.
		     vi = activity.getLayoutInflater().inflate(R.layout.grid_case_item, parent,false);  
		     holder=new ViewHolder();  
		  
		     holder.info= (TextView)vi.findViewById(R.id.case_infos); 
		     holder.createTime = (TextView)vi.findViewById(R.id.create_time);
		     holder.views = (TextView)vi.findViewById(R.id.views);
		     holder.image=(ImageView)vi.findViewById(R.id.list_image);  
		     holder.progressBar = (ProgressBar)vi.findViewById(R.id.progress);  
		     holder.ckbSelect=(CheckBox)vi.findViewById(R.id.ckb_select);
		     // The holder is tagged so a recycled row skips the findViewById lookups.
		     vi.setTag(holder); 
		     
	      }  
	      else {
			holder=(ViewHolder)vi.getTag();
		} 
	       
	       holder.info.setText(map.get("infoArrayList").get(position));
	       // An empty view-count string is shown as 0.
	       if (map.get("viewTimesArrayList").get(position).equals("")) {
	    	   holder.views.setText("\u6d4f\u89c8\u6b21\u6570\uff1a" + "0");
	       }
	       else {
	    	   holder.views.setText("\u6d4f\u89c8\u6b21\u6570\uff1a" + map.get("viewTimesArrayList").get(position));
	       }
	       // Only the first ten characters of the time string are shown, and a shorter string
	       // throws StringIndexOutOfBoundsException.
	       holder.createTime.setText("\u521b\u5efa\u65f6\u95f4\uff1a" + map.get("timeArrayList").get(position).substring(0, 10));
	       // A final copy of position is made so the anonymous listener can capture it.
	       final int pos=position;
	       if (selectState) {
	    	   holder.ckbSelect.setVisibility(View.VISIBLE);
	    	   // The listener is replaced on every bind, so a recycled checkbox updates the entry
	    	   // for its current row.
	    	   holder.ckbSelect.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// 状态未变（视图复用时的 setChecked）不计数
						if (Boolean.valueOf(map.get("selectArrayList").get(pos)) == isChecked) {
							return;
						}
					
						// Removing and re-adding at the same index replaces the entry while
						// keeping the list size and order unchanged.
						map.get("selectArrayList").remove(pos);
						map.get("selectArrayList").add(pos, isChecked+"");
						if (isChecked) 
						{
							selectedCount++;
						}
						else
						{
							selectedCount--;
						}
						// The new count is published app-wide after every real change.
						MyApplication.getApp().setSelectedCount(selectedCount);
					}
				});
	    	   // The listener is already set, so this can fire it, and the equality guard above
	    	   // makes that a no-op.
	    	   holder.ckbSelect.setChecked(Boolean.valueOf(map.get("selectArrayList").get(pos)));
	       }
	    	   
	      
	      // displayImage binds the load to the row's ImageView, so a recycled row drops its
	      // earlier load and no stale callback reaches it.
	      imageLoader.displayImage(map.get("thumbArrayList").get(position), 
	    		  holder.image ,options, 
				new SimpleImageLoadingListener(){
      	
      	@Override
			public void onLoadingStarted(String imageUri, View view) {
      		// Progress is reset to 0 on each start, and because the progress callback is empty the
      		// bar is only shown or hidden.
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
      },
      new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view,
					int current, int total) {

			}

		});
      return vi;
	}
	/**
	 * Caches a row's child views between binds.
	 */
	private class  ViewHolder {  
	    TextView info;
	    TextView createTime;
	    TextView views;
	    ImageView image;   
	    ProgressBar progressBar;  
	    CheckBox ckbSelect;
	  } 

}
