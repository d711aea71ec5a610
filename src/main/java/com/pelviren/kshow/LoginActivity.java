/*
 * Login screen that shows stored branding and checks credentials either against the local user
 * table or over the network. On creation it hides the bars, creates the storage folder and, if a
 * stored user carries a server address, loads logo and background records from the local table or
 * the server. It then paints them synchronously and queues a background download of the same
 * files. doLogin goes straight to offLineLogin when offline is forced or the local table already
 * matches. Otherwise an AsyncTask runs loginJudge, which saves the user locally and on the
 * application object before RoomActivity opens. A network failure falls back to offLineLogin, and
 * onResume warns whenever Wi-Fi is not connected.
 */
package com.pelviren.kshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelviren.kshow.db.FriendInfoService;
import com.pelviren.kshow.db.LoginPhotoService;
import com.pelviren.kshow.db.UserService;
import com.pelviren.kshow.jsons.AllJsons;
import com.pelviren.kshow.room.RoomActivity;
import com.pelviren.kshow.util.ExitApplication;
import com.pelviren.kshow.util.KshowUtil;
import com.pelviren.kshow.util.SharedPreferencesForLogin;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	// 定义三种提示信息
	private static final int NETWORK_ERROR = 0;
	private static final int USER_ERROR = 1;
	private static final int SUCCESS = 2;
	/**
	 * Holds the last code returned by loginJudge: NETWORK_ERROR, USER_ERROR or SUCCESS.
	 */
	private int result;

	private ToggleButton btnOffline;// 离线按钮
	private EditText edtPassword;
	private EditText edtUserName;
	private TextView txtError;
	private CheckBox ckbPassword;	
	private ImageView loginImageView;//显示图片
	private TextView logintTextView;//文字显示
	private LinearLayout loginLayout;//登录背景显示

	private String userName = null;
	private String password = null;
	private String serverUrl = null;
	private String storageUrl =null;
	private MyApplication app;
	/**
	 * Mirrors the application's offline flag; offLineChange and onResume keep both in step.
	 */
	private Boolean isOffLine=false;// 离线标志
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * These four arrays are parallel: index i of each describes the same login-photo record.
	 */
	private String[] loginFileUrls;//图片链接
	private String[] loginTxts;//文字描述
	private String[] loginBrands;//品牌
	private String[] logintypes;//类型
	
	private SharedPreferencesForLogin spForLogin = new SharedPreferencesForLogin();
	/**
	 * Paths are relative and are joined to serverUrl with "/"; getLoginPhoto fills them from
	 * records of type "1" (background) and "0" (logo and text).
	 */
	private String backgroundUri;//背景链接
	private String logoUri;//登录的logo链接
	private String logoText;//登录的logo文字
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// In debug builds disk and network access on the main thread is logged, and a leaked
		// SQLite or closable object kills the process.
		if (BuildConfig.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
					.penaltyLog().penaltyDeath().build());
		}
		super.onCreate(savedInstanceState);
		this.getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		setContentView(R.layout.activity_login);
		ExitApplication.getInstance().addActivity(this);	//退出程序时也关闭登录页
		findView();//调用控件id
		app=(MyApplication) getApplication();
		MyApplication.setApp(app);
		spForLogin.putSharedPreferencesData(this, edtUserName, edtPassword);	
		isOffLine=app.getOffLine();	
	    storageUrl=app.getStorageUrl();//文件存储目录
		File SDpath=new File(storageUrl);
		 if (!SDpath.exists()) {//目录不存在则创建
			 SDpath.mkdirs();
		 }
		UserService userService=new UserService();
		// With no arguments this returns a stored user row or null; branding is loaded only when
		// that row has a non-empty server_url.
		Map<String, String> mapUserMap=userService.selectUser();
		if(mapUserMap!=null){
			serverUrl=mapUserMap.get("server_url");//取出服务器地址
			   if(serverUrl!=null && !serverUrl.equals("")){
				   app.setServerUrl(serverUrl);//设置服务器地址	 
                   // Must run before the code below, because it sets backgroundUri, logoUri and
                   // logoText.
                   getLoginPhoto();//获取登录图片
                   
                   /*设置登录页面的背景*/
                   if(backgroundUri!=null && !backgroundUri.equals("")){//如果存在链接地址，
                	   // loadImageSync blocks until the image loads or fails; with serverUrl S and
                	   // path P the request is S + "/" + P, and a null bitmap leaves the
                	   // background unchanged.
                	   Bitmap backgroundBitmap = imageLoader.loadImageSync(serverUrl+"/"+backgroundUri);
               		if(backgroundBitmap!=null){
               			/*适应4.1之前版本*/
               			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
               				loginLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));//设置布局背景
               			} else {
               				loginLayout.setBackground(new BitmapDrawable(backgroundBitmap));
               			}
          				
                	   }
     
                   }
                   
                   /*设置登录logo*/
                   if(logoUri!=null && !logoUri.equals("")){
                	   Bitmap logoBitmap = imageLoader.loadImageSync(serverUrl+"/"+logoUri);
                	   if(logoBitmap!=null){
                		   loginImageView.setImageBitmap(logoBitmap); 		 
                		  }
                		   
                   }else{
                	   // With no logo path the image is hidden and the text is shown instead, with
                	   // a null text shown as empty.
                	   loginImageView.setVisibility(View.GONE);
                	   logintTextView.setVisibility(View.VISIBLE);
                	   if(logoText==null){
                		   logintTextView.setText("");
                	   }else{
                		   logintTextView.setText(logoText);
                	   }                	   
                   }
			   }
		}
		//软键盘回车时登录
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// event is null when the keyboard action is sent without a key event; a
					// hardware Enter sends down and up, and only down logs in. Returning false
					// lets default handling go on.
					if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){//回车的按下和抬起只登录一次
						doLogin(v);
					}
					return false;
				}
			
		});

	}
	@Override
	protected void onResume() {
		super.onResume();
		// A connected Wi-Fi clears forced offline mode; otherwise the warning appears on every
		// resume, where confirm calls the empty doContinue and cancel closes the screen.
		if(isWifiActive(this)){
			app.setOffLine(false);
			isOffLine=false;
			btnOffline.setChecked(false);
		}else{
			
			new AlertDialog.Builder(this).setTitle("警告").setIcon(android.R.drawable.ic_dialog_alert).setMessage("建议连接wifi或下载完成后离线使用，\n否则产生的流量费用，本公司概不负责！\n是否继续？")
			.setPositiveButton("确认",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doContinue();
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();			
					doCancel();
				}
			}).create().show();
	
		}
	}
	/**
	 * Returns true as soon as any network whose type name is "WIFI" is connected; a null manager
	 * or null list yields false.
	 */
	public static boolean isWifiActive(Context icontext) {
		Context context = icontext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {						
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	public void doContinue(){

	}
	public void doCancel(){
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			this.finish();
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}
	public void offLineChange(View view){
		// The toggle's state is copied to both this field and the application so other screens see
		// it.
		if (btnOffline.isChecked()) {
			isOffLine=true;
			app.setOffLine(true);			
		} else {
			isOffLine=false;
			app.setOffLine(false);
		}
	}
	
	public void doLogin(View view){	
		userName = edtUserName.getText().toString();
		password = edtPassword.getText().toString();
		// Runs before any check, so it happens even when the login later fails.
		spForLogin.remenber(this, ckbPassword,
				edtUserName.getText().toString(),
				edtPassword.getText().toString());	
		if(!isOffLine){//如果不强制离线						
			UserService userService=new UserService();
			// With a name and password this returns the matching local row or null; null is the
			// only case that goes to the network.
			Map<String, String> usermMap=userService.selectUser(new String[]{userName,password});
			if(usermMap==null){//若离线数据库没有此用户，直接连接网络	
				// loginJudge does network and database work, so it runs in doInBackground while
				// onPostExecute updates views on the UI thread.
				new AsyncTask<Void, Void, Integer>(){//网络登录在后台线程，结果回到界面线程
					@Override
					protected Integer doInBackground(Void... params) {
						return loginJudge(userName, password);// 返回0，则网络错误
					}
					@Override
					protected void onPostExecute(Integer judged) {
						// SUCCESS opens RoomActivity, NETWORK_ERROR shows a message and then tries
						// the local table, and anything else reports wrong credentials.
						result = judged;
						if(result == SUCCESS){//登录成功							
							Intent intent = app.getIntent();
							intent.setClass(LoginActivity.this,RoomActivity.class);
							startActivity(intent);	
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}else if(result == NETWORK_ERROR){
							txtError.setText("网络错误");
							txtError.setVisibility(View.VISIBLE);
							// offLineLogin may overwrite the network message, with its own error
							// or with an empty text on success.
							offLineLogin();
						}else{
							txtError.setText("用户名或者密码错误");
							txtError.setVisibility(View.VISIBLE);
						}					
					}
				}.execute();
			}else{
				offLineLogin();//如果有离线的用户数据，则从离线中读取数据
			}	
		}else{
			offLineLogin();//强制离线			
		}
		
	}
	/**
	 * Looks up the entered name and password locally: a null row means no offline data, an empty
	 * id means wrong credentials, and otherwise the row's id, server_url and type go to the
	 * application before RoomActivity opens.
	 */
	public void offLineLogin(){
		UserService userService=new UserService();				
		Map<String, String> usermMap=userService.selectUser(new String[]{userName,password});
		if(usermMap==null){			
			txtError.setText("没有离线数据，无法登陆");//强制离线
			txtError.setVisibility(View.VISIBLE);
		}else{								
			String id=usermMap.get("id");//取出对应的ID
			if(id.isEmpty()) {
				txtError.setText("用户名或者密码错误");
				txtError.setVisibility(View.VISIBLE);
			} else{//正确输入密码，跳转到下一个页面					
				// On success the error view stays visible but is emptied.
				txtError.setVisibility(View.VISIBLE);
				txtError.setText("");
				serverUrl=usermMap.get("server_url");//取出服务器地址
				String type=usermMap.get("type");
				app.setId(id);
				app.setServerUrl(serverUrl);
				app.setUserType(type);
				app.setUserName(userName);
				app.setPassword(password);					
				Intent intent = app.getIntent();
				intent.setClass(LoginActivity.this,RoomActivity.class);
				startActivity(intent);	
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
	   }
			
	}

	/**
	 * Returns NETWORK_ERROR when the request yields null, SUCCESS when a non-empty id and all
	 * needed keys are present, and USER_ERROR otherwise, including when a key is missing and
	 * JSONException is caught.
	 */
	public int loginJudge(String name, String pass) {
		JSONObject jsonO = AllJsons.getLoginJSON(name, password);
		String id;
		int loginResult=USER_ERROR;//默认不存在该用户，登陆失败；
		if(jsonO!=null){
			try {
				id = jsonO.getString("id");//从网络中读取ID号，
				if (!id.isEmpty()) {//判断ID是否存在，
					serverUrl=jsonO.getString("server_url");
					String type=jsonO.getString("type");
					//将用户名、密码（只存加盐散列）、ID、服务器地址、类型;添加到离线数据库中.
					UserService userService=new UserService();
					// Stored in the order id, name, password, server address, type, so a later
					// offline login can find this user.
					userService.insertUser(new String[]{id, name, password,serverUrl,type});
					app.setUserType(type);
					app.setId(id);
					app.setUserName(name);
					app.setPassword(password);
					app.setServerUrl(serverUrl);	
					// For type "1" the keys libs and phone must also be present; if one is
					// missing, the user row and application fields are already written, yet the
					// result stays USER_ERROR.
					if(type.equals("1")){								
						String libs=jsonO.getString("libs");
						String phone=jsonO.getString("phone");
						FriendInfoService friendInfoService=new FriendInfoService();//保存到对应的好友表中
						friendInfoService.insertFriendInfo(new Object[]{id,libs,phone});
					}			
					loginResult= SUCCESS;//登陆成功
				}
		
			} catch (JSONException e1) {
				Log.v("message:", "解析失败");
			}			
		}else{
			loginResult = NETWORK_ERROR;//网络错误
			
		}
		return loginResult;
	}

	public void findView() {
		btnOffline = (ToggleButton) findViewById(R.id.toggleOffline);
		edtPassword = (EditText) findViewById(R.id.edit_password);
		txtError = (TextView) findViewById(R.id.loginError);
		edtUserName = (EditText) findViewById(R.id.edit_user);
		ckbPassword = (CheckBox) findViewById(R.id.check_password);
		loginImageView = (ImageView)findViewById(R.id.loginLogo);
		logintTextView =  (TextView)findViewById(R.id.loginText);
		loginLayout = (LinearLayout)findViewById(R.id.login_layout);
	}
	
	/**
	 * Prefers the local login-photo table; only when it returns null are the records fetched from
	 * the server and saved as a local copy.
	 */
	public void getLoginPhoto(){//获取登录图片
		LoginPhotoService loginPhotoService=new LoginPhotoService();
    	List<Map<String, String>> mapLoginPhotos = loginPhotoService.selectLoginPhoto();
    	if(mapLoginPhotos!=null ){   		
			int length=mapLoginPhotos.size();//后台返回数据条数
			loginTxts=new String[length];
			loginFileUrls=new String[length];
			loginBrands=new String[length];
			logintypes = new String[length];
			for (int i = 0; i < mapLoginPhotos.size(); i++) {
				String loginTxt = mapLoginPhotos.get(i).get("logo_txt");
				String loginFileUrl = mapLoginPhotos.get(i).get("file_url");
				String loginBrand = mapLoginPhotos.get(i).get("brand");
				String logintype = mapLoginPhotos.get(i).get("type");
				loginFileUrls[i] = loginFileUrl;
				loginTxts[i] = loginTxt;
				loginBrands[i] = loginBrand;
				logintypes[i] = logintype;
			}
			/*判断登录logo和背景*/
			for(int i=0;i<logintypes.length;i++){
				if(logintypes[i]==null){
					
				}else{
					// Later records overwrite earlier ones, so the last of each type wins: types
					// "0","1","0" take the logo from index 2 and the background from index 1.
					if(logintypes[i].equals("0")){
						logoUri=loginFileUrls[i];
						logoText=loginTxts[i];
					}else if(logintypes[i].equals("1")){
						backgroundUri=loginFileUrls[i];
					}
				}
		
			}
            // Downloads the chosen background and logo into storageUrl on a background thread.
            MyTask myTask=new MyTask();   
            myTask.execute(loginFileUrls);          
    	}else{   			
    		String loginPhotoUrl = serverUrl+ "?r=AppKshow2Card/index&cmd=loadLoginPhoto";
    		Mynetwork mynetwork = new Mynetwork(loginPhotoUrl, app);
    		JSONArray jsonArray = mynetwork.getJsonArray();
    		// A null or empty array leaves every path unset, so onCreate keeps the default
    		// background and shows empty logo text.
    		if (jsonArray==null||jsonArray.toString().equals("[]")) {
    		
    		} else {
    			try {
    				int length=jsonArray.length();//后台返回数据条数
    				loginTxts=new String[length];
    				loginFileUrls=new String[length];
    				loginBrands=new String[length];
    				logintypes = new String[length];
    				for (int i = 0; i < jsonArray.length(); i++) {
    					String id = jsonArray.getJSONObject(i).getString("id");
    					String loginFileUrl = jsonArray.getJSONObject(i).getString("file_url");
    					String loginBrand = jsonArray.getJSONObject(i).getString("brand");
    					String loginTxt = jsonArray.getJSONObject(i).getString("logo_txt");
    					String logintype = jsonArray.getJSONObject(i).getString("type");
    					loginFileUrls[i] = loginFileUrl;
    					logintypes[i]=logintype;
    					loginTxts[i] = loginTxt;
    					loginBrands[i] = loginBrand;   					
    					// Each row is saved so the next start takes the local path and skips this
    					// request.
    					loginPhotoService.insertLoginPhoto(new Object[] { id, loginFileUrl, logintype, loginBrand, loginTxt });// 把一个个的登陆图片数据加到表中，作为备份
    					
    				}
    				/*判断登录logo和背景*/
    				for(int i=0;i<logintypes.length;i++){
    					if(logintypes[i]==null){
    						
    					}else{
    						if(logintypes[i].equals("0")){
    							logoUri=loginFileUrls[i]; 
    							logoText=loginTxts[i];
    						}else if(logintypes[i].equals("1")){
    							backgroundUri=loginFileUrls[i];
    						}
    					}
    			
    				}
    	            MyTask myTask=new MyTask();   
    	            myTask.execute(loginFileUrls);  	           
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		
    	}
    	
    }
	
	/**
	 * Downloads the background first and then the logo, and returns the logo's full URL or null;
	 * onPostExecute only calls super, so the returned value is not used.
	 */
	class MyTask extends AsyncTask<String, Void, String>{
    	 @Override
         protected String doInBackground(String... params) {           
         	if(backgroundUri!=null && !backgroundUri.equals(""))
         		new KshowUtil().downLoadImage( serverUrl + "/" + backgroundUri , storageUrl);//图片下载
         	String imgUrl = null;//没有logo时返回空
    		if (logoUri!=null && !logoUri.equals("")) {       			    			
    			new KshowUtil().downLoadImage(serverUrl + "/" + logoUri, storageUrl);//下载logo
    			imgUrl = serverUrl +"/"+logoUri;
    		}        	        
            return imgUrl; 
         }
         @Override 
         protected void onPostExecute(String result) {  
        	 super.onPostExecute(result); 			
         }

         @Override
         protected void onPreExecute() {
            super.onPreExecute();
         }
     }	
	
}
