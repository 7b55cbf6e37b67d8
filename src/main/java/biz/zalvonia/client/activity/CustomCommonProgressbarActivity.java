/*
 * Shows a progress dialog while a worker thread fetches recommended cards for the page given in
 * the pageNow extra. It then hands the raw response to LiaisonCardFlipperActivity and finishes
 * itself.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;

/**
 * 显示转轮。一般用于数据提交或获取时使用。<br/>
 * type为card_get_data： 名片夹获取名片信息<br/>
 */
public class CustomCommonProgressbarActivity extends Activity {

	private Activity activity = this;

	private CustomHandler handler = new CustomHandler(activity);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler.showProgressDialog("正在获取信息...", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}).start();
		ExitApplication.getInstance().addActivity(activity);
	}

	public void getData() {
		Bundle bundle = getIntent().getExtras();
		String result = "";
		// Only the card_get_data type does anything; for any other type no request is sent and the
		// dialog stays open.
		if (bundle != null && "card_get_data".equals(bundle.getString("type"))) {
			String pageNow = bundle.getString("pageNow");
			try {
				result = ConnectUtil.getDataFromServerByPost("find_user_recommend_card", new String[] { "pageNow" }, new String[] { pageNow });
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.closeProgressDialog();
			Intent intent = new Intent();
			// A failed request leaves result as its initial empty string, and a null response is
			// also turned into "", so the next screen always receives a non-null extra.
			intent.putExtra("result", result == null ? "" : result);
			intent.setClass(activity, LiaisonCardFlipperActivity.class);
			startActivity(intent);
			activity.finish();
		}
	}

	private class CustomHandler extends BaseHandler {

		public CustomHandler(Activity activity) {
			super(activity);
		}

	}

}
