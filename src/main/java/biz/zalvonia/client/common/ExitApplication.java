/*
 * Keeps a process-wide registry of activities: each activity registers itself once, and exit
 * finishes every registered activity in the order added and then empties the list. Registered
 * activities stay referenced until exit runs.
 */
package biz.zalvonia.client.common;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的Activity，退出程序时全部关闭
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// The same instance is added only once, however often an activity registers.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
