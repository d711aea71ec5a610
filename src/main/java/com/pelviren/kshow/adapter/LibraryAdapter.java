/*
 * Same catalogue list adapter as CatelogAdapter, only with rows inflated from library_list and
 * their text in library_txt.
 */
package com.pelviren.kshow.adapter;

import android.app.Activity;

import com.pelviren.kshow.R;

/**
 * 图库列表：与目录列表相同，只是行布局为library_list
 */
public class LibraryAdapter extends CatelogAdapter {

	public LibraryAdapter(String[] names, String[] ids, int count, Activity activity) {
		super(names, ids, count, activity, R.layout.library_list, R.id.library_txt);
	}

}
