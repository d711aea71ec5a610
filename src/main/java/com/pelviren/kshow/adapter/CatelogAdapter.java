/*
 * Fills a list with one text row per name, tagging each row's TextView with the id at the same
 * index under R.integer.ID_VALUE so a click handler can read it back. The row count is the count
 * passed in, so both arrays need at least count entries.
 */
package com.pelviren.kshow.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelviren.kshow.R;

public class CatelogAdapter extends BaseAdapter {
	
	private String[] names;
	private String[] ids;
	private int count;
	private Activity activity;
	private int layout = R.layout.catelog_list;
	private int textId = R.id.catelog_txt;

	public CatelogAdapter(String[] names, String[] ids, int count, Activity activity) {
		this.names = names;
		this.count = count;
		this.activity = activity;
        this.ids = ids;
	}

	//同样的列表，换用另一种行布局(图库列表)
	protected CatelogAdapter(String[] names, String[] ids, int count, Activity activity, int layout, int textId) {
		this(names, ids, count, activity);
		this.layout = layout;
		this.textId = textId;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer; the row data itself lives in the arrays.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(textId);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, not just on inflation, so a recycled row's id and tag follow its
		// current position.
		holder.text.setId(position);
		holder.text.setText(names[position]);
        holder.text.setTag(R.integer.ID_VALUE, ids[position]);
		return convertView;
	}
	
	public class ViewHolder {
		private TextView text;
		
	}

}
