/*
 * Rebuilds the local offline copy of the catalog by getting one JSON object that holds every
 * table (fetched once on a worker thread, then kept on the app object), deleting the SQLite
 * database, and inserting each array's rows through the service classes inside a single
 * transaction. Rows that carry images also add their server URLs to a list, and a background
 * thread per image group downloads that list into the storage path. Each download thread
 * reports percent progress to one ProgressBar through a MyHandler and adds one to the static
 * downTimes counter when it ends. Empty image groups and the finished table insert also add one,
 * so seven parts mean the whole download is done. A clear action deletes the database and the
 * storage directory on an AsyncTask and stops the download threads.
 */
package com.pelviren.kshow.aboutMore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDownLoadActivity extends BaseActivity {

	/**
	 * The only message code MyHandler acts on; each such message carries the percent in arg1.
	 */
	private static final int MSG_SUCCESS =0;// 获取图片成功的标识
	
	/**
	 * Static so the download threads can read the storage path through it; it is set in onCreate
	 * before any download starts.
	 */
	private static MyApplication app;
	/**
	 * Static, so the count survives the activity being recreated; each run sets it to 0, and
	 * downloadInfo and the end of each MyRunnable add to it through countPart.
	 */
	private static int downTimes =0;//下载次数为7时下载完成

	/** Counts one finished part; synchronized, as the download threads count from their own threads. */
	private static synchronized void countPart() {
		downTimes++;
	}
	/**
	 * Whole server response, keyed by table name ("room", "product", "bom" and so on), each value
	 * a JSON array of rows.
	 */
	private JSONObject jsons;
    /**
     * Replaced by deleteDatabases and set to null by DeleteTask, which is why onDownload and
     * onDestroy check it for null.
     */
    private SQLiteDatabase database;// 声明一个SQLiteDatabase数据库
    private ProgressBar roomPhotopProgressBar;
    private ProgressBar proPhotopProgressBar;
    private ProgressBar bomPhotopProgressBar;
    private ProgressBar proColorpProgressBar;
    private ProgressBar catelogProgressBar;
    private ProgressBar colorSetingProgressBar;
    private ProgressBar casePhotoProgressBar;
    /**
     * Each thread field stays null until its group's download starts, which stops a second thread
     * for the same group; interruptThread (called by each new run and by onDestroy) and the clear
     * task set them back to null.
     */
    private Thread roomThread=null;
    private Thread photoThread=null;
    private Thread bomThread=null;
    private Thread colorThread=null;
    private Thread colorSetingThread=null;
    private Thread casePhotoThread=null;
    /**
     * Image URLs collected by loadCase in file/thumb pairs; loadCasePhoto appends them to its own
     * list so both run as one download.
     */
    private List<String> caseList;
    private String[] caseFileUrl;
    private String serverUrl;//服务器地址
    private String storageUrl;// 本地文件保存路径
    /**
     * Shared by showProgressDialog and closeProgressDialog; only the last dialog shown is kept
     * here.
     */
    private ProgressDialog deleteProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_offline);
		findView();
		app = MyApplication.getApp();
		database = app.getDataBase();
		// The database held by the app may already be closed, so a writable one is opened from the
		// helper before anything reads its path.
		if(!database.isOpen()){
			database = app.getHelper().getWritableDatabase();
		}
		serverUrl =app.getServerUrl();
		storageUrl = app.getStorageUrl();
		roomPhotopProgressBar.setId(0);
		proPhotopProgressBar.setId(1);
		bomPhotopProgressBar.setId(2);
		proColorpProgressBar.setId(3);
		catelogProgressBar.setId(4);
		colorSetingProgressBar.setId(5);
		casePhotoProgressBar.setId(6);

		Log.i("----->", "onCreate ");
		// Starts the download again on creation only when one was begun (flag set) and not all
		// seven parts have reported.
		if(app.getDownFalg()&&downTimes!=7){
			downloadInfo();
		}
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("----->", "onResume ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("----->", "onPause ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("----->", "onDestroy ");
		// A download left unfinished is started again by the next screen (onCreate), so its
		// threads stop here rather than count into that one.
		interruptThread();
		// After a clear the field is null, so the helper is rebuilt to leave the app with a usable
		// database.
		if(database==null){
			app.reCreateHelper();
		}
		// On a finished download the bars are zeroed and a version row is stored with the version
		// id fetched during the download and an empty second field.
		if(downTimes==7){
			roomPhotopProgressBar.setProgress(0);
			catelogProgressBar.setProgress(0);
			proPhotopProgressBar.setProgress(0);
			bomPhotopProgressBar.setProgress(0);
			proColorpProgressBar.setProgress(0);
			colorSetingProgressBar.setProgress(0);
			casePhotoProgressBar.setProgress(0);
			app.getVersionId();
			new LibraryVersionService().insertLibraryVersion(new String[]{app.getVersionId(),""});
		}
	}
	
	/**
	 * Sets the download flag and, without a response held on the app, fetches it on a worker
	 * thread, which then runs this again on the main thread (a failed fetch changes nothing).
	 * With the response there it wipes the database so each run starts empty, makes sure the
	 * storage directory exists, and then loads the tables in a fixed order while moving the
	 * catalog bar from 20 to 100.
	 */
	public void downloadInfo(){
		app.setDownFalg(true);
		if(app.getAllJsonObject()==null){
			String url =serverUrl + "/?r=appKshow2/index&cmd=load_all_sql";
			Log.i("url", url);
			fetchAllJson(url, new Runnable() {
				@Override
				public void run() {
					downloadInfo();
				}
			});
			return;
		}
		// A new run stops and forgets the threads of an earlier one and counts its parts from 0.
		interruptThread();
		downTimes=0;
		Map<String, String> friend = new FriendInfoService().selectFriendInfo(new String[] { app.getId() });//好友信息，删库后写回
		deleteDatabases();
		File destDir = new File(storageUrl);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		JSONArray json;
		// A response already held on the app is reused, so a restart after recreation does not
		// fetch it again.
		jsons=app.getAllJsonObject();
		
		if (jsons != null) {
			
			// One transaction wraps every insert below, and the database is also stored on the app
			// before the service classes insert rows.
			database.beginTransaction();// 手动设置开始事务
			app.setDataBase(database);
			// 用户信息
			new UserService().insertUser(new Object[] { app.getId(), app.getUserName(),
							app.getPassword(), serverUrl, app.getUserType() });
			if (friend != null) {
				new FriendInfoService().insertFriendInfo(new Object[] { app.getId(), friend.get("libs"), friend.get("telephone") });
			}
			// Each table is parsed in its own try, so a missing key or a value that is not an
			// array skips only that table.
			try {
				json = new JSONArray(jsons.getString("room"));
				// An empty image table starts no thread that would increment downTimes, so it
				// counts as a finished part here and its bar is set to full.
				if (json == null || json.toString().equals("[]")) {
					countPart();
					roomPhotopProgressBar.setProgress(100);
				}else{
					loadRoomPhotoes(json);
				}
			} catch (JSONException e1) {
				Log.v("room", "loadRoomError");
			}
			// The catalog bar moves in fixed steps (20, 30, 40 … 100) as the parsing goes on; the
			// downloads do not drive it.
			catelogProgressBar.setProgress(20);
			try {
				json = new JSONArray(jsons.getString("room_catelog"));
				loadRoomCatelog(json);
			} catch (JSONException e1) {
				Log.v("room_catelog", "loadRoomCatelogError");
			}
			catelogProgressBar.setProgress(30);
			try {
				json = new JSONArray(jsons.getString("product_catelog"));
				loadProCatelog(json);
			} catch (JSONException e1) {
				Log.v("product_catelog", "loadProCatelogError");
			}
			try {
				json = new JSONArray(jsons.getString("case_catelog"));
				loadCaseCatelog(json);
			} catch (JSONException e1) {
				Log.v("case_catelog", "loadProCatelogError");
			}
			try {
				json = new JSONArray(jsons.getString("library"));
				loadLibrary(json);
			} catch (JSONException e1) {
				Log.v("library", "loadProCatelogError");
			}
			catelogProgressBar.setProgress(40);
			try {
				json = new JSONArray(jsons.getString("product"));
				if (json == null || json.toString().equals("[]")) {
					countPart();
					proPhotopProgressBar.setProgress(100);
				}else{
					loadProPhoto(json);
				}
			} catch (JSONException e1) {
				Log.v("product", "loadProductError");
			}
			catelogProgressBar.setProgress(60);
			try {
				json = new JSONArray(jsons.getString("product_area"));
				loadProArea(json);
			} catch (JSONException e1) {
				Log.v("product_area", "loadProductAreaError");
			}
			catelogProgressBar.setProgress(70);
			try {
				json = new JSONArray(jsons.getString("color_setting"));
				if (json == null || json.toString().equals("[]")) {
					countPart();
					colorSetingProgressBar.setProgress(100);
				}else{
					loadColorSetting(json);
				}
			} catch (JSONException e1) {
				Log.v("color_setting", "ColorSettingError");
			}
			catelogProgressBar.setProgress(80);
			try {
				json = new JSONArray(jsons.getString("color"));
				if (json == null || json.toString().equals("[]")) {
					countPart();
					proColorpProgressBar.setProgress(100);
				}else{
					loadColor(json);
				}
			} catch (JSONException e1) {
				Log.v("color", "loadColorError");
			}
			catelogProgressBar.setProgress(90);
			try {
				json = new JSONArray(jsons.getString("bom"));
				if (json == null || json.toString().equals("[]")) {
					countPart();
					bomPhotopProgressBar.setProgress(100);
				}else{
					loadBom(json);
				}
			} catch (JSONException e1) {
				Log.v("bom", "loadBomError");
			}
			
			// Cases and case photos share one bar and one counted part. loadCase must run first
			// because loadCasePhoto reads the caseList it fills; if "case_photo" is missing, the
			// exception skips both.
			try {
				JSONArray cases=new JSONArray(jsons.getString("case"));
				JSONArray casePhotos=new JSONArray(jsons.getString("case_photo"));
				cases.toString();
				casePhotos.toString();
				if ((cases == null || cases.toString().equals("[]"))&&
						(casePhotos == null || casePhotos.toString().equals("[]"))) {
					// Counts as a finished part only when both arrays are empty; if either has
					// rows, the single case photo thread counts instead.
					countPart();
					casePhotoProgressBar.setProgress(100);
				}else{
				loadCase(cases);
				loadCasePhoto(casePhotos);
				}
			} catch (JSONException e1) {
				Log.v("case", "loadCaseError");
			}
			catelogProgressBar.setProgress(100);
			// This increment is the catalog tables' own part of the seven.
			countPart();
			// The library version is fetched only when the app does not already hold one.
			if (app.getVersionId() == null) {
				getVersion();
			}
			// Commits every row inserted above in one step.
			database.setTransactionSuccessful();
			database.endTransaction();// 设置事务结束
			app.setDataBase(database);
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; after a clear the database is null, and
	 * deleteDatabases needs it for its path, so the helper is rebuilt first.
	 */
	public void onDownload(View view){
		if(database==null){
			app.reCreateHelper();
			database=app.getDataBase();
		}
		downloadInfo();
	}
	
	/**
	 * Asks for confirmation before wiping. The delete task runs only when a database is present,
	 * but the image memory cache is cleared whichever way that goes.
	 */
	public void onClear(View view) {
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage("删除所有数据后将无法恢复，是否继续？")
		.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						if (database != null) {
							DeleteTask task = new DeleteTask();
							task.execute();
						}
						OfflineDownLoadActivity.this.imageLoader.clearMemoryCache();
					}

				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}

				}).create().show();
	}

	/**
	 * Deletes depth first: files are removed directly, and directories are emptied one level at a
	 * time and then removed. A directory whose listing returns null is treated as empty, and a
	 * path that does not exist matches neither branch, so nothing happens.
	 */
	public static void deleteFile(File file) {
		if (file.isFile()) { // 判断是否为文件
			file.delete();
		} else if (file.isDirectory()) { // 否则如果它是一个目录
			File[] childFile = file.listFiles();
			if (childFile == null || childFile.length == 0) { // 如果文件夹为空，则删除文件夹
				file.delete();
				return;
			}
			for (File f : childFile) { // 遍历目录下所有的文件
				deleteFile(f); // 把每个文件用这个方法进行迭代
			}
			file.delete(); // 删除文件夹
		}
	}

	/**
	 * Inserts one room row per JSON object and builds a list twice as long as the array, holding
	 * each row's file URL then its thumb URL. For 3 rows the list has 6 slots, with row 1 at slots
	 * 2 and 3. A row that fails to parse is not inserted and its two slots stay null.
	 */
	public void loadRoomPhotoes(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			String[] files = new String[length*2];
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String selectArea = obj.getString("select_area");
					String shelterArea = obj.getString("shelter_area");
					// The full server URL, both stored in the row and downloaded.
					String fileUrl = serverUrl + "/"+ obj.getString("file_url");
					String doorCount = obj.getString("door_count");
					String thumbUrl = serverUrl + "/"+ obj.getString("thumb_url");
					String light = obj.getString("light");
					String overlap = obj.getString("overlap");
					String turnOver = obj.getString("turn_over");
					String doorVcount = obj.getString("door_vcount");
					files[i*2] = fileUrl;
					files[i*2+1] = thumbUrl;
					new RoomService().insertRoom(new Object[] { id, cid, name, selectArea,
						shelterArea, fileUrl,doorCount,thumbUrl,light,overlap,turnOver,doorVcount});
				} catch (JSONException e) {
					Log.v("product", "loadRoomPhotoes,解析失败");
					e.printStackTrace();
				}
			}
			// Starts the room download once per activity instance; its handler updates the room
			// bar.
			if(roomThread==null){
				MyHandler handler=new MyHandler(roomPhotopProgressBar);
				MyRunnable runnable=new MyRunnable(files,handler);
				roomThread=new Thread(runnable);
				roomThread.start();
			}
		}
	}

	/**
	 * Catalog rows carry no images, so they are only inserted and no thread or counter is
	 * involved.
	 */
	public void loadRoomCatelog(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					new RoomCatelogService()
							.insertRoomCatelog(new Object[] { id, lid,
									name,priority,fid });
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same field set and handling as the room catalog, stored through the product catalog service.
	 */
	public void loadProCatelog(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					new ProductCatelogService()
							.insertProductCatelog(new Object[] { id, lid,
									name,priority,fid });
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same shape again, stored through the case catalog service.
	 */
	public void loadCaseCatelog(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String lid = obj.getString("l_id");
					String name = obj.getString("name");
					String priority = obj.getString("priority");
					String fid = obj.getString("f_id");
					new CaseCatelogService()
							.insertCaseCatelog(new Object[] { id, lid,
									name,priority,fid });
				} catch (JSONException e) {
					Log.v("caseCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stores the file and thumb paths as the server sent them, with no server prefix, and
	 * downloads nothing.
	 */
	public void loadLibrary(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String name = obj.getString("name");
					String isOpen = obj.getString("is_open");
					String fileUrl = obj.getString("file_url");
					String thumbUrl = obj.getString("thumb_url");
					new LibraryService()
							.insertLibrary(new Object[] { id, name,
									isOpen,fileUrl,thumbUrl });
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Inserts each product and collects its file/thumb URL pairs, in the same layout as
	 * loadRoomPhotoes, for the product bar's thread.
	 */
	public void loadProPhoto(JSONArray json) {
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			String[] files = new String[length*2];
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String price = obj.getString("price");
					String fileUrl = serverUrl + "/"+ obj.getString("file_url");
					String thumbUrl = serverUrl + "/"+ obj.getString("thumb_url");
					files[i*2] = fileUrl;
					files[i*2+1] = thumbUrl;
					new ProductService().insertProduct(new Object[] { id, cid, name, price,
							fileUrl, thumbUrl});
				} catch (JSONException e) {
					Log.v("productCatelog", "解析失败");
					e.printStackTrace();
				}
			}
			if(photoThread==null){
				MyHandler handler=new MyHandler(proPhotopProgressBar);
				MyRunnable runnable=new MyRunnable(files,handler);
				photoThread=new Thread(runnable);
				photoThread.start();
			}
		}
	}

/**
 * Product areas are insert-only; the ten string fields go to the service in the order they are
 * read.
 */
public void loadProArea(JSONArray json) {
		
		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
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
					new ProductAreaService().insertProductArea(new Object[] {id, pid, name,
							selectArea,shelterArea,bids,type,ellipse,horizontal,vertical});
				} catch (JSONException e) {
					Log.v("colortoProduct", "解析失败");
					e.printStackTrace();
				}
			}
		}
	}

/**
 * Reads the ids as ints, so a non-numeric id fails the row. The insert order puts the product id
 * before the color id, which differs from the order they are read in.
 */
public void loadColorSetting(JSONArray json) {
	
	if (json != null) {
		int length = json.length();
		if (length == 0) {
			return;
		}
		String[] files = new String[length*2];
		for (int i = 0; i < length; i++) {
			JSONObject obj = json.optJSONObject(i);
			try {
				int id = obj.getInt("id");
				int colorId = obj.getInt("color_id");
				int productId = obj.getInt("pid");
				String thumbUrl = serverUrl + "/"+ obj.getString("thumb_url");
				String fileUrl = serverUrl + "/"+ obj.getString("file_url");
				files[i*2] = fileUrl;
				files[i*2+1] = thumbUrl;
				new ColorSettingService().insertColorSetting(new Object[] { id, productId, colorId, thumbUrl, fileUrl });
			} catch (JSONException e) {
				Log.v("color", "解析失败");
				e.printStackTrace();
			}
		}
		if(colorSetingThread==null){
			MyHandler handler=new MyHandler(colorSetingProgressBar);
			MyRunnable runnable=new MyRunnable(files,handler);
			colorSetingThread=new Thread(runnable);
			colorSetingThread.start();
		}
	}
}
	
	/**
	 * Inserts colors and downloads their file/thumb pairs, with progress shown on the color bar.
	 */
	public void loadColor(JSONArray json) {

		if (json != null) {
			int length = json.length();
			if (length == 0) {
				return;
			}
			String[] files = new String[length*2];
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String name = obj.getString("name");
					String thumbUrl = serverUrl + "/"+ obj.getString("thumb_url");
					String fileUrl = serverUrl + "/"+ obj.getString("file_url");
					String fromType = obj.getString("from_type");
					files[i*2] = fileUrl;
					files[i*2+1] = thumbUrl;
					new ColorService().insertColor(new Object[] { id, name, thumbUrl,fileUrl,fromType});
				} catch (JSONException e) {
					Log.v("color", "解析失败");
					e.printStackTrace();
				}
			}
			if(colorThread==null){
				MyHandler handler=new MyHandler(proColorpProgressBar);
				MyRunnable runnable=new MyRunnable(files,handler);
				colorThread=new Thread(runnable);
				colorThread.start();
			}
		}
	}
	
	/**
	 * Has no early return for an empty array; downloadInfo catches the empty case before calling
	 * it.
	 */
	public void loadBom(JSONArray json) {

		if (json != null) {
			int length = json.length();
			String[] files = new String[length*2];
			for (int i = 0; i < length; i++) {
				JSONObject obj = json.optJSONObject(i);
				try {
					String id = obj.getString("id");
					String cid = obj.getString("cid");
					String name = obj.getString("name");
					String thumb = serverUrl + "/"+ obj.getString("thumb_url");
					String file = serverUrl + "/"+ obj.getString("file_url");
					String fromType = obj.getString("from_type");
					String isUnder = obj.getString("is_under");
					files[i*2] = file;
					files[i*2+1] = thumb;
					// Name comes before cid in the insert, unlike the order the fields are read
					// in.
					new BomService().insertBom(new Object[] { id, name, cid, thumb,file,fromType,isUnder });
					
				} catch (JSONException e) {
					Log.v("素材", "解析失败");
					e.printStackTrace();
				}
			}
			if(bomThread==null){
				MyHandler handler=new MyHandler(bomPhotopProgressBar);
				MyRunnable runnable=new MyRunnable(files,handler);
				bomThread=new Thread(runnable);
				bomThread.start();
			}

		}
	}
	
	/**
	 * Inserts cases but starts no thread; it only fills caseList with file/thumb pairs, so an
	 * empty array leaves an empty list rather than null.
	 */
	public void loadCase(JSONArray json) {

		if (json != null) {
			int length = json.length();
			String[] files = new String[length*2];
			for (int i = 0; i < length; i++) {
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
					String thumb = serverUrl + "/"+ obj.getString("thumb_url");
					String file = serverUrl + "/"+ obj.getString("file_url");
					String hide = obj.getString("hide");
					files[i*2] = file;
					files[i*2+1] = thumb;
					
					new CasesService().insertCases(new Object[] { id, cid, pid, city,
							address, create_time, info, view_times,
							hide, count, thumb, file });
				} catch (JSONException e) {
					Log.v("案例", "解析失败");
					e.printStackTrace();
				}
			}
			caseList=Arrays.asList(files);
		}
	}

	/**
	 * Downloads case images together with case photo images in one thread. When the photo array is
	 * empty, only the URLs from caseList are copied and downloaded. It needs caseList to be set,
	 * because the non-empty path reads its size without a null check.
	 */
	public void loadCasePhoto(JSONArray json) {
		if (json == null || json.length()==0) {
			if(caseList!=null){
				String[] files = new String[caseList.size()];
				for (int i=0; i<caseList.size();i++) {
					files[i]=caseList.get(i);
				}
				if(casePhotoThread==null){
					MyHandler handler=new MyHandler(casePhotoProgressBar);
					MyRunnable runnable=new MyRunnable(files,handler);
					casePhotoThread=new Thread(runnable);
					casePhotoThread.start();
				}
			}
			return ;
		}
		int length = json.length();
		// Photo pairs fill the front and the case URLs follow. With 2 photos and 4 case URLs,
		// slots 0 to 3 hold the photo pairs and slots 4 to 7 hold the case URLs.
		String[] files = new String[length*2+caseList.size()];
		for (int i = 0; i < length; i++) {
			JSONObject obj = json.optJSONObject(i);
			try {
				String id = obj.getString("id");
				String cid = obj.getString("cid");
				String thumbUrl = serverUrl + "/"+ obj.getString("thumb_url");
				String fileUrl = serverUrl + "/"+ obj.getString("file_url");
				files[i*2] = fileUrl;
				files[i*2+1] = thumbUrl;
				new CasePhotoService().insertCasePhoto(new Object[] { id, cid, thumbUrl, fileUrl });
				
			} catch (JSONException e) {
				Log.v("案例详情", "解析失败");
				e.printStackTrace();
			}
		}
		for(int i=0; i<caseList.size();i++){
			files[length*2+i]=caseList.get(i);
		}
	
		if(casePhotoThread==null){
			MyHandler handler=new MyHandler(casePhotoProgressBar);
			MyRunnable runnable=new MyRunnable(files,handler);
			casePhotoThread=new Thread(runnable);
			casePhotoThread.start();
		}
	}
	/*
	 * 删除数据库
	 */
	public void deleteDatabases() {
		// From API 16, SQLiteDatabase.deleteDatabase removes the database together with its
		// journal and other side files; older versions delete only the main file.
		File file = new File(database.getPath());
		Log.v("path", database.getPath());
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			file.delete();
		} else {
			SQLiteDatabase.deleteDatabase(file);
		}
		// After the file is gone the helper is rebuilt and the new database is taken from the app,
		// so the inserts that follow go into an empty store.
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
		// The Up button navigates to the parent activity and also finishes this one.
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must run after setContentView, because the views exist only then, and before onCreate
	 * assigns the new ids to the bars.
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
     * Spinner that cannot be cancelled, shown while the clear runs; each call replaces the dialog
     * held in the field.
     */
    public void showProgressDialog(String msg) { 
    	deleteProgressDialog = new ProgressDialog(this); 
    	deleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	deleteProgressDialog.setMessage(msg); 
    	deleteProgressDialog.setIndeterminate(false); 
    	deleteProgressDialog.setCancelable(false);
    	deleteProgressDialog.show(); 
    } 
    public void closeProgressDialog(){
    	if(deleteProgressDialog != null){
    		deleteProgressDialog.dismiss();
    	}
    }
    
    /**
     * Asks a separate endpoint for the library version and stores its "id" on the app. It returns
     * null when there is no response or no "id" key.
     */
    public String getVersion() {
		String libVersion=null;
		String versionUrl = app.getServerUrl()
				+ "/?r=AppIpadKshow/index&cmd=getLibraryVersion";
		Mynetwork network = new Mynetwork(versionUrl, MyApplication.getApp());
		JSONObject json = network.getJsonObject();
		if (json != null) {
			try {
				libVersion = json.getString("id");
				app.setVersionId(libVersion);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		}
		return libVersion;
	}
    
    /**
     * Interrupts all six download threads and sets their fields to null so new ones can be
     * started.
     */
    public void interruptThread(){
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
  /*
  * 删除数据的异步任务 
  */
	private class DeleteTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * Runs after onPreExecute has already deleted the database on the UI thread. It removes the
	 * whole storage directory, then interrupts all six download threads and sets their fields to
	 * null.
	 */
	@Override
	protected String doInBackground(String... params) {
		// 删除图片和参数
		File file = new File(storageUrl);
		deleteFile(file);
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
		// onClear only executes this task when database is non-null, and this line depends on
		// that.
		File file = new File(database.getPath());
		Log.v("path", database.getPath());
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			file.delete();
		} else {
			SQLiteDatabase.deleteDatabase(file);
		}
		// The null here tells onDownload and onDestroy to rebuild the helper before the database
		// is used again.
		database = null;
		// Cleared data is no finished download: onDestroy records no version for it, and a
		// reopened screen does not start a download by itself.
		downTimes=0;
		app.setDownFalg(false);
	}
	
	@Override 
	protected void onPostExecute(String result) {
	
		// Back on the UI thread: the dialog is closed and every bar is reset to zero.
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

	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
		ProgressBar mProgressBar;
		public MyHandler(ProgressBar progress){
			mProgressBar =progress;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
					mProgressBar.setProgress(msg.arg1);
					break;
					
			default:
				break;
			}
		}
	}
	
	/**
	 * Downloads its URLs one after another into the storage path, posting a percent after each
	 * one. For 6 URLs the percent is i/5*100, so i=0 gives 0, i=2 gives 40 and i=5 gives 100.
	 */
	private class MyRunnable implements Runnable{

		String[] fileUrls;
		Handler  mHandler;
		public MyRunnable(String[] urls,Handler handler ){
			fileUrls=urls;
			mHandler=handler;
		}
		@Override
		public void run() {
			int count=fileUrls.length;
			String url;
			int per=0;
			for(int i=0;i<count && !Thread.currentThread().isInterrupted();i++){
			url=fileUrls[i];
			per = (int) (((float)i/(count-1))*100);
			new KshowUtil().downLoadImage(url,app.getStorageUrl());
			Message msg=mHandler.obtainMessage(MSG_SUCCESS, per, 0);
			msg.sendToTarget();
			}
			// Counted once after every URL has been tried, which makes this thread one of the
			// seven parts. A thread interrupted by a clear or a new run stops early and counts
			// nothing.
			if(!Thread.currentThread().isInterrupted()){
				countPart();
			}
		}
		
	}
}
