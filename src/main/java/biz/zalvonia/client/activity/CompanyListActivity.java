/*
 * Shows a paged list of companies fetched from the server, either from a keyword search or from
 * filter fields passed in the intent. Worker threads post a request through ConnectUtil, parse the
 * JSON array reply into row maps and append them to the shared data list. CustomHandler builds the
 * list view after the first load and refreshes the adapter after later appends. A separate thread
 * stores the current location in currGeo, which fillData uses for each row's distance.
 * Pull-to-refresh clears the rows and refetches page 1, and loadMore fetches the next page until
 * pageCount is reached.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.Constants;
import biz.zalvonia.client.util.MyGeoPointBean;
import biz.zalvonia.client.util.MyGeoPointUtils;
import biz.zalvonia.client.util.StringUtil;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业列表
 */
public class CompanyListActivity extends Activity {
	private static final String TAG = "CompanyListActivity";
	private Activity activity = this;
	private Context context = this;
	private CustomHandler handler = new CustomHandler(activity);
	/**
	 * Total page count as text, overwritten from each parsed row; it stays at its last value when
	 * a reply has no rows, and the paging code reads it with Integer.parseInt.
	 */
	public String pageCount = "1";
	/**
	 * Last page requested: loadMore increments it before fetching, and refresh resets it to 1.
	 */
	public int pageNow = 1;
	private CustomPullToRefreshListView listView;
	/**
	 * Backing list of the SimpleAdapter; fillData appends rows to it from worker threads as well
	 * as from the UI thread.
	 */
	public List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private TelephonyManager tm;
	private MyGeoPointUtils geoUtil;
	private MyGeoPointBean currGeo;
	private String companyname;
	private String mainProductName;
	private String provinceIdStr;
	private String cityIdStr;
	private String areaIdStr;
	private LinearLayout loadingLayout;
	private TextView loadMoreTextView;
	private ProgressBar loadMoreProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comp_filter_list);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		/* 显示进度条 */
		handler.showProgressDialog("正在获取数据...", true);
		geoUtil = new MyGeoPointUtils(this);
		new Thread(new GetCurrGEOThread()).start();
		Intent intent = getIntent();
		// FROM selects the mode; a value matching neither case starts no fetch.
		int from = intent.getExtras().getInt(Constants.FROM);			// 区分是从哪个控件跳转来的
		switch (from) {
			case Constants.FROM_COMMENT_SEEARCH:{ /* 如果是主界面搜索过来的 */
				final String keyWord = intent.getExtras().getString(Constants.KEY_WORD);		/* 关键字 */
				final int who = intent.getExtras().getInt(Constants.SEARCH_WHO);				/* 搜索的对象 */
				companyname = keyWord;
				// The pageNo extra is optional; without it the search starts at page 1.
				if (intent.getExtras().get("pageNo") == null) {
					pageNow = 1;
				} else {
					pageNow = intent.getExtras().getInt("pageNo");
				}
				Log.i(TAG, "keyWord:" + keyWord);
				Log.i(TAG, "who:" + who);
				// The search runs off the UI thread; on success FILL_DATA_AND_INIT_LAYOUT builds
				// the list and closes the dialog, and any exception sends -1, which shows a toast
				// and closes it.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							String pageNo = String.valueOf(pageNow);
							search(new String[]{"keyWord", "pageNo"}, new String[]{keyWord, pageNo}, who);
							handler.sendEmptyMessage(CustomHandler.FILL_DATA_AND_INIT_LAYOUT);
						} catch (Exception e) {
							handler.sendEmptyMessage(-1);
							e.printStackTrace();
						}
					}

				}).start();
				break;	
			}
			case Constants.FROM_HIGH_SEEARCH:{ /* 过滤使用 */
				companyname = intent.getExtras().getString("companyName");
				mainProductName = intent.getExtras().getString("mainProductName");
				provinceIdStr = intent.getExtras().getString("provinceIdStr");
				cityIdStr = intent.getExtras().getString("cityIdStr");
				areaIdStr = intent.getExtras().getString("areaIdStr");
                // Filter mode always starts at page 1, the only page for which GetDataThread asks
                // the handler to build the layout.
                getDataByPageNo("1");
				break;
			}
		}
		ExitApplication.getInstance().addActivity(activity);
	}
	
	/* 根据pageNo获取数据 */
	private void getDataByPageNo(String pageNo) {
		new Thread(new GetDataThread(pageNo)).start();
	}
	
	/**
	 * who picks the endpoint: 1 searches by company name, 2 by main-product keyword; any other
	 * value leaves prePath empty and still posts to it.
	 */
	private void search(String[] params, String[] paramValues, int who) throws Exception {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		String prePath = "";
		switch (who) {
			case 1:{
				prePath = "search_by_company_name";
				break;
			}
			case 2:{
				prePath = "search_by_mainproduct_name_keyword";
				break;
			}
		}
		fillData(prePath, params, paramValues);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	/* 从服务器上取数据 */
	protected void getData(String prePath, String[] params, String[] paramValues) throws Exception {
		fillData(prePath, params, paramValues);
	}
	
	/* 填充数据 */
	private void fillData(String prePath, String[] params, String[] paramValues) throws Exception, JSONException {
		// Any failure in the request or JSON parsing propagates to the caller, which decides how
		// to report it; each array element becomes one row map.
		String result = ConnectUtil.getDataFromServerByPost(prePath, params, paramValues);
		JSONArray ja = new JSONArray(result);
		for (int i = 0; i < ja.length(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			JSONObject jo = ja.getJSONObject(i);
			map.put("company_id", jo.getString("id"));
			map.put("company_name", StringUtil.getOneLineText(jo.getString("companyName"), 14));
			map.put("company_main_product", StringUtil.getOneLineText(jo.getString("mainProduct"), 18));
			map.put("company_division", jo.getString("division"));
			map.put("company_longitude", jo.getString("longtitude"));
			map.put("company_latitude", jo.getString("latitude"));
			map.put("company_detailaddress", jo.getString("detailAddress"));
			// Read from every element, so the last row's value wins.
			pageCount = jo.getString("pageCount");
			/* 如果经纬度不为空 */
			if (StringUtil.hasText(jo.getString("latitude")) && StringUtil.hasText(jo.getString("longtitude"))) {
				// Coordinates are scaled by 1E6 before the distance call, e.g. latitude 31.5
				// becomes 31500000.0.
				String distanceStr = geoUtil.parseDistanceBetweenCurrAndPoint(jo.getDouble("latitude") * 1E6, jo.getDouble("longtitude") * 1E6, currGeo);
				map.put("company_distance", distanceStr);
			} else {
				map.put("company_distance", "未知");
			}
			data.add(map);
			// adapter is null until initLayout runs, so the first load sends no notification;
			// later loads post one NOTIFY_DATA_CHANGED per appended row.
			if (adapter != null) {
				handler.sendEmptyMessage(CustomHandler.NOTIFY_DATA_CHANGED);//notifyDataSetChanged
			}
		}
	}
	
	/* 初始化layout */
	public void initLayout() {
		// Reached through the handler, so views are built on the handler's thread; the adapter
		// wraps the same data list, so later appends show after a notify.
		listView = (CustomPullToRefreshListView) findViewById(R.id.comp_filter_list);
		adapter = new SimpleAdapter(context, data, R.layout.main_comp_list_item, 
				new String[]{"company_name", "company_main_product", "company_division", "company_distance"}, 
				new int[]{R.id.main_item_comp_title, R.id.main_comp_main_product, R.id.main_comp_detail_addr, R.id.main_comp_distance});
		
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClick());
        /* 下拉刷新 */
		listView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener() {		
			
			@Override
			public void onRefresh() {
				// GetDataTask waits two seconds, then refetches in onPostExecute.
				new GetDataTask().execute();
			}
		});
	}
	
	/* 响应Item的点击事件 */
    private final class ItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
            // The list's first row is the pull-to-refresh header, so position is one past the data
            // index.
            Map<String, String> item = data.get(position - 1);
			// The name passed on is the shortened text stored for the row, not the server's full
			// value.
			Intent intent = new Intent(CompanyListActivity.this, CompanyDetailActivity.class);
			intent.putExtra("companyName", item.get("company_name"));
			intent.putExtra("company_id", item.get("company_id"));
			startActivityForResult(intent, 0);
		}
    	
    }
    
    /** 
     * 监听ListView滚动事件
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
    	/**
    	 * Last page requested through scrolling, incremented before each fetch.
    	 */
    	private int pageNo = 1;
    	private int totalItemCount = 0;
    	private int firstVisibleItem = 0;
    	private int visibleItemCount = 0;
    	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
					// The last row is on screen when first + visible equals total, e.g. 0 + 10 ==
					// 10.
					if (this.firstVisibleItem + this.visibleItemCount == this.totalItemCount) {
						this.pageNo++;
						// Past the last page nothing is fetched, but pageNo has already been
						// incremented.
						if (Integer.parseInt(pageCount) >= pageNo) {
							getDataByPageNo(String.valueOf(pageNo));
						} else {
							return;
						}
					}
					break;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Cached here for onScrollStateChanged, which receives no positions of its own.
			this.totalItemCount = totalItemCount;
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
		}
    	
    }
    
    /**
     * 异步任务
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// The delay only keeps the refresh header shown; doInBackground returns null and
				// the fetch happens in onPostExecute.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
    		return null;
    	}
    	
		@Override
		protected void onPostExecute(String[] result) {
    		// Call onRefreshComplete when the list has been refreshed.
			try {
				if (data != null) {
					// Refresh discards all loaded rows and refetches page 1: the filter's query in
					// filter mode (from=2), otherwise the intent's keyword and target.
					data.clear();
                }
                    /* 链接服务器获取数据 */
				String keyWord = getIntent().getExtras().getString(Constants.KEY_WORD);		/* 关键字 */
				int who = getIntent().getExtras().getInt(Constants.SEARCH_WHO);				/* 搜索的对象 */
				pageNow = 1;
				String pageNo = String.valueOf(pageNow);
				if (getIntent().getExtras().getInt(Constants.FROM) == Constants.FROM_HIGH_SEEARCH) {
					// run() is called directly rather than on a new thread, so the rows are in
					// place before onRefreshComplete below.
					new GetDataThread(pageNo).run();
				} else {
					search(new String[]{"keyWord", "pageNo"}, new String[]{keyWord, pageNo}, who);
				}
				// Called on both the success and failure paths so the refresh header always
				// resets.
				listView.onRefreshComplete();
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				listView.onRefreshComplete();
				Log.e(TAG, "---------------GetDataTask", e);
			}
			super.onPostExecute(result);
		}
    }
    
    /* 加载更多 */
    public void loadMore(View view) {
    	// view is the clicked footer, expected to contain loadMoreTextView and
    	// loadMoreProgressBar; they are kept in fields for the delayed runnable.
    	LinearLayout loadMoreLinearLayout = (LinearLayout) view;
    	loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
    	loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
    	loadMoreTextView.setText("加载中...");
    	loadMoreProgressBar.setVisibility(View.VISIBLE);
    	// The fetch starts after a 2000 ms delay while the footer shows its loading state.
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Incremented before the check, so each tap past the end moves it further,
					// e.g. with pageCount "3", pageNow goes from 3 to 4 and the toast shows.
					pageNow++;
					/* 当前页数大于总页数 */
					if (pageNow > Integer.parseInt(pageCount)) {
						handler.sendToastMessage("这是最后一页");
					} else {
						/* 链接服务器获取数据 */
						String keyWord = getIntent().getExtras().getString(Constants.KEY_WORD);		/* 关键字 */
						int who = getIntent().getExtras().getInt(Constants.SEARCH_WHO);				/* 搜索的对象 */
						// Filter mode (from=2) runs the filter query, a keyword search its own
						// query; both run inline (rows change on this thread) and block until done.
						if (getIntent().getExtras().getInt(Constants.FROM) == Constants.FROM_HIGH_SEEARCH) {
							// run() is called directly, so the rows are appended before the
							// adapter is notified below.
							new GetDataThread(String.valueOf(pageNow)).run();
						} else {
							String pageNo = String.valueOf(pageNow);
							search(new String[]{"keyWord", "pageNo"}, new String[]{keyWord, pageNo}, who);
						}
						adapter.notifyDataSetChanged();	// 通知适配器数据已经改变
					}
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
		            Log.e(TAG, "---------------loadMore", e);
				}
	            // The footer resets on success, on the last page and on failure alike.
	            loadMoreTextView.setText("更多");
	            loadMoreProgressBar.setVisibility(View.GONE);
			}
		}, 2000);
    }
    
    /* 自定义Layout，用于点击加载更多 */
    public View getLoadingLayout() {
    	// A spinner and a "loading" label are centered in a horizontal row, wrapped in
    	// loadingLayout, which is stored and returned.
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	ProgressBar progressBar = new ProgressBar(this);
    	progressBar.setPadding(0, 0, 15, 0);
    	layout.addView(progressBar);
    	TextView textView = new TextView(this);
    	textView.setText("加载中...");
    	textView.setGravity(Gravity.CENTER_VERTICAL);
    	layout.addView(textView);
    	layout.setGravity(Gravity.CENTER);
    	
    	loadingLayout = new LinearLayout(this);
    	loadingLayout.addView(layout);
    	loadingLayout.setGravity(Gravity.CENTER);
    	return loadingLayout;
	};
	

	private class CustomHandler extends BaseHandler {
		public static final int SHOW_PAGE_COUNT = 0;
		public static final int FILL_DATA_AND_INIT_LAYOUT = 1;
		public static final int INIT_LAYOUT = 2;
		public static final int GET_DATA_BY_PAGENO = 3;						/* 根据pageNo加载数据 */
		public static final int NOTIFY_DATA_CHANGED = 4;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// -1 is sent by any worker that fails, including the location thread.
				case -1:{
					Toast.makeText(context, "连接服务器失败...", Toast.LENGTH_SHORT).show();	
					handler.closeProgressDialog();
					break;
				}
				case SHOW_PAGE_COUNT:{
					// Shows the page just loaded against the total, e.g. "2/5页".
					String pageNo = msg.getData().getString("pageNo");
					Toast.makeText(context, pageNo + "/" + pageCount + "页", Toast.LENGTH_SHORT).show();
					break;
				}
				case INIT_LAYOUT:{	
					break;
				}
				case NOTIFY_DATA_CHANGED:{
					adapter.notifyDataSetChanged();
					break;
				}
				case FILL_DATA_AND_INIT_LAYOUT:{
					initLayout();
					handler.closeProgressDialog();
					break;
				} 
				// No action; it falls through to the superclass call below.
				case GET_DATA_BY_PAGENO:{
				} 
			}
			// Every message, handled here or not, then goes to BaseHandler.handleMessage.
			super.handleMessage(msg);
		}
	}
	
	private class GetCurrGEOThread implements Runnable {

		@Override
		public void run() {
			try {
				// fillData reads currGeo when it computes each row's distance.
				currGeo = geoUtil.getCurrGeo(tm);
			} catch (Exception e) {
				handler.sendEmptyMessage(-1);
				e.printStackTrace();
			}
		}
		
	}
	
	/** 
	 * 获取数据线程
	 */
	private class GetDataThread implements Runnable {
		private String pageNo = "1";
		
		public GetDataThread(String pageNo) {
			this.pageNo = pageNo;
		}
		
		@Override
		public void run() {
			// params and paramValues are parallel: index i names the value at index i.
			String[] params = new String[]{"pageNo", "condition.name", "mainProduct", "condition.divisionPrId", "condition.divisionCId", "condition.divisionAId"};
			String[] paramValues = new String[]{pageNo, companyname, mainProductName, provinceIdStr, cityIdStr, areaIdStr};
			
			/* 值为空的参数名替换为nothing */
				for (int i = 0; i < params.length; i++) {
					// A missing value keeps its slot, but its name becomes "nothing", e.g. with no
					// province set, "condition.divisionPrId" becomes "nothing".
					if (!StringUtil.hasText(paramValues[i])) {
						params[i] = "nothing";
					}
				}
				/* 获得所有数据 */
				try {
					// Appends the rows for this page to data and updates pageCount.
					getData("company_list", params, paramValues);
					Log.i(TAG, pageNo + "/" + pageCount + "页");
					/* 显示pageNo */
					Message msg = new Message();
					msg.what = CustomHandler.SHOW_PAGE_COUNT;
					msg.getData().putString("pageNo", pageNo);
					handler.sendMessage(msg);
					/* 获取第一页的数据的时候才执行 */
					if ("1".equals(pageNo)) {
						/* 填充数据 */
						handler.sendEmptyMessage(CustomHandler.FILL_DATA_AND_INIT_LAYOUT);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause are paired so the MobclickAgent analytics library sees each visible
		// period of the screen.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
