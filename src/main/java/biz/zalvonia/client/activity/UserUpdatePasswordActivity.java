/*
 * Changes the logged-in user's password. initView pre-fills the old-password field from the launch
 * extras. updatePassword shows a progress dialog and runs updata on a worker thread. updata checks
 * the new password and its repeat, then posts old and new passwords to "user_update_password".
 * When the server returns a non-null result, the new password is written into the user info
 * rebuilt from the extras and saved to preferences, MainActivity opens on tab 1, and this screen
 * finishes. Toasts and the progress dialog go through CustomHandler from the worker thread.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;
import biz.zalvonia.client.util.StringUtil;

/**
 * 
 * 用户修改密码类
 * 
 */
public class UserUpdatePasswordActivity extends BaseActivity {
	private Activity activity = this;
	/**
	 * Field initializers run in order, so activity already refers to this instance when the
	 * handler is built.
	 */
	private CustomHandler handler = new CustomHandler(activity);

	private EditText oldEditText;
	private EditText newEditText;
	private EditText repeatEditText;
	/**
	 * Kept so that, after a successful change, updata can rebuild the stored user info from the
	 * same extras.
	 */
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_update_password);
		initView();
		ExitApplication.getInstance().addActivity(activity);
	}

	private void initView() {
		oldEditText = (EditText) findViewById(R.id.user_old_pwd);
		bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing password extra leaves the field empty rather than putting null into it.
			oldEditText.setText(bundle.getString(ActivityUtil.BUNDLE_PASSWORD) == null ? "" : bundle.getString(ActivityUtil.BUNDLE_PASSWORD));
		}
		newEditText = (EditText) findViewById(R.id.user_new_pwd);
		repeatEditText = (EditText) findViewById(R.id.user_repeat_new_pwd);
	}

	// 点击确定按钮
	public void updatePassword(View view) {
		// 显示进度条
		handler.showProgressDialog("正在提交数据...", true);
		// The request runs off the main thread. closeProgressDialog follows on every path because
		// updata catches its own exceptions.
		new Thread(new Runnable() {
			public void run() {
				// 更改密码
				updata();
				// 关闭进度条
				handler.closeProgressDialog();
			}
		}).start();
	}

	// 提交密码更改
	private void updata() {
		try {
			// A null Editable is treated as an empty string.
			String oldPwd = (oldEditText.getText() == null ? "" : oldEditText.getText().toString());
			String newPwd = (newEditText.getText() == null ? "" : newEditText.getText().toString());
			String repeatNewPwd = (repeatEditText.getText() == null ? "" : repeatEditText.getText().toString());

			// Only the new password is checked with hasText; an empty old password is still sent
			// to the server.
			if (!StringUtil.hasText(newPwd)) {
				handler.sendToastMessage("新密码不能为空");
			} else if (!newPwd.equals(repeatNewPwd)) {
				handler.sendToastMessage("两次输入的新密码不一致");
			} else {
				// Names and values are parallel arrays: isMobile=true, oldPassword, newPassword.
				// Any non-null reply is treated as success without reading its content.
				String result = getDataStringByPost("user_update_password", new String[] { "isMobile", "oldPassword", "newPassword" }, new String[] { "true", oldPwd, newPwd }, activity);
				if (result != null) {
					// userInfo is not declared here but inherited. If the extras cannot be turned
					// into a map, preferences keep the old password.
					userInfo = ActivityUtil.bundleToUserInfo(bundle);
					if (userInfo != null) {
						userInfo.put("password", newPwd);
						SharedPreferencesUtil.saveUserInfo(userInfo, activity);
					}
					handler.sendToastMessage("恭喜你，修改密码成功！");
					Intent intent = new Intent(activity, MainActivity.class);
					// Opens MainActivity on tab index 1.
					intent.putExtra("mCurrentTab", 1);
					startActivity(intent);
					activity.finish();
				} else {
					handler.sendToastMessage("修改密码失败");
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("修改密码失败");
		}

	}

	// 用户点击“取消”按钮
	public void cancel(View view) {
		activity.finish();
	}

	/**
	 * Adds nothing to BaseHandler; it exists so this activity has its own handler instance.
	 */
	private class CustomHandler extends BaseHandler {
		public CustomHandler(Activity activity) {
			super(activity);
		}
	}
}
