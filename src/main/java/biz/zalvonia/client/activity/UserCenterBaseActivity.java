/*
 * Edits the user's profile as a template. onCreate shows getLayout's view, calls initView to bind
 * fields, then loads the card on a worker thread and posts SHOW_CARD so that showValues fills the
 * views on the UI thread. Tapping a bound view opens UserMaskActivity with the current field
 * values. Its result comes back in onActivityResult and goes to save, which updates card and the
 * views at once and sends the change to the server on another thread. Subclasses override
 * getLayout, initView and showCard to reuse this flow for other field groups.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户中心：基本资料（姓名、性别、生日、职业职务）
 * 公司信息、联系方式两页沿用本类，只换页面和字段
 */
public class UserCenterBaseActivity extends BaseActivity {
	protected Activity activity = this;
	protected CustomHandler handler = new CustomHandler(activity);
	private String userId;
	/** 用户当前资料（find_user_my_card） */
	protected Map<String, String> card = new HashMap<String, String>();
	/** 请求码（type） -> 显示的控件 */
	private Map<Integer, TextView> views = new HashMap<Integer, TextView>();
	/** 请求码（type） -> 传给UserMaskActivity并显示的字段 */
	private Map<Integer, String[]> keys = new HashMap<Integer, String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come before initView, because bind looks its views up in this layout; every layout
		// used also needs the back button id.
		setContentView(getLayout());
		userId = getIntent().getStringExtra("userId");
		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		initView();
		handler.showProgressDialog("正在获取信息...", true);
		new Thread(new Runnable() {
			public void run() {
				loadCard();
				// Sent even when loadCard fails, so the views then show empty values.
				handler.sendEmptyMessage(CustomHandler.SHOW_CARD);
				handler.closeProgressDialog();
			}
		}).start();
		ExitApplication.getInstance().addActivity(activity);
	}

	protected int getLayout() {
		return R.layout.user_base_data;
	}

	protected void initView() {
		bind(R.id.user_base_name, UserMaskActivity.MASK_REQUEST_CODE_BASE_NAME, "name");
		bind(R.id.user_base_birth, UserMaskActivity.MASK_REQUEST_CODE_BASE_BIRTHDAY, "birth");
		bind(R.id.user_card_category, UserMaskActivity.MASK_REQUEST_CODE_BASE_JOB, "jobLevel", "jobCategory");
		findViewById(R.id.user_base_male).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Gender is stored as "0" for the male button and "1" for the female one; showCard
				// checks whichever button matches.
				save(new String[] { "gender" }, new String[] { "0" });
			}
		});
		findViewById(R.id.user_base_female).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(new String[] { "gender" }, new String[] { "1" });
			}
		});
	}

	protected void showCard() {
		((TextView) findViewById(R.id.user_base_username)).setText(value("username"));
		((RadioButton) findViewById(R.id.user_base_male)).setChecked("0".equals(card.get("gender")));
		((RadioButton) findViewById(R.id.user_base_female)).setChecked("1".equals(card.get("gender")));
	}

	/**
	 * 点击控件打开UserMaskActivity修改字段，返回值显示在该控件
	 */
	protected void bind(int viewId, final int type, final String... fields) {
		TextView textView = (TextView) findViewById(viewId);
		views.put(type, textView);
		keys.put(type, fields);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, UserMaskActivity.class);
				intent.putExtra("type", type);
				for (String field : fields) {
					intent.putExtra(field, value(field));
				}
				// type is used as the request code, but onActivityResult ignores it and saves
				// whatever extras come back.
				startActivityForResult(intent, type);
			}
		});
	}

	private String value(String field) {
		return card.get(field) == null ? "" : card.get(field);
	}

	private void showValues() {
		for (Integer type : views.keySet()) {
			String text = "";
			for (String field : keys.get(type)) {
				// Fields are joined with single spaces, and no space is added while text is still
				// empty. Example: province "", city "Hangzhou", address "Road 1" give "Hangzhou"
				// and then "Hangzhou Road 1"; trim removes the trailing space when the last field
				// is empty.
				text += ("".equals(text) ? "" : " ") + value(field);
			}
			views.get(type).setText(text.trim());
		}
		showCard();
	}

	private void loadCard() {
		try {
			String result = ConnectUtil.getDataFromServerByPost("find_user_my_card", new String[] { "userId" }, new String[] { userId });
			JSONObject jo = new JSONObject(result);
			Iterator<?> it = jo.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Every top-level key is stored as a string; getString turns numbers and booleans
				// into text.
				card.put(key, jo.getString(key));
			}
		} catch (Exception e) {
			// On any failure, including an unparsable reply, card keeps only the keys read so far.
			handler.sendToastMessage("获取数据失败");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not used; each returned extra is taken as a field name with a string
		// value.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			List<String> fields = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			for (String field : data.getExtras().keySet()) {
				fields.add(field);
				values.add(data.getStringExtra(field));
			}
			save(fields.toArray(new String[0]), values.toArray(new String[0]));
		}
	}

	/**
	 * 显示并保存修改的字段
	 */
	protected void save(final String[] fields, final String[] values) {
		for (int i = 0; i < fields.length; i++) {
			// card and the views change before the request and keep the new values whatever the
			// server answers.
			card.put(fields[i], values[i]);
		}
		showValues();
		handler.showProgressDialog("正在提交数据...", true);
		new Thread(new Runnable() {
			public void run() {
				String[] params = new String[fields.length + 1];
				String[] paramValues = new String[fields.length + 1];
				// The request always starts with isMobile=true, followed by the changed fields in
				// the given order. Example: gender "1" gives params [isMobile, gender] and values
				// [true, 1].
				params[0] = "isMobile";
				paramValues[0] = "true";
				System.arraycopy(fields, 0, params, 1, fields.length);
				System.arraycopy(values, 0, paramValues, 1, values.length);
				String result = getDataStringByPost("user_update_info", params, paramValues, activity);
				// A null result counts as failure; any other result, even an empty one, counts as
				// saved.
				handler.sendToastMessage(result != null ? "保存成功" : "保存失败");
				handler.closeProgressDialog();
			}
		}).start();
	}

	protected class CustomHandler extends BaseHandler {
		public static final int SHOW_CARD = 1;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// BaseHandler handles the message first, then SHOW_CARD refreshes the views.
			super.handleMessage(msg);
			if (msg.what == SHOW_CARD) {
				showValues();
			}
		}
	}
}
