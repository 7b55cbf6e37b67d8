/*
 * Shows a choice screen that either ends the whole app through ExitApplication or closes only
 * itself. Like the other activities, it registers itself with ExitApplication in onCreate.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.ExitApplication;

/**
 * 退出APP选择窗口，选择是退出程序还是继续使用。
 */
public class CustomCommonExitActivity extends BaseActivity {

	private Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_common_exit);
		// The same animation is used for both entering and exiting.
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_in);
		ExitApplication.getInstance().addActivity(activity);
	}

	public void exit(View v) {
		ExitApplication.getInstance().exit();
	}

	public void cancel(View v) {
		activity.finish();
	}
}
