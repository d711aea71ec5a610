/*
 * The More tab. It shows the app's version name, opens the offline download screen on top of this
 * one, and asks through an InfoDialog before quitting.
 */
package com.pelviren.kshow.aboutMore;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelviren.kshow.TabActivity;
import com.pelviren.kshow.R;
import com.pelviren.kshow.dialog.InfoDialog;
import com.pelviren.kshow.util.ExitApplication;

/**
 * 更多：版本、离线下载、退出
 */
public class AboutMoreActivity extends TabActivity {

	private TextView txtVersion;
	private Button btnMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_more);
		findView();
		txtVersion.setText(getVersionName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Zero animations, so leaving this tab shows no transition.
		this.overridePendingTransition(0, 0);
	}

	//程序的版本号
	public String getVersionName() {
		try {
			// Returns an empty string if the package manager can't find this package, so the
			// version label is blank rather than failing.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	//离线下载
	public void doDownload(View view) {
		// Unlike a tab switch this does not finish, so back returns here.
		Intent intent = app.getIntent();
		intent.setClass(this, DownloadActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	//退出程序
	public void doQuit(View view) {
		InfoDialog dialog = new InfoDialog(this, R.style.Theme_dialog);
		dialog.setTitle("提示");
		dialog.setMessage("确定退出程序吗？");
		// Only shows the question; the exit itself is done in doConfirm.
		dialog.show();
	}

	//确认退出：关闭所有窗口
	@Override
	public void doConfirm() {
		ExitApplication.getInstance().exit();
	}


	//初始化控件
	public void findView() {
		txtVersion = (TextView) findViewById(R.id.about_version_code);
		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setBackgroundResource(R.drawable.btnselect);
	}
}
