/*
 * Checks the case screen, reached after login and download through AboutMoreActivityTest. Each
 * grid cell is rendered through the adapter, and its info, view-count and date texts are joined
 * into one string and compared. Tapping a catalogue row refilters the grid. A separate test checks
 * that a recycled cell keeps its own picture.
 */
package com.pelviren.kshow.mycase;

import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelviren.kshow.R;
import com.pelviren.kshow.RecycledRows;
import com.pelviren.kshow.aboutMore.AboutMoreActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CaseActivityTest {

	/** Info, view count and date of each case as the grid draws it. */
	private static List<String> grid(CaseActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.case_girdView);
		List<String> cells = new ArrayList<String>();
		Adapter adapter = grid.getAdapter();
		// A missing adapter counts as no cells, so an empty grid compares equal to an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh cell, so the texts come from the
			// data and not from rows the grid already laid out.
			View cell = adapter.getView(i, null, grid);
			cells.add(((TextView) cell.findViewById(R.id.case_infos)).getText() + " "
					+ ((TextView) cell.findViewById(R.id.views)).getText() + " "
					+ ((TextView) cell.findViewById(R.id.create_time)).getText());
		}
		return cells;
	}

	private static void tap(ListView list, int position) {
		// Idling first lets the list lay out its rows, so getChildAt finds the tapped one.
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void casesListedWithInfoViewsAndDateAndEachCatelogListsItsOwn() throws Exception {
		CaseActivity activity = AboutMoreActivityTest.open(AboutMoreActivityTest.loginAndDownload(),
				R.id.btnCase, CaseActivity.class);
		assertEquals(Arrays.asList("现代简约别墅 浏览次数：12 创建时间：2014-05-20",
				"新中式别墅 浏览次数：7 创建时间：2014-06-18"), grid(activity));

		ListView catelogs = (ListView) activity.findViewById(R.id.list_catelog);
		// Catalogue row 1 holds a single case.
		tap(catelogs, 1);
		assertEquals(Arrays.asList("小户型公寓 浏览次数：3 创建时间：2014-07-02"), grid(activity));
		tap(catelogs, 2);		// a catalogue without cases shows none
		assertEquals(new ArrayList<String>(), grid(activity));
	}

	@Test
	public void recycledCellKeepsItsOwnPicture() throws Exception {
		CaseActivity activity = AboutMoreActivityTest.open(AboutMoreActivityTest.loginAndDownload(),
				R.id.btnCase, CaseActivity.class);
		RecycledRows.keepOwnPicture((GridView) activity.findViewById(R.id.case_girdView));
	}
}
