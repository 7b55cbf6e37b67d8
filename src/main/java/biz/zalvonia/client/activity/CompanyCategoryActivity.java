/*
 * Shows the company category list on the company tab. onCreate builds the search bar, opens a
 * progress dialog and starts GetDataThread, which fills data through fillData from the server or,
 * failing that, from the local cache file. Only after data is complete does the thread post
 * INIT_LAYOUT, and CustomHandler then calls initLayout on the UI thread to bind the list. The list
 * must not be bound earlier, because data is filled on the worker thread. Search and row taps open
 * other activities with Intent extras, and the Back key opens the exit screen.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业分类列表（企业标签首页）
 */
public class CompanyCategoryActivity extends BaseActivity {
	private static final String TAG = "CompanyCategoryActivity";
	private Activity activity = this;
	/**
	 * Created in the field initializer so the worker thread started in onCreate can post to it at
	 * once.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private AutoCompleteTextView mainSearchTv;
	private RadioButton searchRadioButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_comp_category_list);
		initSearchBar();
		handler.showProgressDialog("正在获取数据...", true);
		new Thread(new GetDataThread()).start();
		new ActivityUtil().startThread(activity);//缓存分类、企业及详情，供离线时使用
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * 搜索栏：企业/产品切换及搜索按钮
	 */
	private void initSearchBar() {
		mainSearchTv = (AutoCompleteTextView) findViewById(R.id.main_searchTv);
		searchRadioButton = (RadioButton) findViewById(R.id.main_search_radio_button);
		// Selected means company search and unselected means product search. It starts selected,
		// and the search button sends 1 for selected or 2 otherwise as SEARCH_WHO.
		searchRadioButton.setSelected(true);
		searchRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchRadioButton.isSelected()) {
					searchRadioButton.setSelected(false);
					searchRadioButton.setText("产品");
					mainSearchTv.setHint("请输入产品名称");
				} else {
					searchRadioButton.setSelected(true);
					searchRadioButton.setText("企业");
					mainSearchTv.setHint("请输入企业名称");
				}
			}
		});
		Button mainSearchBtn = (Button) findViewById(R.id.main_searchBtn);
		mainSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyWord = mainSearchTv.getText().toString();
				// The network check comes first, so an offline user sees the network message even
				// when no keyword was typed.
				if (!ConnectUtil.netWorkStatusNoToast(activity)) {
					Toast.makeText(activity, "网络连接错误,请检查您的网络", Toast.LENGTH_SHORT).show();
				} else if ("".equals(keyWord)) {
					Toast.makeText(activity, "请输入关键字", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(activity, CompanyListActivity.class);
					intent.putExtra(Constants.FROM, Constants.FROM_COMMENT_SEEARCH);
					intent.putExtra(Constants.KEY_WORD, keyWord);
					intent.putExtra(Constants.SEARCH_WHO, searchRadioButton.isSelected() ? 1 : 2);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 取分类列表，连接服务器失败时读本地缓存
	 */
	private void fillData() throws Exception {
		String result = null;
		try {
			result = ConnectUtil.getDataFromServerByPost("get_company_category_list",
					new String[] { "categoryId" }, new String[] { CommonUtil.COMPANY_CATEGORY_ID });
		} catch (Exception e) {
			Log.e(TAG, "fillData", e);
		}
		// Falls back to the cache when the call throws, returns null or returns only whitespace.
		// If the cache text is null or unparsable, the JSONArray constructor throws and the
		// exception reaches GetDataThread.
		if (result == null || "".equals(result.trim())) {
			result = ActivityUtil.readCategoryFileData(activity);
		}
		JSONArray ja = new JSONArray(result);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			// id and name are required, so a missing one throws JSONException and stops the loop;
			// rows added before that stay in data. floorPoster is optional and becomes "" when
			// absent.
			map.put("id", jo.getString("id"));
			map.put("name", jo.getString("name"));
			map.put("floorPoster", jo.optString("floorPoster"));
			data.add(map);
		}
	}

	private void initLayout() {
		ListView listView = (ListView) findViewById(R.id.main_comp_category_list);
		listView.setAdapter(new SimpleAdapter(activity, data, R.layout.main_comp_list_category_item,
				new String[] { "name" }, new int[] { R.id.main_item_comp_category_name }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes data directly because this list has no header views.
				Map<String, String> item = data.get(position);
				Intent intent = new Intent(activity, CompanyActivity.class);
				intent.putExtra(Constants.COMPANY_CATEGORY_ID, item.get("id"));
				intent.putExtra(Constants.COMPANY_CATEGORY_NAME, item.get("name"));
				intent.putExtra("floorPoster", item.get("floorPoster"));
				startActivity(intent);
			}
		});
	}

	private class GetDataThread implements Runnable {
		@Override
		public void run() {
			try {
				fillData();
				// Sent only when fillData returns normally; on any failure a toast is sent instead
				// and the list is never bound.
				handler.sendEmptyMessage(CustomHandler.INIT_LAYOUT);
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				Log.e(TAG, "GetDataThread", e);
			}
			// Runs after both the success and the failure branch.
			handler.closeProgressDialog();
		}
	}

	private class CustomHandler extends BaseHandler {
		public static final int INIT_LAYOUT = 1;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_LAYOUT:
				initLayout();
				break;
			}
			// Every message, INIT_LAYOUT included, is also passed on to BaseHandler.
			super.handleMessage(msg);
		}
	}

	/** 当点击系统的返回按钮，转向退出界面 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back and opens the exit screen instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, CustomCommonExitActivity.class));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
