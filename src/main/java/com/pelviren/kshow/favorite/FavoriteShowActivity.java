/*
 * Shows a pager of saved favorite rooms and lets the user lay a chosen product over the marked
 * areas of the current room. The user can recolor the product, swap component images into its
 * sub-areas, split it into several leaves, change its brightness, and export or re-save the
 * result. A grid tap starts productRunnable and colorRunnable on worker threads; their messages to
 * messageHandler hand the product to MyImageView and build the component button row. A tap on a
 * color or component row runs MyRunnable, which rebuilds the product bitmap in updateProduct and
 * reports through handler. Room area strings are scaled to pixels whenever the pager scrolls, and
 * getCurrentBitmap pastes tempBitmap over the full-size room for export, saving and the
 * full-screen view.
 */
package com.pelviren.kshow.favorite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.adapter.BomAdapter;
import com.pelviren.kshow.adapter.CatelogAdapter;
import com.pelviren.kshow.adapter.ColorAdapter;
import com.pelviren.kshow.adapter.ImageListAdapter;
import com.pelviren.kshow.db.BomService;
import com.pelviren.kshow.db.FavoriteService;
import com.pelviren.kshow.db.ProductService;
import com.pelviren.kshow.dialog.ChangeNumDlg;
import com.pelviren.kshow.imageControl.EntireImageActivity;
import com.pelviren.kshow.imageControl.MyImageView;
import com.pelviren.kshow.util.CalculateUtil;
import com.pelviren.kshow.util.KshowUtil;
import com.pelviren.kshow.util.MyBitmapUtil;
import com.pelviren.kshow.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteShowActivity extends BaseActivity {
	
	private ViewPager pager;
	private MyImageView myImageView;
	private GridView gridView;
	private ListView rightList;
	private ProgressBar rightProgress,roomProgress;
	/**
	 * Maps list names such as "areaArrayList" or "fileArrayList" to per-room columns; every list
	 * below taken from it is indexed by pager position.
	 */
	private Map<String,ArrayList<String>> favoriteMap;
	private ArrayList<String> areas;
	private ArrayList<String> doorCounts;
	private ArrayList<String> doorVcounts;
	private ArrayList<String> fileUrls;
	private ArrayList<String> proCid;
	private ArrayList<String> overlaps;
	private ArrayList<String> lights;
	private ArrayList<String> roomNames;
	private ArrayList<String> shelterAreas;
	private ArrayList<String> turnOvers;
	
	/**
	 * One list of pixel points per product area of the current room, built by calculateData and
	 * read by setProduct and getPoints.
	 */
	private ArrayList<ArrayList<PointF>> areaPoint;
	/**
	 * Same layout for shelter areas; getPath turns each list into a closed clip path.
	 */
	private ArrayList<ArrayList<PointF>> shelterAreasPoint;
	
	private int currentRoomId;
	/**
	 * Scale factors for the normalized area coordinates. Scrolling sets them from the page view's
	 * size and getCurrentBitmap sets them from the room bitmap's size, so the point lists are in
	 * whichever pixel space was set last.
	 */
	private int pixWidth,pixHeight;
	/**
	 * The page view's offset, passed to myImageView.getMatrix whenever a product image is set.
	 */
	private float positionX,positionY;
	private MyApplication app;
	private ImageLoader imageLoader;

	
	private ImageFavoriteAdapter imageFavoriteAdapter;
	private ImageView imageViewRoom;
	
	private Bitmap productBitmap;
	/**
	 * currentBitmap is the view's composed product, snapshotted after each successful load.
	 * tempBitmap is the latest edited version (that snapshot or a split made by changeNumber),
	 * read by changLight and getCurrentBitmap.
	 */
	private Bitmap tempBitmap = null,currentBitmap;
	/**
	 * One slot per entry of the product's "nameList"; updateProduct fills the slot for
	 * currentButtonId and draws every non-null slot.
	 */
	private Bitmap[] bomBitmaps;
	private Bitmap favoriteBitMap;
	
	/**
	 * Parallel arrays keyed "ids", "names", "file_url" and "thumb_url", all indexed by grid
	 * position.
	 */
	private Map<String,Object[]> productMap;
	private Map<String,String[]> bomMap;
	private Map<String,String[]> colorMap;
	/**
	 * Per-area lists loaded by colorRunnable ("areaNames", "areaTypes", "areaSelects", "nameList",
	 * "areaBids" and others); drawBom and getImageData index them by area.
	 */
	private Map<String,ArrayList<String>> productAreaMap;
	/**
	 * Pairs "productId" with "productFile" so a chosen color can be turned into the product image
	 * drawn in that color.
	 */
	private Map<String,String[]> colorSettingMap;
	private String pid,colorName;
	private GestureDetector gesture;
	private ListView leftCatelog;
	private float[] point = new float[8];
	private List<float[]> floatList;
	/**
	 * Bounding box of each selected product area as 8 floats, in product bitmap pixels; rebuilt by
	 * getImageData before each component redraw.
	 */
	private ArrayList<float[]> lstArea;
	private String currentProCid,currentProName;
	private int currentPosition;
	/**
	 * Number of leaves the product is split into by changeNumber; 1 means unsplit.
	 */
	private int count = 1;
	private Thread threadPro,threadBom,threadLoad;
	/**
	 * Set while a load runs. Grid taps are refused while a product or color load is set, and
	 * right-list taps while a component load is set.
	 */
	private boolean isLoadBom = false,isLoadProduct = false,isLoadColor = false;
	/**
	 * Per component slot; "1" means the component is drawn before the product, so the product is
	 * painted over it.
	 */
	private String[] underBom;
	private String[] bomNames;
	private Button btnTools;
    private PopupWindow popWindow;
    private String currentRoomName;
    private Button proDetail;
    private LinearLayout bomLine;
    /**
     * Grid index of the chosen product; productRunnable reads file_url at this index when no scan
     * is pending.
     */
    private int proPosition = -1;
    private Button myButton = null;
    private boolean contrayFlag = false;
    /**
     * Brightness slider value; 127 is neutral and changLight adds (value - 127) to each color
     * channel.
     */
    private int lightValue = 127;
	private ColorMatrix lightMatrix = new ColorMatrix();
	private CatelogAdapter catelogAdapter = null;
    private boolean scanFlag = false;
    /**
     * entireFlag is set by startEntire so onResume can rescale the area points after the
     * full-screen view returns.
     */
    private Boolean entireFlag = false,isUnderFlag = false;
    /**
     * Set by setChangeNumber so setDoorCount uses this leaf count instead of the room's stored
     * one.
     */
    private int changeNumber = 0;
	private Boolean numberFlag = false;
	/**
	 * Points at the live instance; onDestroy clears it only while it still refers to that
	 * instance.
	 */
	public static FavoriteShowActivity favoriteShowActivity;
	private static final int MSG_SUCCESS = 0;// 获取目标成功的标志
	private static final int MSG_FAILURE = 1;// 获取目标失败的标志
	private static final int MSG_MATERIAL = 2;//获取材料的标志
	/**
	 * Receives results from productRunnable and colorRunnable on the main thread, where view
	 * changes are allowed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Product placed: the loading state is cleared, drawing is re-enabled through the
			// application flag, and the view is redrawn.
			case MSG_SUCCESS:
				proDetail.setVisibility(View.INVISIBLE);
				isLoadProduct = false;
				roomProgress.setVisibility(View.GONE);
				app.setDrawFalg(true);
				myImageView.invalidate();
				// Old references are dropped before the new snapshot is taken, so the split and
				// brightness edits start from the freshly placed product.
				if(tempBitmap != null && !tempBitmap.isRecycled())
				{
					tempBitmap = null;
					System.gc();
				}
				if(currentBitmap != null && !currentBitmap.isRecycled())
				{
					currentBitmap = null;
					System.gc();
				}
				currentBitmap = myImageView.getImage();
				tempBitmap = currentBitmap;

				
				break;
			case MSG_FAILURE:
				isLoadProduct = false;
				app.setDrawFalg(true);
				myImageView.invalidate();
				roomProgress.setVisibility(View.GONE);
				break;
			// Color and material maps are now loaded, so the component buttons and the first
			// right-hand list can be built from them.
			case MSG_MATERIAL:
				isLoadColor = false;
				setupBomToProduct();
				rightProgress.setVisibility(View.GONE);
				break;
			default:
				roomProgress.setVisibility(View.GONE);
				break;	
			}
		}
	};
	/**
	 * Receives MyRunnable's result. On success, the label shows the product name and color, and
	 * the recomposed image becomes the new snapshot.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_SUCCESS:
				// A null colorName means no color row was tapped yet, so the label shows 默认
				// instead.
				proDetail.setVisibility(View.VISIBLE);
				if(colorName == null)
				{
					colorName = "默认";
				}
				proDetail.setText("产品名称："+currentProName+" 产品颜色："+colorName);
				isLoadBom = false;
				roomProgress.setVisibility(View.GONE);
				app.setDrawFalg(true);
				myImageView.invalidate();
				if(tempBitmap != null && !tempBitmap.isRecycled())
				{
					tempBitmap = null;
					System.gc();
				}
				if(currentBitmap != null && !currentBitmap.isRecycled())
				{
					currentBitmap = null;
					System.gc();
				}
				currentBitmap = myImageView.getImage();
				tempBitmap = currentBitmap;
				break;
			case MSG_FAILURE:
				isLoadBom = false;
				app.setDrawFalg(true);
				myImageView.invalidate();
				roomProgress.setVisibility(View.GONE);
				break;
			default:
				break;	
			}
		}
	};
	/**
	 * Runs on a worker thread and loads the product image synchronously through the image loader.
	 * It then tries to place the image on the room's areas.
	 */
	Runnable productRunnable = new Runnable()
	{
		@Override
		public void run() {
			isLoadProduct = true;
			if(scanFlag)
			{
				ProductService proService = new ProductService();
				List<Map<String, String>>proFileUrlmaps = proService.selectProductById(new String[]{pid});
				// A scan supplies only a product id, so the file URL is looked up from the
				// database. An id with no row gives no URL, so no product is loaded.
				String proFileUrl = proFileUrlmaps == null ? null : proFileUrlmaps.get(0).get("file_url");
				productBitmap = imageLoader.loadImageSync(proFileUrl);
				scanFlag = false;
			}else
			{
				// Not a scan: proPosition must already hold a grid index, which the grid tap sets
				// before starting this runnable.
				productBitmap = imageLoader.loadImageSync(((String[]) productMap.get("file_url"))[proPosition]);
			}
			// setProduct returns false when the room, the product image or any area is missing,
			// and the failure message then only clears the loading state.
			if(setProduct())
				messageHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
			else 
				messageHandler.obtainMessage(MSG_FAILURE).sendToTarget();
		}
	};
	/**
	 * Loads the color table and the area material table for pid off the main thread, then asks the
	 * main thread to build the buttons.
	 */
	Runnable colorRunnable = new Runnable()
	{
		@Override
		public void run() {
			isLoadColor = true;
			colorMap = KshowUtil.loadOffColor(pid);
			productAreaMap = KshowUtil.loadOffMaterial(pid);
			messageHandler.obtainMessage(MSG_MATERIAL).sendToTarget();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_room_show);
		findView();
		app = MyApplication.getApp();
		app.setActivityFlag("favoriteShow");


		imageLoader = ImageLoader.getInstance();
		
		// The room data comes from FavoriteActivity's static map, so that activity must fill it
		// before this one starts.
		favoriteMap = getRooms();
		favoriteShowActivity = this;
		
		// Without a map, every per-room list stays null and the pager gets no adapter.
		if(favoriteMap != null)
		{
			areas = favoriteMap.get("areaArrayList");
			fileUrls = favoriteMap.get("fileArrayList");
			roomNames = favoriteMap.get("nameArrayList");
			shelterAreas = favoriteMap.get("shelterArrayList");
			turnOvers = favoriteMap.get("turnOverArrayList");
			overlaps = favoriteMap.get("overlapArrayList");
			lights = favoriteMap.get("lightArrayList");
			doorCounts = favoriteMap.get("doorCoutArrayList");
			doorVcounts = favoriteMap.get("doorVcountArrayList");
			proCid = favoriteMap.get("proCidArrayList");
		}
		

		
		// Fills the left catalog and, as a side effect, loads productMap with the first catalog's
		// products.
		setLeftCatelog();
		if(productMap != null)
		{
			// A provisional column count; setupProduct then resizes the grid by screen density.
			gridView.setNumColumns(productMap.get("file_url").length);
			LayoutParams param = new LayoutParams(0,120);
			gridView.setLayoutParams(param);
			setupProduct();
		}
		
		currentPosition = getStartPosition();
		if(favoriteMap != null)
		{
			imageFavoriteAdapter = new ImageFavoriteAdapter(fileUrls,imageLoader, FavoriteShowActivity.this);
			pager.setAdapter(imageFavoriteAdapter);
			pager.setCurrentItem(currentPosition);
			// The starting room's bitmap is loaded synchronously so setProduct has a room to check
			// against before any scroll.
			favoriteBitMap = imageLoader.loadImageSync(fileUrls.get(currentPosition));
		}else {
			imageFavoriteAdapter = null;
			pager.setAdapter(imageFavoriteAdapter);
		}
			
		
		// Catalog tap: the catalog id is read from the row's tag, then the product grid is
		// reloaded for that catalog.
		leftCatelog.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				myImageView.refresh();
				// Finds the row by a view id equal to its position, so CatelogAdapter's rows must
				// carry their position as id.
				TextView tv = (TextView)leftCatelog.findViewById(position);
				String tagId = (String)tv.getTag(R.integer.ID_VALUE);
				currentProCid = tagId;
				
				productMap = KshowUtil.loadProduct(tagId);
				if(productMap != null)
				{
					setupProduct();
				}
				
			}
		});
		
		// Only long press (handed to onRoomLongPress) and double tap (full-screen view) do
		// anything; every other gesture returns false.
		gesture = new GestureDetector(this, new OnGestureListener(){

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				onRoomLongPress();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
			
		});
		
		gesture.setOnDoubleTapListener(new OnDoubleTapListener()
		{

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				//双击打开全图预览
				startEntire();
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			
		});
		
		// Each page change resets the product side, because color and component lists belong to
		// the product on the previous room.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					currentPosition = position;
					clearRightView();
					bomLine.removeAllViews();
					
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					// The image is reset when a drag starts, and the edge toasts show once it
					// settles.
					if (state == ViewPager.SCROLL_STATE_DRAGGING)
						myImageView.refresh();

					if (state == ViewPager.SCROLL_STATE_IDLE) {

						if (pager.getCurrentItem() == pager.getAdapter()
								.getCount() - 1) {

							Toast.makeText(FavoriteShowActivity.this, "已经是最后一页了！",
									Toast.LENGTH_SHORT).show();
						}
						if (pager.getCurrentItem() == 0) {

							Toast.makeText(FavoriteShowActivity.this, "已经是第一页了！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {			
					// The pager's page view is found by an id equal to its position. On every
					// scroll frame the room bitmap is reloaded, and the area, shelter and door
					// data are recomputed for that room.
					imageViewRoom = (ImageView)pager.findViewById(position);
					if(imageViewRoom != null)
					{
						colorName = null;
						favoriteBitMap = imageLoader.loadImageSync(fileUrls.get(position));
						tempBitmap = null;
						System.gc();	
						currentRoomName = roomNames.get(position);
						myImageView.setRoomBitmap(favoriteBitMap);
						// The view size, not the bitmap size, becomes the scale, so the area
						// points here are in on-screen pixels.
						pixWidth = imageViewRoom.getWidth();
						pixHeight = imageViewRoom.getHeight();
						
						calculateData();
						getShelterPoints();
						setDoorCount();

					}
				}
		});
		
		// Pager touches are fed to the gesture detector, and its result tells the pager whether
		// the event was consumed.
		pager.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
			
		});
		
		// Grid tap picks a product. Its id and name are stored, then the product image and its
		// color and material tables are loaded in parallel.
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignored while either load is still running.
				if(!(isLoadProduct || isLoadColor))
				{
					colorName = null;
					rightProgress.setVisibility(View.VISIBLE);
					bomLine.removeAllViews();
					proPosition = position;
					pid = ((String[]) productMap.get("ids"))[position];
					currentProName = ((String[]) productMap.get("names"))[position];
					clearRightView();
					// Set before the threads start, so a second quick tap is refused.
					isLoadProduct = true;
					isLoadColor = true;
					if(threadPro !=null)
						threadPro.interrupt();
					threadPro = new Thread(productRunnable);
					threadPro.start();
					if(threadLoad !=null)
						threadLoad.interrupt();
					threadLoad = new Thread(colorRunnable);
					threadLoad.start();
				}
			}
			
		});
		
		// The tapped row is a color row when currentButtonId is -1, and otherwise a row for the
		// component slot currentButtonId names.
		rightList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(!isLoadBom)
				{
					if(threadBom!=null)
						threadBom.interrupt();
					MyRunnable bomRunnale = new MyRunnable(position);
					threadBom = new Thread(bomRunnale);
					threadBom.start();
				}
			}
		});
	}
	@Override
	protected void onResume(){
		super.onResume();
		
		// 从全图界面返回时重新计算区域坐标
		if(imageViewRoom != null)
		{
			// The full-screen view went through getCurrentBitmap, which rescaled the points to
			// bitmap pixels, so they are scaled back to view pixels here.
			if(entireFlag){
				reGetPoints();
				entireFlag = false;
			}
		}
		
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy() {

		// Only clears the static reference if no newer instance has replaced it.
		if(favoriteShowActivity == this)
			favoriteShowActivity = null;
		// The bitmaps are only dropped, not recycled, because the image loader's memory cache
		// still holds them.
		if (productBitmap != null && !productBitmap.isRecycled()) {
			productBitmap = null;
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
		super.onDestroy();
	}
	/** 房间来源：收藏列表 */
	protected Map<String,ArrayList<String>> getRooms()
	{
		// Protected so a subclass can take its rooms from another source; getStartPosition is
		// paired with it the same way.
		return FavoriteActivity.favoriteMaps;
	}
	/** 打开时显示的位置 */
	protected int getStartPosition()
	{
		return FavoriteActivity.globalPosition;
	}
	/** 长按房间 */
	protected void onRoomLongPress()
	{
	}
	/**
	 * Loads the library list (the friend library when the user type is "1") and its catalogs, then
	 * shows them in the left list. It also loads the first catalog's products into productMap.
	 */
	public void setLeftCatelog()
	{
		Map<String,String[]> mapLibrary = new HashMap<String,String[]>();
		if(app.getUserType().equalsIgnoreCase("1")){
			mapLibrary = KshowUtil.frienglibrary();
		}else
		{
			mapLibrary = KshowUtil.loadlibrary();
		}
		
		if(mapLibrary != null)
		{
			String[] lIds = mapLibrary.get("lIds");
			String[] values;
			// Uses the application's saved room library when there is one, otherwise the first
			// library id.
			if(app.getRoomLib()==null)
				values  = new String[]{lIds[0]};
			else
				values = new String[]{app.getRoomLib()};
			Map<String,String[]> mapProductCatelog = KshowUtil.loadProductCatelog(values);
			// With no catalog ids, productMap keeps whatever it held before.
			String[] cIds = mapProductCatelog.get("id");
			if(cIds!=null){
				productMap = KshowUtil.loadProduct(cIds[0]);
				currentProCid = cIds[0];
			}
			String[] cNames = mapProductCatelog.get("name");
			if(cNames != null)
			{
				catelogAdapter = new CatelogAdapter(cNames,cIds, cNames.length,this);
				leftCatelog.setAdapter(catelogAdapter);
				leftCatelog.setSelection(0);
			}
		}
	}

	
	/**
	 * Lays the product thumbnails out as a single row, one column per product, each 130 dp wide
	 * and 120 dp high. For example, 5 thumbnails at density 2.0 give a grid 5*130*2+0.5 = 1300 px
	 * wide and 240 px high.
	 */
	public void setupProduct()
	{
		String[] urls = (String[]) productMap.get("thumb_url");
		float scale = this.getResources().getDisplayMetrics().density;
		if(urls != null)
		{
			int length = urls.length;
			ImageListAdapter imageAdapter = new ImageListAdapter(urls,(String[]) productMap.get("names"),urls.length,imageLoader,smallOptions,this);
			// The + 0.5f rounds the dp-to-pixel product before the int cast truncates it.
			LayoutParams param = new LayoutParams(
	                (int)(length*130*scale + 0.5f),
	                (int) (120*scale + 0.5f));
			gridView.setLayoutParams(param);
			gridView.setNumColumns(length);
			gridView.setAdapter(imageAdapter);
		}else
		{
			LayoutParams param = new LayoutParams(
	                0,
	                (int) (120*scale + 0.5f));
			gridView.setLayoutParams(param);
			gridView.setNumColumns(0);
			gridView.setAdapter(null);
		}
	}
	
	/**
	 * Hands the loaded product and the current room's areas to the view. It returns true only when
	 * the room bitmap, the product bitmap and the view exist and the room has at least one area.
	 */
	public boolean setProduct()
	{
		
		if(favoriteBitMap != null && productBitmap != null && myImageView!= null)
		{
			myImageView.setImage(productBitmap);
			myImageView.setAreaPoint(areaPoint);
			myImageView.setShelterAreas(shelterAreasPoint);
			if(areaPoint.size()>0)
			{
				myImageView.getMatrix(positionX, positionY);
				return true;
			}
		}
		
		return false;
		
	}
	/**
	 * Captures the tapped right-list row so the worker thread knows which color or component to
	 * apply.
	 */
	private class MyRunnable implements Runnable
	{
		int mposition;
		public MyRunnable(int position)
		{
			mposition = position;			
		}
		public void run() {
			isLoadBom = true;
			if(updateProduct(mposition))
			{
				handler.obtainMessage(MSG_SUCCESS).sendToTarget();
			}else 
			{
				handler.obtainMessage(MSG_FAILURE).sendToTarget();
			}
		}
		
	}
	/**
	 * Applies the tapped color or component, then composes all component images and the product
	 * into one bitmap of the product's size. It returns false when no product image or component
	 * array exists yet.
	 */
	private boolean updateProduct(int position)
	{
		// Recomputes the area bounding boxes first, because drawBom places each component by
		// lstArea.
		getImageData();

		Bitmap bom;
		// Color mode: the row's colorPid is looked up in colorSettingMap's "productId" list. When
		// no entry matches, j stays 0 and the first colored product file is used.
		if(currentButtonId == -1)
		{
			String value = colorMap.get("colorPid")[position];
			colorName = colorMap.get("colorName")[position];
			int j=0;
			for(int i = 0;i<colorSettingMap.get("productId").length;i++)
			{
				if(value.equals(colorSettingMap.get("productId")[i]))
				{
					j = i;
					break;
				}
			}
			///////得到颜色选中的产品图片。
			// Only dropped, not recycled: the view and the image loader's memory cache may still hold it.
			if(productBitmap != null && !productBitmap.isRecycled())
			{
				productBitmap = null;
				System.gc();
			}
			
			productBitmap = imageLoader.loadImageSync(colorSettingMap.get("productFile")[j],bomOptions);
			
		}else if(currentButtonId >-1)
		{
			// Component mode: the image loader is tried first, then its memory cache for the same
			// URI, before the slot is filled.
			bom = imageLoader.loadImageSync(bomMap.get("bomFiles")[position],bomOptions);
			if(bom == null)
			{
				List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(bomMap.get("bomFiles")[position], imageLoader.getMemoryCache());
				if(list.size()!=0)
					bom = list.get(0);
			}
				
			// The slot of the selected button gets the image, its draw-under flag and its name,
			// which drawBom uses to find related images.
			bomBitmaps[currentButtonId] = bom;
			String[] unders = bomMap.get("bomUnder");
			String name = bomMap.get("bomNames")[position];
			underBom[currentButtonId] = unders[position];
			bomNames[currentButtonId] = name;
		}
		
		if(productBitmap == null||bomBitmaps == null)
			return false;
		
		
	    int  width = productBitmap.getWidth();
	    int height = productBitmap.getHeight();
		// Composition order: components flagged "1" first, then the product, then the remaining
		// components, so flagged ones end up behind the product.
		Bitmap temp = Bitmap.createBitmap(productBitmap.getWidth(), productBitmap.getHeight(), 
				productBitmap.getConfig());
		Canvas canvas = new Canvas(temp);
		Paint paint = new Paint();
		for(int i=0;i<bomBitmaps.length;i++)
		{
			bom = bomBitmaps[i];
			String isUnder = underBom[i];
			if(bom != null && isUnder.equals("1") && productAreaMap != null)
			{
				canvas.save();
				drawBom(i,bom,canvas);
				canvas.restore();
			}
		}
		// Scaling to the product's own size yields a same-sized copy that is drawn at the origin.
		Bitmap scaledProduct = Bitmap.createScaledBitmap(productBitmap, width, height, true);
		canvas.drawBitmap(scaledProduct, 0, 0, paint);
		for(int i=0;i<bomBitmaps.length;i++)
		{
			String isUnder = underBom[i];
			bom = bomBitmaps[i];
			if(bom != null  && !isUnder.equals("1") && productAreaMap != null)
			{
				canvas.save();
				drawBom(i,bom,canvas);
				canvas.restore();
			}
		}
		
		myImageView.setImage(temp);
		myImageView.getMatrix(positionX,positionY);
		return true;
	}
	/**
	 * Draws one component image into every product area whose name equals the component slot's
	 * entry in "nameList". Each area gets a perspective warp to its bounding box, optional
	 * mirroring and an optional oval clip.
	 */
	@SuppressLint({ "NewApi", "UseValueOf" })
	public void drawBom(int index,Bitmap bom,Canvas canvas)
	{
		ArrayList<String> areaTypes = productAreaMap.get("areaTypes");
		ArrayList<String> prodcutArea = productAreaMap.get("areaNames");
		ArrayList<String> ellipseList = productAreaMap.get("ellipseList");
		ArrayList<String> horiList = productAreaMap.get("horiList");
		ArrayList<String> vertiList = productAreaMap.get("vertiList");
		ArrayList<String> nameList = productAreaMap.get("nameList");
		
		String name = nameList.get(index);
		
		String bomName = bomNames[index];
		// Maps component names to image URIs; used only when each matching area gets its own
		// related image.
		Map<String, String>nameMap = new BomService().getBomMaps();
		
		// Names of components related to this one; when their count equals the number of matching
		// areas, area k loads related image k instead of reusing bom.
		ArrayList<String> availableName = CalculateUtil.getBomRelative(bomName);
		
		
		float[] dst;
		float[] src = new float[8];
		ArrayList<Integer> indexList  = new ArrayList<Integer>();
		// Collects the indexes of all areas sharing this slot's area name.
		for(int k = 0;k<prodcutArea.size();k++)
		{
			if(name.equals(prodcutArea.get(k)))
			{
				indexList.add(k);
			}
		}
		// Orders the matching areas by placement. Each new area is inserted before the first
		// listed area for which judgeY on that area's middle point returns 1, or returns 0 with
		// judgeX not negative; otherwise it is appended.
		ArrayList<Integer> orderList  = new ArrayList<Integer>();
		if(indexList.size()>0){
		orderList.add(indexList.get(0));
		for(int i = 1;i<indexList.size();i++)
		{
			int v = indexList.get(i).intValue();
			dst = lstArea.get(v);
			for(int j = 0 ;j<orderList.size();j++)
			{
				PointF point = CalculateUtil.getMiddlePoint(lstArea.get(orderList.get(j).intValue()));
				int value  = CalculateUtil.judgeY(point.y, dst);
				if(value == 1)
				{
					orderList.add(j, v);
					break;
				}else if(value == 0)
				{
					value = CalculateUtil.judgeX(point.x, dst);
					if(value>-1)
					{
						orderList.add(j, v);
						break;
					}
				}
				if(j == orderList.size()-1)
				{
					orderList.add(v);
					break;
				}
			}
		}
		}
		// Draws each ordered area in turn; with related images, the k-th area in this order
		// receives the k-th related name.
		for(int k = 0 ;k<orderList.size();k++)
		{
			if(availableName.size() == orderList.size())
			{
				if(bom != null && !bom.isRecycled())
				{
					System.gc();
				}
				bom = imageLoader.loadImageSync(nameMap.get(availableName.get(k)),bomOptions);
			}
			int v = orderList.get(k).intValue();
			dst = lstArea.get(v);
			String type = areaTypes.get(v);
			String ellipse = ellipseList.get(v);
			int verti = Integer.parseInt(vertiList.get(v));
			int hori = Integer.parseInt(horiList.get(v));
			boolean flag = false;
			// "1" in the vertical or horizontal list means mirror on that axis, turned into a -1
			// scale; any mirror forces a transformed copy.
			if(verti == 1){
				verti = -1;
				flag = true;
			}else
			{
				verti = 1;
			}
			
			if(hori == 1)
			{
				hori = -1;
				flag = true;
			}else{
				hori = 1;
			}
			
			Matrix tempMatrix = new Matrix();
			tempMatrix.setScale(hori,verti);
			Matrix m = new Matrix();

			
			Bitmap temp;
			// Without a mirror, a mutable copy is made instead; a bitmap with no config is copied
			// as RGB_565.
			if(flag){
				temp = Bitmap.createBitmap(bom, 0, 0, bom.getWidth(), bom.getHeight(),tempMatrix, true);
			}else
			{
				if(bom.getConfig() == null)
					temp = bom.copy(Bitmap.Config.RGB_565, true);
				else 
					temp = bom.copy(bom.getConfig(), true);
			}
			// An area named 外景 ignores its box and is stretched over the whole product bitmap.
			if(name.equals("外景"))
			{
				temp = Bitmap.createScaledBitmap(temp, productBitmap.getWidth(), productBitmap.getHeight(), true);
				canvas.drawBitmap(temp, 0,0,new Paint());
			}else
			{
			
				// Type "1" areas first pass the image through CalculateUtil.getClipBitmap with the
				// box's width (dst[2] - dst[0]) and height (dst[7] - dst[1]).
				if(type.equals("1")){
				
					temp = CalculateUtil.getClipBitmap(temp,(dst[2] - dst[0]),(dst[7] - dst[1]));
				}
				// Each area's oval clip and matrix are undone by restore before the next area.
				canvas.save();
				if(ellipse.equals("1"))
				{
					// Ellipse areas clip to the oval inscribed in the box.
					RectF rect = new RectF(dst[0],dst[1],dst[2],dst[5]);
					Path path = new Path();
					path.addOval(rect, Direction.CCW);
					canvas.clipPath(path);
				}
				// Source corners run top-left, top-right, bottom-right, bottom-left, the same
				// order getImageData writes the destination box in.
				src[0] = 0;
				src[1] = 0;
				src[2] = temp.getWidth();
				src[3] = 0;
				src[4] = temp.getWidth();
				src[5] = temp.getHeight();
				src[6] = 0;
				src[7] = temp.getHeight();
				// Maps temp's full rectangle, cropped or tiled to the box for type "1", onto the
				// area's four corners.
				m.setPolyToPoly(src, 0, dst, 0, 4);
				canvas.setMatrix(m); 
				canvas.drawBitmap(temp, 0, 0, null);
				canvas.restore();
			}
			if(temp != null)
			{
				if(temp.isRecycled())
				{
					System.gc();
				}
			}
			
		}
		
		
	}
	/**
	 * Crops from the top-left corner to at most width by height; the float limits are truncated by
	 * the cast. For example, a 300x200 bitmap with limits 250.7 and 400 gives a 250x200 crop.
	 */
	public Bitmap getClipBitmap(Bitmap bitpx,float width,float height) {
		return Bitmap.createBitmap(
				bitpx,0,0, 
				(int) (bitpx.getWidth() < width?bitpx.getWidth() : width), 
				(int) (bitpx.getHeight() < height?bitpx.getHeight() : height)); 
	}
	/**
	 * Parses the current room's area string into pixel points. Areas are separated by the letter
	 * "t", points by ";" and the two coordinates by ",". Each coordinate is a fraction scaled by
	 * pixWidth or pixHeight; for example, "0.1,0.2;0.5,0.2;0.5,0.8;0.1,0.8" at 1000x600 gives
	 * (100,120), (500,120), (500,480) and (100,480).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void calculateData()
	{
		int id  = pager.getCurrentItem();
		positionX = imageViewRoom.getX();	
		positionY = imageViewRoom.getY();

		areaPoint = new ArrayList<ArrayList<PointF>>();
		String area;
		// Missing data, or a pager index beyond the list, leaves areaPoint empty, so setProduct
		// later reports failure.
		if(areas!= null && favoriteBitMap !=null)
		{
			if(areas.size()>id)
			{
				area = areas.get(id);
			}else
			{
				return;
			}
				
		}else
			return;
		// The stored text "null" is treated the same as an empty string.
		if(area.isEmpty() || area.equals("null"))
			return;
		String[] areas = area.split("t");
		
		for(int i=0;i<areas.length;i++)
		{
			String[] region = areas[i].split(";");
			ArrayList<PointF> list = new ArrayList<PointF>();
			for(int k =0 ;k<region.length;k++)
			{
				String[] points = region[k].split(",");
				if(points != null)
				{
					float x = Float.parseFloat(points[0]);
					float y = Float.parseFloat(points[1]);
					float x1 = x * pixWidth;
					float y1 = y * pixHeight;
					PointF point = new PointF();
					point.set(x1, y1);
					list.add(point);
				}
			}
			areaPoint.add(list);
		}
			
	}
	/**
	 * 设置当前房间的重叠、门扇数量和翻转参数
	 * 
	 */
	public void setDoorCount()
	{
		// Pushes the current room's overlap, door counts and turn-over value to the view. A stored
		// door count is passed plus one, so "2" becomes 3, while a count from setChangeNumber is
		// passed as it is.
		int id  = pager.getCurrentItem();

		if(doorCounts != null && !numberFlag)
		{
			myImageView.setOverlap(Integer.parseInt(overlaps.get(id)));
			myImageView.setDoorCount(Integer.parseInt(doorCounts.get(id))+1,Integer.parseInt(doorVcounts.get(id)));
			myImageView.setTurnOver(Integer.parseInt(turnOvers.get(id)));
		}else if(numberFlag && changeNumber != 0)
		{
			myImageView.setOverlap(Integer.parseInt(overlaps.get(id)));
			myImageView.setDoorCount(changeNumber,Integer.parseInt(doorVcounts.get(id)));
			myImageView.setTurnOver(Integer.parseInt(turnOvers.get(id)));
		}
	}

	/**
	 * Same parsing and scaling as calculateData, for the room's shelter areas; it also refreshes
	 * positionX and positionY.
	 */
	public void getShelterPoints()
	{
		String area;
		int id  = pager.getCurrentItem();
		shelterAreasPoint = new ArrayList<ArrayList<PointF>>();
		positionX = imageViewRoom.getX();	
		positionY = imageViewRoom.getY();
		if(shelterAreas!= null && favoriteMap !=null)
		{
			if(shelterAreas.size()>id)
			{
				area = shelterAreas.get(id);
			}else
			{
				return;
			}
				
		}else
			return;
		if(area.isEmpty() || area.equals("null"))
			return;
		String[] areas = area.split("t");
		for(int i=0;i<areas.length;i++)
		{
			String[] region = areas[i].split(";");
			ArrayList<PointF> list = new ArrayList<PointF>();
			for(int k =0 ;k<region.length;k++)
			{
				String[] points = region[k].split(",");
				if(points != null)
				{
					float x = Float.parseFloat(points[0]);
					float y = Float.parseFloat(points[1]);
					float x1 = x * pixWidth;
					float y1 = y * pixHeight;
					PointF point = new PointF();
					point.set(x1, y1);
					list.add(point);

				}

			}
			shelterAreasPoint.add(list);
		}

	}
	/**
	 * Re-runs the split with the current leaf count so the new mirror setting takes effect at
	 * once.
	 */
	public void setContrary(boolean flag)
	{
		contrayFlag = flag;
		changeNumber(count);
	}
	/**
	 * Opens the full-screen view of the composed room. entireFlag makes onResume restore
	 * view-pixel points afterwards, because getCurrentBitmap rescales them to bitmap pixels.
	 */
	private void startEntire()
	{
		entireFlag = true;
		Intent intent = app.getIntent();
		intent.setClass(this,EntireImageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		// startActivity only queues the launch, so setting the static image and parent after the
		// call still happens before the new activity runs.
		EntireImageActivity.setImage(getCurrentBitmap());
		EntireImageActivity.setParentActivity(this);
	}
	
	
	/**
	 * Builds one closed polygon path per shelter area, from its first point through the rest and
	 * back; the list is empty when no shelter points exist.
	 */
	public List<Path> getPath()
	{
		List<Path> paths = new ArrayList<Path>();

		if(shelterAreasPoint!= null)
		{
			for(ArrayList<PointF> points : shelterAreasPoint)
			{
				Path path = new Path();
				path.moveTo(points.get(0).x,points.get(0).y);
				for(int i=1;i<points.size();i++)
				{
					path.lineTo(points.get(i).x,points.get(i).y);
				}
				path.lineTo(points.get(0).x,points.get(0).y);
				paths.add(path);
			}
			return paths;
		}else
			return paths;

	}
	/**
	 * Only opens when a product is shown, and the dialog starts from the current leaf count,
	 * brightness and mirror setting.
	 */
	protected void startChangeDlg()
	{
		if(productBitmap != null && myImageView != null)
		{
			ChangeNumDlg dlg = new ChangeNumDlg(this);
			dlg.setNumber(count);
			dlg.setLight(lightValue);
			dlg.setContrary(contrayFlag);
			dlg.show();
		}
		
	}
	/**
	 * Splits the product into number leaves side by side, alternating the normal snapshot with a
	 * mirrored copy. contrayFlag swaps which leaves are mirrored. The result replaces tempBitmap,
	 * and brightness is reapplied.
	 */
	public void changeNumber(int number){
		Paint paint = new Paint();
		count = number;
		int width = productBitmap.getWidth();
		int height = productBitmap.getHeight();
			Bitmap dstPix = Bitmap.createBitmap(width,height, productBitmap.getConfig());
			Canvas canvas = new Canvas(dstPix);
			Rect src = new Rect(0,0,width,height);
			Matrix m = new Matrix();
			// A -1 x scale mirrors currentBitmap horizontally for the alternate leaves.
			m.preScale(-1, 1);
			// Each leaf is drawn over an equal share of the width; integer division leaves any
			// remainder columns at the right undrawn, such as one column for width 601 and 3
			// leaves.
			int tempWidth = width/number;
			
			// Leaves after the first start left pixels early so they overlap their neighbor. For
			// width 600 and 3 leaves, tempWidth is 200 and left is 20, giving leaves at 0–200,
			// 180–400 and 380–600.
			int left = tempWidth /10;

		    float dis = 10;
		    int c1 = Color.TRANSPARENT;
		   int c2 = Color.BLACK;
		    Bitmap bitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, m, true);
		    for(int i = 0;i<number;i++)
			{
				Rect dst;
				boolean flag = false;
				int lastWidth = i * tempWidth;
				
				if(i == 0){
					
					dst = new Rect(0,0,lastWidth+tempWidth,height);
					flag = true;
				}
				else
					dst = new Rect(lastWidth-left,0,lastWidth + tempWidth,height);
				// Even leaves use the unmirrored snapshot unless contrayFlag is set.
				if(i%2 == 0)
				{
					Bitmap srcPix;
					if(!contrayFlag)
						srcPix = currentBitmap;
					else
						srcPix = bitmap;
					canvas.drawBitmap(srcPix, src, dst, null);
					
					 // Every even leaf but the first draws a 3 px blurred rectangle with SRC_OUT
					 // over the 5 px just left of its nominal start; at i=2 with width 600 that is
					 // x 395 to 400.
					 if(!flag)
					 {
					 
					    float x1 = lastWidth-5;
					    float x2 = lastWidth;
					    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));//特效         
					    BlurMaskFilter bmf = new BlurMaskFilter(3, Blur.NORMAL);
					    paint.setMaskFilter(bmf);     
					    canvas.drawRect(x1, 0, x2, height, paint);
					 }
					
				}else
				{
					Bitmap srcPix;
					if(contrayFlag)
						srcPix = currentBitmap;
					else
						srcPix = bitmap;

					
					// Before an odd leaf, the whole canvas is painted with a horizontal gradient
					// from transparent at x1 to black at x2, clamped beyond both ends; the leaf is
					// then drawn on top. For i=1 with width 600, x1 is 170 and x2 is 180. The same
					// paint object carries its mode, filter and shader on to later leaves.
					if(!flag)
					 {
					    float x1 = lastWidth-left-dis;
					    float x2 = lastWidth-left;
					    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));//特效         
					    Shader mShader = new LinearGradient(x1, 0, x2, 0, c1, c2, TileMode.CLAMP);    //有渐变效果
					    
					    paint.setShader(mShader);     
					    canvas.drawPaint(paint);
					}
					canvas.drawBitmap(srcPix, src, dst, null);
					
				}
				
			}
			// Keeping the split as tempBitmap lets changLight and getCurrentBitmap work from the
			// split image.
			myImageView.setImage(dstPix);
			tempBitmap = dstPix;
		
		// A brightness other than neutral is reapplied to the new split; otherwise the view is
		// reset and redrawn directly.
		if(lightValue != 127)
		{
			changLight(lightValue);
		}else
		{
			myImageView.refresh();
			myImageView.imageProcess();
			myImageView.invalidate();
		}
	}
	/**
	 * Shifts R, G and B by (light - 127) through a color matrix and leaves alpha as it is. A
	 * slider value of 177 adds 50 to each channel, and 0 subtracts 127.
	 */
	public void changLight(int light)
	{
		lightValue = light;
		int value = light - 127;
		lightMatrix.reset();
		float[]  colorMatrix = new float[] {
				1, 0, 0, 0, value, 
				0, 1, 0, 0, value, 
				0, 0, 1, 0, value,
				0, 0, 0, 1, 0
				};
		lightMatrix.set(colorMatrix);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(lightMatrix));
		// One door picture (tempBitmap may hold the view's tiled one): the view tiles it again.
		Bitmap bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, productBitmap.getWidth(), productBitmap.getHeight())
				.copy(tempBitmap.getConfig(), true);
		Canvas canvas = new Canvas(bitmap);
		// The bitmap is drawn onto itself through the color filter, which brightens or darkens it
		// in place.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		myImageView.setImage(bitmap);
		myImageView.refresh();
		myImageView.imageProcess();
		myImageView.invalidate();
	}
	
	private int catelogVisibility = View.INVISIBLE;
	public void showCatelog(View view)
	{
		// Cycles catelogVisibility between 4 and 0, which are View.INVISIBLE and View.VISIBLE, so
		// each call toggles the catalog list. The field starts at 4, so the first call yields 0
		// and shows it.
		catelogVisibility = (catelogVisibility+4)%8;
		leftCatelog.setVisibility(catelogVisibility);
	}
	/**
	 * 清空右侧列表
	 */
	public void clearRightView()
	{
		rightList.setAdapter(null);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.room_show, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean bResult = true;
		// Back navigation, scanning, exporting and saving to favorites; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.room_action_scan:
			goScan();
			break;
		case R.id.room_action_export:
			exportPhoto();
			break;
		case R.id.room_action_favorite:
			saveToFavorite();
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}
	
	/**
	 * Turns each selected product area into an axis-aligned bounding box in product bitmap pixels,
	 * stored in lstArea. Only the text before the first "t" of each area is read. For example,
	 * "0.2,0.1;0.8,0.1;0.8,0.9;0.2,0.9" on a 500x1000 product gives [100,100, 400,100, 400,900,
	 * 100,900].
	 */
	public void getImageData()
	{
		if(productBitmap == null||productAreaMap == null)
			return ;

		ArrayList<String> areaSelects = productAreaMap.get("areaSelects");
		

		int  tempWidth = productBitmap.getWidth();
		int tempHeight = productBitmap.getHeight();
		float[] list;
		lstArea = new ArrayList<float[]>();
		float x,y,x1,y1,minx=0,miny=0,maxx=0,maxy=0;
		// Without "areaSelects", lstArea stays empty.
		if(areaSelects != null){
			for(int i=0;i<areaSelects.size();i++)
			{
				String area = areaSelects.get(i);
				
				if(area!=null)
				{
					String[] areas = area.split("t");
					String region = areas[0];
					String[] regions = region.split(";");
					list = new float[regions.length*2];
					for(int k =0 ;k<regions.length;k++)
					{
						String[] points = regions[k].split(",");
						if(points .length == 0 || points[0].isEmpty()){
							continue;
						}
						
						x = Float.parseFloat(points[0]);
						y = Float.parseFloat(points[1]);
						x1 = x *tempWidth;
						y1 = y * tempHeight;
						if(k == 0)
						{
							minx = x1;
							miny = y1;
							maxx = x1;
							maxy = y1;
						}
						if(minx>x1)
						{
							minx = x1;
						}
						if(miny>y1)
						{
							miny = y1;
						}
						if(maxx<x1)
						{
							maxx = x1;
						}
						if(maxy<y1)
						{
							maxy = y1;
						}
						
					}
					// Only the first eight entries of list are filled; they hold the four box
					// corners, clockwise from top-left.
					list[0] = minx;
					list[1] = miny;
					list[2] = maxx;
					list[3] = miny;
					list[4] = maxx;
					list[5] = maxy;
					list[6] = minx;
					list[7] = maxy;
					lstArea.add(list);
					
				}
					
			}
		
		}

	}
	/**
	 * -1 means the color button is selected, 0 or more names a component slot, and -2 briefly
	 * marks a product without a color card.
	 */
	private int currentButtonId;
	/**
	 * Rebuilds the row of buttons under the product: an optional color-card button with id -1,
	 * then one button per component name. It then fills the right list with colors, or with the
	 * first area's components.
	 */
	public void setupBomToProduct()
	{
		bomLine.removeAllViews();
		Button button;
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> areaBids = new ArrayList<String>();
		// underBom and bomNames are sized from nameList before the 门扇 entry is removed below.
		if(productAreaMap != null){
			nameList = productAreaMap.get("nameList");
			areaBids = productAreaMap.get("areaBids");
			underBom = new String[nameList.size()];
			bomNames = new String[nameList.size()];
		}
		if(colorMap != null)
		{
			String[] colorThumbs = colorMap.get("colorThumb");
			if(colorThumbs!= null){
				button = new Button(this);
				button.setEms(1);
				button.setText("色卡");
				button.setBackgroundResource(R.drawable.btnback);
				// The color button is preselected, so the first right-list tap applies a color.
				button.setId(-1);
				currentButtonId = -1;
				final Button temp = button;
				myButton = temp;
				myButton.setBackgroundResource(R.drawable.btnselect);
				bomLine.addView(button,-1);
				button.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v) {
						if(myButton != null)
			        		myButton.setBackgroundResource(R.drawable.btnback);
				        myButton = temp;
				        myButton.setBackgroundResource(R.drawable.btnselect);
				        
				        setupColor();
				        currentButtonId = -1;
				        
					}
					
				});
			}else
			{
				// No color card: the first component button, slot 0, becomes the starting
				// selection.
				currentButtonId = -2;
			}
				
			if(nameList != null){
				bomBitmaps = new Bitmap[nameList.size()];
				
				int id = 0;
				if(currentButtonId == -2)
					currentButtonId = 0;
				// nameList is the list object held in productAreaMap, so removing the 门扇 entry
				// also changes what drawBom later reads from "nameList".
				if(nameList.contains("门扇"))
				{
					nameList.remove(nameList.indexOf("门扇"));
				}
				for(int i = 0 ;i<nameList.size();i++)
				{
					// Advances id from where the last button's match ended to the next area with
					// this name, so buttons follow area order and each button knows its area
					// index.
					while(true)
					{
						if(productAreaMap.get("areaNames").get(id).equals(nameList.get(i)))
							break;
						id++;
					}
					final int buttonId = i;
					final int areaIndex = id;
					button = new Button(this);
					button.setEms(1);
					button.setText(nameList.get(i));
					button.setBackgroundResource(R.drawable.btnback);
					button.setId(i);
					bomLine.addView(button,-1);
					final Button temp = button;
					if(colorThumbs == null && i == 0)
					{
						myButton = temp;
						myButton.setBackgroundResource(R.drawable.btnselect);
					}
					
				        
			        // A component button loads the component list for its area's bid, shows it on
			        // the right and makes its slot the target of the next row tap.
			        button.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v) {
							if(myButton != null)
				        		myButton.setBackgroundResource(R.drawable.btnback);
							myButton = temp;
				            myButton.setBackgroundResource(R.drawable.btnselect);
				            bomMap = KshowUtil.loadOffBom(productAreaMap.get("areaBids").get(areaIndex));
				            setupBoms();
				            currentButtonId = buttonId;
						}
						
					});
			      
				}
			}
			// Colors come first when the product has a color card; otherwise the first area's
			// components are shown.
			if(colorThumbs!= null)
			{
				setupColor();
			}else if( areaBids!= null && areaBids.size() != 0)
			{
				bomMap = KshowUtil.loadOffBom(areaBids.get(0));
				setupBoms();
			}
			
		}
        
	}
	/**
	 * Loads the color-to-product table for pid, which updateProduct's color branch needs, then
	 * shows the color rows.
	 */
	public void setupColor()
	{
		colorSettingMap = KshowUtil.loadOffCTP(pid);
		ColorAdapter colorAdapter = new ColorAdapter(colorMap, imageLoader, smallOptions,FavoriteShowActivity.this);
		rightList.setAdapter(colorAdapter);
        
        
        
	}
	/**
	 * A null bomMap sets a null adapter, which empties the right list.
	 */
	public void setupBoms()
	{
		BomAdapter bomAdapter = null;
		if(bomMap != null)
		{
			bomAdapter = new BomAdapter(bomMap, imageLoader, smallOptions,FavoriteShowActivity.this);
		}
		rightList.setAdapter(bomAdapter);
	}
	
	public void showTools(View view)
	{
		showPopupWindow(btnTools);
	}

	/**
	 * Binds all view fields; onCreate calls it before any listener or adapter setup.
	 */
	public void findView()
	{
		bomLine = (LinearLayout) findViewById(R.id.line_name);
		leftCatelog = (ListView)findViewById(R.id.leftCatelog);
		pager = (ViewPager)findViewById(R.id.room_pager);
		myImageView = (MyImageView)findViewById(R.id.room_image);
		gridView = (GridView) findViewById(R.id.room_bottom);
		rightList = (ListView)findViewById(R.id.room_right);		
		rightProgress = (ProgressBar)findViewById(R.id.room_rightProgress);		
		roomProgress = (ProgressBar)findViewById(R.id.room_progress);		
		btnTools = (Button)findViewById(R.id.btntools);
		proDetail = (Button)findViewById(R.id.pro_detail);
		
	}
	/**
	 * Shows the tools popup below the tools button and hides that button until the popup closes.
	 * The popup's buttons start a scan or save the room to favorites.
	 */
	private void showPopupWindow(View parent) {
		parent.setVisibility(View.GONE);
        // 加载布局
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_window, null);
				popWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, 200);
				popWindow.setFocusable(true);
				popWindow.setOutsideTouchable(true);
				// 设置背景
				popWindow.setBackgroundDrawable(new BitmapDrawable());
				// 设置显示的位置
				popWindow.showAsDropDown(parent,1,0);
		       
		        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {              
		            @Override
		            public void onDismiss() {

		            	btnTools.setVisibility(View.VISIBLE);		            	
		            }
		        });


		        
		        popWindow.setTouchInterceptor(new OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		                return false;
		            }
		        });
		        Button buttonScan = (Button)view.findViewById(R.id.btn_scan);
		        buttonScan.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						goScan();
						
					}
		        	
		        });

		        Button buttonSavaImage = (Button)view.findViewById(R.id.btn_save_iamge);
		        buttonSavaImage.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						saveToFavorite();						
					}
		        	
		        });
		        
	}
	/**
	 * Opens the barcode scanner; request code 11 routes its result in onActivityResult.
	 */
	public void goScan()
	{
		Intent intent = new Intent();
		intent.setClass(this,CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivityForResult(intent, 11);
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // A scanned product id replaces the grid choice: scanFlag makes productRunnable look up
		 // the file URL by id, and both loads restart.
		 switch(resultCode)
		 {
			 case RESULT_OK:
			 {
				 switch (requestCode) 
				 {
		            case 11:
		            {
		            	Bundle bundle = data.getExtras(); 
		            	String pidString = bundle.getString("result");
		            	Log.i("------>", pidString);
		            	// Keeps only the last 7 characters of the scan result as the product id. A
		            	// shorter result is kept whole.
		            	pid = pidString.substring(Math.max(0, pidString.length() - 7), pidString.length());
		            	scanFlag = true;
		    			clearRightView();
		    			if(threadPro !=null)
		    				threadPro.interrupt();
		    			threadPro = new Thread(productRunnable);
		    			threadPro.start();
		    			if(threadLoad !=null)
		    				threadLoad.interrupt();
		    			threadLoad = new Thread(colorRunnable);
		    			threadLoad.start();
		            }
				 }
			 }
			 default:break;
		 }
	}
	/**
	 * Exports the composed room under the room's name, then restores view-pixel area points that
	 * getCurrentBitmap rescaled.
	 */
	public void exportPhoto()
	{
		
		Boolean flag = MyBitmapUtil.exportBitmap(getCurrentBitmap(),currentRoomName);
		if(flag)
			Toast.makeText(this, "导出成功，文件保存到Kshow/exportFiles！", Toast.LENGTH_LONG).show();
		else 
			Toast.makeText(this, "导出失败！", Toast.LENGTH_LONG).show();
		
		reGetPoints();
	}

	/**
	 * Adds a new favorite row built from the current room's stored values plus the composed image,
	 * saved twice through MyBitmapUtil.saveBitmap with the arguments 100 and 40.
	 */
	public void saveToFavorite()
	{
		
		if(favoriteMap != null)
		{
			Uri fileUri;
			String name,pid;		
			currentRoomId = pager.getCurrentItem();
			ArrayList<String> ids = favoriteMap.get("idArrayList"); 
			ArrayList<String> names = favoriteMap.get("nameArrayList");
			String id = ids.get(currentRoomId);
			name = names.get(currentRoomId);
			String area = areas.get(currentRoomId);
			String shelterArea = shelterAreas.get(currentRoomId);
				fileUri = MyBitmapUtil.saveBitmap(getCurrentBitmap(),100);
			String doorCount = doorCounts.get(currentRoomId);
			Uri thumbUri;
			
				thumbUri = MyBitmapUtil.saveBitmap(getCurrentBitmap(),40);
			Log.i("fileUri----->",fileUri.toString());
			Log.i("thumbUri----->",thumbUri.toString());
			
			String light = lights.get(currentRoomId);
			String overlap = overlaps.get(currentRoomId);
			String turnOver = turnOvers.get(currentRoomId);
			String doorVcount = doorVcounts.get(currentRoomId);
			// The local pid receives the current catalog id, and this column stores it.
			pid = currentProCid;
			String color = colorName;
			String proName = currentProName;
			
			FavoriteService favoriteService = new FavoriteService();
			favoriteService.insertFavorite(
					new String[]{id,name,area,shelterArea,fileUri.toString(),doorCount,thumbUri.toString(),
							light,overlap,turnOver,doorVcount,pid,color,proName});
			
			Toast.makeText(this, "收藏成功！", Toast.LENGTH_LONG).show();
		}else
			Toast.makeText(this, "收藏失败！", Toast.LENGTH_LONG).show();
		
		reGetPoints();
	}
	/**
	 * Composes the current room at full size. The points are rescaled to the room bitmap's pixels,
	 * the room is copied as RGB_565, and tempBitmap is warped onto every area with the shelter
	 * areas clipped out. The points stay in bitmap pixels afterwards, which is why callers run
	 * reGetPoints.
	 */
	public Bitmap getCurrentBitmap()
	{
		Bitmap bitmap;
		int id = pager.getCurrentItem();
		imageViewRoom = (ImageView)pager.findViewById(id);
		if(imageViewRoom != null)
		{
			// The page view is found by an id equal to the pager position; when it isn't found,
			// the last loaded room bitmap and points are used.
			favoriteBitMap = imageLoader.loadImageSync(fileUrls.get(id));
			pixWidth = favoriteBitMap.getWidth();
			pixHeight = favoriteBitMap.getHeight();
			calculateData();
			getShelterPoints();
		}
		bitmap = favoriteBitMap.copy(Config.RGB_565, true);
		// With no edited product, the plain room copy is returned.
		if(tempBitmap != null)
		{
			Canvas can = new Canvas(bitmap);
			List<Matrix> matrixs = new ArrayList<Matrix>();
			Matrix matrix;
			getPoints();
			float[] dst;
			float[] src = new float[]{
				0,0,
				tempBitmap.getWidth(),0,
				tempBitmap.getWidth(),tempBitmap.getHeight(),
				0,tempBitmap.getHeight()
			};
			for(int i = 0 ;i<floatList.size();i++)
			{
				dst = floatList.get(i);
				matrix = new Matrix();
				// src holds 8 floats, so src.length >> 1 is 4 point pairs, the most setPolyToPoly
				// accepts.
				matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
				matrixs.add(matrix);
			}
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);		
			List<Path> paths =  getPath();
			// Clips each shelter path out (since Android P a clip may only INTERSECT or DIFFERENCE).
			// The product is drawn everywhere except inside the shelter areas.
			for(Path path : paths)
				can.clipPath(path, Region.Op.DIFFERENCE);
			for(int i=0;i<matrixs.size();i++)
			{
				can.drawBitmap(tempBitmap, matrixs.get(i), paint);
			}
		}
		
		return bitmap;
	}
	/**
	 * Copies the first four points of each area into a fresh 8-float array, in the area's stored
	 * order. An area with no points adds an all-zero array.
	 */
	public void getPoints()
	{
		floatList = new ArrayList<float[]>();
		if(areaPoint.size()>0)
		{
			for(int i = 0;i<areaPoint.size();i++)
			{
				point = new float[8];
				ArrayList<PointF> points = areaPoint.get(i);
				if(points.size()>0)
				{
					float x,y;
					x = points.get(0).x;
					y = points.get(0).y;
					point[0] = x;
					point[1] = y;
					for(int j=1;j<4;j++)
					{
						point[j*2] = points.get(j).x;
						point[j*2+1] = points.get(j).y;
						if(x>points.get(j).x)
						{
							x = points.get(j).x;
						}
						if(y>points.get(j).y)
						{
							y = points.get(j).y;
						}
					}
				}
				floatList.add(point);
			}
		}	
	}
	/**
	 * Rescales the area and shelter points to the page view's current size, undoing
	 * getCurrentBitmap's bitmap-pixel scale.
	 */
	public void reGetPoints()
	{
		pixWidth = imageViewRoom.getWidth();
		pixHeight = imageViewRoom.getHeight();
		calculateData();
		getShelterPoints();
	}
	/**
	 * 设置门扇数量并重新加载产品
	 * @param number
	 */
	public void setChangeNumber(int number)
	{
		// numberFlag is true only while setDoorCount runs below; it is reset once both loads have
		// started.
		changeNumber = number;
		numberFlag = true;
		setDoorCount();
		if(threadPro !=null)
			threadPro.interrupt();
		threadPro = new Thread(productRunnable);
		threadPro.start();
		if(threadLoad !=null)
			threadLoad.interrupt();
		threadLoad = new Thread(colorRunnable);
		threadLoad.start();
		numberFlag = false;
	}
	
	/**
	 * 拦截返回按钮 ， 切换切换动画
	 */ 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A first back press closes the activity with the fade transition; every key returns
	    // false.
	    if (keyCode == KeyEvent.KEYCODE_BACK &&
	            event.getRepeatCount() == 0) {
	        finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
	    }
	    return false;
	}

}
