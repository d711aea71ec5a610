/*
 * Base for the bottom-tab screens. It registers each screen with ExitApplication, makes the window
 * fullscreen, and swaps tabs by starting the chosen activity and finishing the current one.
 * Subclasses call super.onCreate before setContentView, so the fullscreen flag is set before their
 * layout appears.
 */
package com.pelviren.kshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelviren.kshow.aboutMore.AboutMoreActivity;
import com.pelviren.kshow.favorite.FavoriteActivity;
import com.pelviren.kshow.mycase.CaseActivity;
import com.pelviren.kshow.product.ProductActivity;
import com.pelviren.kshow.room.RoomActivity;
import com.pelviren.kshow.util.ExitApplication;

/**
 * 带底部标签栏（button_group）的全屏窗口：切换标签，返回键退出程序
 */
public class TabActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);	//向程序集合中添加此Activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	//图库
	public void showRoom(View view) {
		showTab(RoomActivity.class);
	}

	//产品介绍
	public void showProduct(View view) {
		showTab(ProductActivity.class);
	}

	//收藏
	public void showFavorite(View view) {
		showTab(FavoriteActivity.class);
	}

	//案例
	public void showCase(View view) {
		showTab(CaseActivity.class);
	}

	//更多
	public void showMore(View view) {
		showTab(AboutMoreActivity.class);
	}

	/**
	 * Reuses the app's shared Intent with only its target class changed. Finishing right after
	 * startActivity keeps tab switches from piling up screens, and the transition override has to
	 * follow both calls.
	 */
	private void showTab(Class<?> cls) {
		Intent intent = app.getIntent();
		intent.setClass(this, cls);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	//返回键退出程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ExitApplication.getInstance().exit();
			this.overridePendingTransition(R.anim.fade, R.anim.hold);
			return true;
		}
		// Other keys, and held-down back repeats, return false so they count as unhandled.
		return false;
	}
}
