/*
 * An ImageView with only the constructor used when inflating from layout XML.
 */
package com.pelviren.kshow.imageControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 全图预览的图片控件
 */
public class EntireView extends ImageView {

	public EntireView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
