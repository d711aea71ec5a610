/*
 * The Product tab: a library list, the chosen library's category list and a grid of that
 * category's products, loaded as a chain from library to category to products. onResume rebuilds
 * the chain from the library and category ids saved in the app object. A click on either list
 * stores the new choice there and reloads the levels below it. The grid, the adapter and the
 * selection array are static, so they outlive this instance and reflect the latest load.
 */
package com.pelviren.kshow.product;

import android.content.Intent;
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
import com.pelviren.kshow.adapter.LibraryAdapter;
import com.pelviren.kshow.search.SearchText;
import com.pelviren.kshow.util.KshowUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * 产品：图库、产品目录、目录下的产品
 */
public class ProductActivity extends TabActivity {

	public static GridView gridView;
	public static ImageAdapter imageAdapter = null;
	public static boolean friendBrowsing = false;		//好友浏览时不显示编辑菜单
	/**
	 * Selection flags of the current products, taken from productMap on each loadProduct; null
	 * when the category is empty.
	 */
	private static Boolean[] blSelect;
	/**
	 * Passed to each new ImageAdapter and returned by getSelectState.
	 */
	private static Boolean selectState = false;
	private ListView librarylist;
	private ListView cateloglist;
	private TextView textViewLib;
	private Button btnProduct;
	private String cid = null;
	/**
	 * View.INVISIBLE is 4 and View.VISIBLE is 0; the show methods toggle between these two values.
	 */
	private int catelogVisibility = View.INVISIBLE;
	private int libraryVisibility = View.INVISIBLE;
	/**
	 * The last result of KshowUtil.loadProduct; its ids array maps search hits back to grid
	 * positions.
	 */
	private Map<String, Object[]> productMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_activity);
		findView();
		app.setActivityFlag("product");

		//点击图库
		librarylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Finds the row by using position as a view id. Its name is shown as the current
				// library, and the library id and name are saved in the app object before the
				// categories reload.
				TextView textV = (TextView) librarylist.findViewById(position);
				textViewLib.setText(textV.getText());
				app.setLibId((String) textV.getTag(R.integer.ID_VALUE));
				app.setLibName(textV.getText().toString());
				loadCatelog(app.getLibId());
			}
		});
		//点击目录
		cateloglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				TextView textV = (TextView) cateloglist.findViewById(position);
				cid = (String) textV.getTag(R.integer.ID_VALUE);
				app.setProCatelogId(cid);
				loadProduct();
			}
		});
		//点击产品
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				SearchText search = (SearchText) findViewById(R.id.seachView);
				// Search results use the search adapter, so the clicked position is translated by
				// product id into its index in productMap's ids. An id missing from that array
				// gives -1.
				if (parent.getAdapter() == search.myAdapter) {		//搜索结果：按id换成目录中的位置
					position = Arrays.asList((String[]) productMap.get("ids")).indexOf(search.getSearchImage().get("ids").get(position));
				}
				startProductShow(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadLibrary();
		app.setActivityFlag("product");
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.overridePendingTransition(0, 0);
	}

	//加载图库
	public void loadLibrary() {
		Map<String, String[]> mapLibrary;
		// User type 1 gets the friend library list instead of the normal one.
		if (app.getUserType().equalsIgnoreCase("1")) {
			mapLibrary = KshowUtil.frienglibrary();
		} else {
			mapLibrary = KshowUtil.loadlibrary();
		}
		if (mapLibrary != null) {
			String[] lIds = mapLibrary.get("lIds");
			String[] lNames = mapLibrary.get("lNames");
			librarylist.setAdapter(new LibraryAdapter(lNames, lIds, lNames.length, this));
			// Only the first visit picks the first library; a saved id is kept as it is.
			if (app.getLibId() == null) {
				app.setLibId(lIds[0]);
				app.setLibName(lNames[0]);
			}
			textViewLib.setText(app.getLibName());
			loadCatelog(app.getLibId());
		} else {
			librarylist.setAdapter(null);
			// Null clears the categories and the grid.
			loadCatelog(null);
		}
	}

	//加载图库下的产品目录，保留已选的目录
	public void loadCatelog(String libId) {
		Map<String, String[]> mapCatelog = null;
		if (libId != null) {
			mapCatelog = KshowUtil.loadProductCatelog(new String[] { libId });
		}
		if (mapCatelog != null) {
			String[] cIds = mapCatelog.get("id");
			String[] cNames = mapCatelog.get("name");
			// Keeps the saved category if this library still has it, otherwise takes the first;
			// for example, ids 7 and 9 with a saved 5 gives 7.
			cid = Arrays.asList(cIds).contains(app.getProCatelogId()) ? app.getProCatelogId() : cIds[0];
			app.setProCatelogId(cid);
			cateloglist.setAdapter(new CatelogAdapter(cNames, cIds, cNames.length, this));
			loadProduct();
		} else {
			cid = null;
			cateloglist.setAdapter(null);
			// The static adapter is cleared too, so it does not point at another library's
			// products.
			imageAdapter = null;
			gridView.setAdapter(null);
		}
	}

	//加载目录下的产品
	public void loadProduct() {
		productMap = KshowUtil.loadProduct(cid);
		if (productMap != null) {
			blSelect = (Boolean[]) productMap.get("blSelect");
			imageAdapter = new ImageAdapter(this, selectState, smallOptions, productMap);
		} else {
			blSelect = null;
			imageAdapter = null;
		}
		gridView.setAdapter(imageAdapter);
	}

	//点击产品 进入产品展示
	private void startProductShow(int position) {
		app.setProCatelogId(cid);
		// The position goes in the inherited globalPosition field rather than in the Intent.
		globalPosition = position;
		Intent intent = app.getIntent();
		intent.setClass(this, ProductShowActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	//图库展开
	public void showLibrary(View view) {
		// Toggles between 4 and 0: (4+4)%8 is 0, VISIBLE, and (0+4)%8 is 4, INVISIBLE.
		libraryVisibility = (libraryVisibility + 4) % 8;
		librarylist.setVisibility(libraryVisibility);
	}

	//目录展开
	public void doCatelog(View view) {
		catelogVisibility = (catelogVisibility + 4) % 8;
		cateloglist.setVisibility(catelogVisibility);
	}


	public static Boolean[] getSelect() {
		return blSelect;
	}

	public static Boolean getSelectState() {
		return selectState;
	}

	//初始化控件
	public void findView() {
		gridView = (GridView) findViewById(R.id.girdView);
		btnProduct = (Button) findViewById(R.id.btnProduct);
		btnProduct.setBackgroundResource(R.drawable.btnselect);
		librarylist = (ListView) findViewById(R.id.list_library);
		cateloglist = (ListView) findViewById(R.id.list_catelog);
		textViewLib = (TextView) findViewById(R.id.textLib);
	}
}
