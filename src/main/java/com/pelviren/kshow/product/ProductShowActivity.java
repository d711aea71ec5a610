/*
 * Shows a swipeable pager of product images and lets the user recolor the current product or swap
 * parts on its areas, composing the result on a background thread. On create and on each page
 * change, two worker threads load the color list and the area and part configuration for the
 * current pid, and each posts a message to mHandler. mHandler then binds the color list or builds
 * the area buttons and part grid on the UI thread. A color or part tap starts mColorRun, which
 * reloads the product image, copies it into tempBitmap and draws the chosen parts under or over it
 * before posting MSG_SUCCESS. isLoadColor is set before that thread starts and cleared by
 * MSG_SUCCESS, so taps are ignored while it runs.
 */
package com.pelviren.kshow.product;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.R;
import com.pelviren.kshow.adapter.BomAdapter;
import com.pelviren.kshow.adapter.ColorAdapter;
import com.pelviren.kshow.adapter.ImagePagerAdapter;
import com.pelviren.kshow.db.BomService;
import com.pelviren.kshow.imageControl.EntireImageActivity;
import com.pelviren.kshow.util.CalculateUtil;
import com.pelviren.kshow.util.KshowUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductShowActivity extends BaseActivity {

	/**
	 * 定义成功、换色、换材质的handler值
	 */
	private static final int MSG_SUCCESS = 0;
	/**
	 * MSG_COLOR is posted by loadColor and MSG_MATERIAL by loadMaterial, while MSG_SUCCESS comes
	 * from mColorRun once composition is done.
	 */
	private static final int MSG_COLOR = 1;
	private static final int MSG_MATERIAL = 2;

	/**
	 * Page view that receives the composed bitmap on MSG_SUCCESS; it is found by passing the
	 * pager's current item index to pager.findViewById.
	 */
	private ImageView imageView;

	private String cid;
	private String pid;
	/**
	 * Pixel size set by getImageData to scale the fractional area coordinates; taken from
	 * tempBitmap when it exists, else from imageView.
	 */
	private int pixWidth;
	private int pixHeight;
	/**
	 * Mutable RGB_565 copy of bitMapProduct that all part drawing goes into; this copy, not
	 * bitMapProduct, is what the page view shows.
	 */
	private Bitmap tempBitmap;
	private ProgressBar leftProgress;
	private ProgressBar bottomProgress;
	private ProgressBar centerProgress;
	private ViewPager pager;
	private String fileUrl;
	private ListView listRight;
	private GridView gridViewBottom;
	private FrameLayout bomFrameLayout;
	private ColorAdapter listColorAdapter;
	private TextView proNameTxt;
	private HorizontalScrollView scrollView;
	private LinearLayout linearLayout;
	private ImagePagerAdapter pagerAdapter;
	private GestureDetector gesture;
	/**
	 * Parallel arrays indexed by area button id: the chosen part image, its name, and in underBom
	 * whether it is drawn beneath the product (1) or above it. They are sized in updateColors and
	 * filled in setProductMaterial.
	 */
	private Bitmap[] bomBitmaps;
	private String[] bomNames;
	private Bitmap bitMapProduct = null;
	private int[] underBom;
	/**
	 * threadColor runs mColorRun, thread runs loadColor and mateThread runs loadMaterial.
	 */
	private Thread threadColor = null;
	private Thread thread = null;
	private Thread mateThread = null;
	/**
	 * One eight-float quad per non-null areaSelects entry, rebuilt by getImageData, with corners
	 * in the order top-left, top-right, bottom-right, bottom-left.
	 */
	private ArrayList<float[]> areaPoint;
	private Button m_button = null;
	/**
	 * Index of the selected area button; -1 makes setProductMaterial ignore part taps.
	 */
	private int currentButtonId;
	/**
	 * Only touched on the UI thread: set just before a composition thread starts and cleared when
	 * MSG_SUCCESS is handled.
	 */
	private Boolean isLoadColor = false;

	/**
	 * 定义了当前产品的换色配置、部件配置
	 */
	private Map<String, String[]> colorSettingMap;
	/**
	 * colorSettingMap pairs productId with productFile by index, colorMap holds one colorPid per
	 * color row, productAreaMap holds parallel per-area lists, and bomMap holds the parts of one
	 * area.
	 */
	private Map<String, String[]> colorMap;
	private Map<String, Object[]> productMap;
	private Map<String, ArrayList<String>> productAreaMap;
	private Map<String, String[]> bomMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_product_show);
		// 获取cid,找到对应产品的id，文件路径
		cid = app.getProCatelogId();
		// productMap holds parallel arrays under file_url, ids and names, all indexed by pager
		// position.
		productMap = KshowUtil.loadProduct(cid);
		findView();
		pagerAdapter = new ImagePagerAdapter((String[]) productMap.get("file_url"),
				imageLoader, ProductShowActivity.this);
		pager.setAdapter(pagerAdapter);
		// fileUrl and pid below are read with the same globalPosition, so the worker threads load
		// the configuration of the page being shown.
		pager.setCurrentItem(globalPosition);
		leftProgress.setVisibility(View.VISIBLE);
		bottomProgress.setVisibility(View.VISIBLE);
		fileUrl = ((String[]) productMap.get("file_url"))[globalPosition];
		pid = ((String[]) productMap.get("ids"))[globalPosition];
		// A zero width keeps the part grid collapsed until setupBoms sizes it from the part count.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 120);
		gridViewBottom.setLayoutParams(param);

		// On a new instance these fields are still null; the same interrupt-and-replace block
		// matters in the page-change listener below.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}

		// loadColor and loadMaterial run side by side and post separate messages, so the color
		// list and the part strip may finish in either order.
		thread = new Thread(loadColor);
		thread.start();

		if (mateThread != null) {
			mateThread.interrupt();
			mateThread = null;
		}

		mateThread = new Thread(loadMaterial);
		mateThread.start();

		/**
		 * 左右切换图片事件
		 */
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Runs on the UI thread: it loads the new page image synchronously, resets the color
			// list and area buttons, then restarts both loader threads for the new pid.
			public void onPageSelected(int position) {
				String[] ids = (String[]) productMap.get("ids");
				int id = pager.getCurrentItem();
				pid = ids[position];
				imageView = (ImageView) pager.findViewById(id);
				globalPosition = position;
				proNameTxt.setText(((String[]) productMap.get("names"))[position]);
				fileUrl = ((String[]) productMap.get("file_url"))[globalPosition];

				// A composition thread still drawing into these bitmaps is finished first.
				if (threadColor != null) {
					try {
						threadColor.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (bitMapProduct != null && !bitMapProduct.isRecycled()) {
					bitMapProduct = null;
					System.gc();
				}

				if (tempBitmap != null && !tempBitmap.isRecycled()) {
					tempBitmap = null;
					System.gc();
				}

				// This synchronous load keeps bitMapProduct and tempBitmap in step with the new
				// page before any part composition can start.
				bitMapProduct = imageLoader
						.loadImageSync(((String[]) productMap.get("file_url"))[globalPosition]);

				if (bitMapProduct != null) {
					tempBitmap = bitMapProduct.copy(Config.RGB_565, true);
				}

				// Sizes or hides the part strip from the current bomMap; the area buttons are
				// cleared next and rebuilt by updateColors when MSG_MATERIAL arrives.
				setupBoms();
				linearLayout.removeAllViews();
				clearColorView();
				leftProgress.setVisibility(View.VISIBLE);
				bottomProgress.setVisibility(View.VISIBLE);

				if (thread != null) {
					thread.interrupt();
					thread = null;
				}

				thread = new Thread(loadColor);
				thread.start();

				if (mateThread != null) {
					mateThread.interrupt();
					mateThread = null;
				}

				mateThread = new Thread(loadMaterial);
				mateThread.start();

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The first-page and last-page hints are only shown after a swipe settles.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// 如果是最后一页,则提示用户
					if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
						// With a single page both checks pass, so both toasts are shown.
						Toast.makeText(ProductShowActivity.this,
								"已经是最后一页了！", Toast.LENGTH_SHORT).show();
					}
					// 如果是第一页
					if (pager.getCurrentItem() == 0) {
						Toast.makeText(ProductShowActivity.this, "已经是第一页了！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		/**
		 * 在该视图视图进行触屏时触发的方法
		 */
		gesture = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					// 进行双击是触发的方法,跳出全图
					public boolean onDoubleTap(MotionEvent e) {
						// A double tap opens the full-screen view of the current, possibly
						// composed, image.
						startEntire();
						return true;
					}

					@Override
					// 点击触屏时触发的方法
					public boolean onSingleTapUp(MotionEvent e) {
						return super.onSingleTapUp(e);
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}
				});

		pager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result is returned as the consumed flag; with the default onDown,
				// scroll and fling it is false for plain swipes, so these still reach the pager,
				// while a double tap returns true.
				return gesture.onTouchEvent(event);
			}
		});

		/**
		 * 换色事件
		 */
		listRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 判断是否正在进行换色操作
				if (!isLoadColor) {
					// 得到offcatelog文件中productid字段
					String[] productId = colorSettingMap.get("productId");
					// 得到每个颜色对应的productid
					String colorPid = colorMap.get("colorPid")[position];
					// If colorPid matches no productId, j stays 0 and the first productFile is
					// used.
					int j = 0;
					// 找到每个颜色对应的产品路径与大图相对照，因为productId字段与productFile字段对应
					for (int i = 0; i < productId.length; i++) {
						if (colorPid.equals(productId[i])) {
							j = i;
							break;
						}
					}
					// 找到索引后，根据索引从productFile中获取对应文件的下载地址
					fileUrl = colorSettingMap.get("productFile")[j];

					// 执行线程
					if (threadColor != null)
						threadColor.interrupt();
					// The flag is set before the thread starts, so a second tap before MSG_SUCCESS
					// fails the check above and is dropped.
					isLoadColor = true;
					threadColor = new Thread(mColorRun);
					threadColor.start();
				}
			}
		});

		/**
		 * 得到焦点时，滚动到产品列表
		 */
		scrollView.getViewTreeObserver().addOnGlobalFocusChangeListener(
				new ViewTreeObserver.OnGlobalFocusChangeListener() {

					@Override
					public void onGlobalFocusChanged(View oldFocus,
							View newFocus) {
						// Any focus change in the window scrolls to x 3020; HorizontalScrollView
						// clamps this to its content width, so narrower content just scrolls to
						// its right end.
						scrollView.smoothScrollTo(3020, 0);
					}
				});

		/**
		 * 换材质事件
		 */
		gridViewBottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Part taps are dropped while a composition runs, the same as color taps.
				if (!isLoadColor) {
					setProductMaterial(position);
				}
			}
		});
	}

	/**
	 * 进入全屏显示系统
	 */
	private void startEntire() {
		// When bitMapProduct is already set, the last composed tempBitmap is reused as is; only
		// with nothing loaded yet is the page image loaded and copied without any parts drawn.
		if (bitMapProduct == null) {
			bitMapProduct = imageLoader
					.loadImageSync(((String[]) productMap.get("file_url"))[globalPosition]);
			if (tempBitmap != null && !tempBitmap.isRecycled()) {
				tempBitmap = null;
				System.gc();
			}
			// If the load fails too, the full-screen view opens empty.
			if (bitMapProduct != null)
				tempBitmap = bitMapProduct.copy(Config.RGB_565, true);
		}

		// The bitmap and this activity are handed over through static setters rather than intent
		// extras.
		EntireImageActivity.setImage(tempBitmap);
		EntireImageActivity.setParentActivity(ProductShowActivity.this);

		// The intent comes from app and is retargeted to EntireImageActivity before starting.
		Intent intent = app.getIntent();
		intent.setClass(ProductShowActivity.this, EntireImageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * 动作
	 */
	Runnable mColorRun = new Runnable() {
		@Override
		public void run() {
			// The tap that starts this thread sets isLoadColor, so taps are ignored until MSG_SUCCESS.
			long startTime = System.currentTimeMillis();
			// setProductColor reloads bitMapProduct from fileUrl, which a color tap points at the
			// recolored file and which still names the page image after a part tap;
			// initProductMaterial then redraws every chosen part on a fresh copy.
			setProductColor();
			long endTime = System.currentTimeMillis();
			// Logs how long the image load took, in milliseconds.
			Log.i("------->time", (endTime - startTime) + "");
			initProductMaterial();

			// Posting to mHandler moves the view update and the clearing of isLoadColor onto the
			// main thread.
			mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
		}
	};

	/**
	 * offline下加载换色列表
	 * @param position
	 */
	public void setupOffColor(int position) {
		// 获取页面id，打开product文件,查找对应id的换色配置文件，显示出换色列表
		pid = ((String[]) productMap.get("ids"))[position];
		// Both lookups use the pid of the given position; a null colorMap leaves listColorAdapter
		// null, which MSG_COLOR binds as an empty list.
		colorSettingMap = KshowUtil.loadOffCTP(pid);
		colorMap = KshowUtil.loadOffColor(pid);

		if (colorMap != null) {
			// 初始化适配器
			listColorAdapter = new ColorAdapter(colorMap, imageLoader,
					smallOptions, ProductShowActivity.this);
		} else {
			listColorAdapter = null;
		}
	}

	/**
	 * 加载换色图片
	 */
	Runnable loadColor = new Runnable() {
		@Override
		public void run() {
			// globalPosition is read when the thread runs, which is the page selected just before
			// it started.
			setupOffColor(globalPosition);
			mHandler.obtainMessage(MSG_COLOR).sendToTarget();
		}
	};

	/**
	 * 主要执行到收集换材质的图片集合，其中包括了图片、区域、名称等参数
	 */
	private void setupOffMaterial() {
		// 获取对应产品offproduct文件路径
		productAreaMap = KshowUtil.loadOffMaterial(pid);
		// If productAreaMap is null, bomMap and currentButtonId keep whatever values they had
		// before.
		if (productAreaMap != null) {
			// 如果存在，则取得产品大区部件的bom数组
			ArrayList<String> areaBids = productAreaMap.get("areaBids");

			if (areaBids != null) {
				// 生成bomArray
				if (areaBids.size() != 0) {
					// 根据bom数组得到bom图片文件数组
					bomMap = KshowUtil.loadOffBom(areaBids.get(0));
				}
				// An empty areaBids still sets currentButtonId to 0 but leaves bomMap unchanged.
				currentButtonId = 0;
			} else {
				bomMap = null;
				currentButtonId = -1;
			}
		}
	}

	/**
	 * Loads the area configuration off the UI thread; MSG_MATERIAL then runs updateColors on the
	 * UI thread.
	 */
	Runnable loadMaterial = new Runnable() {
		@Override
		public void run() {
			setupOffMaterial();
			mHandler.obtainMessage(MSG_MATERIAL).sendToTarget();
		}
	};

	/**
	 * Created on the main thread with no looper given, so it binds the main looper and every view
	 * change from the three workers happens here.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				isLoadColor = false;
				imageView.setImageBitmap(tempBitmap);
				centerProgress.setVisibility(View.GONE);
				break;
			case MSG_COLOR:
				listRight.setAdapter(listColorAdapter);
				leftProgress.setVisibility(View.GONE);
				break;
			case MSG_MATERIAL:
				updateColors();
				bottomProgress.setVisibility(View.GONE);
				break;
			default:
				// No code in this class posts any other message code.
				centerProgress.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * 清空所有换色
	 */
	private void clearColorView() {
		// A null adapter empties the color list until MSG_COLOR binds the one for the new page.
		listColorAdapter = null;
		listRight.setAdapter(listColorAdapter);
	}

	/**
	 * 生成材质列表
	 */
	private void updateColors() {
		// Builds one button per area name, in nameList order, each tied to an index in areaNames;
		// with no nameList both the buttons and the part strip are hidden.
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> areaNameList;

		if (productAreaMap != null) {
			nameList = productAreaMap.get("nameList");
		}

		if (productAreaMap != null && nameList != null) {
			linearLayout.setVisibility(View.VISIBLE);
			bomFrameLayout.setVisibility(View.VISIBLE);

			bomBitmaps = new Bitmap[nameList.size()];
			underBom = new int[nameList.size()];
			bomNames = new String[nameList.size()];

			int id = 0;
			// The entry is removed from the list held in productAreaMap itself, so it gets no
			// button, and drawBom reads the same trimmed list, which keeps button ids and nameList
			// indices aligned.
			if (nameList.contains("门扇")) {
				nameList.remove(nameList.indexOf("门扇"));
			}
			areaNameList = productAreaMap.get("areaNames");

			// 区域名称按顺序向后查找，不回到开头
			for (int i = 0; i < nameList.size(); i++) {
				// The match search resumes where the last one stopped: nameList [A, B] with
				// areaNames [A, A, B] gives A areaIndex 0 and B areaIndex 2.
				while (true) {
					if (areaNameList.get(id).equals(nameList.get(i))) {
						final int buttonId = i;
						final int areaIndex = id;
						final Button temp = new Button(this);
						temp.setText(nameList.get(i));
						temp.setBackgroundResource(R.drawable.btnback);
						temp.setId(i);
						// The first button starts selected, matching currentButtonId 0 from
						// setupOffMaterial.
						if (i == 0) {
							m_button = temp;
							m_button.setBackgroundResource(R.drawable.btnselect);
						}
						// Index -1 appends the button at the end of the row.
						linearLayout.addView(temp, -1);

						temp.setOnClickListener(new View.OnClickListener() {
							// Switching area loads that area's parts into bomMap and rebuilds the
							// grid; parts already chosen for other areas stay in bomBitmaps.
							public void onClick(View v) {
								if (m_button != null) {
									m_button.setBackgroundResource(R.drawable.btnback);
								}

								m_button = temp;
								m_button.setBackgroundResource(R.drawable.btnselect);
								if (bomMap != null) {
									bomMap.clear();
								}
								// 获取大区部件
								bomMap = KshowUtil.loadOffBom(productAreaMap
										.get("areaBids").get(areaIndex));

								setupBoms();

								currentButtonId = buttonId;
							}
						});
						break;
					}
					id = id + 1;
				}
			}
			// Shows the parts of the first area, from the bomMap that setupOffMaterial loaded.
			setupBoms();
		} else {
			linearLayout.setVisibility(View.GONE);
			bomFrameLayout.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private void setupBoms() {
		// Each part column is 130 dp wide and the row 120 dp high, rounded with +0.5: four parts
		// at density 2.0 give a 1040 by 240 pixel grid with four columns, so it forms a single
		// row.
		float scale = getResources().getDisplayMetrics().density;

		if (bomMap != null) {
			int typeSize = bomMap.get("bomNames").length;
			BomAdapter bomAdapter = new BomAdapter(bomMap, imageLoader,
					smallOptions, ProductShowActivity.this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					(int) (typeSize * 130 * scale + 0.5f),
					(int) (120 * scale + 0.5f));
			gridViewBottom.setLayoutParams(param);
			gridViewBottom.setNumColumns(typeSize);
			gridViewBottom.setAdapter(bomAdapter);
			bomFrameLayout.setVisibility(View.VISIBLE);
		} else {
			bomFrameLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 换色
	 */
	private void setProductColor() {
		// Runs on the composition thread; a null result leaves tempBitmap null after
		// getTempBitmap, so MSG_SUCCESS shows no image.
		bitMapProduct = imageLoader.loadImageSync(fileUrl, smallOptions);
	}

	/**
	 * 重新获取文件参数后刷新换材质图片
	 */
	private void initProductMaterial() {
		int id = pager.getCurrentItem();
		imageView = (ImageView) pager.findViewById(id);
		// Each composition starts from a fresh copy of the product image, so parts from earlier
		// passes do not pile up.
		getTempBitmap();

		// With no area configuration or no part array, the plain copy is what gets shown.
		if (productAreaMap == null || bitMapProduct == null || bomBitmaps == null) {
			return;
		}

		// Rebuilds areaPoint at tempBitmap's size before any quad is used.
		getImageData();
		Canvas canvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		Bitmap bom;
		int isUnder;

		// Three passes: parts with underBom 1 are drawn first, then the product image over them,
		// then the other parts on top, so under parts only show where the product image lets them
		// through.
		for (int i = 0; i < bomBitmaps.length; i++) {
			isUnder = underBom[i];
			bom = bomBitmaps[i];
			// 得到点坐标，得到之后，开始合成部件图片
			if (bom != null && isUnder == 1) {
				canvas.save();
				drawBom(i, bom, canvas);
				canvas.restore();
			}
		}

		// Scaling to its own size gives a same-size copy drawn at the origin.
		bom = Bitmap.createScaledBitmap(bitMapProduct,
				bitMapProduct.getWidth(), bitMapProduct.getHeight(), true);
		canvas.drawBitmap(bom, 0, 0, paint);

		// The canvas already targets tempBitmap; setBitmap resets its matrix, clip and save stack
		// before the top layer.
		canvas.setBitmap(tempBitmap);

		for (int i = 0; i < bomBitmaps.length; i++) {
			isUnder = underBom[i];
			bom = bomBitmaps[i];
			// 得到点坐标，得到之后，开始合成部件图片
			if (bom != null && isUnder != 1) {
				canvas.save();
				drawBom(i, bom, canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * 进行换材质操作时的画图主流程
	 * @param index
	 * @param bom
	 * @param canvas
	 */
	@SuppressLint({ "UseValueOf", "NewApi" })
	public void drawBom(int index, Bitmap bom, Canvas canvas) {
		// These lists are parallel and indexed by area position; index picks the button's name,
		// and every area with that name in areaNames is drawn.
		ArrayList<String> areaTypes = productAreaMap.get("areaTypes");
		ArrayList<String> productArea = productAreaMap.get("areaNames");
		ArrayList<String> ellipseList = productAreaMap.get("ellipseList");
		ArrayList<String> horiList = productAreaMap.get("horiList");
		ArrayList<String> vertiList = productAreaMap.get("vertiList");
		ArrayList<String> nameList = productAreaMap.get("nameList");
		String name = nameList.get(index);
		String bomName = bomNames[index];
		Map<String, String> nameMap = new BomService().getBomMaps();

		// When availableName has as many entries as there are matching areas, the k-th related
		// part image goes to the k-th area.
		ArrayList<String> availableName = CalculateUtil.getBomRelative(bomName);
		float[] src = new float[8];
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		for (int k = 0; k < productArea.size(); k++) {
			if (name.equals(productArea.get(k))) {
				indexList.add(k);
			}
		}

		ArrayList<Integer> orderList = new ArrayList<Integer>();
		// With several related names, each further area is insertion-sorted into orderList: it
		// goes before entry j when judgeY on j's midpoint returns 1, or returns 0 and judgeX
		// returns 0 or more, and is appended after the last entry otherwise.
		if (availableName.size() > 1) {
			orderList.add(indexList.get(0));

			for (int i = 1; i < indexList.size(); i++) {
				int intValue = indexList.get(i);
				float[] dst = areaPoint.get(intValue);
				for (int j = 0; j < orderList.size(); j++) {
					PointF point = CalculateUtil.getMiddlePoint(areaPoint
							.get(orderList.get(j)));
					int value = CalculateUtil.judgeY(point.y, dst);
					if (value == 1) {
						orderList.add(j, Integer.valueOf(intValue));
						break;
					} else if (value == 0) {
						value = CalculateUtil.judgeX(point.x, dst);
						if (value > -1) {
							orderList.add(j, Integer.valueOf(intValue));
							break;
						}
					}
					if (j == orderList.size() - 1) {
						orderList.add(Integer.valueOf(intValue));
						break;
					}
				}
			}
		} else {
			orderList = indexList;
		}

		for (int k = 0; k < orderList.size(); k++) {
			// When the counts differ, the bom passed in is drawn into every area; a failed
			// per-area load skips that area.
			if (availableName.size() == orderList.size())
				bom = imageLoader.loadImageSync(
						nameMap.get(availableName.get(k)), bomOptions);

			if (bom != null) {
				int intValue = orderList.get(k);
				float[] dst = areaPoint.get(intValue);
				String type = areaTypes.get(intValue);
				String ellipse = ellipseList.get(intValue);
				int verti = Integer.parseInt(vertiList.get(intValue));
				int hori = Integer.parseInt(horiList.get(intValue));

				boolean flag = false;
				// A flag of 1 mirrors the part on that axis with scale -1 and forces a flipped
				// copy; any other value gives scale 1.
				if (verti == 1) {
					verti = -1;
					flag = true;
				} else {
					verti = 1;
				}

				if (hori == 1) {
					hori = -1;
					flag = true;
				} else {
					hori = 1;
				}

				Matrix tempMatrix = new Matrix();
				tempMatrix.setScale(hori, verti);
				Matrix polyMatrix = new Matrix();
				Bitmap temp;

				// Without a flip the part is still copied as mutable, using RGB_565 when the
				// source config is unknown.
				if (flag) {
					temp = Bitmap.createBitmap(bom, 0, 0, bom.getWidth(),
							bom.getHeight(), tempMatrix, true);
				} else {
					if (bom.getConfig() == null)
						temp = bom.copy(Config.RGB_565, true);
					else
						temp = bom.copy(bom.getConfig(), true);
				}

				// 外景 parts are stretched over the whole product image and ignore the area quad.
				if (name.equals("外景")) {
					temp = Bitmap.createScaledBitmap(temp,
							bitMapProduct.getWidth(),
							bitMapProduct.getHeight(), true);
					canvas.drawBitmap(temp, 0, 0, new Paint());
				} else {
					// Type 1 areas get the part cropped or tiled to the quad's width dst[2]-dst[0]
					// and height dst[7]-dst[1].
					if (type.equals("1"))
						temp = CalculateUtil.getClipBitmap(temp,
								(dst[2] - dst[0]), (dst[7] - dst[1]));
					// Each area's oval clip and matrix are undone by restore before the next area.
					canvas.save();
					 if (ellipse.equals("1")) {
						// The oval fills the quad's box: left dst[0], top dst[1], right dst[2],
						// bottom dst[5].
						RectF rect = new RectF(dst[0], dst[1], dst[2], dst[5]);
						Path path = new Path();
						path.addOval(rect, Path.Direction.CCW);
						canvas.clipPath(path);
					}
					// The source rectangle is temp's own size, as clipped or tiled for type 1.
					// setPolyToPoly maps its four corners onto the area quad in the same clockwise
					// order.
					src[0] = 0;
					src[1] = 0;
					src[2] = temp.getWidth();
					src[3] = 0;
					src[4] = temp.getWidth();
					src[5] = temp.getHeight();
					src[6] = 0;
					src[7] = temp.getHeight();

					// dst is an axis-aligned box from getImageData, so the mapping is a scale plus
					// a shift: a 100 by 50 part placed in the box from 80,120 to 400,360 is scaled
					// by 3.2 and 4.8.
					polyMatrix.setPolyToPoly(src, 0, dst, 0, 4);
					// setMatrix replaces the whole current matrix, so the mapping works in
					// tempBitmap pixels.
					canvas.setMatrix(polyMatrix);
					canvas.drawBitmap(temp, 0, 0, null);
					canvas.restore();
				}
			}
		}
	}

	/**
	 * 获得临时图片
	 */
	public void getTempBitmap() {
		// With a null bitMapProduct, tempBitmap ends up null rather than keeping the old copy.
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			tempBitmap = null;
			System.gc();
		}

		if (bitMapProduct != null)
			tempBitmap = bitMapProduct.copy(Config.RGB_565, true);
	}

	/**
	 * Crops from the top-left when the source is larger in both sizes, else tiles it: a 40 by 30
	 * tile for 100 by 70 has wratio 2.5, giving columns at x 0, 40 and 80 in a 101 wide strip,
	 * then hratio 2.33 gives rows at y 0, 30 and 60 in a 101 by 71 result, with the overflow cut
	 * at the edges.
	 */
	public Bitmap getClipBitmap(Bitmap bitpx, float width, float height) {
		int pixW = bitpx.getWidth();
		int pixH = bitpx.getHeight();

		Bitmap bitmap = null;
		if (pixW > width && pixH > height) {
			bitmap = Bitmap.createBitmap(bitpx, 0, 0, (int) width, (int) height);
		}

		else {
			float wratio = (float) (width / (pixW * 1.0));
			float hratio = (float) (height / (pixH * 1.0));
			bitmap = Bitmap.createBitmap((int) width + 1, (int) height + 1,
					bitpx.getConfig());
			Bitmap pix = Bitmap.createBitmap((int) width + 1, pixH,
					bitpx.getConfig());
			Canvas can = new Canvas(pix);
			for (int i = 0; i < wratio; i++) {
				can.drawBitmap(bitpx, i * pixW, 0, null);
			}
			can.setBitmap(bitmap);
			for (int i = 0; i < hratio; i++) {
				can.drawBitmap(pix, 0, i * pixH, null);
			}
			if (pix != null && pix.isRecycled() == false) {
				pix = null;
				System.gc();
			}
		}
		return bitmap;
	}

	private void setProductMaterial(int position) {
		if (currentButtonId > -1) {
			// position indexes the parallel bomFiles, bomNames and bomUnder arrays of the current
			// area's bomMap.
			String bomBitmapFile = bomMap.get("bomFiles")[position];
			String name = bomMap.get("bomNames")[position];

			Bitmap pix = imageLoader.loadImageSync(bomBitmapFile, bomOptions);
			// A failed load falls back to the first bitmap in the memory cache for the same uri;
			// with none, the slot stays null and that area is skipped when drawing.
			if (pix == null) {
				List<Bitmap> list = MemoryCacheUtils
						.findCachedBitmapsForImageUri(
								bomMap.get("bomFiles")[position],
								imageLoader.getMemoryCache());
				if (list.size() != 0) {
					pix = list.get(0);
				}
			}

			bomBitmaps[currentButtonId] = pix;
			bomNames[currentButtonId] = name;
			// A bomUnder of 1 places this part beneath the product image in initProductMaterial.
			underBom[currentButtonId] = Integer.parseInt(bomMap
					.get("bomUnder")[position]);

			if (threadColor != null) {
				threadColor.interrupt();
			}
			isLoadColor = true;
			threadColor = new Thread(mColorRun);
			threadColor.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getImageData() {
		float[] pointVar;

		if (tempBitmap != null) {
			pixWidth = tempBitmap.getWidth();
			pixHeight = tempBitmap.getHeight();
		} else {
			pixWidth = imageView.getWidth();
			pixHeight = imageView.getHeight();
		}

		areaPoint = new ArrayList<float[]>();
		if (productAreaMap.get("areaSelects") != null) {
			for (int i = 0; i < productAreaMap.get("areaSelects").size(); i++) {
				String area = productAreaMap.get("areaSelects").get(i);

				if (area != null) {
					// Only the text before the first 't' is used, split on ';' into x,y pairs
					// given as fractions of the image size.
					String region = area.split("t")[0];
					String[] regions = region.split(";");
					pointVar = new float[regions.length * 2];

					float maxX = 0;
					float maxY = 0;
					float minX = 0;
					float minY = 0;
					float x = 0;
					float y = 0;
					// If every point is nan, all bounds stay 0 and the quad shrinks to the origin.
					boolean first = true;
					for (int k = 0; k < regions.length; k++) {
						String[] points = regions[k].split(",");
						if (points != null && points.length != 0) {
							if (!points[0].equals("nan")) {
								x = Float.parseFloat(points[0]);
								y = Float.parseFloat(points[1]);

								x = x * pixWidth;
								y = y * pixHeight;

								if (first) {
									minX = x;
									minY = y;
									maxX = x;
									maxY = y;
									first = false;
								}
								if (minX > x)
									minX = x;
								if (minY > y)
									minY = y;
								if (maxX < x)
									maxX = x;
								if (maxY < y)
									maxY = y;
							}
						}
					}
					// A region with corners (0.1,0.2) and (0.5,0.6) on an 800x600 image becomes
					// minX=80, minY=120, maxX=400, maxY=360. Points marked "nan" are skipped, and
					// the bounds start at the first point that is not.
					pointVar[0] = minX;
					pointVar[1] = minY;
					pointVar[2] = maxX;
					pointVar[3] = minY;
					pointVar[4] = maxX;
					pointVar[5] = maxY;
					pointVar[6] = minX;
					pointVar[7] = maxY;
					areaPoint.add(pointVar);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_show, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to the parent activity, then this one finishes with the fade used on Back.
			NavUtils.navigateUpFromSameTask(this);
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A composition thread still drawing is waited for. The bitmaps are only dropped, not
		// recycled, because the image loader's memory cache or a view may still hold them.
		if (threadColor != null) {
			try {
				threadColor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (bitMapProduct != null && !bitMapProduct.isRecycled()) {
			bitMapProduct = null;
			System.gc();
		}

		if (bomBitmaps != null) {
			for (int i = 0; i < bomBitmaps.length; i++) {
				if (bomBitmaps[i] != null && !bomBitmaps[i].isRecycled()) {
					bomBitmaps[i] = null;
				}
			}
			bomBitmaps = null;
			System.gc();
		}
	}

	/**
	 * 注册资源
	 */
	public void findView() {
		// Must run after productMap is loaded, since it shows the name at globalPosition;
		// leftProgress is bound to the view with id rightProgress.
		proNameTxt = (TextView) findViewById(R.id.productName);
		proNameTxt.setText(((String[]) productMap.get("names"))[globalPosition]);
		linearLayout = (LinearLayout) findViewById(R.id.linear);
		leftProgress = (ProgressBar) findViewById(R.id.rightProgress);
		centerProgress = (ProgressBar) findViewById(R.id.product_progress);
		bottomProgress = (ProgressBar) findViewById(R.id.bottomProgress);
		pager = (ViewPager) findViewById(R.id.pager);
		listRight = (ListView) findViewById(R.id.right);
		gridViewBottom = (GridView) findViewById(R.id.bottom);
		scrollView = (HorizontalScrollView) findViewById(R.id.product_scroll);
		bomFrameLayout = (FrameLayout) findViewById(R.id.bom_layout);
	}

	/**
	 * 重写回退事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat finishes with the fade; every key, Back included, returns false
		// without calling super, so this method reports no key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		return false;
	}
}
