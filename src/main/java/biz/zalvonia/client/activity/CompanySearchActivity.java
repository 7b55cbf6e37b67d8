/*
 * Runs a paged company search against the server and shows the results in a pull-to-refresh list
 * whose rows open a company detail screen. onCreate starts a worker thread that fetches the first
 * page with getDataString, parses it into the shared data list with initData, and then sends
 * SET_VIEW so the handler builds the adapter in setView. Pull-to-refresh (GetDataTask) clears data
 * and fetches again from page zero, while loadMore appends the next page after a two-second delay.
 * pageNow and pageCount are overwritten from each parsed result and decide both the page requested
 * next and when loading stops.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.Constants;
import biz.zalvonia.client.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanySearchActivity extends Activity {

	private String tag = "CompanySearchActivity";

	private String msg = "--------------------------";

	private Activity activity = this;

	private CustomHandler handler = new CustomHandler(activity);

	private CustomPullToRefreshListView listView;

	/**
	 * Backing list for the adapter, one map per company row; initData appends to it and only
	 * pull-to-refresh clears it.
	 */
	public List<Map<String, String>> data;

	private SimpleAdapter adapter;

	/**
	 * pageCount keeps the server's string and is parsed in loadMore. pageNow starts at 0 and is
	 * sent as the pageNow parameter, so the first request sends 0 and later requests send the page
	 * number the last response reported.
	 */
	public String pageCount = "1";
	public int pageNow = 0;

	private TextView loadMoreTextView;
	private ProgressBar loadMoreProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comp_filter_list);
		ExitApplication.getInstance().addActivity(activity);
		handler.showProgressDialog("正在搜索中...", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				initView();
				String result = getDataString();
				initData(result);
				// The adapter is created only here, after the first page is parsed, so data is
				// non-null by the time setView hands it to SimpleAdapter.
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				handler.sendToastMessage(pageNow + "/" + pageCount + "页");
				handler.closeProgressDialog();
			}
		}).start();
	}

	private void setView() {
		adapter = new SimpleAdapter(activity, data, R.layout.main_comp_list_item,
				new String[] { "company_name", "company_main_product", "company_division", "company_distance" }, new int[] { R.id.main_item_comp_title,
						R.id.main_comp_main_product, R.id.main_comp_detail_addr, R.id.main_comp_distance });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> item = data.get(position - 1);// 列表首项为下拉刷新头部,故位置减一
				Intent intent = new Intent(activity, CompanyDetailActivity.class);
				intent.putExtra("companyName", item.get("company_name"));
				intent.putExtra("company_id", item.get("company_id"));
				startActivityForResult(intent, 0);
			}
		});

		listView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
	}

	private void initView() {
		listView = (CustomPullToRefreshListView) findViewById(R.id.comp_filter_list);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	private String getDataString() {
		Bundle bundle = getIntent().getExtras();
		String result = null;
		// Both extras must be present; otherwise no request is made and null is returned, which
		// leaves initData with nothing to add.
		if (bundle != null && bundle.get(Constants.KEY_WORD) != null && bundle.get(Constants.SEARCH_WHO) != null) {
			String keyWord = bundle.getString(Constants.KEY_WORD);
			int who = bundle.getInt(Constants.SEARCH_WHO);
			String prePath = "search_by_company_name_keyword";
			// A SEARCH_WHO of 2 searches by main product; every other value searches by company
			// name.
			if (who == 2) {
				prePath = "search_by_mainproduct_name_keyword";
			}

			try {
				result = ConnectUtil.getDataFromServerByPost(prePath, new String[] { "keyWord", "pageNow" }, new String[] { keyWord, String.valueOf(pageNow) });
				// Only a non-blank body without an HTML doctype is kept; anything else, such as an
				// HTML error page, becomes null.
				if (result != null && !"".equals(result.trim()) && result.trim().indexOf("<!DOCTYPE") < 0) {

				} else {
					result = null;
				}
			} catch (Exception e) {
				Log.e(tag, msg + "getDataString", e);
			}
		}
		return result;
	}

	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			// Rows are appended one at a time, so if element 3 of 10 lacks a key, elements 0 to 2
			// stay in the list and the rest are skipped. A null or non-array result throws before
			// any row is added, and both cases are only logged.
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject jo = ja.getJSONObject(i);
				map.put("company_id", jo.getString("id"));
				map.put("company_name", StringUtil.getOneLineText(jo.getString("companyName"), 14));
				map.put("company_main_product", StringUtil.getOneLineText(jo.getString("mainProduct"), 18));
				map.put("company_division", jo.getString("division"));
				// 以下三个信息必须要用到地图上,可以先不管不显示。
				map.put("company_longitude", jo.getString("longtitude"));
				map.put("company_latitude", jo.getString("latitude"));
				map.put("company_detailaddress", jo.getString("detailAddress"));
				// Every element carries the paging values and each one overwrites the last, so the
				// final element's pageCount and pageNow are the ones that remain.
				pageCount = jo.getString("pageCount");
				pageNow = Integer.parseInt(jo.getString("pageNow"));
				// Distance is fixed text meaning unknown. The coordinates above are stored in the
				// row but are not bound to any view by the adapter.
				map.put("company_distance", "未知");
				data.add(map);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "initData", e);
		}
	}

	public void loadMore(final View view) {
		LinearLayout loadMoreLinearLayout = (LinearLayout) view;
		loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
		loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
		loadMoreTextView.setText("加载中...");
		loadMoreProgressBar.setVisibility(ProgressBar.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// With pageNow 3 and pageCount "3", this shows the last-page toast and fetches
					// nothing. A pageCount that is not a number throws and ends in the failure
					// toast.
					if (pageNow >= Integer.parseInt(pageCount)) {
						handler.sendToastMessage("这是最后一页");
					} else {
						String resultString = getDataString();
						initData(resultString);
						adapter.notifyDataSetChanged();
						handler.sendToastMessage(pageNow + "/" + pageCount + "页");
					}
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					Log.e(tag, msg + "loadMore", e);
				}
				loadMoreTextView.setText("更多");
				loadMoreProgressBar.setVisibility(ProgressBar.GONE);
			}
		}, 2000);
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				if (data != null) {
					data.clear();
				}
				pageNow = 0;
				String resultString = getDataString();
				initData(resultString);
				// Posted through the handler, so the refresh header is reset only after the reload
				// above has run.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				});
				handler.sendToastMessage(pageNow + "/" + pageCount + "页");
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				Log.e(tag, msg + "GetDataTask", e);
			}
			super.onPostExecute(result);
		}
	}

	private class CustomHandler extends BaseHandler {

		public CustomHandler(Activity activity) {
			super(activity);
		}

		public static final int SET_VIEW = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_VIEW:
				setView();
				break;
			}
			super.handleMessage(msg);
		}
	}

}
