/*
 * Rebuilds the app's offline data from the server. It fetches one JSON object that holds every
 * table on a worker thread, deletes the local SQLite database file, and inserts each section
 * through the db service classes inside a single transaction on the main thread. For each
 * image-bearing section it starts a background thread that fetches the files into local storage.
 * Each worker reports percent progress through a MyHandler bound to its own progress bar, while
 * the main pass steps the category bar. The static
 * downTimes counter gets one increment per finished worker plus one for the main pass, and
 * onDestroy treats 7 as a complete run and records the library version.
 */
package com.pelviren.kshow.aboutMore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.Mynetwork;
import com.pelviren.kshow.R;
import com.pelviren.kshow.db.BomService;
import com.pelviren.kshow.db.CaseCatelogService;
import com.pelviren.kshow.db.CasePhotoService;
import com.pelviren.kshow.db.CasesService;
import com.pelviren.kshow.db.ColorService;
import com.pelviren.kshow.db.ColorSettingService;
import com.pelviren.kshow.db.FriendInfoService;
import com.pelviren.kshow.db.LibraryService;
import com.pelviren.kshow.db.LibraryVersionService;
import com.pelviren.kshow.db.ProductAreaService;
import com.pelviren.kshow.db.ProductCatelogService;
import com.pelviren.kshow.db.ProductService;
import com.pelviren.kshow.db.RoomCatelogService;
import com.pelviren.kshow.db.RoomService;
import com.pelviren.kshow.db.UserService;
import com.pelviren.kshow.util.KshowUtil;
import com.pelviren.kshow.util.MyBitmapUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends BaseActivity {
	private ProgressBar roomPhotopProgressBar;
	private ProgressBar proPhotopProgressBar;
	private ProgressBar bomPhotopProgressBar;
	private ProgressBar proColorpProgressBar;
	private ProgressBar colorSetingProgressBar;
	private ProgressBar casePhotoProgressBar;
	private ProgressBar catelogProgressBar;
	
	
	/**
	 * Spinner shown while DeleteTask runs; it stays null until showProgressDialog is first called.
	 */
	private ProgressDialog deleteProgressDialog;
	/**
	 * One worker thread per section. Each load method starts its thread only while the field is
	 * null, and interruptThread (called by each new run and by onDestroy) or DeleteTask reset the
	 * fields to null so a later run can start new threads.
	 */
	private Thread roomThread;
	private Thread photoThread;
	private Thread bomThread;
	private Thread colorThread;
	private Thread colorSetingThread;
	private Thread casePhotoThread;
	
	/**
	 * Static, so every instance shares it; it is assigned in onCreate and read by the worker
	 * threads for the storage path.
	 */
	private static MyApplication app;
	private SQLiteDatabase database;
	/**
	 * MyHandler reacts to no other value of msg.what.
	 */
	private static  final  int MSG_SUCCESS =  0;  //获取网络图片成功的消息编号
	/**
	 * Static, so it survives the activity being recreated. Each run sets it to 0; the main thread
	 * and the worker threads add to it through countPart. The value 7 means six workers plus the
	 * main pass have finished.
	 */
	private static int downTimes=0;

	/** Counts one finished part; synchronized, as the workers count from their own threads. */
	private static synchronized void countPart() {
		downTimes++;
	}
	/**
	 * Server base URL; relative paths from the JSON are joined to it with "/".
	 */
	private  String serverUrl;
	/**
	 * Local storage directory that receives the downloaded files and is wiped by DeleteTask.
	 */
	private  String storageUrl;
	/**
	 * The full payload, with one string-encoded array per table key.
	 */
	private  JSONObject jsons;
	/**
	 * URLs collected by loadCase, file at even index and thumbnail at odd index, which
	 * loadCasePhoto appends to its own list.
	 */
	private List<String> caseList;

	public DownloadActivity(){
		roomThread=null;
		photoThread=null;
		bomThread=null;
		colorThread=null;
		colorSetingThread=null;
		casePhotoThread=null;
		deleteProgressDialog=null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_offline);
		findView();
		app = MyApplication.getApp();
    	database= app.getDataBase();
        if(!database.isOpen()){
        	database= app.getHelper().getWritableDatabase();
        	}
        serverUrl=app.getServerUrl();
    	storageUrl=app.getStorageUrl();
    	// The bars were already looked up by their layout ids in findView, so that lookup has to
    	// stay before these setId calls.
    	roomPhotopProgressBar.setId(0);
    	proPhotopProgressBar.setId(1);
		bomPhotopProgressBar.setId(2);
		proColorpProgressBar.setId(3);
		catelogProgressBar.setId(4);
		colorSetingProgressBar.setId(5);
		casePhotoProgressBar.setId(6);
		Log.i("----->","onCreate ");
	     // Starts a download automatically when the application flag is set and the counter does
	     // not show a finished run. Because downTimes is static, a run finished in an earlier
	     // instance suppresses this.
	     if(app.getDownFalg() && downTimes!=7){
	    	 downloadInfo();
	    	}
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    Log.i("----->","onResume ");
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    Log.i("----->","onPause ");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("----->","onDestroy ");
		// A run left unfinished is started again by the next screen (onCreate), so its workers
		// stop here rather than count into that run.
		interruptThread();
		// database is null after DeleteTask's onPreExecute, so the helper is rebuilt before
		// leaving.
		if(database==null){
			app.reCreateHelper();
			}
		// Only a complete run is recorded. The bars are reset, and the version id fetched during
		// downloadInfo is stored as a new library version row with an empty second field.
		if (downTimes==7) {
			roomPhotopProgressBar.setProgress(0);
	    	catelogProgressBar.setProgress(0);
			proPhotopProgressBar.setProgress(0);
			bomPhotopProgressBar.setProgress(0);
			proColorpProgressBar.setProgress(0);
			colorSetingProgressBar.setProgress(0);
			casePhotoProgressBar.setProgress(0);
			app.getVersionId();
			LibraryVersionService libraryVersionService = new LibraryVersionService();
			String[] libraryVersion = { app.getVersionId(), "" };
			libraryVersionService.insertLibraryVersion(libraryVersion);
		}	
	}
	
	
	/**
	 * Created on the main thread inside downloadInfo, so messages sent from worker threads are
	 * handled on the main thread, where the bar is updated. arg1 carries the percent value, 0 to
	 * 100.
	 */
	@SuppressLint("HandlerLeak") 
    private class MyHandler extends Handler {  
        ProgressBar mProgressBar;
        public MyHandler(ProgressBar progress) {
        	mProgressBar = progress;
        }
        @Override public void handleMessage(Message msg) {  
               switch (msg.what) {  
                     case  MSG_SUCCESS:
                 		mProgressBar.setProgress(msg.arg1);
                 		 break;  
               }  
        }  
   }  
	
	 
	/**
	 * Order matters here. Without a cached copy the payload is fetched first on a worker thread,
	 * which then runs this again on the main thread; a failed fetch changes nothing. The database
	 * file is then removed and reopened, and all inserts run in one transaction that is
	 * committed at the end. Each section has its own try block, so a missing key or a malformed
	 * array skips only that section.
	 */
	public void downloadInfo() {
		app.setDownFalg(true);
		if (app.getAllJsonObject() == null) {
			String url = serverUrl+"/?r=appKshow2/index&cmd=load_all_sql";
			Log.i("url", url);
			fetchAllJson(url, new Runnable() {
				@Override
				public void run() {
					downloadInfo();
				}
			});
			return;
		}
		// A new run stops and forgets the workers of an earlier one and counts its parts from 0.
		interruptThread();
		downTimes=0;
		Map<String, String> friend = new FriendInfoService().selectFriendInfo(new String[] { app.getId() });//好友信息，删库后写回
		// Deleting first means the inserts below go into a freshly opened database rather than the
		// old file.
		deleteDatabases();
		File destDir = new File(storageUrl);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		// The payload is cached on the application, so a repeated run, including one after
		// DeleteTask, reuses the first response instead of asking the server again.
		jsons = app.getAllJsonObject();
		if (jsons != null) {
			database.beginTransaction();
			// Hands the database, now inside the transaction, to the application before any
			// service insert runs.
			app.setDataBase(database);
			UserService userService = new UserService();
			// Stores the logged-in user's id, name, password, type and the server URL as the user
			// row of the new database.
			Object[] users = { app.getId(), app.getUserName(),
					app.getPassword(), serverUrl, app.getUserType() };
			userService.insertUser(users);
			if (friend != null) {
				new FriendInfoService().insertFriendInfo(new Object[] { app.getId(), friend.get("libs"), friend.get("telephone") });
			}
			/** 家装数据 room,room_catelog,product_catelog,product,color **/
			JSONArray rooms = null;
			try {
				rooms = new JSONArray(jsons.getString("room"));
				if(rooms != null && !rooms.toString().equals("[]")){
					loadRoomPhotoes(rooms);
				}else{
					countPart();
					roomPhotopProgressBar.setProgress(100);
				}
			}  catch (JSONException e) {
				Log.v("room", "loadRoomError");
			}
	    	// The category bar moves through fixed steps 20, 30, 40, 60, 70, 80, 90 and 100 as
	    	// sections are passed. The steps mark position in this sequence, not record counts.
	    	catelogProgressBar.setProgress(20);
			try {
				JSONArray roomCatelogs = new JSONArray(jsons.getString("room_catelog"));
				loadRoomCatelog(roomCatelogs);
			} catch (JSONException e) {
				Log.v("room_catelog", "loadRoomCatelogError");
			}
	    	catelogProgressBar.setProgress(30);
			try {
				JSONArray proCatelogs = new JSONArray(jsons.getString("product_catelog"));
				loadProCatelog(proCatelogs);
			} catch (JSONException e) {
				Log.v("product_catelog", "loadProCatelogError");
			}
			// The case category and library sections leave the category bar unchanged.
			try {
				JSONArray caseCatelogs = new JSONArray(jsons.getString("case_catelog"));
				loadCaseCatelog(caseCatelogs);
			} catch (JSONException e) {
				Log.v("case_catelog", "loadProCatelogError");
			}
			try {
				JSONArray libraries = new JSONArray(jsons.getString("library"));
				loadLibrary(libraries);
			} catch (JSONException e) {
				Log.v("library", "loadProCatelogError");
			}
	    	catelogProgressBar.setProgress(40);
			try {
				JSONArray products = new JSONArray(jsons.getString("product"));
				if(products != null && !products.toString().equals("[]")){
					loadProPhoto(products);
				}else{
					countPart();
					proPhotopProgressBar.setProgress(100);
				}
			} catch (JSONException e) {
				Log.v("product", "loadProductError");
			}
	    	catelogProgressBar.setProgress(60);
			try {
				JSONArray proAreas = new JSONArray(jsons.getString("product_area"));
				loadProArea(proAreas);
			} catch (JSONException e) {
				Log.v("product_area", "loadProductAreaError");
			}
	    	catelogProgressBar.setProgress(70);
			try {
				JSONArray colorSettings = new JSONArray(jsons.getString("color_setting"));
				if(colorSettings != null && !colorSettings.toString().equals("[]")){
					loadColorSetting(colorSettings);
				}else{
					countPart();
					colorSetingProgressBar.setProgress(100);
				}
			} catch (JSONException e) {
				Log.v("color_setting", "ColorSettingError");
			}
	    	catelogProgressBar.setProgress(80);
			try {
				JSONArray colors = new JSONArray(jsons.getString("color"));
				if(colors != null && !colors.toString().equals("[]")){
					loadColor(colors);
				}else{
					countPart();
					proColorpProgressBar.setProgress(100);
				}
			} catch (JSONException e) {
				Log.v("color", "loadColorError");
			}
	    	catelogProgressBar.setProgress(90);
			try {
				JSONArray boms = new JSONArray(jsons.getString("bom"));
				if(boms != null && !boms.toString().equals("[]")){
					loadBom(boms);
				}else{
					countPart();
					bomPhotopProgressBar.setProgress(100);
				}
			} catch (JSONException e) {
				Log.v("bom", "loadBomError");
			}
			try {
				// Both arrays are parsed before either is loaded, so if either key is missing both
				// loaders are skipped. loadCase must run first because loadCasePhoto reads the
				// caseList it fills.
				JSONArray cases = new JSONArray(jsons.getString("case"));
				JSONArray casePhotos = new JSONArray(jsons.getString("case_photo"));
				if((cases != null && !cases.toString().equals("[]"))
						|| (casePhotos != null && !casePhotos.toString().equals("[]"))){
					loadCase(cases);
					loadCasePhoto(casePhotos);
				}else{
					countPart();
					casePhotoProgressBar.setProgress(100);
				}
			} catch (JSONException e) {
				Log.v("case", "loadCaseError");
			}
	    	catelogProgressBar.setProgress(100);
			// The main pass's own increment, counted alongside one increment per finished worker.
			countPart();
			// The version is fetched only when none is cached yet; onDestroy stores it once the
			// run completes.
			if(app.getVersionId()==null){
				getVersion();
			}
			// Commits the inserts. The worker threads started above keep running after this
			// returns and only write image files and room paths.
			database.setTransactionSuccessful();
			database.endTransaction();
			app.setDataBase(database);
		}
	}
	
	/**
	 * Button handler. After DeleteTask has nulled database, the helper is recreated before
	 * downloading again.
	 */
	public void onDownload(View view) {
		if(database==null){
			app.reCreateHelper();
			database=app.getDataBase();
		}
		downloadInfo();
	}

	/**
	 * Shows a confirmation dialog. Confirming runs DeleteTask only while database is non-null, and
	 * clears the image loader's memory cache either way.
	 */
	public void onClear(View view) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("删除所有数据后将无法恢复，是否继续？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(database!=null){
							DeleteTask deleteTask= new DeleteTask();
							deleteTask.execute();
						}
						imageLoader.clearMemoryCache();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/** 删除文件或目录，递归删除 **/
	public static void deleteFile(File file) {
		// Directories are emptied depth first because File.delete fails on a non-empty directory.
		// An empty directory, or one whose listing returns null, is deleted directly. A path that
		// does not exist matches neither branch and is left alone.
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				deleteFile(f);
			}
			file.delete();
		}
	}

	/** 家装数据下载 **/
	public void loadRoomPhotoes(JSONArray json) {
		// Inserts each room row, then collects its image URLs in pairs: the full image at index 2i
		// and the thumbnail at 2i+1. ids[i] holds the room id, so FileRunnable can map an index
		// back with i/2; for example, two rooms give fileUrls of length 4 and ids of length 2. An
		// empty array returns before any thread starts.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			String[] ids = new String[len];
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String selectArea = obj.getString("select_area");
					String shelterArea = obj.getString("shelter_area");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					String doorCount = obj.getString("door_count");
					String thumb_url = serverUrl + "/"
							+ obj.getString("thumb_url");
					String light=obj.getString("light");
					String overlap=obj.getString("overlap");
					String turnOver=obj.getString("turn_over");
					String doorVcount=obj.getString("door_vcount");
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					ids[i]=id;
					// A record missing any key throws before reaching the insert, so it is neither
					// stored nor given URLs in the lists.
					RoomService roomService = new RoomService();
					Object[] roomData = {id,cid, name, selectArea,shelterArea,file_url,
								doorCount,thumb_url,light,overlap,turnOver,doorVcount };
					roomService.insertRoom(roomData);			
				} catch (JSONException e) {
					Log.v("product", "loadRoomPhotoes,解析失败");
					e.printStackTrace();
				}
			}
			// FileRunnable is used here instead of MyRunnable because room images also need their
			// compressed local path written back to the room row.
			if(roomThread==null){
				Handler mHandler = new  MyHandler(roomPhotopProgressBar); 
				FileRunnable fileRunnable= new FileRunnable(fileUrls,ids,mHandler);
				roomThread=new Thread(fileRunnable);
				roomThread.start();
			}
		}
	}
	
	/** 家装类别 **/
	public void loadRoomCatelog(JSONArray json) {
		// Room, product and case categories share the five fields id, l_id, name, priority and
		// f_id, and differ only in the service they insert into. None of them downloads files.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					RoomCatelogService roomCatelogService = new RoomCatelogService();
					Object[] roomCatelogData = {id,lid, name, priority, fid};
					roomCatelogService.insertRoomCatelog(roomCatelogData);
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 产品类别 **/
	public void loadProCatelog(JSONArray json) {
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					ProductCatelogService pruService = new ProductCatelogService();
					Object[] pruCatelogData = {id,lid, name, priority, fid};
					pruService.insertProductCatelog(pruCatelogData);
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 案例类别 **/
	public void loadCaseCatelog(JSONArray json) {
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					CaseCatelogService caseCatelogService = new CaseCatelogService();
					Object[] caseCatelogData = {id,lid, name, priority, fid};
					caseCatelogService.insertCaseCatelog(caseCatelogData);
				} catch (JSONException e) {
					Log.v("caseCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 库数据 **/
	public void loadLibrary(JSONArray json) {
		// Library file and thumbnail paths are stored as given, without the server prefix, and no
		// files are downloaded for them.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String libraryId = obj.getString("id");
					String libraryName = obj.getString("name");
					String libraryIsOpen = obj.getString("is_open");
					String libraryFileUrl = obj.getString("file_url");
					String libraryThumbUrl = obj.getString("thumb_url");
					LibraryService libraryService = new LibraryService();
					Object[] libraryData = {libraryId,libraryName, libraryIsOpen, libraryFileUrl, libraryThumbUrl};
					libraryService.insertLibrary(libraryData);
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/** 产品下载 **/
	public void loadProPhoto(JSONArray json) {
		// Uses the same file/thumbnail pairing as rooms but hands it to MyRunnable, so the product
		// row keeps the server URLs.
		if (json != null) {
			int len = json.length();
	         if(len==0)return;
			String[] ids = new String[len];
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String price = obj.getString("price");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					String thumb_url = serverUrl + "/"
							+ obj.getString("thumb_url");
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					ProductService pruService = new ProductService();
					Object[] pruData = {id,cid,name, price, file_url, thumb_url};
					pruService.insertProduct(pruData);
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
			if(photoThread==null){
				Handler mHandler = new  MyHandler(proPhotopProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrls,mHandler);
				photoThread=new Thread(myRunnable);
				photoThread.start();
			}
		}
	}
	
	/** 产品抠图下载 **/
	public void loadProArea(JSONArray json) {
		// Product area rows are stored field for field as strings, with no files to download.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String pid = obj.getString("pid");
					String name = obj.getString("name");
					String selectArea = obj.getString("select_area");
					String shelterArea = obj.getString("shelter_area");
					String bids = obj.getString("bids");
					String type = obj.getString("type");
					String ellipse = obj.getString("ellipse");
					String horizontal = obj.getString("horizontal");
					String vertical = obj.getString("vertical");
					ProductAreaService proAreaService = new ProductAreaService();
					Object[] proAreaData = {id,pid,name,selectArea,shelterArea,bids,
							type,ellipse,horizontal,vertical};
					proAreaService.insertProductArea(proAreaData);
				} catch (JSONException e) {
					Log.v("colortoProduct", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 上墙效果数据下载 **/
	public void loadColorSetting(JSONArray json) {
		// Reads id, color_id and pid with getInt, so a non-numeric value throws and skips that
		// record. The service receives the product id before the color id, the reverse of the
		// order in which they are read.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			String[] ids = new String[len];
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					int id = obj.getInt("id");
					int colorId = obj.getInt("color_id");
					int productId = obj.getInt("pid");
					String thumb_url = serverUrl + "/"
							+ obj.getString("thumb_url");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					
					ColorSettingService colorSetingService = new ColorSettingService();
					Object[] colorSetingData = {id,productId,colorId, thumb_url, file_url};
					colorSetingService.insertColorSetting(colorSetingData);
				} catch (JSONException e) {
					Log.v("color", "解析失败");
					e.printStackTrace();
				}
			}
			if(colorSetingThread==null){
				Handler mHandler = new  MyHandler(colorSetingProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrls,mHandler);
				colorSetingThread=new Thread(myRunnable);
				colorSetingThread.start();
			}
		}
	}
	
	/** 颜色数据下载 **/
	public void loadColor(JSONArray json) {
		// Pairs file and thumbnail URLs as the other image sections do; from_type is stored
		// alongside but does not affect the download.
		if (json != null) {
			int len = json.length();
			if(len==0)return;
			String[] ids = new String[len];
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String name = obj.getString("name");
					String thumb_url = serverUrl + "/"
							+ obj.getString("thumb_url");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					String fromType=obj.getString("from_type");
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					ColorService colorService = new ColorService();
					Object[] colorData = {id,name, thumb_url, file_url,fromType};
					colorService.insertColor(colorData);
				} catch (JSONException e) {
					Log.v("color", "解析失败");
					e.printStackTrace();
				}
			}
			if(colorThread==null){
				Handler mHandler = new  MyHandler(proColorpProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrls,mHandler);
				colorThread=new Thread(myRunnable);
				colorThread.start();
			}
		}
	}

	/** 家装素材数据下载 **/
	public void loadBom(JSONArray json) {
		// There is no early return on an empty array here; downloadInfo counts an empty bom
		// section itself and does not call this for it.
		if (json != null) {
			int len = json.length();
			String[] ids = new String[len];
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String thumb_url = serverUrl + "/"
							+ obj.getString("thumb_url");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					String fromType = obj.getString("from_type");
					String is_under = obj.getString("is_under");
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					BomService bomService = new BomService();
					Object[] bomData = { id,  name, cid,thumb_url, file_url,fromType,is_under};
					bomService.insertBom(bomData);
				} catch (JSONException e) {
					Log.v("素材", "解析失败");
					e.printStackTrace();
				}
			}
			if(bomThread==null){
				Handler mHandler = new  MyHandler(bomPhotopProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrls,mHandler);
				bomThread=new Thread(myRunnable);
				bomThread.start();
			}
		}
	}

	/** 案例数据下载 **/
	public void loadCase(JSONArray json) {
		// Starts no thread. Its file and thumbnail URLs are kept in caseList so that loadCasePhoto
		// downloads them together with the case photos under one progress bar.
		if (json != null) {
			int len = json.length();
			String[] fileUrls = new String[len*2];
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String count = obj.getString("count");
					String pid = obj.getString("pid");
					String city = obj.getString("city");
					String address = obj.getString("address");
					String create_time = obj.getString("create_time");
					String info = obj.getString("info");
					String view_times = obj.getString("view_times");
					String thumb_url = serverUrl+"/"
							+ obj.getString("thumb_url");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					String hide = obj.getString("hide");
					fileUrls[i*2] = file_url;
					fileUrls[i*2+1] = thumb_url;
					// The order passed to insertCases differs from the read order: pid comes
					// before city, and count follows hide.
					CasesService caseService = new CasesService();
					Object[] caseData = { id, cid, pid, city,
							address, create_time, info, view_times, hide, count,thumb_url,file_url };
					caseService.insertCases(caseData);
				} catch (JSONException e) {
					Log.v("案例", "解析失败");
					e.printStackTrace();
				}
			}
			caseList=Arrays.asList(fileUrls);
		}
	}

	/** 案例详情数据下载 **/
	public void loadCasePhoto(JSONArray json) {
		// Builds one array with the case photo pairs first and the case pairs from caseList after
		// them. For example, 3 photos and 2 cases give caseList size 4 and an array of 3*2+4 = 10,
		// with photos at 0–5 and cases at 6–9. Because 2*realLen is even, every appended file
		// still lands on an even index and every thumbnail on an odd one, which MyRunnable relies
		// on.
		if ( json!=null && json.length() != 0) {
			int realLen=json.length();
			int lastLen=realLen*2+caseList.size();
			String[] fileUrlss = new String[lastLen];
			for (int i = 0; i < realLen; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String thumb_url = serverUrl
							+ "/" + obj.getString("thumb_url");
					String file_url = serverUrl + "/"
							+ obj.getString("file_url");
					fileUrlss[i*2] = file_url;
					fileUrlss[i*2+1] = thumb_url;
					
					CasePhotoService casePhotoService = new CasePhotoService();
					Object[] casePhotoData = { id, cid, thumb_url, file_url };
					casePhotoService.insertCasePhoto(casePhotoData);
				} catch (JSONException e) {
					Log.v("案例详情", "解析失败");
					e.printStackTrace();
				}
			}
			
			for(int i=0;i<caseList.size();i++){
				fileUrlss[realLen*2+i]=caseList.get(i);
			}
			if(casePhotoThread==null){
				Handler mHandler = new  MyHandler(casePhotoProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrlss,mHandler);
				casePhotoThread=new Thread(myRunnable);
				casePhotoThread.start();
			}
		}else if(caseList!=null){
			String[] fileUrlss = new String[caseList.size()];
			for (int k = 0; k < caseList.size(); k++) {
				fileUrlss[k] = caseList.get(k);
			}
			if(casePhotoThread==null){
				Handler mHandler = new  MyHandler(casePhotoProgressBar); 
				MyRunnable myRunnable= new MyRunnable(fileUrlss,mHandler);
				casePhotoThread=new Thread(myRunnable);
				casePhotoThread.start();
			}
		}
	}
	

	  
    /**
     * Walks the URL pairs in order and reports percent progress as i/(count-1)*100. With count 4
     * the bar gets 0, 33, 66 and 100, so the last item always reports 100.
     */
    private class FileRunnable implements Runnable{   
           String[] fileUrls;
           String[] ids;
           Handler mHandler;
           public  FileRunnable(String[] urls,String[] ids,Handler handler){
        	   this.fileUrls=urls;
        	   this.ids=ids;
        	   this.mHandler=handler;
        	  
           }
        @Override
        public void run() { 
        	int count=fileUrls.length;
        	for(int i=0;i<count && !Thread.currentThread().isInterrupted();i++){
        		String fileUrl=fileUrls[i];
        		// i/2 maps both entries of a pair to the same room; for example, indices 4 and 5
        		// both map to ids[2].
        		String id=ids[i/2];
				Message msg ;
				int result=(int) ((float) i / (count-1) * 100.0F);
        		 // Odd entries are thumbnails and are only saved to storage. Even entries are full
        		 // images, compressed into storage with the argument 40, and the resulting local
        		 // URI replaces the room's path through updateRoom. A null URI leaves the row
        		 // unchanged.
        		 if(i%2==1){
        			 new KshowUtil().downLoadImage(fileUrl, app.getStorageUrl());
        		 }else{
        			Uri resultUri = MyBitmapUtil.getCompressFile(fileUrl, app.getStorageUrl(), 40);
        			if (resultUri != null) {
        			    String[] roomData = {resultUri.toString(),id};
						new RoomService().updateRoom(roomData);
        			 }
        		 }
        		 msg = mHandler.obtainMessage(MSG_SUCCESS,result,0);  
        		 msg.sendToTarget();  //向Handler发送消息，更新UI  	 
        	}
        	// Runs once after the last item, so downTimes counts finished threads, not files. A
        	// thread interrupted by a clear or a new run stops early and counts nothing.
        	if(!Thread.currentThread().isInterrupted()){
        		countPart();
        	}
        }   
    }
  
	   
    /**
     * Uses the same progress formula and pairing as FileRunnable, but even entries are fetched
     * through the inherited imageLoader instead of being compressed, and no database row is
     * updated.
     */
    private class MyRunnable implements Runnable{   
        String[] fileUrls;
        Handler mHandler;
        public  MyRunnable(String[] urls,Handler handler){
     	   this.fileUrls=urls;
     	   this.mHandler=handler;
        }
        
     @Override
     public void run() { 
     	int count=fileUrls.length;
       for(int i=0;i<count && !Thread.currentThread().isInterrupted();i++){
    	    String fileUrl=fileUrls[i];
    		Message msg ;
			int result=(int) ((float) i / (count-1) * 100.0F);
        	if(i%2==1){
            	 new KshowUtil().downLoadImage(fileUrl, app.getStorageUrl());
            }else{
            	imageLoader.loadImageSync(fileUrl);
            }
        	msg = mHandler.obtainMessage(MSG_SUCCESS,result,0);  
		    msg.sendToTarget();  //向Handler发送消息，更新UI   
        }  
       // One increment per finished thread, matching FileRunnable.
       if(!Thread.currentThread().isInterrupted()){
    	   countPart();
       }
     }   
  }
  
	
	/**
	 * Deletes the file behind the current database, drops the old reference, then asks the
	 * application to rebuild its helper and takes the new database from it.
	 */
	public void deleteDatabases(){
		File file=new File(database.getPath());
		Log.v("path",database.getPath());
		file.delete();
		database = null;
		app.reCreateHelper();
		database=app.getDataBase();
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	  }

	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      // Up navigation goes to the parent activity and also finishes this one.
	      case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        finish();
	        return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	  }
	  

	/**
	 * Must run after setContentView, since it looks the bars up in the inflated layout.
	 */
	public void findView() {
		roomPhotopProgressBar = (ProgressBar) findViewById(R.id.proRoomPhoto);
		proPhotopProgressBar = (ProgressBar) findViewById(R.id.proProPhoto);
		bomPhotopProgressBar = (ProgressBar) findViewById(R.id.proBomPhoto);
		proColorpProgressBar = (ProgressBar) findViewById(R.id.proColor);
		catelogProgressBar = (ProgressBar) findViewById(R.id.proCate);
		colorSetingProgressBar = (ProgressBar) findViewById(R.id.proEffectPhoto);
		casePhotoProgressBar = (ProgressBar) findViewById(R.id.proCasePhoto);
	}

	/**
	 * Creates a new dialog on each call and keeps only the latest in deleteProgressDialog. The
	 * user cannot cancel it, so it stays until closeProgressDialog dismisses it.
	 */
	public void showProgressDialog(String msg) {
		deleteProgressDialog = new ProgressDialog(this);
		deleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		deleteProgressDialog.setMessage(msg);
		deleteProgressDialog.setIndeterminate(false);
		deleteProgressDialog.setCancelable(false);
		deleteProgressDialog.show();
	}

	/**
	 * Does nothing when no dialog has been created yet.
	 */
	public void closeProgressDialog() {
		if (deleteProgressDialog != null) {
			deleteProgressDialog.dismiss();
		}
	}
	
	/**
	 * Asks the server for the current library version, caches its id on the application and
	 * returns it. Returns null when there is no response or the response has no id.
	 */
	public String getVersion(){
		String id=null;
		String url = app.getServerUrl() + "/?r=AppIpadKshow/index&cmd=getLibraryVersion";
		Mynetwork mynetwork = new Mynetwork(url, MyApplication.getApp());
		JSONObject jsObject = mynetwork.getJsonObject();
		if (jsObject != null) {
			try {
				id = jsObject.getString("id");
				app.setVersionId(id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return id;
	   }
	
	/**
	 * Interrupts and forgets all six workers so the load methods can start new ones.
	 */
	public  void interruptThread(){
		  if(roomThread!=null){
			  roomThread.interrupt();
			  roomThread=null;
		  }
		  if(photoThread!=null){
			  photoThread.interrupt();
			  photoThread=null;
		  }
		  if(bomThread!=null){
			  bomThread.interrupt();
			  bomThread=null;
		  }
		  if(colorThread!=null){
			  colorThread.interrupt();
			  colorThread=null;
		  }
		  if(colorSetingThread!=null){
			  colorSetingThread.interrupt();
			  colorSetingThread=null;
		  }
		  if(casePhotoThread!=null){
			  casePhotoThread.interrupt();
			  casePhotoThread=null;
		  }
	}
	
	/**
	 * Runs in three phases. On the main thread it shows the spinner and deletes the database file.
	 * In the background it removes the storage directory and interrupts and forgets all six
	 * workers. Back on the main thread it closes the spinner and returns every bar to 0.
	 */
	private class DeleteTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			File destDir = new File(storageUrl);
			deleteFile(destDir);
			if(roomThread!=null){
				  roomThread.interrupt();
				  roomThread=null;
			  }
			  if(photoThread!=null){
				  photoThread.interrupt();
				  photoThread=null;
			  }
			  if(bomThread!=null){
				  bomThread.interrupt();
				  bomThread=null;
			  }
			  if(colorThread!=null){
				  colorThread.interrupt();
				  colorThread=null;
			  }
			  if(colorSetingThread!=null){
				  colorSetingThread.interrupt();
				  colorSetingThread=null;
			  }
			  if(casePhotoThread!=null){
				  casePhotoThread.interrupt();
				  casePhotoThread=null;
			  }
			return null;
		}
		
		@SuppressLint("NewApi") 
		@Override
		protected void onPreExecute() {
			showProgressDialog("正在删除数据...");
			 File file=new File(database.getPath());
			 Log.v("path",database.getPath());
			 file.delete();
			 // Leaving database null is what makes onDownload and onDestroy recreate the helper.
			 database = null;
			 // Cleared data is no finished download: onDestroy records no version for it, and a
			 // reopened screen does not start a download by itself.
			 downTimes=0;
			 app.setDownFalg(false);
		}

		@Override
		protected void onPostExecute(String result) {
			closeProgressDialog();
			roomPhotopProgressBar.setProgress(0);
	    	catelogProgressBar.setProgress(0);
			proPhotopProgressBar.setProgress(0);
			bomPhotopProgressBar.setProgress(0);
			proColorpProgressBar.setProgress(0);
			colorSetingProgressBar.setProgress(0);
			casePhotoProgressBar.setProgress(0);
		}
	}

}
