/*
 * Sends a user's correction for one field of a company to the server. onCreate reads the field
 * name, company id and company name from the intent extras. submit checks the typed text, builds a
 * single message and hands it to MyThread, which posts it to "addRectify" off the UI thread.
 * CustomHandler reports success or failure with a toast, and the activity finishes after either
 * result.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.StringUtil;

public class CompanyRectifyActivity extends Activity {
	private String rectifyName;
	private String companyId;
	private String companyName;
	private Context context = this;
	private CustomHandler handler = new CustomHandler(this);
	private Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rectify);
		Bundle bundle = getIntent().getExtras();
		rectifyName = bundle.getString("rectifyName");
		companyId = bundle.getString("company_id");
		companyName = bundle.getString("company_name");
		ExitApplication.getInstance().addActivity(activity);
	}
	
	/**
	 * 提交
	 * @param v
	 */
	public void submit(View v) {
		handler.showProgressDialog("正在提交信息...", true);
		EditText contentEditText = (EditText) findViewById(R.id.rectify_content);
		String content = contentEditText.getText().toString();
		// Blank input sends nothing: the dialog just opened is closed again and a toast explains
		// why.
		if (!StringUtil.hasText(content)) {
			handler.closeProgressDialog();
			Toast.makeText(context, "纠正内容不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			// The fields are joined with <br/> into one string, e.g.
			// "纠正企业名称：12:Foo<br/>纠正项名称：…<br/>纠正内容：…".
			String message = "纠正企业名称：" + companyId + ":" + companyName + "<br/>纠正项名称：" + rectifyName + "<br/>纠正内容：" + content;
			new Thread(new MyThread(message)).start();
		}
	}
	
	private class MyThread implements Runnable {
		String message = "";
		
		public MyThread(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			Message msg = new Message();
			try { 	 
				ConnectUtil.getDataFromServerByPost("addRectify", new String[]{"message"}, new String[]{message});
				msg.what = CustomHandler.WHAT_SUUCESS;
			} catch (Exception e) {
				msg.what = CustomHandler.WHAT_ERROR;
			}
			// Runs after both success and failure, so the dialog always closes, the result toast
			// is queued, and the activity finishes.
			handler.closeProgressDialog();
			handler.sendMessage(msg);
			finish();
		}
		
	}
	
	/** 
     * 自定义Handler类，该类负责处理线程发来的消息<p>
     */
    private class CustomHandler extends BaseHandler {
    	/**
    	 * Result codes that MyThread sets on the message it sends.
    	 */
    	public static final int WHAT_SUUCESS = 0;
    	public static final int WHAT_ERROR = 1;
    	
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The base handler sees the message first, then the result toast is shown.
			super.handleMessage(msg);
			switch (msg.what) {
				case WHAT_SUUCESS:{
					Toast.makeText(context, "纠正成功!", Toast.LENGTH_SHORT).show();
					break;
				}
				case WHAT_ERROR:{
					Toast.makeText(context, "纠正失败!", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
    }
    
}
