/*
 * Shows a news list for channels picked from a horizontal strip of radio buttons, with
 * pull-to-refresh, paged loading and a screen for reordering the channels. The channels come from
 * the local store through NewsService; when that is empty they come from the server and are saved.
 * A last entry named "自定义导航栏", which has no link, is appended and opens the reordering screen.
 * Background threads fetch and parse JSON in initNewsCategory and initData, then send
 * CustomHandler messages so initGroupView and initListView build the widgets. The shared data list
 * backs the adapter, while pageNow, pageCount and newsNavigatorCategory record which channel and
 * page are shown.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.domain.NewsNavigatorBean;
import biz.zalvonia.client.service.NewsService;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConnectUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻资讯列表界面
 */
public class NewsListActivity extends Activity {
	private static String tag = NewsListActivity.class.getSimpleName();
	/**
	 * Prefix put before the method name in every Log.e call of this class.
	 */
	private static String msg = "-------------";
	//自定义的handler消息
	private class CustomHandler extends BaseHandler {
		public static final int INIT_GROUP_VIEW = 0;
		public static final int INIT_LIST_VIEW = 1;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case INIT_GROUP_VIEW:
					initGroupView();
					break;
				case INIT_LIST_VIEW:
					initListView();
					break;
			}
		}
	}

	/**
	 * Alias of this, so anonymous classes can pass the activity as a Context without qualifying
	 * it.
	 */
	private Activity activity = this;
	private CustomHandler handler = new CustomHandler(activity);
	/**
	 * Backing list handed to the adapter; it is changed in place and never replaced, so the
	 * adapter sees every change after notifyDataSetChanged.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String,String>>();
	private ProgressBar loadMoreProgressBar;
	private TextView loadMoreTextView;
	private RadioGroup group;
	private HorizontalScrollView  horizontalScrollView ; 
	private SimpleAdapter adapter;
	private NewsService newsService = new NewsService(activity);
	private List<NewsNavigatorBean> newsNavigatorList;
	private CustomPullToRefreshListView newsListView;
	/**
	 * Channel names in strip order, sent to NewsDragActivity and replaced by the reordered array
	 * it returns.
	 */
	private String[] items;
	private static final int REQUEST_CODE = 1;//点击新闻分类添加按钮的请求编号
	//当前访问的页码
	private String pageNow = "0";
	private String pageCount = "0";
	private String newsNavigatorCategory;//当前新闻频道的id值
	private String newsNavigatorCategoryName;//当前新闻频道的Name值
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_list);
		
		// The dialog is closed either by the worker thread or by the timeout task, whichever runs.
		handler.showProgressDialog("正在获取数据...", true);
		
		new Thread(new Runnable() {
			public void run() {
				//第一步，从本地数据库中获取频道信息，如果获取不到，就从接口中请求
				initNewsCategory();
				//第二步，初始化文章列表
				if (newsNavigatorList != null && newsNavigatorList.size() > 0) {
					String newsCategoryId = newsNavigatorList.get(0).getLink();
					newsNavigatorCategory = newsCategoryId;
					newsNavigatorCategoryName = newsNavigatorList.get(0).getName();
					
					// The timer starts before the fetch, so if data is still empty after
					// CommonUtil.TIME_OUT_NUMBER ms the dialog is closed and a timeout toast is
					// shown.
					timeOut();
					
					initData(newsCategoryId);
					
					// Widgets are looked up before the messages are sent, because both message
					// handlers dereference group, horizontalScrollView and newsListView.
					initView();
					
					// Messages are queued in this order, so the strip is built before the adapter
					// is attached.
					handler.sendEmptyMessage(CustomHandler.INIT_GROUP_VIEW);
					handler.sendEmptyMessage(CustomHandler.INIT_LIST_VIEW);
					
					handler.closeProgressDialog();
				} else {
					handler.closeProgressDialog();
					handler.sendToastMessage("获取信息失败");
				}
			}
		}).start();
		
		ExitApplication.getInstance().addActivity(activity);   
	}

	/**
	 * 10秒后如果没有数据加载出来，就关闭等待框，并提示超时
	 */
	private void timeOut() {
		// A new Timer is made on each call, and its task runs once. The task only checks whether
		// data is empty, so after a successful load it does nothing.
		Timer timer = new Timer();
		long delay = CommonUtil.TIME_OUT_NUMBER;
		TimerTask tt = new TimerTask() {
			public void run() {
				if (data == null || data.size() <= 0) {
					handler.closeProgressDialog();
					handler.sendToastMessage("连接超时...");
				}
			}
		};
		timer.schedule(tt, delay);
	}

	/**
	 * 初始化资讯分类，先到本地数据库查询，查询不到再从接口中取，并插入到本地数据库中
	 */
	private void initNewsCategory() {
		try {
			//从本地数据库中获取新闻分类信息
			newsNavigatorList = newsService.findAllNewsNavigatorBean();
			
			if (newsNavigatorList != null && newsNavigatorList.size() > 0) {
				// This trailing entry has no link; initGroupView treats the last index as the
				// button that opens the reordering screen.
				NewsNavigatorBean newNavigator = new NewsNavigatorBean();
				newNavigator.setName("自定义导航栏");
				newsNavigatorList.add(newNavigator);
				
				return;
			} else {
				//本地数据库中无法查询到数据，则根据指定参数从接口中获取所有文章分类信息
				newsNavigatorList = new ArrayList<NewsNavigatorBean>();
				
				// ConnectUtil takes parallel arrays of parameter names and values; here a single
				// categoryId is sent.
				String rtnSt = ConnectUtil.getDataFromServerByPost("Find_News_Category_Of_Id", 
						new String[] {"categoryId"}, new String[] {CommonUtil.NEWS_CATEGORY_ID});
				
				// An empty reply leaves newsNavigatorList as an empty list, so callers take their
				// failure branch.
				if (rtnSt == null || "".equals(rtnSt)) {
					return;
				}
				
				JSONArray jsonArray = new JSONArray(rtnSt);
				
				if (jsonArray == null || jsonArray.length() <= 0) {
					return;
				}
				
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					NewsNavigatorBean newNavigator = new NewsNavigatorBean();
					newNavigator.setName(jsonObject.getString("name"));
					newNavigator.setLink(jsonObject.getString("id"));
					// Order follows the reply's array position; for example, the third object gets
					// order 2.
					newNavigator.setNavigatorOrder(i);
							
					//将获取到的分类信息保存到本地数据库中
					newsService.save(newNavigator);
							
					newsNavigatorList.add(newNavigator);
				}
				newsNavigatorList = newsService.findAllNewsNavigatorBean();//重新读取，带上本地数据库中的id
						
				if (newsNavigatorList != null && newsNavigatorList.size() > 0) {
					NewsNavigatorBean newNavigator = new NewsNavigatorBean();
					newNavigator.setName("自定义导航栏");
					newsNavigatorList.add(newNavigator);
				}
			}
		} catch (Exception e) {
			//输入异常日志
			Log.e(tag, msg + "initNewsCategory" , e);
		}
	}
	
	/**
	 * 根据新闻频道id值获取文章信息集合
	 * @param categoryId
	 */
	private void initData(final String categoryId) {
		// The rows and the paging state are handed to the main thread, which keeps them only while
		// this channel is still the one shown; a first page takes the place of the rows shown.
		final boolean firstPage = "0".equals(pageNow);
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// page[0] and page[1] receive pageNow and pageCount from the reply. page[0] stays null
		// when no object was read, which the posted runnable uses to ignore the result.
		final String[] page = new String[2];
		try {
			String rtnSt = ConnectUtil.getDataFromServerByPost("Find_News_Of_Category_Id", 
					new String[] {"categoryId", "pageNow"}, new String[] {categoryId, pageNow});
			
			// Returning here skips handler.post, so data and the paging fields stay unchanged.
			if (rtnSt == null || "".equals(rtnSt)) {
				return;
			}
			
			JSONArray jsonArray = new JSONArray(rtnSt);
			
			if (jsonArray == null || jsonArray.length() <= 0) {
				return;
			}
			
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonObject.getString("id"));
				map.put("title", jsonObject.getString("title"));
				map.put("link", jsonObject.getString("link"));
				map.put("author", jsonObject.getString("author"));
				map.put("source", jsonObject.getString("source"));
				map.put("pubdate", jsonObject.getString("pubdate"));
				map.put("pubdateDate", jsonObject.getString("pubdateDate"));
				map.put("description", jsonObject.getString("about"));
				map.put("images", jsonObject.getString("images"));
				// A pubdateDate that parses as month-day hour:minute gives "success", which
				// setViewImage shows as no_unread_icon. Anything that fails to parse gives "fail",
				// which shows unread_icon.
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				try {
					//尝试看是否可以根据比较文章时间
					sdf.parse(jsonObject.getString("pubdateDate"));
					//如果可以根据比较文章时间，则设置为已读
					map.put("isNowData", "success");
				} catch (ParseException pe) {
					//如果不可以根据比较文章时间，则设置为未读
					map.put("isNowData", "fail");
				}
				
				// Every object overwrites these values, so the paging values of the last object
				// win.
				page[0] = jsonObject.getString("pageNow");
				page[1] = jsonObject.getString("pageCount");
				
				rows.add(map);
			}
		} catch (Exception e) {
			//输入异常日志
			Log.e(tag, msg + "initData" , e);
		}
		handler.post(new Runnable() {
			public void run() {
				// newsNavigatorCategory is read when the runnable runs, so rows fetched for a
				// channel the user has since left are dropped.
				if (page[0] != null && categoryId.equals(newsNavigatorCategory)) {
					if (firstPage) {
						data.clear();
					}
					data.addAll(rows);
					pageNow = page[0];
					pageCount = page[1];
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * 初始化导航栏
	 */
	private void initGroupView() {
		// The strip is rebuilt from scratch, so the scroll position is reset to its start to match
		// the first button, which is checked below.
		horizontalScrollView.smoothScrollTo(0, 0);
		items = new String[newsNavigatorList.size()];
		group.removeAllViews();
		
		if (newsNavigatorList != null) {
			for (int i = 0; i < newsNavigatorList.size(); ++i) {
				NewsNavigatorBean newsNavigator = newsNavigatorList.get(i);
				RadioButton radionButton = new RadioButton(activity);
				radionButton.setText(newsNavigator.getName());
				Bitmap bitmap = null;
				radionButton.setButtonDrawable(new BitmapDrawable(bitmap));
				radionButton.setPadding(0, 0, 0, 0);
				radionButton.setTextSize(16);
				radionButton.setTextColor(Color.BLACK);
				radionButton.setBackgroundResource(R.drawable.liaison_button_gz);
				
				items[i] = newsNavigator.getName();
				// Captured per button, so each listener loads its own channel and records its own
				// name.
				final String categoryId = newsNavigator.getLink();
				final String categoryName = newsNavigator.getName();
				final int indexAt = i;
				radionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The last index is the custom entry appended by initNewsCategory. It
						// opens NewsDragActivity with the current names instead of loading news.
						if (indexAt != newsNavigatorList.size() - 1) {
							// Clearing data and setting pageNow to "0" makes initData treat the
							// fetch as a first page. It also makes the timeout task see an empty
							// list until rows arrive.
							data.clear();
							pageNow = "0";
							handler.showProgressDialog("正在获取信息...", true);
							
							new Thread(new Runnable() {
								public void run() {
									timeOut();
									
									initData(categoryId);
									
									initView();
									
									handler.sendEmptyMessage(CustomHandler.INIT_LIST_VIEW);
									
									handler.closeProgressDialog();
								}
							}).start();
							
							group.check(arg0.getId());
							// These fields are set on the main thread right after the thread
							// starts; initData's posted runnable compares its channel against
							// them.
							newsNavigatorCategory = categoryId;
							newsNavigatorCategoryName = categoryName;
						} else {
							Intent intent = new Intent();
							intent.setClass(activity, NewsDragActivity.class);
							intent.putExtra("items", items);
							startActivityForResult(intent, REQUEST_CODE);
						}
					}
				});
				group.addView(radionButton, i);
				
			}
			// Checks the first button, matching the first channel that onCreate and the reorder
			// reload fetch.
			View v = group.getChildAt(0);
			group.check(v.getId());
		}
	}
	
	/**
	 * 点击新闻分类添加按钮的返回值
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_CODE: {
				if(resultCode == RESULT_OK) {
					// Names are matched to beans by equality, and each matched bean gets its
					// position as its order. For example, a returned ["B","A"] gives B order 0 and
					// A order 1. Names with no bean are skipped, and only the first bean with a
					// given name is updated.
					items = data.getStringArrayExtra("items");
					if (items != null && newsNavigatorList != null) {
						for (int i = 0; i < items.length; ++i) {
							for (int j = 0; j < newsNavigatorList.size(); ++j) {
								NewsNavigatorBean navi = newsNavigatorList.get(j);
								if (navi.getName().equals(items[i])) {
									newsNavigatorList.get(j).setNavigatorOrder(i);
									break;
								}
							}
						}
						
						//删除最后一个，原来为自定义导航栏
						newsNavigatorList.remove(newsNavigatorList.size() - 1);
						
						newsService.updateOfNavigatorOrderByIdByList(newsNavigatorList);
						
						//重新请求一次数据源
						new Thread(new Runnable() {
							public void run() {
								//第一步，从本地数据库中获取频道信息，如果获取不到，就从接口中请求
								initNewsCategory();
								
								//第二重新请求文章列表
								if (newsNavigatorList != null && newsNavigatorList.size() > 0) {
									// Qualified because the parameter named data shadows the field
									// inside this method.
									NewsListActivity.this.data.clear();
									pageNow = "0";
									String categoryId = newsNavigatorList.get(0).getLink();
									newsNavigatorCategory = categoryId;
									newsNavigatorCategoryName = newsNavigatorList.get(0).getName();
									timeOut();
									initData(categoryId);
									initView();
									handler.sendEmptyMessage(CustomHandler.INIT_GROUP_VIEW);
									handler.sendEmptyMessage(CustomHandler.INIT_LIST_VIEW);
									
									// onRefreshComplete touches the list view, so it is posted to
									// the handler instead of being called from this thread.
									handler.post(new Runnable() { public void run() { newsListView.onRefreshComplete(); } });
									handler.closeProgressDialog();
								} else {
									handler.sendToastMessage("获取信息失败");
								}
							}
						}).start();
					}
				} 
				break;
			}
		}
	}
	
	/**
	 * 初始化视图对象
	 */
	private void initView() {
		// The same layout ids are looked up on every load, so repeated calls return the views of
		// the current content view.
		newsListView = (CustomPullToRefreshListView) findViewById(R.id.news_listView);
		group = (RadioGroup) this.findViewById(R.id.news_radioGroup);
		horizontalScrollView = (HorizontalScrollView) this.findViewById(R.id.horizontalScrollView1);  
	}
	
	/**
	 * 初始化适配器
	 */
	private void initListView() {
		//实现下拉刷新接口
		newsListView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		//适配器
		adapter = new CustomSimpleAdapter(activity, data, R.layout.news_list_item, 
				new String[] {"title", "pubdate", "description", "author", "pubdateDate", "isNowData"}, 
				new int[] {R.id.news_list_item_title, R.id.news_list_item_pubdate, 
						R.id.news_list_item_description, R.id.news_detail_author, R.id.new_howlong, R.id.news_list_item_now_date});
		newsListView.setAdapter(adapter);
		//点击事件
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are one ahead of data indices; for example, position 1 opens
				// data.get(0).
				Map<String, String> map = data.get(arg2 - 1);
				Intent intent = new Intent();
				intent.setClass(activity, NewsListDetailActivity.class);
				intent.putExtra("id", map.get("id"));
				intent.putExtra("title", map.get("title"));
				intent.putExtra("link", map.get("link"));
				intent.putExtra("author", map.get("author"));
				intent.putExtra("source", map.get("source"));
				intent.putExtra("pubdate", map.get("pubdate"));
				intent.putExtra("description", map.get("description"));
				intent.putExtra("images", map.get("images"));
				// Channel id and name come from the current fields, not from the row map, which
				// holds neither.
				intent.putExtra("categoryId", newsNavigatorCategory);
				intent.putExtra("categoryName", newsNavigatorCategoryName);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 自定义SimpleAdapter
	 */
	private class CustomSimpleAdapter extends SimpleAdapter {
		public CustomSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/**
		 * 重写setViewText方法，以HTML格式显示描述信息
		 */
		public void setViewText(TextView v, String text) {
			// The superclass sets plain text first; only the description view is then replaced
			// with HTML-rendered text.
			super.setViewText(v, text);
			
			if (v.getId() == R.id.news_list_item_description) {
				v.setText(Html.fromHtml(text));
			}
		}

		/**
		 * 重写setViewImage方法，以实现在listView上显示是否是最新的新闻信息
		 */
		public void setViewImage(ImageView v, String value) {
			super.setViewImage(v, value);
			// value is the row's isNowData string, so "success" and any other value except "fail"
			// show no_unread_icon.
			if ("fail".equals(value)) {
				v.setImageResource(R.drawable.unread_icon);
			} else {
				v.setImageResource(R.drawable.no_unread_icon);
			}
		}
	}
	
	/**
	 * 实现下拉刷新接口，并重新加载数据集合
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * 延迟2秒
		 */
		protected String[] doInBackground(Void... params) {
			try {
				// The two-second sleep runs off the main thread, and the null result is not used
				// by onPostExecute.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		/**
		 * 延迟结束后，根据类目重新加载数据
		 */
		protected void onPostExecute(String[] result) {
			// Runs on the main thread; it resets to a first-page fetch of the current channel, or
			// of the first channel when the current id is blank.
			data.clear();
			pageNow = "0";
			String categoryId = newsNavigatorList.get(0).getLink();
			if (newsNavigatorCategory != null && !"".equals(newsNavigatorCategory.trim())) {
				categoryId = newsNavigatorCategory;
			}
			timeOut();
			initData(categoryId);
			// initData delivers its rows through handler.post, so the refresh indicator stops
			// before those rows are added to data.
			newsListView.onRefreshComplete();
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 返回按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens CustomCommonExitActivity and returns true, so the activity's default
		// back handling does not run.
		boolean isOk = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(activity, CustomCommonExitActivity.class);
			startActivity(intent);
			isOk = true;
		} else {
			isOk = super.onKeyDown(keyCode, event);
		}
		return isOk;
	}
	
	/**
	 * 加载更多
	 * @param view
	 */
	public void loadMore(View view) {
		//第一步，显示加载网络
		LinearLayout loadMoreLinearLayout = (LinearLayout) view;
		loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
		loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
		loadMoreTextView.setText("加载中...");
		loadMoreProgressBar.setVisibility(View.VISIBLE);
		//延迟2秒加载更多
		handler.postDelayed(new Runnable() {
			public void run() {
				// Reaching the last page only shows a toast. Otherwise initData sends the stored
				// pageNow and takes the page values from the reply; because pageNow is not "0",
				// the rows are appended.
				if (pageNow.equals(pageCount)) {
					handler.sendToastMessage("这是最后一页");
				} else {
					String categoryId = newsNavigatorList.get(0).getLink();
					if (newsNavigatorCategory != null && !"".equals(newsNavigatorCategory.trim())) {
						categoryId = newsNavigatorCategory;
					}
					initData(categoryId);
					adapter.notifyDataSetChanged();
				}
				// The footer is reset after the two-second delay whether or not more rows were
				// requested.
				loadMoreTextView.setText("更多");
				loadMoreProgressBar.setVisibility(View.GONE);
			}
		}, 2000);
	}
}
