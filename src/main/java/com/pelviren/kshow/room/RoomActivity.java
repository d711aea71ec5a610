/*
 * Drives the gallery screen: a library list, a catalog list for the chosen library, and a grid of
 * that catalog's images. On create it decides whether to browse a friend's server and may offer a
 * library update; each resume then reloads libraries, catalogs and images. Catalog images are
 * loaded on a worker thread into roomMap, and a main-thread handler rebuilds the grid adapter from
 * it. The options menu toggles a select mode and deletes the chosen entries after confirmation, or
 * adds a photo from the camera or gallery, which is sent on to cropping. Current library and
 * catalog ids live on the shared application object, so they survive between visits.
 */
package com.pelviren.kshow.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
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
import android.widget.ListView;
import android.widget.TextView;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.Mynetwork;
import com.pelviren.kshow.R;
import com.pelviren.kshow.aboutMore.AboutMoreActivity;
import com.pelviren.kshow.aboutMore.OfflineDownLoadActivity;
import com.pelviren.kshow.adapter.CatelogAdapter;
import com.pelviren.kshow.adapter.LibraryAdapter;
import com.pelviren.kshow.db.LibraryVersionService;
import com.pelviren.kshow.db.RoomService;
import com.pelviren.kshow.db.UserService;
import com.pelviren.kshow.dialog.CropPhotoActivity;
import com.pelviren.kshow.favorite.FavoriteActivity;
import com.pelviren.kshow.jsons.AllJsons;
import com.pelviren.kshow.mycase.CaseActivity;
import com.pelviren.kshow.product.ProductActivity;
import com.pelviren.kshow.search.SearchText;
import com.pelviren.kshow.util.ExitApplication;
import com.pelviren.kshow.util.KshowUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends BaseActivity {
	
	/**
	 * Static, so other classes can reach the grid without an instance; findView reassigns it to
	 * the grid of the most recently created instance.
	 */
	public static GridView gridView;
	public static LibraryAdapter libraryAdapter = null;
	public static RoomAdapter roomAdapter;
	private ListView librarylist;
	/**
	 * Per-image selection flags, taken from roomMap only inside deleteSelect and exposed through
	 * getSelect.
	 */
	private static Boolean[] blSelect;
	private Button btnRoom;
	/**
	 * Holds a View visibility constant; doCatelog flips it between INVISIBLE and VISIBLE.
	 */
	private int catelogVisibility = View.INVISIBLE;
	private int libraryVisibility = View.INVISIBLE;
	private int selectedCount = 0;
	/**
	 * Id of the catalog whose images are shown; while it is null, loadOffCate falls back to the
	 * first catalog of the library.
	 */
	private String cid = null;
	private String[] cIds;
	private static String[] cNames;
	private TextView textViewLib;
	private ListView cateloglist;
	private CatelogAdapter catelogAdapter = null;
	private Thread loadThread = null;
	private String[] serverUrls;		//所有好友的serverUrl
	private String[] serverNames;	//所有好友的name
	private String libVersion;
	/**
	 * Result of KshowUtil.loadRoom for the current catalog; this class reads its "ids" and
	 * "blSelect" entries by position.
	 */
	private Map<String,Object[]> roomMap;
	private static final int MSG_SUCCESS = 0;
	private MenuItem deleteAction;
	private File tempFile;
	/**
	 * Static, so the select-mode state outlives a single instance and can be read through
	 * getSelectState.
	 */
	private static Boolean selectState = false;
	
	
//******************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The thread policy only logs disk and network access made on the calling thread; it is
		// installed before super.onCreate so it also covers the base class setup.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();  
		StrictMode.setThreadPolicy(policy); 
		
		// penaltyDeath makes a leaked SQLite or closable object end the process, not just write a
		// log.
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmPolicy);  
		super.onCreate(savedInstanceState);
	
		ExitApplication.getInstance().addActivity(this); 	//向程序集合中添加此Activity
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏模式
		setContentView(R.layout.room_activity);
		
		findView();
		app.setActivityFlag("room");
		isOffLine = app.getOffLine();
		tempFile = app.getTempFile();		//获取临时文件的路径
		// judgeFriends runs first because it may fill serverUrl, which judgeDownloadInfo checks
		// before offering an update.
		judgeFriends();				//判断加载好友还是本机
		judgeDownloadInfo();		//判断是否下载好的图库
		
		//点击左列表
		cateloglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// The position is used as a view id and the catalog id is read from the ID_VALUE
				// tag, so this only finds the row when the adapter sets those ids and tags.
				TextView textV = (TextView) cateloglist.findViewById(position);
				String id = (String) textV.getTag(R.integer.ID_VALUE);
				cid = id;
				app.setRoomCatelogId(id);
				// Any earlier load is interrupted; join then makes this click wait until roomMap
				// is filled, after which the handler rebuilds the grid.
				if (loadThread != null) {
					loadThread.interrupt();
				}
				loadThread = new Thread(runnableLoadImage);
				loadThread.start();
				try {
					loadThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		//点击图库
		librarylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				TextView textV = (TextView) librarylist.findViewById(position);
				String id = (String) textV.getTag(R.integer.ID_VALUE);
				textViewLib.setText(textV.getText());
				app.setRoomLib(id);
				app.setRoomLibName(textV.getText().toString());
				String[] libIds = new String[1];
				libIds[0] = id;
				if (libIds != null) {
					// Clearing cid makes loadOffCate pick the first catalog of the newly chosen
					// library.
					cid = null;		//换图库后显示其第一个目录
					Map<String,String[]> mapCatelog = KshowUtil.loadRoomCatelog(libIds);
					if (mapCatelog != null) {
						loadOffCate(mapCatelog);
					}else {
						// Without catalogs there is nothing to show, so both lists are emptied.
						cateloglist.setAdapter(null);
						gridView.setAdapter(null);
					}
				}
			}
		});
	
		//图像点击事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				SearchText search = (SearchText) findViewById(R.id.seachView);
				// Search results have their own positions, so the clicked item's id is looked up
				// in roomMap's ids; for example, if search result 0 has the id stored third in
				// roomMap, position becomes 2.
				if (parent.getAdapter() == search.myAdapter) {		//搜索结果：按id换成目录中的位置
					position = Arrays.asList((String[]) roomMap.get("ids")).indexOf(search.getSearchImage().get("ids").get(position));
				}
				startRoomShow(position);
			}
		});
		Log.i("----->room", "onCreate");
	}
	  
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up libraries or catalogs changed while another screen
		// was in front.
		loadLibrary();
		app.setActivityFlag("room");
		Log.i("----->room", "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.overridePendingTransition(0, 0);//去除系统默认的切换动画
		Log.i("----->room", "onPause");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();		//垃圾回收机制
	}
	
	//初始化适配器
	public void initAdapter(){
		
		if (roomMap != null) {
			// RoomAdapter receives selectState only when it is built, so initAdapter must run
			// again after every toggle.
			roomAdapter = new RoomAdapter(this, selectState, roomMap, smallOptions);
		}else {
			roomAdapter = null;
		}
		gridView.setAdapter(roomAdapter);
	}
	
	//提示该好友暂无图库
	public void showSelfDialog(){
		Dialog alertDialog = new AlertDialog.Builder(this).
				setTitle("注意").
				setMessage("该好友暂无图库").
				setNegativeButton("确定", null).
				create();
			alertDialog.show();
	}
	
	//显示菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		// While a friend's server is being browsed no menu is inflated, so deleteAction stays
		// unset.
		if (!ProductActivity.friendBrowsing) {
			getMenuInflater().inflate(R.menu.room, menu);
			deleteAction = menu.getItem(0);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	//菜单事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOk = true;
		switch (item.getItemId()) {
		//返回键
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			finish();
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		//删除图库
		case R.id.action_delete_room:
			// The first press enters select mode and the second leaves it; deletion is offered
			// only on leaving.
			selectState = !selectState;
			initAdapter();
			if (selectState) {
				selectedCount = 0;
				deleteAction.setTitle(R.string.action_delete);
			}else {
				// The confirmation appears only when the application reports at least one selected
				// item.
				if (app.getSelectedCount() != 0) {
					new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert).setMessage("删除数据后将无法恢复，是否继续？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteSelect();
						} 
						} ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							} 
							} ).
					create().show();
				}
				deleteAction.setTitle(R.string.action_select);
			}
			break;
		//增加图库
		case R.id.action_add:
			addSelect();
			break;
		default:
			isOk = super.onOptionsItemSelected(item);
			break;
		}
		return isOk;
	}
	
	//删除图库中的内容
	public void deleteSelect() {
		String[] roomIds = (String[]) roomMap.get("ids");
		blSelect = (Boolean[]) roomMap.get("blSelect");
		String strSelect = new String();
			if (blSelect != null) {
				// Stores how many images stay unselected: the array length minus the application's
				// selected count.
				selectedCount = blSelect.length - app.getSelectedCount();
					for (int i=0;i<blSelect.length;i++) {
						if (blSelect[i]) {
							// Example: ids {"a","b","c"} with flags {true,false,true} give "a,c,";
							// split drops the trailing empty piece, leaving "a" and "c", each
							// deleted by its own call.
							strSelect += roomIds[i]+",";	
						}
					}
			
					if (strSelect.length()>0) {
						String[] str = strSelect.split(",");
							for (int i=0;i<str.length;i++) {
								new RoomService().deleteRoom(new String[]{str[i]});
							}
							// Reloads the current catalog so the grid no longer shows the deleted
							// entries.
							roomMap = KshowUtil.loadRoom(cid);
							initAdapter();
					}
			}
	}
	
	//增加图库
	public void addSelect() {
			new AlertDialog.Builder(this)  
			.setTitle(getResources().getString(R.string.photoTitle))  
			.setItems(new String[]{getResources().getString(R.string.takePhoto),getResources().getString(R.string.usePhoto)},   
			new DialogInterface.OnClickListener() {  
	
				@Override  
				public void onClick(DialogInterface dialog, int which) { 
					// Choice 0 is the camera; any other choice opens the gallery.
					if (which == 0) {
						useCamera();
					}else {
						selectPhoto();
					}
				}  
	
			})  
			.setNegativeButton("取消", null)  
			.show(); 
	}
	
	//扫描二维码
	public void goScan() {}
	
	//使用相机
	public void useCamera() {
		// 调用系统相机应用程序，并且指定生成文件的路径和文件名
	     Uri u = Uri.fromFile(tempFile);
	     // EXTRA_OUTPUT makes the camera write into tempFile, which onActivityResult then reads
	     // back for request code 9.
	     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	     intent.putExtra("orientation", 0);
	     intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
	     // 启动系统相机应用程序
	     startActivityForResult(intent, 9);
	}
	
	//选择图片
	public void selectPhoto() {	
		// 调用系统相册应用程序，并且指定生成文件的路径和文件名
		Uri u = Uri.fromFile(tempFile);
		// Request code 10; the chosen image comes back as the result intent's data URI, not
		// through tempFile.
		Intent intent=new Intent(Intent.ACTION_PICK); 
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent,10); 
	}
	
	//获取活动的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			Uri imageUri = null;
			switch (requestCode) {
			//相机
			case 9:
				imageUri = Uri.fromFile(tempFile);
				cropImages(imageUri);
				break;
				
			//图片
			case 10:
				imageUri = data.getData();
				cropImages(imageUri);
				break;
		
			//扫描二维码返回
			case 11:
				// Request code 11 returns the scan text under the "result" extra, which is only
				// logged.
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				//将扫描出的内容显示出来
				Log.i("----->String", scanResult);
				break;
			}
		}
	}
	
	//转入图像裁剪
	public void cropImages(Uri uri) {
		// Reuses the application's shared intent, retargeted at the crop screen with the image URI
		// as its data.
		Intent intent = app.getIntent();
		intent.setClass(this, CropPhotoActivity.class);
		intent.setDataAndType(uri, "image/jpeg");		//设置数据源,即将要裁剪的图片
		startActivity(intent);
	}
	
	//获取serverUrls
	public void getServerUrls(){
		// Requests this user's friend list from the central server, identified by the user's id
		// and type.
		String urlString = AllJsons.getCentralUrl() + "?r=appKshow2Friend/index&cmd=load_friends&id="+app.getId()+"&type="+app.getUserType();
		Mynetwork mynetwork = new Mynetwork(urlString, app);
		JSONObject jsons = mynetwork.getJsonObject();
		JSONArray json = null;
		if (jsons!=null) {
			try {
				// When "friends" is missing or unparsable, json stays null and both arrays keep
				// their earlier contents.
				json = new JSONArray(jsons.getString("friends"));
			} catch (JSONException e) {
			}
			if (json!=null) {
				int friendCount = json.length();
				// Names and URLs share an index per friend; an entry that fails to parse leaves
				// both slots null.
				serverUrls = new String[friendCount];
				serverNames = new String[friendCount];
				for (int i = 0; i < friendCount; i++) {
					JSONObject jsonObj = json.optJSONObject(i);	//获取第i条数据
					try {
						String name = jsonObj.getString("name");
						String serverUrl = jsonObj.getString("server_url");
						serverNames[i] = name;
						serverUrls[i] = serverUrl;
					} catch (JSONException e) {
						Log.v("product", "解析失败");
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	//图库展开
	public void showLibrary(View view) {
		// INVISIBLE is 4 and VISIBLE is 0, so 4 becomes (4+4)%8 = 0 and 0 becomes 4; each call
		// flips the list.
		libraryVisibility = (libraryVisibility + 4)%8;
		librarylist.setVisibility(libraryVisibility);
	}

	//产品介绍
	public void showProduct(View view){
		// Each navigation method follows one pattern: retarget the shared intent, start the
		// screen, finish this one and fade across.
		Intent intent = app.getIntent();
		intent.setClass(this, ProductActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	//图库
	public void showRoom(View view){
		Intent intent = app.getIntent();
		intent.setClass(this, RoomActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	//更多
	public void showMore(View view){
		Intent intent = app.getIntent();
		intent.setClass(this, AboutMoreActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	//收藏
	public void showFavorite(View view){
		Intent intent = app.getIntent();
		intent.setClass(this, FavoriteActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	//案例
	public void showCase(View view){
		Intent intent = app.getIntent();
		intent.setClass(this, CaseActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	//目录展开
	public void doCatelog(View view) {
		catelogVisibility = (catelogVisibility + 4)%8;
		cateloglist.setVisibility(catelogVisibility);
	}
	
	//加载图库信息
		public void loadLibrary() {
				Map<String, String[]> mapLibrary = new HashMap<String, String[]>();
				// User type "1" loads the friend's libraries; every other type loads the local
				// ones.
				if (app.getUserType().equalsIgnoreCase("1")) {
					mapLibrary = KshowUtil.frienglibrary();
				}else {
					mapLibrary = KshowUtil.loadlibrary();
				}
					if (mapLibrary != null) {
						String[] lIds = mapLibrary.get("lIds");
						String[] lNames = mapLibrary.get("lNames");
						libraryAdapter = new LibraryAdapter(lNames, lIds,lNames.length,this);
						String[] libIds;
						// With no library remembered, the first one is shown and stored on the
						// application as the default.
						if (app.getRoomLib() == null) {
							textViewLib.setText(lNames[0].toString());
							libIds = new String[1];
							libIds[0] = lIds[0];
							app.setRoomLib(lIds[0]);
							app.setRoomLibName(lNames[0]);
						}else {
							textViewLib.setText(app.getRoomLibName().toString());
							libIds = new String[1];
							libIds[0] = app.getRoomLib();
						}
						Map<String,String[]> mapCatelog = KshowUtil.loadRoomCatelog(libIds);
						librarylist.setAdapter(libraryAdapter);
						if (mapCatelog != null) {
							// When the library has no catalogs the earlier lists stay as they
							// were, unlike the no-library case below.
							loadOffCate(mapCatelog);
						}
					}else {
						cateloglist.setAdapter(null);
						gridView.setAdapter(null);
					}
		}
		
		
		
		//点击图库名称load目录
		public void loadOffCate(Map<String,String[]> mapCatelog) {
			if (mapCatelog!=null) {
				librarylist.setAdapter(libraryAdapter);
					cIds = mapCatelog.get("id");
					if (cIds != null) {
						// A null cid selects the first catalog and stores it; otherwise the
						// catalog id kept on the application wins.
						if (cid==null) {
							cid = cIds[0];
							app.setRoomCatelogId(cid);
						}else {
							cid = app.getRoomCatelogId();
						}
						cNames = mapCatelog.get("name");
						if (cNames != null) {
							catelogAdapter = new CatelogAdapter(cNames, cIds,cNames.length, this);
							cateloglist.setAdapter(catelogAdapter);
						}
						// Starts the image load and waits for it, so roomMap is filled before this
						// method returns.
						loadThread = new Thread(runnableLoadImage);
						loadThread.start();
						try {
							loadThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
		}
		
		
		//线程  加载图像首页
		private Runnable runnableLoadImage = new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; the grid may only be touched on the main thread, so a
				// message is posted to the handler.
				roomMap = KshowUtil.loadRoom(cid);
				handler.obtainMessage(MSG_SUCCESS).sendToTarget();
			}
		};
		

		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SUCCESS:
					initAdapter();
					break;
				default:
					break;
				}
			};
		};
		
		//点击图像 切換页面
		private void startRoomShow(int position) {
			Intent intent = app.getIntent();
			intent.setClass(this, RoomShowActivity.class);
			// Passes the clicked index to RoomShowActivity through a shared field, not through the
			// intent.
			globalPosition = position;
			startActivity(intent);
		}

		//初始化控件
		public void findView(){
			gridView = (GridView) this.findViewById(R.id.girdView);
			btnRoom = (Button) this.findViewById(R.id.btnRoom);
			btnRoom.setBackgroundResource(R.drawable.btnselect);
			cateloglist = (ListView) this.findViewById(R.id.list_catelog);
			librarylist = (ListView) this.findViewById(R.id.list_library);
			textViewLib = (TextView) this.findViewById(R.id.textLib);
		}
		
		//获取版本
		public void getVersion() {
			// Asks the current server for its library version and stores it on the application
			// when the reply has an "id".
			String versionUrl = app.getServerUrl()+"/?r=AppIpadKshow/index&cmd=getLibraryVersion";
			Mynetwork network = new Mynetwork(versionUrl, MyApplication.getApp());
			JSONObject json = network.getJsonObject();
			if (json != null) {
				try {
					libVersion = json.getString("id");
					app.setVersionId(libVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		//判断是否有更新
		public void judgeDownloadInfo() {
			//当数据库中versionId为0时即刚开始运行程序，则先请求一次版本号
			if (app.getVersionId().equals("0")) {
				// A stored version of "0" means no version has been fetched yet, so the server is
				// asked once.
				getVersion();
			}
			//当请求服务器成功返回新的版本号后进入
			if (libVersion != null) {
				Map<String, String> map = new LibraryVersionService().selectLibraryVersion(new String[]{app.getVersionId(),""});
				// No local record of that version, with a known server, means a newer library is
				// offered for download.
				if (map==null && serverUrl!=null) {
					new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert).setMessage("厂家发布了新图库，是否更新？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The download flag is set before OfflineDownLoadActivity starts.
							app.setDownFalg(true);
							startActivity(getIntent().setClass(RoomActivity.this, OfflineDownLoadActivity.class));
						}
					} ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						} 
						} ).
					create().show();
				}
			}
		}
		
		public void judgeFriends() {
			if (!isOffLine) {
				// Runs only online, and only when no server address is known, either empty or the
				// literal text "null".
				if (serverUrl.isEmpty() || serverUrl.equals("null")) {
					ProductActivity.friendBrowsing = true;
					if (app.getUserType().equals("1")) {			//是好友
						getServerUrls();		//获取好友列表
						if (serverUrls!=null && serverUrls.length>0) {			//好友列表不空
							if (serverUrls[0] != null) {
								// The first friend's server becomes the browsing target.
								serverUrl = serverUrls[0];			//获取第一个好友的serverUrl
							}
						}
						// The chosen address is saved both in the user table and on the
						// application, so later screens use it.
						new UserService().updateUser(new String[]{serverUrl});		//更新当前用户的serverUrl地址
						app.setServerUrl(serverUrl);		//重新设置serverUrl
					}
				}
			}
		}
		
		//点击物理按键监听
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			//当按下的是回退键且是第一次按下时退出程序
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				ExitApplication.getInstance().exit();
				this.overridePendingTransition(R.anim.fade, R.anim.hold);
				return true;
			}
			return false;
		}

		/**
		 * Holds whatever the last deleteSelect read, or null before any deletion in this process.
		 */
		public static Boolean[] getSelect(){
			return blSelect;
		}
		
		public static Boolean getSelectState(){
			return selectState;
		}
}
