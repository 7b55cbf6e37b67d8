/*
 * Comment composer for one post. It reads the current user ("nowUserId") and the post id ("id")
 * from the extras passed on by the comment list, posts the text as a comment, and optionally also
 * sends it as a forward. On a "Success" reply it returns RESULT_OK and finishes, which the comment
 * list uses to reload; otherwise it stays open and toasts a failure.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;

public class LiaisonTwitterCommentDetailActivity extends Activity {
	private Activity activity = this;
	// 微博内容输入框
	private TextView contentEditText;
	private CheckBox checkBox;
	/**
	 * Built from activity, which is already this during field initialization.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.liaison_twitter_write);
		
		// 初始化控件
		initView();
		ExitApplication.getInstance().addActivity(activity);
	}
	
	private void initView() {
		contentEditText = (EditText) findViewById(R.id.liaison_twitter_write_content);
		
		// 评论微博标题
		TextView titleText = (TextView) findViewById(R.id.liaison_twitter_title);
		titleText.setText("评论微博");
		// 评论按钮
		Button submitButton = (Button) findViewById(R.id.liaison_twitter_write_submit);
		submitButton.setText("评论");
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendComment();
			}
		});
		
		// 返回按钮
		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_twitter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
		
		// 隐藏上传图片按钮
		Button img = (Button) findViewById(R.id.liaison_twitter_write_insertImg);
		// Comments carry no image, so the write layout's image button is hidden.
		img.setVisibility(Button.GONE);
		
		// 同时转发一条微博选择框
		checkBox = (CheckBox) findViewById(R.id.liaison_twitter_check);
		TextView checkTextView = (TextView) findViewById(R.id.liaison_twitter_check_text);
		checkTextView.setText("同时发一条微博");
	}
	
	/**
	 * 发送评论
	 */
	private void sendComment() {
		// The progress dialog opened here is closed on each early return and at the end.
		handler.showProgressDialog("正在提交信息...", true);
		
		// 判断是否选中了同时转发一条微博
		boolean isSend = false;
		if (checkBox != null) {
			isSend = checkBox.isChecked();
		}
		
		// 获取评论内容
		String content = contentEditText.getText().toString();
		// Whitespace-only text counts as empty.
		if (content == null || "".equals(content.trim())) {
			handler.sendToastMessage("请输入正确的信息内容");
			handler.closeProgressDialog();
			return;
		}
		
		// 获取当前用户ID
		String userId = getIntent().getExtras().getString("nowUserId");
		if (userId == null || "".equals(userId.trim())) {
			handler.sendToastMessage("您还未登录,请先登录");
			handler.closeProgressDialog();
			return;
		}
		// 获取父微博ID
		String parentId = getIntent().getExtras().getString("id");
		
		// 定义返回结果
		String result = "";
		
		// 从服务器获取数据
		try {
			result = ConnectUtil.getDataFromServerByPost("weibo_save_comment",
					new String[]{"userId", "message", "parentId"}, new String[]{userId, content, parentId});
			
			// 如果选中了同时转发一条微博，则发一条微博信息（其结果不影响评论结果）
			if (isSend) {
				// The "userId" extra is the post's author. When it matches the current user, the
				// forward is skipped with a toast; when it is absent, nothing is forwarded.
				String wUserId = getIntent().getExtras().getString("userId");
				if (wUserId != null) {
					if (userId.equals(wUserId)) {
						handler.sendToastMessage("不能转发您自己的微博");
						handler.closeProgressDialog();
					} else {
						String imagePath = "";
						// The forward reply is ignored, and imagePath is always empty.
						ConnectUtil.getDataFromServerByPost("weibo_forward",
								new String[]{"userId", "message", "parentId", "imagePath"}, new String[]{userId, content, parentId, imagePath});
					}
				}
			}
		} catch (Exception e) {
			// result is set before the forward runs, so an exception thrown by the forward still
			// leaves a successful comment reply in result. An exception in the comment request
			// itself leaves result empty.
			Log.e("sendWeibo", e.getMessage() == null ? "" : e.getMessage());
		}
		
		// 判断是否评论成功
		if ("Success".equals(result)) {
			// 清空评论内容，并将返回页面设置为有变化
			contentEditText.setText("");
			handler.sendToastMessage("评论微博成功");
			// RESULT_OK under request code 0 makes the comment list reload from page 0.
			setResult(RESULT_OK);
			activity.finish();
		} else {
			handler.sendToastMessage("评论微博失败");
		}
		handler.closeProgressDialog();
	}
	
	/**
	 * Flips the checkbox state; does nothing if initView has not set checkBox.
	 */
	public void clickCheckBox(View view) {
		if (checkBox != null) {
			if (checkBox.isChecked()) checkBox.setChecked(false);
			else checkBox.setChecked(true);
		}
	}
	
	private class CustomHandler extends BaseHandler {
		public CustomHandler(Activity activity) {
			super(activity);
		}
	}
}
