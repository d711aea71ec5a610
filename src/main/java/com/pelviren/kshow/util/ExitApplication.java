/*
 * Keeps a process-wide list of the activities registered through addActivity, so exit() can finish
 * them all at once and then empty the list; getInstance creates the single instance lazily under a
 * lock.
 */
package com.pelviren.kshow.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存程序中打开的Activity，退出时全部关闭
 */
public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	//添加Activity
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	//关闭所有Activity
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

}
