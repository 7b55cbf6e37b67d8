/*
 * Shows the comments on one post. The post id from the launching intent's "id" extra is posted to
 * the server with a page number. The JSON array reply becomes a list of maps in data, and a
 * SimpleAdapter binds those maps to the list rows. Loading goes through MyHandler so that data is
 * built before the view is set up, and scrolling to the bottom fetches and appends more rows while
 * pageCount exceeds pageNow. Both compose paths start the comment screen with request code 0, and
 * a RESULT_OK reply resets paging and reloads everything.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiaisonTwitterCommentActivity extends Activity {
	private Activity activity = this;
	// 各界联播Handler对象，初始化
	private MyHandler handler = new MyHandler();
	
	/**
	 * Row maps keyed id, userId, name, message, createDate and storey. initData replaces the list,
	 * appendData extends it in place, and the adapter and the long-press dialog read it by
	 * position.
	 */
	private List<Map<String, Object>> data;
	private SimpleAdapter adapter;
	private ListView commentListView;
	
	// 当前页
	private int pageNow = 0;
	// 总页数
	private int pageCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.liaison_twitter_comment);
		// 初始化数据
		handler.sendEmptyMessage(MyHandler.INIT_DATE);
		// 初始化控件
		handler.sendEmptyMessage(MyHandler.INIT_VIEW);
		ExitApplication.getInstance().addActivity(activity);
	}
	
	/**
	 * 处理消息
	 */
	private class MyHandler extends Handler {
		// 弹出Toast消息
		public static final int TOAST_MESSAGE = -1;
		// 初始化数据
		public static final int INIT_DATE = 0;
		// 初始化界面
		public static final int INIT_VIEW = 1;
		
		/**
		 * Runs on the thread that created the handler, which is the activity's thread here.
		 * INIT_DATE fetches and parses a page into a new list. INIT_VIEW must come after it,
		 * because initAdapter wraps whatever list data holds at that moment.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST_MESSAGE:
				String message = msg.getData().getString("message");
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				break;
			case INIT_DATE:
				String result = getDataString();
				initData(result);
				break;
			case INIT_VIEW:
				initView();
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * Wraps the text under the "message" key of a TOAST_MESSAGE, so handleMessage shows it on
		 * a later turn of the queue rather than immediately.
		 */
		public void sendMessage(String message) {
			Message msg = new Message();
			msg.what = TOAST_MESSAGE;
			msg.getData().putString("message", message);
			sendMessage(msg);
		}
	}
	
	/**
	 * 从服务器获取数据
	 */
	private String getDataString() {
		// Stays empty when the request throws, and initData and appendData both treat an empty
		// reply as nothing to add.
		String result = "";
		try {
			// pageNow is sent as it stands: it starts at 0, and afterwards it holds the value the
			// server echoed in the last parsed row.
			String parentId = getIntent().getExtras().getString("id");
			// 从服务器获取数据
			result = ConnectUtil.getDataFromServerByPost("weibo_find_comment_weibo",
					new String[]{"parentId", "pageNow"}, new String[]{parentId, String.valueOf(pageNow)});
		} catch (Exception e) {
			handler.sendMessage("获取数据失败");
			return result;
		}
		return result;
	}
	
	/**
	 * 初始化数据
	 * @param result
	 */
	private void initData(String result) {
		// A new list is created before any check, so an empty or failed reply still leaves data
		// non-null for the adapter, just with no rows.
		data = new ArrayList<Map<String, Object>>();
		if (result == null || "".equals(result)) {
			return;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(result);
			// An empty array toasts that there are no comments and leaves data empty.
			if (jsonArray == null || jsonArray.length() <= 0) {
				handler.sendMessage("暂无评论");
				return;
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObject.getString("id"));
				map.put("userId", jsonObject.getString("userId"));
				map.put("name", jsonObject.getString("name"));
				map.put("message", jsonObject.getString("message"));
				map.put("createDate", jsonObject.getString("createDate"));
				// 楼层预留
				map.put("storey", "");
				
				// Each row carries the paging fields and overwrites pageNow and pageCount, so the
				// last row's values win. For example, a last row with pageNow 1 and pageCount 3
				// lets the scroll listener load more.
				if (jsonObject.getString("pageNow") != null) {
					pageNow = Integer.parseInt(jsonObject.getString("pageNow"));
				}
				if (jsonObject.getString("pageCount") != null) {
					pageCount = Integer.parseInt(jsonObject.getString("pageCount"));
				}
				data.add(map);
			}
		} catch (Exception e) {
			// Any parse error, including a missing key that makes getString throw, toasts and
			// closes the screen.
			handler.sendMessage("初始化数据失败");
			activity.finish();
			return;
		}
	}
	
	/**
	 * 添加数据
	 * @param result
	 */
	private void appendData(String result) {
		// Unlike initData, this adds to the existing list, so notifyDataSetChanged shows old and
		// new rows together. It does nothing if no list exists yet.
		if (data == null || result == null || "".equals(result)) {
			return;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray == null || jsonArray.length() <= 0) {
				handler.sendMessage("暂无评论");
				return;
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObject.getString("id"));
				map.put("userId", jsonObject.getString("userId"));
				map.put("name", jsonObject.getString("name"));
				map.put("message", jsonObject.getString("message"));
				map.put("createDate", jsonObject.getString("createDate"));
				// 楼层预留
				map.put("storey", "");
				
				if (jsonObject.getString("pageNow") != null) {
					pageNow = Integer.parseInt(jsonObject.getString("pageNow"));
				}
				if (jsonObject.getString("pageCount") != null) {
					pageCount = Integer.parseInt(jsonObject.getString("pageCount"));
				}
				data.add(map);
			}
		} catch (Exception e) {
			handler.sendMessage("初始化数据失败");
			activity.finish();
			return;
		}
	}
	
	/**
	 * 初始化SimpleAdapter
	 */
	private void initAdapter() {
		// Keys and view ids pair by index: name, storey, createDate and message fill the four row
		// views in that order. storey is always an empty string here.
		adapter = new SimpleAdapter(activity, data, R.layout.liaison_twitter_comment_item,
				new String[] {"name", "storey", "createDate", "message"},
				new int[]{R.id.liaison_twitter_name, R.id.liaison_twitter_storey, R.id.liaison_twitter_createDate, R.id.liaison_twitter_message});
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		// 初始化SimpleAdapter
		initAdapter();
		
		// 初始化评论列表
		commentListView = (ListView) findViewById(R.id.liaison_twitter_comment_list);
		commentListView.setAdapter(adapter);
		// 初始化评论列表滚动修改监听事件
		commentListView.setOnScrollListener(new OnScrollListener() {
			// 记录列表的第一个可见条目
			private int firstVisibleItem = 0;
			// 记录可见条目数
			private int visibleItemCount = 0;
			// 记录总条目数
			private int totalItemCount = 0;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only records the latest positions; whether to load is decided in
				// onScrollStateChanged.
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading happens only when a touch scroll starts while the last row is visible
				// and the server-reported pageCount is above pageNow. For example, first 5 plus
				// visible 5 equals total 10. Idle and fling states do nothing. The fetch runs
				// inline, then rows are appended and the adapter refreshed.
				switch (scrollState) {
				// 当不滚动时 
				case OnScrollListener.SCROLL_STATE_IDLE:
					break;
				// 正在滚动时
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// 已经到达底部了
					if (firstVisibleItem + visibleItemCount == totalItemCount && pageCount > pageNow) {
						// 从服务器获取数据
						String result = getDataString();
						// 在原有数据基础上加入新数据
						appendData(result);
						// 适配器更新
						adapter.notifyDataSetChanged();
					}
					break;
				// 手势滚动时
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}
		});
		
		// 长按监听事件
		commentListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// position is copied to a final local so the dialog's listener can index data with
				// it later.
				final int count = position;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle("微博功能");
				// Item 0 opens the comment composer with the same extras and request code 0. Item
				// 1 opens the author's card.
				alertDialog.setItems(new String[]{"撰写评论", "查看个人资料"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						switch (which) {
						// 编写评论
						case 0:
							intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
							intent.putExtras(getIntent().getExtras());
							startActivityForResult(intent, 0);
							break;
							
						// 查看个人资料
						case 1:
							String userId = data.get(count).get("userId").toString();
							// A JSON null arrives from getString as the text "null", so that
							// value, in any letter case, is rejected along with blank ids.
							if (userId == null || "".equals(userId.trim()) || "null".equals(userId.trim().toLowerCase())) {
								handler.sendMessage("获取用户数据失败");
								return;
							}
							intent.setClass(activity, LiaisonCardDetailActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
							break;
						}
					}
				});
				alertDialog.show();
				return true;
			}
		});
		
		// 评论微博按钮
		ImageButton commentButton = (ImageButton) findViewById(R.id.liaison_twitter_comment);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
				intent.putExtras(getIntent().getExtras());
				// Same launch as the long-press composer entry, so onActivityResult handles both.
				startActivityForResult(intent, 0);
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
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// Paging restarts from 0 and both init messages are queued again, replacing data and
			// the adapter so the new comment appears.
			pageNow = 0;
			handler.sendEmptyMessage(MyHandler.INIT_DATE);
			handler.sendEmptyMessage(MyHandler.INIT_VIEW);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
