/*
 * Shows one bitmap full screen, handed over through static setters before the activity is started.
 * setImage supplies the bitmap that onCreate reads, and setParentActivity records which screen Up
 * navigation returns to. Both Up and the back key finish with a fade transition.
 */
package com.pelviren.kshow.imageControl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;

public class EntireImageActivity extends BaseActivity{
	/**
	 * Static, so it stays until replaced; onCreate shows whatever was last set and leaves the
	 * view's default if nothing was.
	 */
	private static Bitmap bitmap=null;
	/** Only the class is kept, so the parent screen is not held after it is destroyed. */
	private static Class<? extends Activity> parentClass;
	private EntireView view=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.entire_image);
		view=(EntireView)findViewById(R.id.entire_pager);
		if (bitmap!=null) {
			view.setImageBitmap(bitmap);}
	}

	public static void setImage(Bitmap bitmapp) {
		bitmap=bitmapp;
	}

	public static void setParentActivity(Activity parent) {
		parentClass = parent.getClass();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entire_screen, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Reuses the application's stored intent, retargeted at the parent class; CLEAR_TOP
			// brings an existing parent forward and clears the screens above it.
			Intent upIntent = MyApplication.getApp().getIntent();
			// Needs setParentActivity to have been called first, or parentClass is null here.
			upIntent.setClass(this, parentClass);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, upIntent);
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held back key finishes the activity only once. False is
		// returned for every key without calling super, so no key is reported as handled here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		return false;
	}
	}
