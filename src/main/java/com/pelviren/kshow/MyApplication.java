/*
 * Holds the app's process-wide state and sets up shared services when the process starts. onCreate
 * opens a writable SQLite database through DbHelper, records the screen size, picks a storage
 * root, configures the image loader with a disk cache under that root, and starts crash email
 * reporting. Activities then share login details, the server address, chosen library and category
 * ids, flags, a temporary file and bitmap, picked URIs and one reusable Intent through plain
 * getters and setters with no locking. getHelper and getDataBase rebuild the helper or database on
 * demand if either is null, and reCreateHelper swaps both.
 */
package com.pelviren.kshow;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pelviren.kshow.crash.CrashEmailReport;
import com.pelviren.kshow.db.DbHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyApplication extends Application {

	public static final String DB_NAME = "kshow.db";
	/**
	 * Static so code without a Context can reach the application. It is set in onCreate and stays
	 * null before that, and getDataBase uses it when it has to build a helper.
	 */
	public static Context context;
	/**
	 * Opened in onCreate, closed and reopened by reCreateHelper, replaced by setDataBase, and
	 * closed in onTerminate.
	 */
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	// 屏幕宽
	private int width;
	// 屏幕高
	private int height;
	
	//保存选中的文件数量
	private int selectedCount;
	
	//共享的Intent对象
	private Intent intent = new Intent();
	//服务器URL
	private String serverUrl = new String();
	//SD卡存储路径
	private String storageUrl;
	//用户ID
	private String id;
	//用户名
	private String userName;
	//密码
	private String password;
	//用户身份
	private String userType = new String();
    /**
     * The loader's default options. These and the two sets below are null until initImageLoader
     * runs.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions bomOptions;
    private DisplayImageOptions smallOptions;
	private boolean isOffLine = false;
	
	//版本ID
	private String versionId = "0";
	//临时图片文件
	private File tempFile = null;
	//程序是否在下载文件的标志
	private Boolean downFalg=false;
	
	//选择的样库名称
	private String proLibName = null;
	//选择的样库ID
	private String proLibId = null;
	//选择的样库类别ID
	private String proCatelogId;
	//选择的讲解版样库名称
	private String roomLibName;
	//选择的讲解版样库ID
	private String roomLibId;
	//选择的讲解样库类别ID
	private String roomCatelogId;
	//选择的案例库类别ID
	private String caseCarelogId = null;
	
	//判断IMG是否在绘制的标志
	private Boolean drawFlag = true;
	
	/**
	 * The setter stores the caller's reference, so changes made by whoever holds the object are
	 * visible here.
	 */
	private JSONObject allJsonObject = null;
	
	private Bitmap tempBitmap = null;
	
	//记录当前activity是从哪个页面跳转而来的
	private String activityFlag = "";
	//保存添加案例中被选中的缩略图
	private ArrayList<Uri> addCaseThumbUris = null;
	//保存添加案例中被选中的文件
	private ArrayList<Uri> addCaseFileUris = null;
	
	/**
	 * Filled by setApp, where the first non-null value wins, or by getApp, which builds an
	 * instance with new if none was set. Such an instance never runs onCreate, so its fields keep
	 * their declared defaults.
	 */
	private static MyApplication app;
	
	/**
	 * Starts as an empty DisplayMetrics whose fields are zero and is replaced in onCreate by the
	 * resources' metrics.
	 */
	private static DisplayMetrics dm = new DisplayMetrics();

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any fallback in getDataBase, which builds its helper from this
		// context.
		context = getApplicationContext();

		dbHelper = new DbHelper(this, 1);
		database = dbHelper.getWritableDatabase();

		// The static dm, so getDisplayMetrics() returns the screen size measured here.
		dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		// When the card is not mounted, the same layout goes below the app's own files dir.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			// Gives a root of the form <external storage>/Kshow/files. Nothing here creates the
			// directory.
			storageUrl = path.getAbsolutePath() + "/" + "Kshow/files";
		}
		else {
			storageUrl = getFilesDir().getAbsolutePath() + "/" + "Kshow/files";
		}
		// File only builds a path. Nothing is written until a caller writes to it.
		tempFile = new File(storageUrl + "/" + "kshow.jpg");
		// When this shared Intent starts an activity that already runs in the task, that instance
		// moves to the front instead of a new one being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Must come after storageUrl is chosen, because the disk cache directory is built from it.
		initImageLoader();
		
		// 注册异常报告邮件
		CrashEmailReport crashEmailReport = new CrashEmailReport(MyApplication.this);
		crashEmailReport.setReceiver("crash-receiver@mail.example");
		crashEmailReport.setSender("crash-sender@mail.example");
		crashEmailReport.setSendPassword("YOUR_SMTP_PASSWORD");
		crashEmailReport.setSMTPHost("smtp.163.com");
		crashEmailReport.setPort("465");
		// Called after every setter, so the reporter starts with its full configuration.
		crashEmailReport.start();
	}
	
	//保存临时文件地址的set方法和get方法
	public File getTempFile() {
		return tempFile;
	}
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}
	
	//屏幕宽高
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	//Intent对象
	public Intent getIntent() {
		return intent;
	}

	/**
	 * This replaces both the helper and the open database. The previous database is closed first,
	 * or its finalizer trips RoomActivity's leak policy (penaltyDeath).
	 */
	public void reCreateHelper(){
		if(database != null) database.close();
		dbHelper = new DbHelper(this, 1);
		database = dbHelper.getWritableDatabase();
	}

	public DbHelper getHelper() {
		// Creates the helper lazily but does not open a database. Use getDataBase for that.
		if(dbHelper == null){
			dbHelper = new DbHelper(this, 1);
		}
		return dbHelper;
	}
	
	//离线标志
	public void setOffLine(boolean isOffLine) {
		this.isOffLine = isOffLine;
	}
	/**
	 * Returns the primitive flag boxed as a Boolean.
	 */
	public Boolean getOffLine(){
		return isOffLine;
	}
	
	public void setDataBase(SQLiteDatabase database) {
		// Only the database reference changes. dbHelper stays the helper created earlier.
		this.database = database;
	}
	
	public SQLiteDatabase getDataBase() {
		// If the database is null, the helper is created if needed and then a writable database is
		// opened. Later calls return that same object.
		if(database == null){
			if(dbHelper == null){
				dbHelper = new DbHelper(context, 1);
			}
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}
	
	public DisplayImageOptions getOption(){
		return this.options;
	}
	
    public DisplayImageOptions getBomOptions() {
		return bomOptions;
	}
	public DisplayImageOptions getSmallOptions() {
		return smallOptions;
	}
    
	//用户ID
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return userName;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}
	
	//用户类型
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public String getUserType() {
		return userType;
	}
	
	//服务器地址
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	public String getServerUrl() {
		return serverUrl;
	}
	
	//SD卡存储地址
	public void setStorageUrl(String storageUrl) {
		this.storageUrl = storageUrl;
	}
	public String getStorageUrl() {
		return storageUrl;
	}
	
	public static MyApplication getApp() {
		if (app != null) {
			return app;
		} else {
			app = new MyApplication();
			return app;
		}
	}
	
	public static void setApp(MyApplication app) {
		// Any later call is ignored once an instance is stored.
		if (MyApplication.app == null) {
			MyApplication.app = app;
		}
	}
	
	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}
	public int getSelectedCount() {
		return selectedCount;
	}
	
	//版本ID
	public String getVersionId() {
		return versionId;
	}
	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}
	
	//下载标志
	public void setDownFalg(Boolean downFalg) {
		this.downFalg = downFalg;
	}
	public Boolean getDownFalg() {
		return downFalg;
	}
	
	//绘制标志
	public void setDrawFalg(Boolean drawFalg) {
		// The setter and getter use the spelling "Falg" but read and write drawFlag.
		this.drawFlag = drawFalg;
	}
	public Boolean getDrawFalg() {
		return drawFlag;
	}
	
	/**
	 * Gives the room library id (roomLibId), not its name.
	 */
	public String getRoomLib() {
		return roomLibId;
	}
	public void setRoomLib(String roomLib) {
		this.roomLibId = roomLib;
	}
	
	/**
	 * getLibId and setLibId read and write proLibId, the chosen product library.
	 */
	public String getLibId() {
		return proLibId;
	}
	public String getRoomLibName() {
		return roomLibName;
	}
	public void setRoomLibName(String libName) {
		this.roomLibName = libName;
	}
	public void setLibId(String libId) {
		this.proLibId = libId;
	}
	
	public String getLibName() {
		return proLibName;
	}
	public void setLibName(String libName) {
		this.proLibName = libName;
	}

	public String getProCatelogId() {
		return proCatelogId;
	}
	public void setProCatelogId(String proCatelogId) {
		this.proCatelogId = proCatelogId;
	}
	

	
	public String getRoomCatelogId() {
		return roomCatelogId;
	}
	public void setRoomCatelogId(String roomCatelogId) {
		this.roomCatelogId = roomCatelogId;
	}
	
	/**
	 * Backed by the field named caseCarelogId.
	 */
	public String getCaseCatelogId() {
		return caseCarelogId;
	}
	public void setCaseCatelogId(String caseCarelogId) {
		this.caseCarelogId = caseCarelogId;
	}

	public String getActivityFlag() {
		return activityFlag;
	}
	public void setActivityFlag(String activityFlag) {
		this.activityFlag = activityFlag;
	}
	
	public JSONObject getAllJsonObject() {
		return allJsonObject;
	}
	public void setAllJsonObject(JSONObject allJsonObject) {
		this.allJsonObject = allJsonObject;
	}

	public Bitmap getTempBitmap() {
		return tempBitmap;
	}
	public void setTempBitmap(Bitmap tempBitmap) {
		this.tempBitmap = tempBitmap;
	}
	
	public void setAddCaseThumbUris(ArrayList<Uri> addCaseThumbUris) {
		this.addCaseThumbUris = addCaseThumbUris;
	}

	public ArrayList<Uri> getAddCaseThumbUris() {
		return addCaseThumbUris;
	}

	public void setAddCaseFileUris(ArrayList<Uri> addCaseFileUris) {
		this.addCaseFileUris = addCaseFileUris;
	}

	public ArrayList<Uri> getAddCaseFileUris() {
		return addCaseFileUris;
	}

	void initImageLoader() {
		// All three option sets show the same placeholders while loading, for an empty URI and on
		// failure. They cache in memory and on disk, honour EXIF orientation and decode as RGB_565
		// at 2 bytes per pixel instead of 4. This set scales to exactly the target view size and
		// may enlarge small images.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
        .showImageOnFail(R.drawable.ic_error) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
		
		// Decodes at full original size with no scaling.
		bomOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
        .showImageOnFail(R.drawable.ic_error) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.NONE)
        .build();
		
		// Decodes subsampled by a power of two. For example, a 2000-pixel-wide image shown in a
		// 400-pixel view is reduced by 2 and then 4 and stops at 500 pixels, the last halving that
		// is not below the target.
		smallOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
            .showImageOnFail(R.drawable.ic_error) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();
        // The disk cache shares a directory with tempFile and any files the app stores under
        // storageUrl.
        File cacheDir = new File(storageUrl);

        // LIFO loads the most recently requested images first, which favours rows just scrolled
        // into view. The memory cache holds one size per URI and is limited to 2 * 1024 * 1024 =
        // 2,097,152 bytes, evicting the least used bitmaps first. Five threads at maximum priority
        // decode images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation
                .threadPoolSize(5)
                .writeDebugLogs() // Remove for release app
                .defaultDisplayImageOptions(options)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();

        // Must run before any image is displayed, so it is done during application start.
        ImageLoader.getInstance().init(config);
    }

	//获取当前手机设备屏幕尺寸参数
	public static DisplayMetrics getDisplayMetrics() {
		// Returns zero width and height if called before onCreate has replaced dm.
		return dm;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// onTerminate runs only in emulated processes, not on production devices, so this close is
		// not reached on a real phone.
		database.close();
	}
}
