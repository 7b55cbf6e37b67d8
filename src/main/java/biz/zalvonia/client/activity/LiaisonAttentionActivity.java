/*
 * Shows a user's attention or fans list, fetched from the server, with an avatar, name, message
 * and follow/unfollow button on each row. onCreate starts a thread that waits one second and then
 * queues INIT_DATA and INIT_VIEW on the handler, so initData fills the data list before initView
 * builds the adapter over it. Each button carries "label#id". On a click, attention calls the
 * server, rewrites that row's label and queues INIT_VIEW again to rebuild the list. Avatars are
 * rounded and kept in a bitmap map held by the application object, which onDestroy recycles and
 * empties.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.ImageUtil.DrawableCallback;
import biz.zalvonia.client.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiaisonAttentionActivity extends BaseActivity {
	
	/**
	 * This is declared before handler because field initializers run in order; handler is
	 * constructed with this value.
	 */
	private Activity activity = this;	// 保持接收Activity上下文
	private CustomHandler handler = new CustomHandler(activity); 
	
	/**
	 * Holds one map per related user with keys id, nowId, name, userHeadPath, isFans, message and
	 * attentionButton. initData builds it and attention changes the attentionButton entries.
	 */
	private List<Map<String, Object>> data; // 数据
	private SimpleAdapter adapter; // 自定义适配器
	
	private ListView listView;	// 列表
	private ImageButton backButton; // 返回按钮
	private TextView titleTextView; // 标题栏
	
	private CustomApplication application; // 全局类对象
	/**
	 * Maps an avatar URL to the last ImageView bound with it, so the async image callback updates
	 * whichever view now shows that URL. A later binding of the same URL replaces the earlier
	 * view.
	 */
	private Map<String, ImageView> imageViewMap = new HashMap<String, ImageView> ();
	
	private float roundPx = CommonUtil.ROUND_PX; // 圆角半径
	private ImageUtil imageUtil = new ImageUtil();	// 图片工具类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liaison_contact);
		
		// 发送显示等待框
		handler.showProgressDialog("正在获取数据...", true);
		
		// 获取数据, 初始化界面
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(1000);
				// 获取数据
				handler.sendEmptyMessage(CustomHandler.INIT_DATA);
				// 初始化界面
				handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
				// 关闭等待框
				handler.closeProgressDialog();
			}
		}).start();
		
		// 添加退出Activity
		ExitApplication.getInstance().addActivity(activity); 
		
		// 全局变量类
		application = (CustomApplication) activity.getApplication();
		
	}
	
	// 初始化数据
	private void initData() {
		data = new ArrayList<Map<String, Object>> ();
		
		String fromId = getIntent().getExtras().getString("fromId");
		String toId = getIntent().getExtras().getString("toId");
		if(fromId == null || toId == null) {
			handler.sendToastMessage("您还未登录,请先登录");
			activity.finish();
		}
		try {
			String jsonString;
			String type = this.getIntent().getExtras().getString("type");
			// Only the exact value "attention" selects the attention query; any other value, or no
			// value, loads the fans list.
			if("attention".equals(type)) {
				jsonString = ConnectUtil.getDataFromServerByPost("Liaison_Find_UserRelate_Attention", new String[]{"fromId", "toId"}, 
						new String[] { fromId, toId });
			} else {
				jsonString = ConnectUtil.getDataFromServerByPost("Liaison_Find_UserRelate_Fans", new String[]{"fromId", "toId"}, 
						new String[] { fromId, toId });
			}
			
			// A response that is not a JSON array throws here and falls to the catch below, which
			// shows "获取数据失败" and finishes.
			JSONArray jsonArray = new JSONArray(jsonString);
			if(jsonArray == null || jsonArray.length() <= 0) {
				handler.sendToastMessage("暂无数据");
				activity.finish();
			}
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObject.get("id"));
				map.put("nowId", jsonObject.get("nowId"));
				map.put("name", jsonObject.get("name"));
				// A missing avatar, the literal text "null" or an empty path is stored as "";
				// otherwise the configured "url" base is put in front of the relative path.
				if(jsonObject.getString("userHeadPath") == null || "null".equals(jsonObject.getString("userHeadPath")) || "".equals(jsonObject.getString("userHeadPath"))) {
					map.put("userHeadPath", "");
				} else {
					map.put("userHeadPath", ConfigUtil.getString("url") + jsonObject.get("userHeadPath"));
				}
				map.put("isFans", jsonObject.get("isFans"));
				map.put("message", jsonObject.get("message"));
				// The label and the user id are joined by '#'; for example, isFans "true" and id
				// 42 give "取消关注#42", which setViewValue later splits.
				map.put("attentionButton", (jsonObject.getString("isFans").equals("true") ? "取消关注" : "关注他") + "#" + jsonObject.get("id"));
				
				data.add(map);
			}
		} catch(Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
	}
	
	// 初始化界面
	private void initView() {
		// The four keys bind in order to the head image, name, message and button. SimpleAdapter
		// passes the userHeadPath string to setViewImage for the ImageView.
		adapter = new MySimpleAdapter(activity, 
				data, 
				R.layout.liaison_contact_item, 
				new String[]{"userHeadPath", "name", "message", "attentionButton"}, 
				new int[]{R.id.liaison_contact_head, R.id.liaison_contact_name, R.id.liaison_contact_message, R.id.liaison_contact_attention_button});
		
		adapter.setViewBinder(new ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Returning false for every view except a Button lets SimpleAdapter do its default
				// binding for the text fields and the avatar.
				boolean result = false;
				
				if(view instanceof Button) {
					// 改变按钮的名字
					String[] strings = textRepresentation.split("[#]");
					Button button = (Button)view;
					button.setText(strings[0]);
					// 按钮添加点期监听事件
					final String type = strings[0];
					final String userId = strings[1];
					button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// fromId is read from the intent at click time, not when the row is
							// bound.
							String fromId = getIntent().getExtras().getString("fromId");
							
							attention(v, type, fromId, userId);
						};
					});
					result = true;
				}
				return result;
			}
		});
		
		listView = (ListView) findViewById(R.id.liaison_contact_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes the same list the adapter shows, so the row's id
				// opens that user's card.
				String toId = data.get(position).get("id").toString();
					
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonCardDetailActivity.class);
				intent.putExtra("userId", toId);
				activity.startActivity(intent);
			}
		});
		
		// 返回按钮添加监听事件
		backButton = (ImageButton) findViewById(R.id.liaison_contact_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		// 标题栏填内容
		titleTextView = (TextView) findViewById(R.id.liaison_contact_title);
		// An absent "title" extra leaves the title empty.
		String title  = this.getIntent().getExtras().get("title") == null ? "" : this.getIntent().getExtras().get("title").toString();
		titleTextView.setText(title);
	}
	
	/**
	 * type is the button label: "关注他" adds a follow and any other label removes one. Only a server
	 * reply of exactly "Success" changes the row and refreshes the list. Any other reply does
	 * nothing, and an exception shows a failure toast.
	 */
	private void attention(View view, String type, String fromId, String toId) {
		if("关注他".equals(type)) {
			// 添加关注
			if("".equals(toId)) {
				handler.sendToastMessage("关注失败");
			} else {
				// This stops a user from following themselves.
				if(fromId.equals(toId)) {
					handler.sendToastMessage("不能关注自己");
				} else {
					String result;
					try {
						result = ConnectUtil.getDataFromServerByPost("Liaison_Attention_Add", new String[]{"fromId", "toId"}, 
								new String[]{fromId, toId});
					} catch (Exception e) {
						handler.sendToastMessage("关注失败");
						return ;
					}
					// 添加成功
					if("Success".equals(result)) {
						handler.sendToastMessage("关注成功");
						
						// Every row whose id equals toId gets the opposite label, so the next
						// rebuild shows "取消关注".
						for(int i = 0; i < data.size(); i++) {
							if(data.get(i).get("id").equals(toId)) {
								data.get(i).put("attentionButton", "取消关注" + "#" + toId);
							}
						}
						// INIT_VIEW rebuilds the whole adapter, so the changed label is bound
						// again with a fresh click listener.
						handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
						return ;
					} 
				}
			}
		} else {
			// 取消关注
			if("".equals(fromId) || "".equals(toId)) {
				handler.sendToastMessage("取消关注失败");
			} else {
				String result;
				try {
					result = ConnectUtil.getDataFromServerByPost("Liaison_Attention_Delete", new String[]{"fromId", "toId"}, 
							new String[]{fromId, toId});
				} catch (Exception e) {
					handler.sendToastMessage("取消关注失败");
					return ;
				}
				// 取消成功
				if("Success".equals(result)) {
					handler.sendToastMessage("取消关注成功");
					
					for(int i = 0; i < data.size(); i++) {
						if(data.get(i).get("id").equals(toId)) {
							data.get(i).put("attentionButton", "关注他" + "#" + toId);
						}
					}
					handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
					return ;
				}
			}
		}
		
	}
	
	/**
	 * Handler处理类
	 */
	private class CustomHandler extends BaseHandler {
		
		public CustomHandler(Activity a) {
			super(a);
		}

		/**
		 * The codes that onCreate and attention send with sendEmptyMessage.
		 */
		public static final int INIT_DATA = 0;	// 初始化数据
		public static final int INIT_VIEW = 1;	// 初始化视图
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case INIT_DATA : 
					initData();
					break;
				case INIT_VIEW : 
					initView();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Overrides image binding to show rounded, cached avatars, falling back to a default head.
	 */
	private class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public void setViewImage(ImageView v, String url) {
			// Only non-empty URLs are tracked, so rows without an avatar never receive async
			// updates.
			if(StringUtil.hasText(url)) {
				imageViewMap.put(url, v);
			}
			
			Bitmap oldBitmap = null;
			Bitmap bitmap = null;
			if(application != null) {
				oldBitmap = application.getLiaisonAttentionBitmapMap().get("defaultHead");
				bitmap = application.getLiaisonAttentionBitmapMap().get(url);
			}
			// The default head is built once from the head drawable, rounded and cached under
			// "defaultHead" for later rows.
			if(oldBitmap == null) {
				Drawable oldDrawable = getResources().getDrawable(R.drawable.head);
				oldBitmap = ImageUtil.drawableToBitmap(oldDrawable);
				oldBitmap = ImageUtil.getRoundedCornerBitmap(oldBitmap, roundPx);
				if(application != null) {
					application.getLiaisonAttentionBitmapMap().put("defaultHead", oldBitmap);
				}
			}
			
			// A URL not found in the cache is requested asynchronously. If the loader returns a
			// drawable right away, it is used now; otherwise the callback fills the view later.
			if(bitmap == null && StringUtil.hasText(url)) {
				final String url_ = url;
				Drawable mDrawable = imageUtil.loadAsynchronizationImage(activity, url, 
						new DrawableCallback() {
							
							@Override
							public void loadDrawableByFirst(Drawable drawable) {
								Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
								// The view is looked up by URL at callback time because the row
								// may have been bound to a different view since.
								ImageView imageView = imageViewMap.get(url_);
								if(imageView != null && bitmap != null) {
									bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
									imageView.setImageBitmap(bitmap);
									if(application != null) {
										application.getLiaisonAttentionBitmapMap().put(url_, bitmap);
									}
								}
								// 判断SD卡是否存在,如果存在,则缓存
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									// The file name is the last path segment of the URL. The
									// bitmap is written as PNG under a hidden data folder on
									// external storage, and any write error is ignored.
									File file = new File(url_);
									String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + file.getName();
									if(bitmap != null) {
										OutputStream stream;
										try {
											stream = new FileOutputStream(new File(path));
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
											stream.flush();
											stream.close();
										} catch (Exception e) { }
									}
								}
							}
						});
				
				if(mDrawable != null){
					bitmap = ImageUtil.drawableToBitmap(mDrawable);
				}
			}
			
			// A bitmap for a non-empty URL is rounded, shown and stored under that URL; every
			// other case shows the default head.
			if(bitmap != null && StringUtil.hasText(url)) {
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
				v.setImageBitmap(bitmap);
				if(application != null) {
					application.getLiaisonAttentionBitmapMap().put(url, bitmap);
				}
			} else {
				v.setImageBitmap(oldBitmap);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Every bitmap in the shared map, including the default head, is recycled and the map is
		// cleared, so the next screen rebuilds its images.
		if(application != null && application.getLiaisonAttentionBitmapMap() != null) {
			Log.e("LiaisonTwitterActivity", "开始释放Bitmap");
			Set<Map.Entry<String, Bitmap>> entrySet = application.getLiaisonAttentionBitmapMap().entrySet();
			for(Map.Entry<String, Bitmap> entry : entrySet) {
				if(entry.getValue() != null && !entry.getValue().isRecycled()) {
					entry.getValue().recycle();
					Log.e("LiaisonTwitterActivity", "--------");
				}
			}
			application.getLiaisonAttentionBitmapMap().clear();
			Log.e("LiaisonTwitterActivity", "成功释放Bitmap");
		}
		
		super.onDestroy();
	}
}
