/*
 * Shows the list of private-letter conversations for the user id passed in the intent. onCreate
 * starts a background thread in which initData posts to the server through getDataString and turns
 * the returned JSON array into row maps. It then posts SET_VIEW, and the handler calls setView to
 * bind the rows with MySimpleAdapter. Tapping a row opens the send screen, and a long press offers
 * reply, profile, conversation or delete. onRestart reloads the rows. Head bitmaps are cached in a
 * map held by the application object and are recycled in onDestroy.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信箱列表界面
 */
public class LiaisonLetterBoxActivity extends Activity
{
	private Activity activity = this;
	/**
	 * Routes SET_VIEW to setView and NOTIFY_DATA to the static notifyDataSetChanged; it also shows
	 * and closes the progress dialog and posts toasts from the worker threads.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	private ImageButton backButton;
	/** 列表 */
	private ListView boxListView;
	/** 数据 */
	private List<Map<String, Object>> data;
	/** 适配器 */
	private static SimpleAdapter adapter;
	/** 全局变量 */
	private CustomApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liaison_letter_box);
		// The dialog stays up until the worker thread closes it, after it has posted SET_VIEW.
		handler.showProgressDialog("正在获取数据...", true);
		// Runs the blocking server call off the calling thread; the widgets are touched only in
		// setView, which the handler runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
				initView();
				// Sent only after initData has filled data and initView has found boxListView,
				// because setView needs both.
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				handler.closeProgressDialog();
			}
		}).start();
		ExitApplication.getInstance().addActivity(activity);
		// Set after the thread starts, so setViewImage checks application for null before each use
		// of the bitmap cache.
		application = (CustomApplication) activity.getApplication();
	}

	/**
	 * Back from a conversation, whose deletes change the rows: they are loaded again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// initData swaps in a new data list, so SET_VIEW builds a new adapter over it
				// rather than notifying the old one.
				initData();
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
			}
		}).start();
	}
	
	/**
	 * 返回字符串形式的详细信息
	 */
	private String getDataString(String userId) {
		// Stays empty if the post throws; initData then fails to parse the empty string and takes
		// its own failure branch.
		String result = "";
		try {
			String url = "Letter_Find_List_Letter";
			String[] key = { "userId" };
			String[] value = { userId};
			result = ConnectUtil.getDataFromServerByPost(url, key, value);
			if ("".equals(result) || result == null)
			{
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
		return result;
	}
	
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		data = new ArrayList<Map<String, Object>>();
		// The caller must put a "userId" string extra; an empty id is treated as not logged in.
		String userId = getIntent().getExtras().getString("userId");
		if("".equals(userId)){
			handler.sendToastMessage("您还未登录");
			activity.finish();
		}
		String result = getDataString(userId);
		try {
			// Expects an array of objects that each carry the keys read below; a missing key makes
			// get throw, which lands in the catch.
			JSONArray jArray = new JSONArray(result);
			if (jArray == null || jArray.length() <= 0) {
				handler.sendToastMessage("暂无数据");
				activity.finish();
			}
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fromId", jObject.get("fromId"));
				map.put("toId", jObject.get("toId"));
				map.put("userId", jObject.get("userId"));
				map.put("name", jObject.get("name"));
				map.put("date", jObject.get("date"));
				map.put("letter", jObject.get("letter"));
				// getString returns the text "null" for a JSON null. A missing, "null" or empty
				// path is therefore stored as "", which setViewImage turns into the default head.
				// Otherwise the configured base url is put in front, so "h/7.png" becomes the
				// "url" setting followed by "h/7.png".
				if(jObject.getString("userHeadPath") == null || "null".equals(jObject.getString("userHeadPath")) || "".equals(jObject.getString("userHeadPath"))) {
					map.put("userHeadPath", "");
				} else {
					map.put("userHeadPath", ConfigUtil.getString("url")+jObject.getString("userHeadPath"));
				}
				// Bound to the unread badge; setViewText hides the badge when this reads "0".
				map.put("readStateCount", jObject.get("readStateCount"));
				data.add(map);
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		boxListView = (ListView) findViewById(R.id.liaison_letter_box_list_view);
		backButton = (ImageButton)findViewById(R.id.liaison_letter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/** 设置界面 */
	private void setView() {
		// The from and to arrays pair up by position. userHeadPath is bound to an ImageView, so
		// SimpleAdapter passes the path string to setViewImage; readStateCount goes to the badge
		// TextView.
		adapter = new MySimpleAdapter(activity, data,
				R.layout.liaison_letter_box_item, new String[] { "name", "date",
						"letter", "userHeadPath", "readStateCount" }, new int[] {
						R.id.liaison_letter_box_name,
						R.id.liaison_letter_box_create_date,
						R.id.liaison_letter_box_letter,
						R.id.liaison_letter_user_head,
						R.id.liaison_letter_user_no_read_toast });
		boxListView.setAdapter(adapter);
		boxListView.setOnItemClickListener(adapterListener);
		boxListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int count, long id) {
				new AlertDialog.Builder(activity).setTitle("私信功能")
				.setItems(new String[] {"回复私信", "查看个人资料","查看对话","删除与此人的所有私信" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							gotoLetterSend(count);
							break;
						case 1:
							{
								// By default the profile shown is the receiver of the latest
								// letter.
								String toId = data.get(count).get("toId").toString();
								// When the other side wrote last, toId is the user; show the sender.
								if (!String.valueOf(data.get(count).get("userId")).equals(String.valueOf(data.get(count).get("fromId")))) {
									toId = data.get(count).get("fromId").toString();
								}
								Intent intent = new Intent();
								intent.setClass(activity, LiaisonCardDetailActivity.class);
								intent.putExtra("userId", toId);
								activity.startActivity(intent);
							}
							break;
						case 2:
							// Viewing the conversation opens the same send screen as a reply.
							gotoLetterSend(count);
							break;
						case 3:
							{
								// The row is removed locally only when the server deleted the
								// letters; message 2 then refreshes the list through the static
								// adapter.
								if (!deleteLetterList(count)) {
									handler.sendToastMessage("删除失败");
									break;
								}
								data.remove(count);
								handler.sendEmptyMessage(CustomHandler.NOTIFY_DATA);
							}
							break;
						default:
							break;
						}
					}
				}).create().show();
				// The long press is consumed, so the item click does not fire as well.
				return true;
			}
		});
	}

	/**
	 * 设置适配器需要的监听
	 */
	private AdapterView.OnItemClickListener adapterListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int count, long arg3) {
			gotoLetterSend(count);
		}
	};
	
	/**
	 * 进入私信发送界面
	 */
	private void gotoLetterSend(int count) {
		// When userId equals fromId, the user wrote the latest letter and the ids pass unchanged.
		// Otherwise fromId and toId are swapped, so the send screen always gets fromId equal to
		// the user. Example: userId 5, fromId 9, toId 5 becomes fromId 5, toId 9.
		String userId = data.get(count).get("userId") == null ? "" : data.get(count).get("userId").toString();
		String fromId = data.get(count).get("fromId") == null ? "" : data.get(count).get("fromId").toString();
		String toId = data.get(count).get("toId") == null ? "" : data.get(count).get("toId").toString();
		if(!userId.equals(fromId)){
			String temp = fromId;
			fromId = userId;
			toId = temp;
		}
		Intent intent = new Intent();
		intent.setClass(activity, LiaisonLetterSendActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("fromId", fromId);
		intent.putExtra("toId", toId);
		activity.startActivity(intent);
	}
	
	/**
	 * 删除与对方的所有私信
	 */
	private boolean deleteLetterList(int count) {
		// Uses the same swap as gotoLetterSend, so the server gets fromId equal to the user and
		// toId equal to the other party.
		String userId = data.get(count).get("userId") == null ? "" : data.get(count).get("userId").toString();
		String fromId = data.get(count).get("fromId") == null ? "" : data.get(count).get("fromId").toString();
		String toId = data.get(count).get("toId") == null ? "" : data.get(count).get("toId").toString();
		if(!userId.equals(fromId)){
			String temp = fromId;
			fromId = userId;
			toId = temp;
		}
		try {
			String url = "Delete_From_To_Letter_List";
			String[] key = { "userId", "fromId", "toId"};
			String[] value = {userId, fromId, toId};
			// Only the exact reply "Success" counts as deleted; any other text or an exception
			// returns false and the row is kept.
			return "Success".equals(ConnectUtil.getDataFromServerByPost(url, key, value));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 通知适配器改变
	 */
	public static void notifyDataSetChanged(){
		// The letter box may never have been opened (a conversation started from a card).
		if (adapter != null) {
			// Static, so it can be called without an instance; it reaches the adapter most
			// recently built by setView.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 界面操作Handler
	 */
	private class CustomHandler extends BaseHandler {
		/**
		 * Message codes for handleMessage below; SET_VIEW is sent by the loading threads and
		 * NOTIFY_DATA after a delete.
		 */
		public static final int SET_VIEW = 1;
		public static final int NOTIFY_DATA = 2;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_VIEW:
				setView();
				break;
			case NOTIFY_DATA:
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * 缓存头像Bitmap的适配器
	 */
	private class MySimpleAdapter extends SimpleAdapter {
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			// bitmapOld holds the rounded default head, cached under "defaultHead", and bitmap
			// holds the head cached under its full path.
			Bitmap bitmapOld = null, bitmap = null;
			if (application != null) {
				bitmapOld = application.getLiaisonLetterBoxBitmapMap().get("defaultHead");
				bitmap = application.getLiaisonLetterBoxBitmapMap().get(value);
			}
			if (bitmapOld == null) {
				// The default head is built from R.drawable.head only on a cache miss and is
				// rounded with the same radius as downloaded heads.
				Drawable drawableOld = getResources().getDrawable(R.drawable.head);
				bitmapOld = ImageUtil.getRoundedCornerBitmap(
						ImageUtil.drawableToBitmap(drawableOld), CommonUtil.ROUND_PX);
				if(application != null)
					application.getLiaisonLetterBoxBitmapMap().put("defaultHead", bitmapOld);
			}
			// Downloads only when the path is non-blank and not yet cached; a failed download
			// leaves bitmap null and caches nothing.
			if (bitmap == null && value != null && !"".equals(value.trim())) {
				bitmap = ImageUtil.outputStreamImage(value, activity);
				if (bitmap != null) {
					bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, CommonUtil.ROUND_PX);
					if (application != null) {
						application.getLiaisonLetterBoxBitmapMap().put(value, bitmap);
					}
				}
			}
			// A blank path, or a head that could not be fetched, shows the default head.
			if (bitmap != null && value != null && !"".equals(value.trim())) {
				v.setImageBitmap(bitmap);
			} else {
				v.setImageBitmap(bitmapOld);
			}
		}

		@Override
		public void setViewText(TextView v, String text) {
			// The superclass sets the text on every bound TextView; only the badge then gets the
			// extra show-or-hide rule.
			super.setViewText(v, text);
			if (v.getId() == R.id.liaison_letter_user_no_read_toast) {
				if(!"0".equals(text.trim())){
					v.setText(text);
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		// Recycles every cached head, the default included, then clears the map, so the next list
		// shown rebuilds each bitmap on a cache miss.
		if (application != null && application.getLiaisonLetterBoxBitmapMap() != null) {
			Log.e("LiaisonLetterBoxActivity", "开始释放Bitmap");
			Set<Entry<String, Bitmap>> set = application.getLiaisonLetterBoxBitmapMap().entrySet();
			for (Entry<String, Bitmap> entry : set) {
				if (entry.getValue() != null && !entry.getValue().isRecycled()) {
					entry.getValue().recycle();
					Log.e("LiaisonLetterBoxActivity", "--------");
				}
			}
			application.getLiaisonLetterBoxBitmapMap().clear();
			Log.e("LiaisonLetterBoxActivity","成功释放Bitmap");
		}
		super.onDestroy();
	}

}
