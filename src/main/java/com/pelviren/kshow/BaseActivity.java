/*
 * Base screen that, on creation, copies shared settings from the application object: image display
 * options, the offline flag, the database, a temp file and the server URL. It reopens the database
 * if it is closed and records itself as the current screen. It offers a background JSON fetch that
 * hands its result back on the main thread, and a camera and gallery flow whose results all reach
 * doCrop. Subclasses override doCrop, doConfirm, doCancel and reloadPhoto.
 */
package com.pelviren.kshow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.File;

public class BaseActivity extends Activity {
	
	/**
	 * Static, so one value is shared by every subclass, and each onCreate overwrites it.
	 */
	protected static MyApplication app; 
    protected  static SQLiteDatabase database=null; 
    protected DisplayImageOptions options; //图片加载对象属性
    protected DisplayImageOptions bomOptions; //底图加载对象属性
    protected DisplayImageOptions smallOptions; //小图加载对象属性
    protected ImageLoader imageLoader=ImageLoader.getInstance();
    protected String serverUrl ; //服务器图片
    /**
     * Overwritten by every onCreate, so it holds the most recently created screen, not the visible
     * one.
     */
    public static BaseActivity mactivity; //当前窗口对象
    /**
     * Flipped between 4 and 0 by changePhotoes.
     */
    protected int photoFlag = 4;
    protected boolean isOffLine =false; //离线标志
  //记录全局的位置
 	protected static int globalPosition = 0;
 	protected static String globalCid = new String();
 	protected Bitmap addBitmap = null;
	/**
	 * Read by the posted callback in fetchAllJson so a result arriving after teardown is dropped.
	 */
	private boolean destroyed = false; //onDestroy 之后为 true
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    setupActionBar();
		super.onCreate(savedInstanceState);
		app=(MyApplication) getApplication();
	    options=app.getOption();
	    isOffLine=app.getOffLine();
	    bomOptions=app.getBomOptions();
	    smallOptions = app.getSmallOptions();
	    database=app.getDataBase();
	    tempFile = app.getTempFile();
	    serverUrl=app.getServerUrl();//服务器地址
	    // A closed handle is replaced by a writable one from the helper; being static, the new
	    // handle is seen by all subclasses.
	    if(!database.isOpen() ){
	    	database=app.getHelper().getWritableDatabase();  	
        } 
       
	    mactivity=this;	
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Set before the cache is cleared so any fetch still in flight stops at its destroyed
		// check.
		destroyed = true;
		imageLoader.clearMemoryCache();//不销毁，会造成内存不够，则默认没有缓存
	}
	/**
	 * Fetches the whole payload from url on a worker thread, keeps it on the app and then runs
	 * next on the main thread; a failed fetch, or a screen destroyed meanwhile, goes no further.
	 */
	protected void fetchAllJson(final String url, final Runnable next) {
		// A Handler built without a Looper binds to the calling thread, so this must be called on
		// the main thread for next to run there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject all = new Mynetwork(url, app).getJsonObject();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null payload means the fetch failed, and next is skipped.
						if (all != null && !destroyed) {
							app.setAllJsonObject(all);
							next.run();
						}
					}
				});
			}
		}).start();
	}
	/**
	 * 让当前窗口显示返回键，代替菜单键
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed(){	
		imageLoader.stop();//停止加载；
		super.onBackPressed();
	}
	public void doConfirm(){}//查询按钮
	public void doCancel(){}//取消按钮
	
	private File tempFile; 
	
	public void changePhotoes(View v){
		// (4+4)%8 gives 0 and (0+4)%8 gives 4, so repeated taps alternate between the two values.
		photoFlag = (photoFlag+4)%8;
	}
	public void reloadPhoto(){	
	}
	public void doCamera()
	{
		// EXTRA_OUTPUT makes the camera write the photo into tempFile, so the result handler reads
		// it back from there.
		Uri imageUri = Uri.fromFile(tempFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
        startActivityForResult(intent, 9);
	}
	public void doPhoto(){			
      Uri imageUri = Uri.fromFile(tempFile);
        Intent intent = new Intent(Intent.ACTION_PICK); 
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
        startActivityForResult(intent, 10);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancelled pick, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 9://拍照返回
                Uri imageUri = Uri.fromFile(tempFile);
                doCrop(imageUri);
                break;
            case 10://相册选图返回
            	 // The gallery returns the chosen image in the result data; imageUri is the
            	 // variable declared under case 9, which shares the switch scope.
            	 imageUri = data.getData();
                 doCrop(imageUri);
                break;
            }
        }
    }
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void doCrop(Uri u){}
	
}
