/*
 * Shows a paged list of posts fetched from the server as a JSON array, and lets the user open,
 * forward or comment on a post, page further or pull to refresh. onCreate fetches on a worker
 * thread with getDataString, parses through initData into the shared data list of string maps, and
 * then posts SET_VIEW so that setView builds MyAdapter over that same list. Each parse overwrites
 * pageNow and pageCount from the rows, and loadMore and the refresh task depend on those values.
 * Images are cached by URL in the application's bitmap map, while imageViewMap ties each URL to
 * the view that currently shows it, so asynchronous loads land on the right row. onDestroy
 * recycles and empties that cache.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系-微博
 */
public class LiaisonTwitterActivity extends BaseActivity {

	/**
	 * Application object cast in onCreate; supplies the user map and the shared bitmap cache keyed
	 * by image URL, plus the "defaultHead" and "defaultImage" placeholder entries.
	 */
	private CustomApplication application;
	private ImageButton backButton; // 返回按钮
	private TextView loadMoreTextView; // 加载更多
	private ProgressBar loadMoreProgressBar; // 加载更多
	/**
	 * Rebuilt by initBundle for the row the user touched and then read by the click and menu
	 * handlers; the original-post menu actions overwrite its id and userId in place.
	 */
	private Bundle bundle;

	/**
	 * Looked up in initView, which runs before SET_VIEW is posted, so setView can rely on it being
	 * set.
	 */
	private CustomPullToRefreshListView listView; // 结果集
	private MyAdapter adapter;
	private TextView titleTextView; // 标题
	private Activity activity = this;
	/**
	 * Row maps with string values for the same 14 keys; created lazily by initData and never
	 * replaced afterwards, so the adapter built in setView keeps seeing appends and clears made
	 * through this reference.
	 */
	private List<Map<String, Object>> data; // 数据源
	/**
	 * Starts at 0 for the first request; after any parse it holds the pageNow value of the last
	 * row in the response.
	 */
	private int pageNow = 0; // 当前页
	/**
	 * Compared with pageNow in loadMore to decide whether another page exists; set from the rows,
	 * like pageNow.
	 */
	private int pageCount = 0;// 总页数
	/**
	 * Read from the intent extra "type" on the worker thread in onCreate; getDataString uses it to
	 * choose the endpoint.
	 */
	private String type; // 微博类型
	private CustomHandler handler = new CustomHandler(activity);
	private ImageUtil imageUtil = new ImageUtil();
	/**
	 * Maps an image URL to the ImageView currently assigned to it, so a finished asynchronous load
	 * can find its target even after rows have been recycled.
	 */
	private Map<String, ImageView> imageViewMap = new HashMap<String, ImageView>();

	/**
	 * Receives messages posted from the worker thread and from other methods: SET_VIEW builds the
	 * list adapter, and INIT_DATA fetches page 0 of the show data for the intent's userId and
	 * parses it into data.
	 */
	private class CustomHandler extends BaseHandler {

		public static final int INIT_DATA = 0;
		public static final int SET_VIEW = 1;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_DATA:
				String userId = getIntent().getExtras().getString("userId");
				String result;
				try {
					result = ConnectUtil.getDataFromServerByPost(
							"weibo_find_show_data", new String[] { "userId",
									"pageNow" }, new String[] { userId, "0" });
					// A null or empty response counts as a failure: it shows a toast and skips
					// parsing. A thrown exception is handled the same way below.
					if (result == null || "".equals(result)) {
						handler.sendToastMessage("获取数据失败");
						break;
					}
				} catch (Exception e1) {
					handler.sendToastMessage("获取数据失败");
					break;
				}
				// initData adds to the existing list; it does not replace it.
				initData(result);
				break;
			case SET_VIEW:
				setView();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this line has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liaison_twitter);
		application = (CustomApplication) activity.getApplication();
		// Fills the inherited userInfo with the logged-in user's map; the click handlers read its
		// "id" entry to decide whether anyone is logged in.
		userInfo = application.getUserMap();
		handler.showProgressDialog("正在获取数据...", true);
		new Thread(new Runnable() {
			public void run() {
				SystemClock.sleep(100);
				type = getIntent().getExtras().getString("type");
				String result = getDataString(type, String.valueOf(pageNow));
				// A blank body, or one that starts with "<!DOCTYPE" (an HTML page instead of
				// JSON), stops the load: it shows a toast, closes the dialog and never builds the
				// list.
				if (!StringUtil.hasText(result)
						|| result.trim().startsWith("<!DOCTYPE")) {
					handler.sendToastMessage("获取数据失败");
					handler.closeProgressDialog();
					return;
				}
				// Order matters here: data must be parsed and the views found before SET_VIEW runs
				// setView, which binds data to listView.
				initData(result);
				initView();
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				handler.closeProgressDialog();
			}
		}).start();
		backButton = (ImageButton) findViewById(R.id.liaison_twitter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
		// Registers this screen with the shared ExitApplication instance.
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		listView = (CustomPullToRefreshListView) findViewById(R.id.liaison_twitter_listview);
		titleTextView = (TextView) findViewById(R.id.liaison_twitter_title);
	}

	/**
	 * Binds data to the list and installs the tap, long-press and pull-to-refresh listeners.
	 * MyAdapter keeps the key and id arrays but binds in getView by fixed ids and keys.
	 */
	private void setView() {
		adapter = new MyAdapter(activity, data, R.layout.liaison_twitter_item, new String[] { "userHeadPath", "name", "message", "createDate", "imagePath", "forwardMessage", "parentImagePath", "forwardLayout", "forwardCount", "commentCount" }, new int[] { R.id.liaison_twitter_head, R.id.liaison_twitter_name, R.id.liaison_twitter_message, R.id.liaison_twitter_createDate, R.id.liaison_twitter_img, R.id.liaison_twitter_forwardMessage, R.id.liaison_twitter_forward_img, R.id.liaison_twitter_forwardLayout, R.id.liaison_twitter_forward_smile_text, R.id.liaison_twitter_comment_smile_text });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int count, long id) {
				// The list position is reduced by one before indexing data, so list position 1
				// opens data row 0.
				initBundle(count - 1);
				// Replaces the default nowUserId, which initBundle takes from the intent, with the
				// logged-in user's id when that id is non-blank.
				if (userInfo != null && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim()) && bundle != null) {
					bundle.putString("nowUserId", userInfo.get("id"));
				}
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonTwitterDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle("微博功能");
				// Same one-step shift as the tap handler; rows at or beyond data.size() produce no
				// menu.
				int count = position - 1;
				if (count < data.size()) {
					initBundle(count);
					if (userInfo != null && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim()) && bundle != null) {
						bundle.putString("nowUserId", userInfo.get("id"));
					}
					// With no usable nowUserId, neither from the login nor from the intent, the
					// user sees a "not logged in" toast and no menu.
					if (bundle == null || bundle.getString("nowUserId") == null || "".equals(bundle.getString("nowUserId").trim())) {
						handler.sendToastMessage("您还未登录");
					} else {
						String parentId = bundle.getString("parentId");
						// A non-blank parentId marks the row as a repost, so the menu offers six
						// entries, adding forward and comment actions aimed at the original post.
						if (parentId != null && !"".equals(parentId.trim())) {
							alertDialog.setItems(new String[] { "转发", "原文转发", "评论", "原文评论", "查看详细", "查看个人资料" }, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									switch (arg1) {
									case 0:
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 1:
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										// Points the shared bundle at the original post by copying
										// parentId and parentUserId into id and userId; the bundle
										// keeps these values until initBundle rebuilds it.
										bundle.putString("id", bundle.getString("parentId"));
										bundle.putString("userId", bundle.getString("parentUserId"));
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 2:
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 3:
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										bundle.putString("id", bundle.getString("parentId"));
										bundle.putString("userId", bundle.getString("parentUserId"));
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 4:
										intent.setClass(activity, LiaisonTwitterDetailActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 5:
										// Reads the author id straight from the data row, not from
										// the bundle, so the profile shown is always the row's
										// author even after an original-post action has changed
										// the bundle.
										String userId = (data.get(count).get("userId").toString());
										intent.setClass(activity, LiaisonCardDetailActivity.class);
										intent.putExtra("userId", userId);
										startActivity(intent);
										break;
									}
								}

							});
						} else {
							// A non-repost row has no original post, so its menu has only four
							// entries, and the profile entry moves to index 3.
							alertDialog.setItems(new String[] { "转发", "评论", "查看详细", "查看个人资料" }, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									switch (arg1) {
									case 0:
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 1:
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 2:
										intent.setClass(activity, LiaisonTwitterDetailActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 3:
										String userId = (data.get(count).get("userId").toString());
										intent.setClass(activity, LiaisonCardDetailActivity.class);
										intent.putExtra("userId", userId);
										startActivity(intent);
										break;
									}
								}

							});
						}
						AlertDialog customAlertDialog = alertDialog.create();
						customAlertDialog.show();
						// Lets a touch outside the dialog dismiss the menu.
						customAlertDialog.setCanceledOnTouchOutside(true);
					}
				}
				return true;
			}
		});
		listView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each pull starts a new GetDataTask, which reloads page 0 once its delay has
				// passed.
				new GetDataTask().execute();
			}
		});
		titleTextView.setText("微博");
		// Shows the page position, for example "1/5" followed by the page word, taken from the
		// values the last parse set.
		Toast.makeText(activity, String.valueOf(pageNow) + "/" + pageCount + "页", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载更多
	 */
	public void loadMore(View view) {
		LinearLayout loadMoreLinearLayout = (LinearLayout) view;
		loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
		loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
		loadMoreTextView.setText("加载中...");
		loadMoreProgressBar.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			public void run() {
				// When pageNow equals pageCount, for example 3 and 3, no request is made.
				// Otherwise it requests the page number currently held in pageNow, as the last
				// parse set it.
				if (pageNow == pageCount) {
					handler.sendToastMessage("这是最后一页");
				} else {
					String resultData = getDataString(type, String.valueOf(pageNow));
					appendData(resultData);
					// The adapter shares this data list, so notifying it is enough to show the
					// appended rows.
					adapter.notifyDataSetChanged();
				}
				// The footer goes back to its idle label and hidden spinner on both branches.
				loadMoreTextView.setText("更多");
				loadMoreProgressBar.setVisibility(View.GONE);
			}
		}, 2000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 0 triggers a reload: page 0 is fetched, parsed
		// and rebound through SET_VIEW.
		if (resultCode == RESULT_OK && requestCode == 0) {
			handler.showProgressDialog("正在获取数据...", true);
			String result = getDataString(type, "0");
			initData(result);
			handler.sendEmptyMessage(CustomHandler.SET_VIEW);
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.closeProgressDialog();
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化bundle
	 */
	private void initBundle(int count) {
		String id = (data.get(count).get("id").toString());
		String userId = (data.get(count).get("userId").toString());
		String userHeadPath = (data.get(count).get("userHeadPath").toString());
		String name = (data.get(count).get("name").toString());
		String message = (data.get(count).get("message").toString());
		String createDate = (data.get(count).get("createDate").toString());
		bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("userId", userId);
		bundle.putString("userHeadPath", userHeadPath);
		bundle.putString("name", name);
		bundle.putString("message", message);
		bundle.putString("createDate", createDate);
		// Defaults nowUserId to the intent's "userId" extra; the callers overwrite it with the
		// logged-in id when one exists.
		bundle.putString("nowUserId", getIntent().getExtras().getString("userId"));
		String forwardMessage = (data.get(count).get("forwardMessage").toString());
		String forwardLayout = (data.get(count).get("forwardLayout").toString());
		String imagePath = (data.get(count).get("imagePath").toString());
		String parentImagePath = (data.get(count).get("parentImagePath").toString());
		String forwardCount = (data.get(count).get("forwardCount").toString());
		String commentCount = (data.get(count).get("commentCount").toString());
		String parentUserId = (data.get(count).get("parentUserId").toString());
		String parentId = (data.get(count).get("parentId").toString());
		bundle.putString("forwardMessage", forwardMessage);
		bundle.putString("forwardLayout", forwardLayout);
		bundle.putString("imagePath", imagePath);
		bundle.putString("parentImagePath", parentImagePath);
		bundle.putString("forwardCount", forwardCount);
		bundle.putString("commentCount", commentCount);
		bundle.putString("parentUserId", parentUserId);
		bundle.putString("parentId", parentId);
	}

	/**
	 * Turns a JSON array of post objects into row maps appended to data; an empty string or empty
	 * array adds nothing. A missing key (org.json getString throws) or a non-numeric page value
	 * sends control to the catch, which shows a toast and finishes the activity; rows parsed
	 * before the failure stay in data.
	 */
	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		try {
			if (result == null || "".equals(result)) {
				return;
			}
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray == null || jsonArray.length() <= 0) {
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// id
				map.put("id", jsonObject.getString("id"));
				// userId
				map.put("userId", jsonObject.getString("userId"));
				// userHeadPath
				String userHeadPath = "";
				// A non-blank relative path gets the configured "url" base prepended; a blank one
				// stays "", which the adapter treats as "no image".
				if (StringUtil.hasText(jsonObject.getString("userHeadPath"))) {
					userHeadPath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
				}
				map.put("userHeadPath", userHeadPath);
				// name
				map.put("name", jsonObject.getString("name"));
				// message
				map.put("message", jsonObject.getString("message"));
				// createDate
				map.put("createDate", jsonObject.getString("createDate"));
				// pageNow
				if (jsonObject.getString("pageNow") != null) {
					// Page numbers are read from every row, so the last row's values are the ones
					// kept.
					pageNow = Integer.parseInt(jsonObject.getString("pageNow"));
				}
				// pageCount
				if (jsonObject.getString("pageCount") != null) {
					pageCount = Integer.parseInt(jsonObject.getString("pageCount"));
				}
				// imagePath
				String imagePath = "";
				if (StringUtil.hasText(jsonObject.getString("imagePath"))) {
					imagePath = ConfigUtil.getString("url") + jsonObject.getString("imagePath");
				}
				map.put("imagePath", imagePath);
				// parentImagePath
				String parentImagePath = "";
				if (StringUtil.hasText(jsonObject.getString("parentImagePath"))) {
					parentImagePath = ConfigUtil.getString("url") + jsonObject.getString("parentImagePath");
				}
				map.put("parentImagePath", parentImagePath);
				// forwardMessage
				if (jsonObject.getString("parentName") != null && !"".equals(jsonObject.getString("parentName").trim()) && jsonObject.getString("parentMessage") != null && !"".equals(jsonObject.getString("parentMessage").trim())) {
					String parentName = jsonObject.getString("parentName").trim();
					String parentMessage = jsonObject.getString("parentMessage").trim();
					String forwardMessage = String.valueOf(parentName.length()) + "@" + parentName + ":" + parentMessage;
					map.put("forwardMessage", forwardMessage);
					// forwordLayout
					map.put("forwardLayout", "true");
				} else {
					map.put("forwardMessage", "");
					// forwordLayout
					map.put("forwardLayout", "false");
				}
				// forwardCount
				map.put("forwardCount", jsonObject.getString("forwardCount"));
				// commentCount
				map.put("commentCount", jsonObject.getString("commentCount"));
				// parentId
				map.put("parentId", jsonObject.getString("parentId"));
				map.put("parentUserId", jsonObject.getString("parentUserId"));
				data.add(map);
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
	}

	/**
	 * Chooses the endpoint from type: "weiboByUser" posts to "Weibo_User" with the intent's
	 * nowUserId, and "weiboByShow" posts to the show endpoint with the intent's userId. Any other
	 * type, or an exception, returns "", so callers must treat an empty result as "no data".
	 */
	private String getDataString(String type, String pageNow) {
		String result = "";
		try {
			String userId = getIntent().getExtras().getString("userId");
			if ("weiboByUser".equals(type)) {
				userId = getIntent().getExtras().getString("nowUserId");
				result = ConnectUtil.getDataFromServerByPost("Weibo_User", new String[] { "userId", "pageNow" }, new String[] { userId, pageNow });
			}
			if ("weiboByShow".equals(type)) {
				result = ConnectUtil.getDataFromServerByPost("weibo_find_show_data", new String[] { "userId", "pageNow" }, new String[] { userId, pageNow });
			}
		} catch (Exception e1) {
			handler.sendToastMessage("获取数据失败");
			result = "";
		}
		return result;
	}

	/**
	 * 追加显示的数据源
	 */
	private void appendData(String result) {
		if (data == null || result == null)
			return;
		try {
			if ("".equals(result))
				return;
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray == null || jsonArray.length() <= 0) {
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// id
				map.put("id", jsonObject.getString("id"));
				// userId
				map.put("userId", jsonObject.getString("userId"));
				// userHeadPath
				String userHeadPath = "";
				if (StringUtil.hasText(jsonObject.getString("userHeadPath"))) {
					userHeadPath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
				}
				map.put("userHeadPath", userHeadPath);
				// name
				map.put("name", jsonObject.getString("name"));
				// message
				map.put("message", jsonObject.getString("message"));
				// createDate
				map.put("createDate", jsonObject.getString("createDate"));
				// pageNow
				if (jsonObject.getString("pageNow") != null) {
					pageNow = Integer.parseInt(jsonObject.getString("pageNow"));
				}
				// pageCount
				if (jsonObject.getString("pageCount") != null) {
					pageCount = Integer.parseInt(jsonObject.getString("pageCount"));
				}
				// imagePath
				String imagePath = "";
				if (StringUtil.hasText(jsonObject.getString("imagePath"))) {
					imagePath = ConfigUtil.getString("url") + jsonObject.getString("imagePath");
				}
				map.put("imagePath", imagePath);
				// parentImagePath
				String parentImagePath = "";
				if (StringUtil.hasText(jsonObject.getString("parentImagePath"))) {
					parentImagePath = ConfigUtil.getString("url") + jsonObject.getString("parentImagePath");
				}
				map.put("parentImagePath", parentImagePath);
				// forwardMessage
				if (jsonObject.getString("parentName") != null && !"".equals(jsonObject.getString("parentName").trim()) && jsonObject.getString("parentMessage") != null && !"".equals(jsonObject.getString("parentMessage").trim())) {
					String parentName = jsonObject.getString("parentName").trim();
					String parentMessage = jsonObject.getString("parentMessage").trim();
					String forwardMessage = String.valueOf(parentName.length()) + "@" + parentName + ":" + parentMessage;
					map.put("forwardMessage", forwardMessage);
					// forwordLayout
					map.put("forwardLayout", "true");
				} else {
					map.put("forwardMessage", "");
					// forwordLayout
					map.put("forwardLayout", "false");
				}
				// forwardCount
				map.put("forwardCount", jsonObject.getString("forwardCount"));
				// commentCount
				map.put("commentCount", jsonObject.getString("commentCount"));
				// parentId
				map.put("parentId", jsonObject.getString("parentId"));
				map.put("parentUserId", jsonObject.getString("parentUserId"));
				data.add(map);
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
	}

	/**
	 * Pull-to-refresh worker: the background step only waits 2 seconds, and the reload itself
	 * happens in onPostExecute on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		/**
		 * Clears the rows and resets pageNow to 0 before fetching, so the next parse starts the
		 * list over. Then it ends the list's refreshing state.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			// 清空缓存的数据
			data.clear();
			// 重置当前页
			pageNow = 0;
			// 重新获取数据
			String resultData = getDataString(type, String.valueOf(pageNow));
			initData(resultData);
			// 调用PullToRefreshListView的onRefreshComplete方法刷新缓存
			listView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 图片显示Dialog
	 */
	private void showImageDialog(Dialog imageDialog) {
		imageDialog.show();
	}

	/**
	 * Builds a title-less dialog that shows the bitmap in its image view; initImageDialogImageView
	 * makes a tap on the image close the dialog.
	 */
	private Dialog createImageDialog(Bitmap bitmap) {
		final Dialog imageDialog = new Dialog(this);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.liaison_twitter_image_dialog);
		initImageDialogImageView(imageDialog, bitmap);
		return imageDialog;
	}

	private void initImageDialogImageView(final Dialog imageDialog, Bitmap bitmap) {
		ImageView image = (ImageView) imageDialog.findViewById(R.id.image);
		image.setImageBitmap(bitmap);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});
	}

	/**
	 * Child views of one row layout, found once and stored as the row view's tag so that recycled
	 * rows skip findViewById.
	 */
	static class MyViewHolder {
		ImageView userHeadPathView;
		TextView nameView;
		TextView messageView;
		TextView createDateView;
		ImageView imagePathView;
		TextView forwardMessageView;
		ImageView parentImagePathView;
		LinearLayout forwardLayoutView;
		TextView forwardCountView;
		TextView commentCountView;
		ImageView isImageView;
	}

	/**
	 * 自定义Adapter
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = (LayoutInflater) LiaisonTwitterActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private Context context;
		private List<? extends Map<String, ?>> data;
		private int resource;
		private String[] from;
		private int[] to;

		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent, so layout params come from the list when the row is
				// added.
				convertView = layoutInflater.inflate(resource, null);
				holder = new MyViewHolder();
				holder.userHeadPathView = (ImageView) convertView.findViewById(R.id.liaison_twitter_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.liaison_twitter_name);
				holder.messageView = (TextView) convertView.findViewById(R.id.liaison_twitter_message);
				holder.createDateView = (TextView) convertView.findViewById(R.id.liaison_twitter_createDate);
				holder.imagePathView = (ImageView) convertView.findViewById(R.id.liaison_twitter_img);
				holder.forwardMessageView = (TextView) convertView.findViewById(R.id.liaison_twitter_forwardMessage);
				holder.parentImagePathView = (ImageView) convertView.findViewById(R.id.liaison_twitter_forward_img);
				holder.forwardLayoutView = (LinearLayout) convertView.findViewById(R.id.liaison_twitter_forwardLayout);
				holder.forwardCountView = (TextView) convertView.findViewById(R.id.liaison_twitter_forward_smile_text);
				holder.commentCountView = (TextView) convertView.findViewById(R.id.liaison_twitter_comment_smile_text);
				holder.isImageView = (ImageView) convertView.findViewById(R.id.liaison_twitter_is_image);
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}
			Map<String, ?> map = data.get(position);
			if (map.get("userHeadPath") != null) {
				initHeadImageView(holder.userHeadPathView, map.get("userHeadPath").toString());
			}
			if (map.get("name") != null) {
				holder.nameView.setText(map.get("name").toString());
			}
			if (map.get("message") != null) {
				holder.messageView.setText(map.get("message").toString());
			}
			if (map.get("createDate") != null) {
				holder.createDateView.setText((map.get("createDate").toString()));
			}
			// A non-blank image path shows the image view with 5 px padding and starts loading. A
			// blank one hides the view, which also clears any image left over from a recycled row.
			if (map.get("imagePath") != null) {
				if (!"".equals(((map.get("imagePath").toString())).trim())) {
					holder.imagePathView.setVisibility(View.VISIBLE);
					holder.imagePathView.setPadding(5, 5, 5, 5);
					initImageView(holder.imagePathView, map.get("imagePath").toString());
				} else {
					holder.imagePathView.setVisibility(View.GONE);
				}
			}
			// 转发内容格式：用户名长度@用户名:内容，用户名部分着色
			if (map.get("forwardMessage") != null && !"".equals(map.get("forwardMessage").toString().trim())) {
				// Decodes the "length@name:message" form by splitting on '@' and joining every
				// piece after the first back with '@'. For "3@Ann:hi" that gives values
				// ["3","Ann:hi"] and content "@Ann:hi"; the colour span runs from 0 to 3+1=4,
				// which covers "@Ann".
				String[] values = map.get("forwardMessage").toString().split("[@]");
				String content = "";
				for (int j = 1; j < values.length; j++) {
					content += "@" + values[j];
				}
				SpannableString span = new SpannableString(content);
				span.setSpan(new ForegroundColorSpan(Color.rgb(24, 84, 156)), 0, Integer.parseInt(values[0]) + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.forwardMessageView.setText(span);
			}
			if (map.get("parentImagePath") != null) {
				if (!"".equals(map.get("parentImagePath").toString().trim())) {
					holder.parentImagePathView.setVisibility(View.VISIBLE);
					holder.parentImagePathView.setPadding(5, 5, 5, 5);
					initImageView(holder.parentImagePathView, map.get("parentImagePath").toString());
				} else {
					holder.parentImagePathView.setVisibility(View.GONE);
				}
			}
			// forwardLayout
			if (map.get("forwardLayout") != null) {
				// Only the exact string "false" hides the repost block; any other value shows it.
				if ("false".equals(map.get("forwardLayout").toString())) {
					holder.forwardLayoutView.setVisibility(View.GONE);
				} else {
					holder.forwardLayoutView.setVisibility(View.VISIBLE);
				}
			}
			// forwardCount
			if (map.get("forwardCount") != null) {
				holder.forwardCountView.setText(map.get("forwardCount").toString());
			}
			// commentCount
			if (map.get("commentCount") != null) {
				holder.commentCountView.setText(map.get("commentCount").toString());
			}

			// Shows the image marker when either the post's own image path or the original post's
			// image path is non-empty.
			if ((map.get("imagePath") != null && !"".equals(map.get("imagePath").toString())) || (map.get("parentImagePath") != null && !"".equals(map.get("parentImagePath").toString()))) {
				holder.isImageView.setVisibility(View.VISIBLE);
			} else {
				holder.isImageView.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * 初始化头像
		 */
		private void initHeadImageView(ImageView imageView, String imagePath) {
			// A recycled view no longer stands for the URL it showed before.
			imageViewMap.values().remove(imageView);
			// Only a non-blank URL is registered, so a row without a head image has no entry that
			// a callback could find.
			if (StringUtil.hasText(imagePath)) {
				imageViewMap.put(imagePath, imageView);
			}
			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			if (application != null) {
				bitmapOld = application.getLiaisonTwitterBitmapMap().get("defaultHead");
				bitmap = application.getLiaisonTwitterBitmapMap().get(imagePath);
			}
			// The rounded default head is built once from R.drawable.head and cached under
			// "defaultHead" for later rows.
			if (bitmapOld == null) {
				Drawable drawableOld = getResources().getDrawable(R.drawable.head);
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);
				if (application != null) {
					application.getLiaisonTwitterBitmapMap().put("defaultHead", bitmapOld);
				}
			}
			// If the URL is not cached, it asks ImageUtil for the image. A drawable returned at
			// once is used directly; otherwise the callback later rounds the bitmap, sets it on
			// whatever view imageViewMap now holds for the URL, and caches it.
			if (bitmap == null && StringUtil.hasText(imagePath)) {
				final String url = imagePath;
				final Drawable drawable = imageUtil.loadAsynchronizationImage(activity, imagePath, new ImageUtil.DrawableCallback() {
					public void loadDrawableByFirst(Drawable drawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
						ImageView imageView = imageViewMap.get(url);
						if (imageView != null && bitmap != null) {
							bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
							imageView.setImageBitmap(bitmap);
							if (application != null) {
								application.getLiaisonTwitterBitmapMap().put(url, bitmap);
							}
						}
						// When external storage is mounted, it also writes the bitmap as a PNG
						// named after the URL's last segment, so ".../a/b.png" becomes "b.png".
						// Write errors are ignored.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File imageFile = new File(url);
							String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
							if (bitmap != null) {
								try {
									OutputStream oStream = new FileOutputStream(new File(path));
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
									oStream.flush();
									oStream.close();
								} catch (Exception e) {
								}
							}
						}
					}
				});
				if (drawable != null) {
					bitmap = ImageUtil.drawableToBitmap(drawable);
				}
			}
			// A cached or immediate bitmap is rounded, shown and cached again; otherwise the
			// default head fills the view until the callback replaces it.
			if (bitmap != null && StringUtil.hasText(imagePath)) {
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
				imageView.setImageBitmap(bitmap);
				if (application != null) {
					application.getLiaisonTwitterBitmapMap().put(imagePath, bitmap);
				}
			} else {
				imageView.setImageBitmap(bitmapOld);
			}
		}

		/**
		 * 图片初始化
		 */
		private void initImageView(final ImageView imageView, String imagePath) {
			// Always records the URL's current view so the load callback updates the view that
			// shows it now; a recycled view no longer stands for the URL it showed before.
			imageViewMap.values().remove(imageView);
			imageViewMap.put(imagePath, imageView);
			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			if (application != null) {
				// The default preview bitmap is cached under "defaultImage" and, unlike the head,
				// is not rounded.
				bitmapOld = application.getLiaisonTwitterBitmapMap().get("defaultImage");
				bitmap = application.getLiaisonTwitterBitmapMap().get(imagePath);
			}
			if (bitmapOld == null) {
				Drawable drawableOld = getResources().getDrawable(R.drawable.preview);
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				if (application != null) {
					application.getLiaisonTwitterBitmapMap().put("defaultImage", bitmapOld);
				}
			}
			if (bitmap == null && imagePath != null && !"".equals(imagePath.trim())) {
				final String url = imagePath;
				final Drawable drawable = imageUtil.loadAsynchronizationImage(activity, imagePath, new ImageUtil.DrawableCallback() {
					public void loadDrawableByFirst(Drawable drawable) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
						ImageView imageView = imageViewMap.get(url);
						if (imageView != null && bitmap != null) {
							imageView.setImageBitmap(bitmap);
							if (application != null) {
								application.getLiaisonTwitterBitmapMap().put(url, bitmap);
							}
							// Once the full image arrives, tapping the row image opens it in a
							// dialog built from that bitmap.
							final Dialog imageDialog = createImageDialog(bitmap);
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showImageDialog(imageDialog);
								}
							});
						}
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File imageFile = new File(url);
							String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
							if (bitmap != null) {
								try {
									OutputStream oStream = new FileOutputStream(new File(path));
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
									oStream.flush();
									oStream.close();
								} catch (Exception e) {
								}
							}
						}
					}
				});
				if (drawable != null) {
					bitmap = ImageUtil.drawableToBitmap(drawable);
				}
			}
			// A bitmap available now is shown, cached and made tappable to open the image dialog.
			// Without one, the view shows the preview placeholder until the callback fires.
			if (bitmap != null && imagePath != null && !"".equals(imagePath.trim())) {
				imageView.setImageBitmap(bitmap);
				if (application != null) {
					application.getLiaisonTwitterBitmapMap().put(imagePath, bitmap);
				}
				final Dialog imageDialog = createImageDialog(bitmap);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showImageDialog(imageDialog);
					}
				});
			} else {
				imageView.setImageBitmap(bitmapOld);
			}
		}

		/**
		 * Corner radius passed to ImageUtil.getRoundedCornerBitmap for head images.
		 */
		private float roundPx = CommonUtil.ROUND_PX;
	}

	/**
	 * 自定义SimpleAdapter
	 */
	private class MySimpleAdapter extends SimpleAdapter {

		private Context context;
		private List<? extends Map<String, ?>> data;
		private int resource;
		private String[] from;
		private int[] to;
		final float roundPx = CommonUtil.ROUND_PX;

		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = mInflater.inflate(resource, parent, false);
			// from must have at least as many entries as to, because the loop indexes from[i] for
			// every id in to.
			int count = to.length;
			View[] holder = new View[count];
			for (int i = 0; i < count; i++) {
				holder[i] = v.findViewById(to[i]);
			}
			v.setTag(holder);
			for (int i = 0; i < holder.length; i++) {
				View view = holder[i];
				Map<String, ?> dataSet = data.get(position);
				if (view != null) {
					String fromName = from[i];
					if ("userHeadPath".equals(fromName)) {
						// Keys whose value is missing leave the view as inflated; blank image
						// paths likewise skip loading.
						if (dataSet.get(fromName) != null) {
							ImageView imageView = (ImageView) view;
							String imagePath = dataSet.get(fromName).toString();
							initHeadImageView(imageView, imagePath);
						}
					} else if ("name".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							((TextView) view).setText(value);
						}
					} else if ("message".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							((TextView) view).setText(value);
						}
					} else if ("createDate".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							((TextView) view).setText(value);
						}
					} else if ("imagePath".equals(fromName)) {
						if (dataSet.get(fromName) != null && !"".equals(dataSet.get(fromName).toString().trim())) {
							ImageView imageView = (ImageView) view;
							String imagePath = dataSet.get(fromName).toString();
							imageView.setPadding(5, 5, 5, 5);
							initImageView(imageView, imagePath);
						}
					} else if ("forwardMessage".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							if (!"".equals(value.trim())) {
								String[] values = value.split("[@]");
								String content = "";
								for (int j = 1; j < values.length; j++) {
									content += "@" + values[j];
								}
								SpannableString span = new SpannableString(content);
								span.setSpan(new ForegroundColorSpan(Color.rgb(24, 84, 156)), 0, Integer.parseInt(values[0]) + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
								((TextView) view).setText(span);
							}
						}
					} else if ("parentImagePath".equals(fromName)) {
						if (dataSet.get(fromName) != null && !"".equals(dataSet.get(fromName).toString().trim())) {
							ImageView imageView = (ImageView) view;
							String imagePath = dataSet.get(fromName).toString();
							imageView.setPadding(5, 5, 5, 5);
							initImageView(imageView, imagePath);
						}
					} else if ("forwardLayout".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							if ("false".equals(value)) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}
					} else if ("forwardCount".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							((TextView) view).setText(value);
						}
					} else if ("commentCount".equals(fromName)) {
						if (dataSet.get(fromName) != null) {
							String value = dataSet.get(fromName).toString();
							((TextView) view).setText(value);
						}
					}
				}
			}
			return v;
		}

		/**
		 * Shows the rounded default head first, then replaces it when loadDrawable returns a
		 * drawable for a non-blank path.
		 */
		private void initHeadImageView(ImageView imageView, String imagePath) {
			Drawable drawableOld = getResources().getDrawable(R.drawable.head);
			Bitmap bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
			bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);
			imageView.setImageBitmap(bitmapOld);
			if (imagePath != null && !"".equals(imagePath.trim())) {
				ImageUtil imageUtil = new ImageUtil();
				Drawable drawable = imageUtil.loadDrawable(imagePath);
				if (drawable != null) {
					Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
					bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
					imageView.setImageBitmap(bitmap);
				}
			}

		}

		/**
		 * Uses the unrounded head drawable as the placeholder, then swaps in the loaded bitmap and
		 * makes it open the image dialog when tapped.
		 */
		private void initImageView(ImageView imageView, String imagePath) {
			Drawable drawableOld = getResources().getDrawable(R.drawable.head);
			Bitmap bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
			imageView.setImageBitmap(bitmapOld);
			if (imagePath != null && !"".equals(imagePath.trim())) {
				ImageUtil imageUtil = new ImageUtil();
				Drawable drawable = imageUtil.loadDrawable(imagePath);
				if (drawable != null) {
					Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
					imageView.setImageBitmap(bitmap);
					final Dialog imageDialog = createImageDialog(bitmap);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showImageDialog(imageDialog);
						}
					});
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (application != null && application.getLiaisonTwitterBitmapMap() != null) {
			Log.e("LiaisonTwitterActivity", "开始释放Bitmap");
			for (Map.Entry<String, Bitmap> entry : application.getLiaisonTwitterBitmapMap().entrySet()) {
				if (entry.getValue() != null && entry.getValue().isRecycled() == false) {
					entry.getValue().recycle();
					Log.e("LiaisonTwitterActivity", "--------");
				}
			}
			application.getLiaisonTwitterBitmapMap().clear();
			Log.e("LiaisonTwitterActivity", "成功释放Bitmap");
		}
		super.onDestroy();
	}

}
