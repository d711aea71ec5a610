/*
 * Fullscreen screen that loads the image URIs passed as the extras first and second into two image
 * views, using the loader and options inherited from BaseActivity.
 */
package com.pelviren.kshow.favorite;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.R;

/**
 * 图片对比：并排显示 "first" 与 "second" 两张收藏图片
 */
public class ImageCompareActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_compare);

		// A missing extra gives null, which is passed on to the loader as is.
		imageLoader.displayImage(getIntent().getStringExtra("first"),
				(ImageView) findViewById(R.id.compare_image1), options);
		imageLoader.displayImage(getIntent().getStringExtra("second"),
				(ImageView) findViewById(R.id.compare_image2), options);
	}
}
