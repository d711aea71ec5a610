/*
 * Supplies an action-bar submenu of four items, each of which passes its own count, 1 to 4, to
 * whichever show screen is current. The target is chosen when the item is clicked, not when the
 * menu is built: the listener reads the activity flag on the shared application object. For
 * "roomShow" it calls setChangeNumber on the static RoomShowActivity instance, and for
 * "favoriteShow" on the static FavoriteShowActivity instance. Under any other flag the click
 * changes nothing.
 */
package com.pelviren.kshow.room;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.favorite.FavoriteShowActivity;

public class MyActionProvider extends ActionProvider{
	
	/**
	 * Shared application object whose activity flag every listener reads at click time, so the
	 * target follows whichever screen set the flag last.
	 */
	private MyApplication app = MyApplication.getApp();
	

	public MyActionProvider(Context context) {
		super(context);
	}

	@Override
	public View onCreateActionView() {
		// No custom view is given, so the item appears as a plain entry that opens the submenu.
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		// ActionProvider calls onPrepareSubMenu only while this returns true.
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Clearing first stops the four items from piling up each time the submenu is prepared
		// again.
		subMenu.clear();
		subMenu.add("一扇").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            // Set the action to perform 
            public boolean onMenuItemClick(MenuItem item) { 
            	if (app.getActivityFlag().equals("roomShow")) {
            		RoomShowActivity.roomShowActivity.setChangeNumber(1);
				}else if (app.getActivityFlag().equals("favoriteShow")) {
					FavoriteShowActivity.favoriteShowActivity.setChangeNumber(1);
				}
				return true; 
            } 
       });
		subMenu.add("两扇").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            // Set the action to perform 
            public boolean onMenuItemClick(MenuItem item) { 
            	if (app.getActivityFlag().equals("roomShow")) {
            		RoomShowActivity.roomShowActivity.setChangeNumber(2);
				}else if (app.getActivityFlag().equals("favoriteShow")) {
					FavoriteShowActivity.favoriteShowActivity.setChangeNumber(2);
				}
				return false; 
            } 
       });
		subMenu.add("三扇").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            // Set the action to perform 
            public boolean onMenuItemClick(MenuItem item) { 
            	if (app.getActivityFlag().equals("roomShow")) {
            		RoomShowActivity.roomShowActivity.setChangeNumber(3);
				}else if (app.getActivityFlag().equals("favoriteShow")) {
					FavoriteShowActivity.favoriteShowActivity.setChangeNumber(3);
				}
				return false; 
           } 
      });
		subMenu.add("四扇").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            // Set the action to perform 
            public boolean onMenuItemClick(MenuItem item) { 
            	if (app.getActivityFlag().equals("roomShow")) {
            		RoomShowActivity.roomShowActivity.setChangeNumber(4);
				}else if (app.getActivityFlag().equals("favoriteShow")) {
					FavoriteShowActivity.favoriteShowActivity.setChangeNumber(4);
				}
				return false; 
           } 
      });
	}
	
	

}
