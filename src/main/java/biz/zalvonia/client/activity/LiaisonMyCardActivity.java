/*
 * Shows the signed-in user's own contact card. A background thread posts the user id to the
 * server's "find_user_my_card" call, parses the JSON reply into userData and fetches the follow,
 * fan and post counts. It then sends INIT_DATA so the handler fills the views from userData. The
 * round head picture is shared through the application's bitmap map, which onDestroy recycles and
 * empties. Three list rows open edit screens for a result, and their return makes the card load
 * again.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LiaisonMyCardActivity extends Activity {
	
	private String tag = "LiaisonMyCardActivity";
	/**
	 * Separator logged once for each bitmap recycled in onDestroy.
	 */
	private String msg = "------------------------------";
	private CustomApplication application;
	private ImageUtil imageUtil = new ImageUtil();
	private float roundPx = CommonUtil.ROUND_PX;
	private Activity activity = this;
	/**
	 * Shared by the worker threads, the timeout timer and the click code to show or close the
	 * progress dialog, post toasts and send INIT_DATA.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	/**
	 * Replaced in onCreate by the application's user map; its "id" is the signed-in user's id,
	 * used for the request and every outgoing intent.
	 */
	private Map<String, String> userInfo = new HashMap<String, String>();
	/**
	 * Null until the first initData, which always assigns a new map, so later reads after initData
	 * need no null check.
	 */
	private Map<String, Object> userData;
	private ImageView imageView;
	/**
	 * The counts stay "0" until the worker thread overwrites them, and only onCreate fetches them.
	 */
	private String attentionCount = "0";
	private String fansCount = "0";
	private String weiboCount = "0";
	private ListView baseListView;
	private List<Map<String, String>> data;
	private SimpleAdapter adapter;
	/**
	 * Lets the asynchronous image callback find the view registered for the URL it loaded.
	 */
	private Map<String, ImageView> imageViewMap = new HashMap<String, ImageView>();
	private TextView weiboCountTextView, attentionCountTextView, fansCountTextView;
	private ImageButton backButton;
	
  /**
   * One-shot check run CommonUtil.TIME_OUT_NUMBER ms later on the Timer's own thread. An empty
   * userData counts as no data, so an empty server reply also ends in the timeout toast.
   */
  private void timeOut(){
	  Timer timer = new Timer();
	  long delay = CommonUtil.TIME_OUT_NUMBER;
	  timer.schedule(new TimerTask() {					
		@Override
		public void run() {
			if(userData == null || userData.size()<=0){
				handler.closeProgressDialog();
				handler.sendToastMessage("连接超时...");
			}
		}
	  }, delay);
  }
	
	@Override
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.liaison_card_me);

		application = (CustomApplication) activity.getApplication();
		userInfo = application.getUserMap();

		handler.showProgressDialog("正在获取数据...", true);

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
				    // Started before the network call so the delay covers the whole fetch.
				    timeOut();
				    String result = getDataString();
					initData(result);
					String userId = "";
					// initData must run first: it guarantees userData is a map, possibly empty,
					// before this read.
					userId = (userData.get("id")==null)?"":userData.get("id").toString();
					attentionCount = ActivityUtil.getAttentionCount(userId);
					fansCount = ActivityUtil.getFansCount(userId);
					weiboCount = ActivityUtil.getWeiboCount(userId);
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					activity.finish();
				}

				handler.sendEmptyMessage(CustomHandler.INIT_DATA);

				handler.closeProgressDialog();
			}
		}).start();
		
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * A profile screen opened from the rows below has returned: the card is read again, so it
	 * shows what that screen saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores both codes and reloads only the card fields. The counts keep the values fetched
		// in onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData(getDataString());
				handler.sendEmptyMessage(CustomHandler.INIT_DATA);
			}
		}).start();
	}

	private class CustomHandler extends BaseHandler {

		public static final int INIT_DATA = 1;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_DATA:
				try {
					// Reads the userData field, so it shows whatever the most recent initData left
					// there.
					initView(userData);
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					activity.finish();
				}
				break;

			default:

				break;
			}

			super.handleMessage(msg);
		}
	}
	
	/**
	 * 
	 * 方法:初始化UI显示<br>
	 * @param map
	 */
	private void initView(final Map<String, Object> map){
		TextView nameTextView = (TextView) findViewById(R.id.liaison_card_name);
		nameTextView.setText((map.get("name") == null) ? "" : map.get("name").toString());
		
		TextView jobCategoryTextView = (TextView) findViewById(R.id.liaison_card_jobCategory);
		jobCategoryTextView.setText((map.get("jobCategory") == null) ? "" : map.get("jobCategory").toString());
		
		// Each optional row is hidden when its value is missing or empty, for example a "qq" of ""
		// makes that row GONE.
		initJudge(R.id.liaison_card_userCompanyName_linear, R.id.liaison_card_userCompanyName, map.get("userCompanyName"));
		initJudge(R.id.liaison_card_userCompanyAddress_linear, R.id.liaison_card_userCompanyAddress, map.get("userCompanyAddress"));
		initJudge(R.id.liaison_card_userMainProduct_linear, R.id.liaison_card_userMainProduct, map.get("userMainProduct"));
		initJudge(R.id.liaison_card_tel_linear, R.id.liaison_card_tel, map.get("tel"));
		initJudge(R.id.liaison_card_msn_linear, R.id.liaison_card_msn, map.get("msn"));
		initJudge(R.id.liaison_card_qq_linear, R.id.liaison_card_qq, map.get("qq"));
		initJudge(R.id.liaison_card_industry_linear, R.id.liaison_card_industry, map.get("hangye"));
		initJudge(R.id.liaison_card_mobile_linear, R.id.liaison_card_mobile, map.get("mobile"));
		initJudge(R.id.liaison_card_email_linear, R.id.liaison_card_email, map.get("email"));
		initJudge(R.id.liaison_card_twitter_linear, R.id.liaison_card_twitter, map.get("weibo"));
		initJudge(R.id.liaison_card_fax_linear, R.id.liaison_card_fax, map.get("fax"));
		
		initImageViewByCorners(map);
		
		weiboCountTextView = (TextView) findViewById(R.id.liaison_card_weibo_count);
		attentionCountTextView = (TextView) findViewById(R.id.liaison_card_attention_count);
		fansCountTextView = (TextView) findViewById(R.id.liaison_card_fans_count);
		
		// With an empty userData this throws NullPointerException after name and job are set. The
		// handler's catch turns it into a toast and finish.
		final String userId = map.get("id").toString();
		attentionCountTextView.setText("关注("+attentionCount+")");
		fansCountTextView.setText("粉丝("+fansCount+")");
		weiboCountTextView.setText("微博("+weiboCount+")");
		// Captures userId now, while the two listeners below read userData again at click time and
		// so follow a later reload.
		weiboCountTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				gotoWeiboByUser(userId);
			}
		});
		
		attentionCountTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String toId = "";
				toId = userData.get("id")==null?"":userData.get("id").toString();
				// fromId is the signed-in user and toId the card's owner; both fall back to ""
				// when absent.
				String fromId = userInfo.get("id")==null?"":userInfo.get("id");
				
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonAttentionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fromId", fromId);
				bundle.putString("toId", toId);
				bundle.putString("type", "attention");
				bundle.putString("title", "关注");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		fansCountTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String toId = "";
				toId = userData.get("id")==null?"":userData.get("id").toString();
				String fromId = userInfo.get("id")==null?"":userInfo.get("id");
				
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonAttentionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fromId", fromId);
				bundle.putString("toId", toId);
				bundle.putString("type", "fans");
				bundle.putString("title", "粉丝");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		backButton = (ImageButton) findViewById(R.id.liaison_card_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		
		baseListView = (ListView) findViewById(R.id.liaison_card_me_listView);
		
		// Three fixed rows whose order must match the position cases in the click switch below:
		// base data, company, contact details.
		data = new ArrayList<Map<String,String>>();
		
		for(int i=0; i<3; i++){
			Map<String, String> baseMap = new HashMap<String, String>();
			String baseName = "";
			
			if(i==0){
				baseName = "基本资料";
			}
			if(i==1){
				baseName = "公司信息";
			}
			if(i==2){
				baseName = "联系方式";
			}
			baseMap.put("baseName", baseName);
			data.add(baseMap);
		}
		
		adapter = new SimpleAdapter(activity, data, R.layout.liaison_card_me_item, new String[]{"baseName"}, new int[]{R.id.liaison_card_me_baseName});
		
		baseListView.setAdapter(adapter);
		
		baseListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				Intent intent = null;
				
				// All three screens use request code 0 and receive the signed-in user's id. Any
				// return triggers onActivityResult's reload.
				switch(position){
				
				case 0:
					intent = new Intent(activity, UserCenterBaseActivity.class);
					intent.putExtra("userId", userInfo.get("id"));
					startActivityForResult(intent, 0);
					break;
					
				case 1:
					intent = new Intent(activity, UserCenterCompanyActivity.class);
					intent.putExtra("userId", userInfo.get("id"));
					startActivityForResult(intent, 0);
					
					break;
					
				case 2:
					intent = new Intent(activity, UserCenterCardActivity.class);
					intent.putExtra("userId", userInfo.get("id"));
					startActivityForResult(intent, 0);
					
					break;
					
				}

			}
		});
		
	}
	
	/**
	 * Hides the container when the value is null or exactly "". Any other value, including a
	 * non-String, is shown through toString. The text is set and the row shown only when the text
	 * view exists.
	 */
	private void initJudge(int linearViewId, int textViewId, Object obj){
		View linearView = findViewById(linearViewId);
		TextView textView = (TextView) findViewById(textViewId);
		if(obj == null || "".equals(obj)){
			if(linearView != null)linearView.setVisibility(View.GONE);
		}else{
			if(textView != null){
				linearView.setVisibility(View.VISIBLE);
				textView.setText(obj.toString());
			}
		}
	}
	
	/**
	 * 
	 * 方法:设置圆角图片<br>
	 * @param map
	 */
	private void initImageViewByCorners(Map<String, Object> map){
		imageView = (ImageView) findViewById(R.id.liaison_user_head);
		String url = "";
		// The URL is the configured "url" prefix plus userHeadPath. With no path it stays "", and
		// the cache lookup below simply misses.
		if(map != null && StringUtil.hasText((String) map.get("userHeadPath"))){
			url = ConfigUtil.getString("url") + map.get("userHeadPath");
		}
		if(StringUtil.hasText(url)){
			imageViewMap.put(url, imageView);
		}
		Bitmap bitmapOld = null;
		Bitmap bitmap = null;
		if(application != null){
			bitmapOld = application.getLiaisonMyCardBitmapMap().get("defaultHead");
			bitmap = application.getLiaisonMyCardBitmapMap().get(url);
		}
		
		// The rounded default head is built once and cached under "defaultHead" until onDestroy
		// clears the map.
		if(bitmapOld == null){
			Drawable drawableOld = getResources().getDrawable(R.drawable.head);
			bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
			bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);
			if(application != null)application.getLiaisonMyCardBitmapMap().put("defaultHead", bitmapOld);
		}
		
		if(bitmap == null && StringUtil.hasText(url)){
		    final String imageUrl = url;
			// A non-null return is used right away below. Otherwise the callback later rounds the
			// image, sets it on the view registered for this URL and caches it.
			Drawable drawableNew = imageUtil.loadAsynchronizationImage(activity, url, new DrawableCallback() {
				
				@Override
				public void loadDrawableByFirst(Drawable drawableNew) {
					Bitmap bitmap = ImageUtil.drawableToBitmap(drawableNew);
					ImageView mImageView = imageViewMap.get(imageUrl);
					if(mImageView != null && bitmap!=null){
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
						mImageView.setImageBitmap(bitmap);
						if(application != null)application.getLiaisonMyCardBitmapMap().put(imageUrl, bitmap);
					}
					
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						File imageFile = new File(imageUrl);
						// The file name is the last path segment of the URL, e.g. "head/42.jpg"
						// gives "42.jpg". Write errors are silently dropped.
						String imageFilePath = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
							try {
								if(bitmap != null) {
										File imageFileByByte = new File(imageFilePath);
										OutputStream os = new FileOutputStream(imageFileByByte);
										// For PNG the quality argument 100 has no effect, since
										// PNG is lossless.
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
										os.flush();
										os.close();
								}
							} catch (Exception e) {
							}
					}
				}
			});
			if(drawableNew != null){
				bitmap = ImageUtil.drawableToBitmap(drawableNew);
			}
		}
		
		// A bitmap from the cache is already rounded and goes through rounding again here. Without
		// a URL or a bitmap the default head is shown.
		if(bitmap != null && StringUtil.hasText(url)){
			bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
			imageView.setImageBitmap(bitmap);
			if(application != null)application.getLiaisonMyCardBitmapMap().put(url, bitmap);
		}else{
			imageView.setImageBitmap(bitmapOld);
		}
	}
	
	/**
	 * 
	 * 方法:初始化数据<br>
	 * 实现步骤:初始JSON<br>
	 * @param result
	 */
	private void initData(String result){

		// A fresh map on every call. A null or "" result leaves it empty.
		userData = new HashMap<String, Object>();
		
		if(null == result || "".equals(result)){
			return;
		}else{
			try {
				
				// getString throws when a key is missing; the empty catch then keeps only the keys
				// put before that point, so userData can be partly filled.
				JSONObject jsonObject = new JSONObject(result);
				
				userData.put("id", (jsonObject.getString("id") == null)?"":jsonObject.getString("id"));
				userData.put("name", (jsonObject.getString("name") == null)?"":jsonObject.getString("name"));
				userData.put("jobCategory", (jsonObject.getString("jobCategory") == null)?"":jsonObject.getString("jobCategory"));
				userData.put("userCompanyName", (jsonObject.getString("userCompanyName") == null)?"":jsonObject.getString("userCompanyName"));
				userData.put("userCompanyAddress", (jsonObject.getString("userCompanyAddress") == null)?"":jsonObject.getString("userCompanyAddress"));
				userData.put("userMainProduct", (jsonObject.getString("userMainProduct") == null)?"":jsonObject.getString("userMainProduct"));
				userData.put("tel", (jsonObject.getString("tel") == null)?"":jsonObject.getString("tel"));
				userData.put("mobile", (jsonObject.getString("mobile") == null)?"":jsonObject.getString("mobile"));
				userData.put("msn", (jsonObject.getString("msn") == null)?"":jsonObject.getString("msn"));
				userData.put("qq", (jsonObject.getString("qq") == null)?"":jsonObject.getString("qq"));
				userData.put("userHeadPath", (jsonObject.getString("userHeadPath") == null)?"":jsonObject.getString("userHeadPath"));
				userData.put("message", jsonObject.getString("message"));
				// Overwrites the "mobile" value put a few lines above with the same string.
				userData.put("mobile", jsonObject.getString("mobile"));
				userData.put("fax", jsonObject.getString("fax"));
				userData.put("weibo", jsonObject.getString("weibo"));
				userData.put("hangye", jsonObject.getString("hangye"));
				userData.put("email", jsonObject.getString("email"));
				
			} catch (Exception e) {
			}
		}
	}
	
	public void gotoMoreWeibo(View view){
		String userId = "";
		// Falls back to "" when the card has no id, then opens the same post list as the count
		// label.
		userId = userData.get("id")==null?"":userData.get("id").toString();
		gotoWeiboByUser(userId);
	}
	
	public void gotoWeiboByUser(String userId){

		Intent intent = new Intent();
		intent.setClass(activity, LiaisonTwitterActivity.class);
		// The card owner's id is sent as both nowUserId and userId, with type "weiboByUser".
		intent.putExtra("type", "weiboByUser");
		intent.putExtra("nowUserId", userId);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	
	/**
	 * 
	 * 方法:连接服务器获取数据<br>
	 * @return
	 */
	private String getDataString(){

		// This line is outside the try, so a missing "id" throws to the caller, where onCreate's
		// catch handles it.
		String userId = userInfo.get("id").toString();
		String result = null;
		try {
			String url = "find_user_my_card";
			String[] paramNames = new String[] { "userId" };
			String[] paramValues = new String[] { userId };
			String messagesString = ConnectUtil.getDataFromServerByPost(url,paramNames, paramValues);
			// A null or empty reply, like any exception, toasts, finishes and returns null.
			// initData then leaves userData empty.
			if (messagesString == null || "".equals(messagesString)) {
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			} else {
				result = messagesString;
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
		
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Recycles every bitmap in the application-wide map, the default head included, then
		// clears it. The next visit rebuilds the default and reloads pictures instead of reusing
		// recycled ones.
		if(application != null && application.getLiaisonMyCardBitmapMap() != null){
			Log.e(tag, "开始释放Bitmap");
			Iterator<Map.Entry<String, Bitmap>> iterator = application.getLiaisonMyCardBitmapMap().entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, Bitmap> entry = iterator.next();
				if(entry.getValue() != null && !entry.getValue().isRecycled()){
					entry.getValue().recycle();
					Log.e(tag, msg);
				}
			}
			application.getLiaisonMyCardBitmapMap().clear();
			Log.e(tag, "成功释放Bitmap");
		}
		super.onDestroy();
	}
}
