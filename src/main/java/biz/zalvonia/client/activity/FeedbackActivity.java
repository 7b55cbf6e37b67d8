/*
 * Collects feedback text and a contact name that may be left empty, and posts them to the server's
 * submitFeedback path. submit(View) shows a progress dialog and rejects empty content at once;
 * otherwise it runs SubmitThread, which calls the private submit overload off the UI thread. That
 * overload turns the outcome into a message string and sends it as what -1 to MyHandler. MyHandler
 * dismisses the dialog, toasts the string and closes the screen only on success.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.StringUtil;

import com.mobclick.android.MobclickAgent;

/**
 * 意见反馈页面
 */
public class FeedbackActivity extends Activity {

	private Context context = this;

	private ProgressDialog progressDialog = null;

	private MyHandler handler = null;

	private Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		// Created in onCreate, before any submit can run, because the worker thread sends its
		// result through this handler.
		handler = new MyHandler();
		ImageButton backImageButton = (ImageButton) this.findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		ExitApplication.getInstance().addActivity(activity);
	}

	public void submit(View v) {
		progressDialog = ProgressDialog.show(context, "", "正在获取数据...");
		EditText editTextContent = (EditText) findViewById(R.id.feedback_content);
		EditText editTextLinkMan = (EditText) findViewById(R.id.feedback_linkman);
		String content = editTextContent.getText().toString();
		String linkman = editTextLinkMan.getText().toString();

		// StringUtil.hasText decides whether the content is empty. The dialog was already shown
		// above, so it has to be dismissed on this path too.
		if (!StringUtil.hasText(content)) {
			progressDialog.dismiss();
			Toast.makeText(context, "意见内容不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new SubmitThread(content, linkman)).start();
		}

	}

	private void submit(String prePath, String[] params, String[] paramValues) {
		String result = "提交失败!";
		try {
			// Any non-null response counts as success, whatever its body; an exception or a null
			// response leaves the failure text.
			if (ConnectUtil.getDataFromServerByPost(prePath, params, paramValues) != null) {
				result = "提交成功!";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = -1;
		msg.getData().putString("result", result);
		handler.sendMessage(msg);
	}

	private class SubmitThread implements Runnable {
		private String content;
		private String linkman;

		public SubmitThread(String content, String linkman) {
			this.content = content;
			this.linkman = linkman;
		}

		@Override
		public void run() {
			// The contact name is sent under the username parameter.
			submit("submitFeedback", new String[] { "content", "username" }, new String[] { content, linkman });
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				progressDialog.dismiss();
				String result = msg.getData().getString("result");
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
				// Success is detected by comparing against the same literal that submit writes, so
				// the two strings must be changed together.
				if ("提交成功!".equals(result)) {
					finish();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 友盟统计。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
