/*
 * Shows the saved favorites in a grid and lets the user open one, compare two or delete several.
 * loadFavorite turns the FavoriteService rows into one map of parallel string lists, where the
 * same index in every list describes one favorite, and initAdapter wraps that map in a
 * FavoriteAdapter. Both run on every resume, so the grid is rebuilt from the database each time.
 * The map, grid, adapter, selection mode and opened position are static, so they outlive this
 * instance. The action bar toggles a selection mode in which checkboxes write into the map's
 * "selectArrayList", and getImageSelect later reads those marks to collect or delete entries.
 */
package com.pelviren.kshow.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.R;
import com.pelviren.kshow.aboutMore.AboutMoreActivity;
import com.pelviren.kshow.adapter.LibraryAdapter;
import com.pelviren.kshow.db.FavoriteService;
import com.pelviren.kshow.mycase.CaseActivity;
import com.pelviren.kshow.product.ProductActivity;
import com.pelviren.kshow.room.RoomActivity;
import com.pelviren.kshow.search.SearchText;
import com.pelviren.kshow.util.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 喜欢
 * 
 * 
 */
public class FavoriteActivity extends BaseActivity {

	/* Global */
	/** 选中的位置 **/
	public static int globalPosition;

	private static Boolean[] blSelect;

	/**
	 * Controls whether the grid shows checkboxes. The compare and delete actions flip it, and it
	 * is passed to every new adapter.
	 */
	private static Boolean selectState = false;

	public static GridView gridView;

	/** Adapter **/
	public static LibraryAdapter libraryAdapter = null;

	/**
	 * Each key names a list with one entry per favorite, in FavoriteService order. All lists must
	 * keep the same length and order, because rows are removed from each at the same index.
	 */
	public static Map<String, ArrayList<String>> favoriteMaps = null;

	public static FavoriteAdapter favoriteAdapter = null;

	/*** ActionBar ***/
	private MenuItem deleteAction;

	/*** picture data ***/
	private ArrayList<String> selectedFiles;

	/** delete flag **/
	private Boolean deleteFlag = false;

	/** compare flag **/
	private Boolean compareFlag = false;

	/*** Button ***/
	private Button btnFavorite;

	private Button btnShowLib;

	private Button btnChangeLibrary;

	private SearchText searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 将Activity加入集合 **/
		ExitApplication.getInstance().addActivity(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_favorite);

		this.findView();



		// Tapping a cell opens that favorite whether or not selection mode is on.
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startFavoriteShow(position);
			}
		});

		Log.i("----->room", "onCreate");

	}

	@Override
	protected void onResume() {
		
		// The change-library button and search box are hidden on every resume, before the base
		// class resumes.
		this.btnChangeLibrary.setVisibility(View.INVISIBLE);
		this.searchText.setVisibility(View.INVISIBLE);
		
		super.onResume();

		// Reloading before rebuilding the adapter makes changes from other screens show up, and it
		// also resets every selection mark to "false".
		this.loadFavorite();
		this.initAdapter();

		app.setActivityFlag("favorite");

		Log.i("----->room", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("----->room", "onPause");
	}

	/**
	 * 初始化适配器
	 */
	public void initAdapter() {
		if (favoriteMaps != null) {
			favoriteAdapter = new FavoriteAdapter(FavoriteActivity.this,
					FavoriteActivity.selectState, FavoriteActivity.favoriteMaps,
					smallOptions);
		} else {
			favoriteAdapter = null;
		}
		FavoriteActivity.gridView.setAdapter(favoriteAdapter);
	}

	/**
	 * 创建ActionBar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.favorite, menu);
		// The delete action is taken by position, so this depends on it being the second item in
		// R.menu.favorite.
		this.deleteAction = menu.getItem(1);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 操作ActionBar事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bFinish = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(FavoriteActivity.this);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		// Compare takes two taps. The first turns selection mode on and only sets compareFlag. The
		// second turns it off, collects the checked files and opens the comparison only if exactly
		// two were checked, then clears compareFlag so the next tap starts over. deleteFlag is
		// cleared first so that getImageSelect collects instead of deleting.
		case R.id.action_compare:
			this.deleteFlag = false;
			FavoriteActivity.selectState = !FavoriteActivity.selectState;
			this.initAdapter();
			if (!this.compareFlag) {
				this.compareFlag = true;
				break;
			}
			// The marks survive the adapter rebuild above because initAdapter reuses the same map.
			this.getImageSelect();

			if (this.selectedFiles.size() == 2) {
				compareImage(this.selectedFiles.get(0),
						this.selectedFiles.get(1));
			} else {
				Toast.makeText(FavoriteActivity.this, "请选择两张图片",
						Toast.LENGTH_LONG).show();
			}
			this.compareFlag = false;

			break;

		// Delete works as a toggle. Entering selection mode relabels the action to confirm
		// deletion. The next tap leaves selection mode, deletes every checked favorite and
		// restores the label.
		case R.id.action_delete:
			FavoriteActivity.selectState = !FavoriteActivity.selectState;
			this.initAdapter();
			if (FavoriteActivity.selectState) {
				this.deleteAction.setTitle(R.string.action_delete);
				break;
			} else {
				// deleteFlag stays true until the compare action clears it.
				this.deleteFlag = true;
				if (favoriteMaps != null) {
					this.getImageSelect();
				}
				this.deleteAction.setTitle(R.string.action_select);
			}

			break;

		default:
			bFinish = super.onOptionsItemSelected(item);
		}
		return bFinish;
	}

	/**
	 * 选中的图片数据获取
	 */
	public void getImageSelect() {

		// The list is reused and cleared on each call, so it holds only the current marks.
		if (selectedFiles == null) {
			selectedFiles = new ArrayList<String>();
		}

		selectedFiles.clear();

		ArrayList<String> idArrayList = favoriteMaps.get("idArrayList");
		ArrayList<String> nameArrayList = favoriteMaps.get("nameArrayList");
		ArrayList<String> areaArrayList = favoriteMaps.get("areaArrayList");
		ArrayList<String> shelterArrayList = favoriteMaps
				.get("shelterArrayList");
		ArrayList<String> fileArrayList = favoriteMaps.get("fileArrayList");
		ArrayList<String> doorCoutArrayList = favoriteMaps
				.get("doorCoutArrayList");
		ArrayList<String> thumbArrayList = favoriteMaps.get("thumbArrayList");
		ArrayList<String> lightArrayList = favoriteMaps.get("lightArrayList");
		ArrayList<String> overlapArrayList = favoriteMaps
				.get("overlapArrayList");
		ArrayList<String> turnOverArrayList = favoriteMaps
				.get("turnOverArrayList");
		ArrayList<String> doorVcountArrayList = favoriteMaps
				.get("doorVcountArrayList");
		ArrayList<String> proCidArrayList = favoriteMaps.get("proCidArrayList");
		ArrayList<String> proColorArrayList = favoriteMaps
				.get("proColorArrayList");
		ArrayList<String> proNameArrayList = favoriteMaps
				.get("proNameArrayList");
		ArrayList<String> selectArrayList = favoriteMaps.get("selectArrayList");
		ArrayList<String> deleteIds = new ArrayList<String>();
		ArrayList<String> deleteSelect = new ArrayList<String>();

		int i;
		int removed = 0;
		// The loop walks selectArrayList by its original index i while the other lists shrink as
		// rows go, so removed shifts the index. With marks false, true, true, the first hit
		// removes index 1, and the second, at i 2, also removes index 1.
		for (i = 0; i < selectArrayList.size(); i++) {
			if (selectArrayList.get(i).equals("true")) {
				if (this.deleteFlag) {
					// 已删除的条目会使后续数据的下标前移
					int index = i - removed;
					deleteSelect.add(selectArrayList.get(i));
					deleteIds.add(idArrayList.get(index));
					idArrayList.remove(index);
					nameArrayList.remove(index);
					areaArrayList.remove(index);
					shelterArrayList.remove(index);
					fileArrayList.remove(index);
					doorCoutArrayList.remove(index);
					thumbArrayList.remove(index);
					lightArrayList.remove(index);
					overlapArrayList.remove(index);
					turnOverArrayList.remove(index);
					doorVcountArrayList.remove(index);
					proCidArrayList.remove(index);
					proColorArrayList.remove(index);
					proNameArrayList.remove(index);
					removed++;
				} else {
					// In collect mode, each checked favorite's original image path is added in
					// grid order.
					this.selectedFiles.add(fileArrayList.get(i));
				}
			}
		}

		// selectArrayList is left untouched during the loop so that i stays valid. removeAll then
		// drops every "true" entry, leaving the "false" marks aligned with the surviving rows.
		if (this.deleteFlag) {
			selectArrayList.removeAll(deleteSelect);

			// Database rows are deleted one id at a time, after the in-memory lists are already
			// trimmed.
			for (i = 0; i < deleteIds.size(); i++) {
				new FavoriteService().deleteFavorite(new String[] { deleteIds.get(i) });
			}
		}

	}

	/**
	 * 加载Favorite数据
	 */
	public void loadFavorite() {

		// A null result leaves the previous map, and so the grid data, unchanged.
		List<Map<String, String>> list = new FavoriteService().selectFavorite();

		if (list != null) {

			/** id **/
			ArrayList<String> idArrayList = new ArrayList<String>();
			/** 名称 **/
			ArrayList<String> nameArrayList = new ArrayList<String>();
			/** 选择区 **/
			ArrayList<String> areaArrayList = new ArrayList<String>();
			/** 遮挡区 **/
			ArrayList<String> shelterArrayList = new ArrayList<String>();
			/** 原图 **/
			ArrayList<String> fileArrayList = new ArrayList<String>();
			ArrayList<String> doorCoutArrayList = new ArrayList<String>();
			/** 缩略图 **/
			ArrayList<String> thumbArrayList = new ArrayList<String>();
			/** 布灯 **/
			ArrayList<String> lightArrayList = new ArrayList<String>();
			/** 遮盖 **/
			ArrayList<String> overlapArrayList = new ArrayList<String>();
			ArrayList<String> turnOverArrayList = new ArrayList<String>();
			/** 开门数量 **/
			ArrayList<String> doorVcountArrayList = new ArrayList<String>();
			/** 产品ID **/
			ArrayList<String> proCidArrayList = new ArrayList<String>();
			/** 产品色号 **/
			ArrayList<String> proColorArrayList = new ArrayList<String>();
			/** 产品名称 **/
			ArrayList<String> proNameArrayList = new ArrayList<String>();

			/** 是否选中 **/
			ArrayList<String> selectArrayList = new ArrayList<String>();

			// A missing column becomes a null entry, which keeps every list the same length.
			for (Map<String, String> map : list) {
				String id = map.get("id");
				String name = map.get("name");
				String selectArea = map.get("select_area");
				String shelteArea = map.get("shelter_area");
				String fileUrl = map.get("file_url");
				String doorCount = map.get("door_count");
				String thumbUrl = map.get("thumb_url");
				String light = map.get("light");
				String overlap = map.get("overlap");
				String turnOver = map.get("turn_over");
				String doorVcount = map.get("door_vcount");
				String proCid = map.get("pro_cid");
				String proColor = map.get("product_color");
				String proName = map.get("product_name");

				// Every favorite starts unchecked after a load.
				String select = "false";

				idArrayList.add(id);
				nameArrayList.add(name);
				areaArrayList.add(selectArea);
				shelterArrayList.add(shelteArea);
				fileArrayList.add(fileUrl);
				doorCoutArrayList.add(doorCount);
				thumbArrayList.add(thumbUrl);
				lightArrayList.add(light);
				overlapArrayList.add(overlap);
				turnOverArrayList.add(turnOver);
				doorVcountArrayList.add(doorVcount);
				proCidArrayList.add(proCid);
				proColorArrayList.add(proColor);
				proNameArrayList.add(proName);
				selectArrayList.add(select);
			}

			// The previous map is emptied before the field points at a fresh one, and the old
			// adapter still refers to that emptied map.
			if (favoriteAdapter != null) {
				favoriteMaps.clear();
			}

			favoriteMaps = new HashMap<String, ArrayList<String>>();

			favoriteMaps.put("idArrayList", idArrayList);
			favoriteMaps.put("nameArrayList", nameArrayList);
			favoriteMaps.put("areaArrayList", areaArrayList);
			favoriteMaps.put("shelterArrayList", shelterArrayList);
			favoriteMaps.put("fileArrayList", fileArrayList);
			favoriteMaps.put("doorCoutArrayList", doorCoutArrayList);
			favoriteMaps.put("thumbArrayList", thumbArrayList);
			favoriteMaps.put("lightArrayList", lightArrayList);
			favoriteMaps.put("overlapArrayList", overlapArrayList);
			favoriteMaps.put("turnOverArrayList", turnOverArrayList);
			favoriteMaps.put("doorVcountArrayList", doorVcountArrayList);
			favoriteMaps.put("proCidArrayList", proCidArrayList);
			favoriteMaps.put("proColorArrayList", proColorArrayList);
			favoriteMaps.put("proNameArrayList", proNameArrayList);
			favoriteMaps.put("selectArrayList", selectArrayList);
		}
	}

	/**
	 * 组件功能
	 * 
	 */
	public void showProduct(View view) {

		// Each navigation method reuses the application's shared Intent and retargets it. It then
		// finishes this screen so only the destination remains.
		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, ProductActivity.class);

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	public void showRoom(View view) {

		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, RoomActivity.class);

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	public void showMore(View view) {

		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, AboutMoreActivity.class);

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	public void showFavorite(View view) {

		// This restarts the same activity through the same path as the other tabs.
		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, FavoriteActivity.class);

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	public void showCase(View view) {
		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, CaseActivity.class);

		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * GridView 选中事件
	 * 
	 * @param position
	 */
	private void startFavoriteShow(int position) {
		// Unlike the tab navigation, this keeps the grid open underneath. The chosen position is
		// handed over through the static globalPosition, which is set before the start.
		Intent intent = app.getIntent();
		intent.setClass(FavoriteActivity.this, FavoriteShowActivity.class);
		globalPosition = position;
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * 图片对比
	 * 
	 * @param pathOne
	 * @param pathTwo
	 */

	public void compareImage(String pathOne, String pathTwo) {
		// A fresh Intent carries the two file paths as "first" and "second".
		Intent intent = new Intent();
		intent.setClass(this, ImageCompareActivity.class);
		intent.putExtra("first", pathOne);
		intent.putExtra("second", pathTwo);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * 监听返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first back event counts; repeats from a held key are ignored. It closes every
		// activity registered with ExitApplication, as this one was in onCreate. Other keys return
		// false without reaching the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			/** 退出集合中的Activity **/
			ExitApplication.getInstance().exit();
		
			overridePendingTransition(R.anim.fade, R.anim.hold);
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取全局标记
	 */
	public static Boolean[] getSelect() {
		return FavoriteActivity.blSelect;
	}

	/**
	 * 获取图片选择状态
	 */
	public static Boolean getSelectState() {
		return FavoriteActivity.selectState;
	}

	/**
	 * 初始化Activity控件
	 */
	public void findView() {

		// 获取控件
		this.gridView = (GridView) findViewById(R.id.girdView);

		this.btnFavorite = (Button) findViewById(R.id.btnMyLikePhoto);
		// The favorites tab button is drawn as selected because this is the favorites screen.
		this.btnFavorite.setBackgroundResource(R.drawable.btnselect);

		// btnShowLib and btnChangeLibrary are found by the same id, so they are one view, hidden
		// here and again in onResume.
		this.btnShowLib = (Button) findViewById(R.id.btnChangeLibrary);
		this.btnShowLib.setVisibility(View.INVISIBLE);

		this.btnChangeLibrary = (Button) findViewById(R.id.btnChangeLibrary);
		this.searchText = (SearchText) findViewById(R.id.seachView);
	}
}
