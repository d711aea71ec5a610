/*
 * A search box view that filters the current screen's grid by name, with MyApplication's activity
 * flag choosing "room", "product" or "favorite". On each non-empty text change it collects the
 * matching names. It then queries the matching service once per name, gathers ids, names,
 * thumbnails and file URLs into mapSearchImage, and installs a new MyAdapter built from that map
 * on the activity's static grid. Clearing the text puts the activity's own adapter back. The
 * fields marchNameList and mapSearchImage carry results between these steps, so they must run in
 * that order.
 */
package com.pelviren.kshow.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.adapter.MyAdapter;
import com.pelviren.kshow.db.FavoriteService;
import com.pelviren.kshow.db.ProductService;
import com.pelviren.kshow.db.RoomService;
import com.pelviren.kshow.favorite.FavoriteActivity;
import com.pelviren.kshow.product.ProductActivity;
import com.pelviren.kshow.room.RoomActivity;
import com.pelviren.kshow.util.KshowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchText extends LinearLayout {
	private ImageView imageViewDeleteText;
	private EditText edtSearch;
	private MyApplication app = MyApplication.getApp();
	/**
	 * Stays null until the first non-empty text; getSearchImage iterates it, so it must be
	 * assigned before that call.
	 */
	private List<String> marchNameList = null;
	/**
	 * Reused for every search; each getSearchImage call replaces its four lists under the keys
	 * "ids", "name", "thumb_url" and "file_url".
	 */
	private Map<String, List<String>> mapSearchImage = new HashMap<String, List<String>>();
	/**
	 * Replaced by initAdapter on each search.
	 */
	public MyAdapter myAdapter = null;// 搜索时的适配器

	public SearchText(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no root and then added as this layout's only child.
		View view = inflater.inflate(R.layout.searchtext, null);
		addView(view);
		imageViewDeleteText = (ImageView) view
				.findViewById(R.id.ib_searchtext_delete);
		edtSearch = (EditText) view.findViewById(R.id.et_searchtext_search);

		imageViewDeleteText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires onTextChanged with empty text, which restores the
				// original adapter and hides this button.
				edtSearch.setText("");
			}
		});
		edtSearch.addTextChangedListener(new MyTextWatcher());
	}

	/**
	 * 得到所有的儿童房、产品或者收藏名称
	 */
	public List<String> getAllCatelogName() {
		// Stays empty when the flag matches none of the three screens. For room and product,
		// Arrays.asList returns a fixed-size list backed by the loaded names array.
		List<String> imageNameList = new ArrayList<String>();
		if (app.getActivityFlag().equals("room")) {// 儿童房
			String[] names = (String[]) KshowUtil.loadRoom(
					app.getRoomCatelogId()).get("names");
			imageNameList = Arrays.asList(names);
		} else if (app.getActivityFlag().equals("product")) {// 产品
			String[] names = (String[]) KshowUtil.loadProduct(
					app.getProCatelogId()).get("names");
			imageNameList = Arrays.asList(names);
		} else if (app.getActivityFlag().equals("favorite")) {// 收藏
			imageNameList = FavoriteActivity.favoriteMaps.get("nameArrayList");
		}
		return imageNameList;
	}

	/**
	 * 得到包含搜索文字的名称（不区分大小写，不重复）
	 */
	@SuppressLint("DefaultLocale")
	public List<String> getSearchName(String name) {
		// Example: searching "bed" over ["Bedroom", "Sofa Bed", "Bedroom"] gives ["Bedroom", "Sofa
		// Bed"], because lowercase matching ignores case and the contains check drops the repeat.
		List<String> allNamelList = getAllCatelogName();
		// This local list shadows the field, which the text watcher assigns from the return value.
		List<String> marchNameList = new ArrayList<String>();
		for (String str_name : allNamelList) {
			if (str_name.toLowerCase().contains(name.toLowerCase())
					&& !marchNameList.contains(str_name)) {
				marchNameList.add(str_name);
			}
		}
		return marchNameList;
	}

	public Map<String, List<String>> getSearchImage() {
		List<Map<String, String>> list = null;
		List<String> idList = new ArrayList<String>();
		List<String> namelList = new ArrayList<String>();
		List<String> thumbList = new ArrayList<String>();
		List<String> filelList = new ArrayList<String>();
		// Each matched name is queried separately, and every row it returns is added, so one name
		// can contribute several entries.
		for (String searchName : marchNameList) {
			if (app.getActivityFlag().equals("room")) {
				RoomService roomService = new RoomService();
				list = roomService.selectRoomByName(new String[] { searchName });
			} else if (app.getActivityFlag().equals("product")) {
				ProductService productService = new ProductService();
				list = productService.selectProductByName(new String[] { searchName });
			} else if (app.getActivityFlag().equals("favorite")) {
				FavoriteService favoriteService = new FavoriteService();
				list = favoriteService.selectFavoriteByName(new String[] { searchName });
			}
			// A null result adds nothing for that name.
			if (list != null) {
				for (Map<String, String> map : list) {
					idList.add(map.get("id"));
					namelList.add(map.get("name"));
					thumbList.add(map.get("thumb_url"));
					filelList.add(map.get("file_url"));
				}
			}
		}
		// The four lists stay parallel because each row adds one value to each list.
		mapSearchImage.put("ids", idList);
		mapSearchImage.put("name", namelList);
		mapSearchImage.put("thumb_url", thumbList);
		mapSearchImage.put("file_url", filelList);
		return mapSearchImage;
	}

	/**
	 * 初始化适配器
	 */
	public void initAdapter() {
		// Each branch pairs the search results with that activity's select state and select array
		// and swaps the adapter on its static grid. It reads mapSearchImage, so it must follow
		// getSearchImage.
		if (this.app.getActivityFlag().equals("room")) {
			this.myAdapter = new MyAdapter(BaseActivity.mactivity,
					RoomActivity.getSelectState(),
					mapSearchImage.get("thumb_url"), mapSearchImage.get("name"),
					RoomActivity.getSelect());
			RoomActivity.gridView.setAdapter(this.myAdapter);
		} else if (this.app.getActivityFlag().equals("product")) {
			this.myAdapter = new MyAdapter(BaseActivity.mactivity,
					ProductActivity.getSelectState(),
					mapSearchImage.get("thumb_url"), mapSearchImage.get("name"),
					ProductActivity.getSelect());
			ProductActivity.gridView.setAdapter(this.myAdapter);
		} else if (this.app.getActivityFlag().equals("favorite")) {
			myAdapter = new MyAdapter(BaseActivity.mactivity,
					FavoriteActivity.getSelectState(),
					mapSearchImage.get("thumb_url"), mapSearchImage.get("name"),
					FavoriteActivity.getSelect());
			FavoriteActivity.gridView.setAdapter(this.myAdapter);
		}
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The order is fixed: names first, then their rows, then the adapter built from those
			// rows.
			if (s.length() > 0) {
				imageViewDeleteText.setVisibility(View.VISIBLE);
				marchNameList = getSearchName(s.toString());
				getSearchImage();
				initAdapter();

			} else {
				// 搜索文字清空时恢复原来的适配器
				if (app.getActivityFlag() != null) {
					if (app.getActivityFlag().equals("room"))
						RoomActivity.gridView
								.setAdapter(RoomActivity.roomAdapter);
					else if (app.getActivityFlag().equals("product"))
						ProductActivity.gridView
								.setAdapter(ProductActivity.imageAdapter);
					else if (app.getActivityFlag().equals("favorite"))
						FavoriteActivity.gridView
								.setAdapter(FavoriteActivity.favoriteAdapter);
				}
				imageViewDeleteText.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

}
