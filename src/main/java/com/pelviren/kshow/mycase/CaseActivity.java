/*
 * The Case tab: a list of case catalogues beside a grid of the chosen catalogue's cases. Each
 * onResume reloads the catalogues from the database, keeps the catalogue id remembered in the app
 * object if it still exists, and then fills the grid. Clicking a catalogue stores its id in the
 * app object and reloads only the grid. The cid field and the app's case catalogue id are kept
 * equal.
 */
package com.pelviren.kshow.mycase;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelviren.kshow.TabActivity;
import com.pelviren.kshow.R;
import com.pelviren.kshow.adapter.CatelogAdapter;
import com.pelviren.kshow.db.CaseCatelogService;
import com.pelviren.kshow.db.CasesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 案例：案例目录与所选目录下的案例
 */
public class CaseActivity extends TabActivity {

	private GridView gridView;
	private ListView cateloglist;
	private Button btnCase;
	private String cid = null;
	/**
	 * Per-field lists for the grid, parallel by index. They are rebuilt on every loadCase, and the
	 * map is null when the catalogue has no cases.
	 */
	private Map<String, ArrayList<String>> caseMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_case);
		findView();

		//点击目录
		cateloglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Finds the clicked row by using its position as a view id, then reads the
				// catalogue id from its ID_VALUE tag.
				TextView textV = (TextView) cateloglist.findViewById(position);
				cid = (String) textV.getTag(R.integer.ID_VALUE);
				app.setCaseCatelogId(cid);
				loadCase();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCatelog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.overridePendingTransition(0, 0);
	}

	//加载案例目录，保留已选的目录
	public void loadCatelog() {
		List<Map<String, String>> list = new CaseCatelogService().selectCaseCatelog();
		if (list != null) {
			String[] cIds = new String[list.size()];
			String[] cNames = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				cIds[i] = list.get(i).get("id");
				cNames[i] = list.get(i).get("name");
			}
			// For example, with ids a, b, c and a saved id of b, b stays selected; if the saved id
			// was removed, the first, a, is chosen.
			cid = Arrays.asList(cIds).contains(app.getCaseCatelogId()) ? app.getCaseCatelogId() : cIds[0];
			app.setCaseCatelogId(cid);
			cateloglist.setAdapter(new CatelogAdapter(cNames, cIds, cNames.length, this));
		} else {
			cid = null;
			cateloglist.setAdapter(null);
		}
		// Called on both branches so the grid is cleared when no catalogue exists.
		loadCase();
	}

	//加载目录下的案例
	public void loadCase() {
		List<Map<String, String>> list = null;
		// No catalogue means no query and an empty grid.
		if (cid != null) {
			list = new CasesService().selectCasesByCid(new String[] { cid });
		}
		if (list != null) {
			ArrayList<String> thumbArrayList = new ArrayList<String>();
			ArrayList<String> infoArrayList = new ArrayList<String>();
			ArrayList<String> viewTimesArrayList = new ArrayList<String>();
			ArrayList<String> timeArrayList = new ArrayList<String>();
			ArrayList<String> selectArrayList = new ArrayList<String>();
			for (Map<String, String> map : list) {
				thumbArrayList.add(map.get("thumb_url"));
				infoArrayList.add(map.get("info"));
				viewTimesArrayList.add(map.get("view_times"));
				timeArrayList.add(map.get("create_time"));
				// Every case starts unselected.
				selectArrayList.add("false");
			}
			caseMap = new HashMap<String, ArrayList<String>>();
			caseMap.put("thumbArrayList", thumbArrayList);
			caseMap.put("infoArrayList", infoArrayList);
			caseMap.put("viewTimesArrayList", viewTimesArrayList);
			caseMap.put("timeArrayList", timeArrayList);
			caseMap.put("selectArrayList", selectArrayList);
			gridView.setAdapter(new MyCaseAdapter(this, false, caseMap));
		} else {
			caseMap = null;
			gridView.setAdapter(null);
		}
	}


	//初始化控件
	public void findView() {
		gridView = (GridView) findViewById(R.id.case_girdView);
		cateloglist = (ListView) findViewById(R.id.list_catelog);
		btnCase = (Button) findViewById(R.id.btnCase);
		// Highlights this tab's bottom button.
		btnCase.setBackgroundResource(R.drawable.btnselect);
	}
}
