/*
 * Shows a page of user cards in a ViewFlipper, one card per user, which the user swipes through
 * left and right. onCreate either parses a JSON array passed in the "result" extra on a worker
 * thread and then messages the handler to build the cards, or, with no extras, starts the progress
 * activity to fetch a page and finishes. The count field is the index of the shown card in
 * userData, and the swipe handler, onActivityResult and every card button read it to find the
 * shown user's id. Swiping past either end starts the progress activity for another page and
 * finishes this one. Head images go in the application's bitmap map under their full url, and
 * onDestroy recycles and clears that map.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;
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
 * Implements the gesture listener so that detector, which is built with this activity, reports
 * flings here; only onFling acts, and the other callbacks return false or do nothing.
 */
public class LiaisonCardFlipperActivity extends Activity implements GestureDetector.OnGestureListener {
	private String tag = "LiaisonCardFlipperActivity";
	private String msg = "------------------------------";
	private Activity activity = this;
	/**
	 * Built in a field initializer with this activity; the worker threads use it to post toasts,
	 * show and close the progress dialog and send the message codes handled in CustomHandler.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	/**
	 * One map per JSON element. When setViewFlipper builds the cards, flipper child i shows
	 * userData.get(i), which is what count indexes. initData and initDataCustom replace the list
	 * with a new one on each parse.
	 */
	private List<Map<String, Object>> userData = new ArrayList<Map<String, Object>>();
	private ViewFlipper flipper;
	/**
	 * The same detector is also given to every card's CustomScrollView in initView, so a swipe
	 * that starts on a scrolling card still reaches onFling.
	 */
	private GestureDetector detector = new GestureDetector(this);
	private Button attentionCountButton;
	private Button fansCountButton;
	private Button weiboCountButton;
	/**
	 * Corner radius used both for the default head and for every loaded head.
	 */
	private float roundPx = CommonUtil.ROUND_PX;
	/**
	 * Index of the shown card; onFling and onActivityResult wrap it so it stays between 0 and
	 * userDataSize - 1 while cards are flipped.
	 */
	private int count = 0;
	/**
	 * Set from the "pageNow" field of each parsed element, so the last element's value remains;
	 * onFling sends it to the progress activity as the page to load.
	 */
	private int pageNow = 0;
	private int pageCount = 0;
	private Bundle extras;
	/**
	 * Size of userData after the last parse; bounds count in the wrap checks.
	 */
	private int userDataSize;
	/**
	 * The head views of the card built most recently; each call of initImageViewByCorners
	 * overwrites them, so the async image callback finds its own views through imageViewMap and a
	 * captured local, not through these fields.
	 */
	private ImageView imageView;
	private ImageView smallImageView;
	/**
	 * The logged-in user's map from the application; every button treats a null map or a missing
	 * or empty "id" as not logged in.
	 */
	private Map<String, String> userInfo = null;
	/**
	 * Maps a full image url to the large head view of the card that asked for it; two cards with
	 * the same url share one key, so the later card's view wins.
	 */
	private Map<String, ImageView> imageViewMap = new HashMap<String, ImageView>();
	private ImageUtil imageUtil = new ImageUtil();
	private CustomApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.liaison_card_flipper);

        application = (CustomApplication)activity.getApplication();
        userInfo = application.getUserMap();
        // Shown before branching; each of the two worker threads below closes it when done.
        handler.showProgressDialog("正在获取信息...", true);
        
        extras = this.getIntent().getExtras();

        // With extras, the card data is expected as a JSON array string under "result".
        if(extras != null) {
	        new Thread(new Runnable() {
				@Override
				public void run() {
					String result = extras.getString("result");
					// A missing or blank result toasts and goes back to the main activity on tab
					// 1, which also finishes this one.
					if(result == null || "".equals(result.trim())) {
						handler.sendToastMessage("获取数据失败");
						goBack();
					}else {
						// Parsing and the flipper lookup run on this worker thread; adding the
						// card views is left to the SET_VIEW_FLIPPER message, which must come
						// after initData has filled userData.
						initData(result);
						initViewFlipper();
						handler.sendEmptyMessage(CustomHandler.SET_VIEW_FLIPPER);
					}
					handler.closeProgressDialog();
				}
	        }).start();
        }else {
        	// With no extras there is nothing to show, so the progress activity fetches page
        	// pageNow (still 0 here) and this activity finishes.
        	new Thread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(activity, CustomCommonProgressbarActivity.class);
					intent.putExtra("type", "card_get_data");
					intent.putExtra("pageNow", String.valueOf(pageNow));
					startActivity(intent);
					activity.finish();
					handler.closeProgressDialog();
				}
        		
        	}).start();
        }
		
		ExitApplication.getInstance().addActivity(activity);
	}
	
	/**
     * 根据返回结果切换到下一张或上一张名片
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 0 is handled. A "num" extra of "true" moves forward; any other value,
		// null included, moves back.
		switch (requestCode) {
		case 0:
			String num = data.getExtras().getString("num");
			if("true".equals(num)) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
	            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	            flipper.showNext();
	            
	            // ViewFlipper wraps from its last child to its first, and count wraps the same way
	            // so both stay in step: with 5 cards and count 4, count becomes 0.
	            count ++;
	            if(count >= userDataSize) {
	            	count = 0;
	            }
			}else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				flipper.showPrevious();
				
				// Backward mirror: with 5 cards and count 0, count becomes 4, matching the
				// flipper's wrap to its last child.
				count --;
	            if(count < 0) {
	            	count = userDataSize - 1;
	            }
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only looks up the flipper view; it adds no cards.
	 */
	private void initViewFlipper() {
		flipper = (ViewFlipper)this.findViewById(R.id.liaison_card_view_flipper);
	}
	
	/**
	 * Inflates one item layout per userData entry in list order and appends it, so child order
	 * matches list order.
	 */
	private void setViewFlipper() {
		flipper = (ViewFlipper)this.findViewById(R.id.liaison_card_view_flipper);
		for (int i = 0; i < userData.size(); i++) {
			Map<String, Object> map = userData.get(i);
			LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.liaison_card_flipper_item, null);
			initView(map, layout);
			flipper.addView(layout);
		}
	}
	
	/**
	 * Parses result itself through initDataCustom, builds one card per returned map, then stores
	 * the list in the field.
	 */
	private void setViewFlipper(String result) {
		List<Map<String, Object>> userData = initDataCustom(result);
		
		flipper = (ViewFlipper)activity.findViewById(R.id.liaison_card_view_flipper);
		for (int i = 0; i < userData.size(); i++) {
			Map<String, Object> map = userData.get(i);
			LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.liaison_card_flipper_item, null);
			initView(map, layout);
			flipper.addView(layout);
		}
		
		this.userData = userData;
	}
	
	/**
	 * Rebuilds userData from a JSON array, one map of string fields plus an isFans Boolean per
	 * element. A missing key makes getString throw; the catch toasts and finishes, elements parsed
	 * before it stay in the list, and userDataSize is still set below.
	 */
	private void initData(String result) {
		userData = new ArrayList<Map<String, Object>>();
		// Null or empty input leaves userData empty, so userDataSize becomes 0.
		if (result == null || "".equals(result)) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}else {
			try {
				JSONArray jsonArray = new JSONArray(result);
				// An empty array adds nothing and toasts nothing.
				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jObject.getString("id"));
						map.put("name", jObject.getString("name"));
						map.put("jobCategory", jObject.getString("jobCategory"));
						map.put("userCompanyName", jObject.getString("userCompanyName"));
						map.put("userCompanyAddress", jObject.getString("userCompanyAddress"));
						map.put("userMainProduct", jObject.getString("userMainProduct"));
						map.put("tel", jObject.getString("tel"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("msn", jObject.getString("msn"));
						map.put("qq", jObject.getString("qq"));
						map.put("userHeadPath", jObject.getString("userHeadPath"));
						map.put("message", jObject.getString("message"));
						map.put("createDate", jObject.getString("createDate"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("fax", jObject.getString("fax"));
						map.put("weibo", jObject.getString("weibo"));
						map.put("hangye", jObject.getString("hangye"));
						map.put("email", jObject.getString("email"));
						map.put("attentionCount", jObject.getString("attentionCount"));
						map.put("fansCount", jObject.getString("fansCount"));
						map.put("weiboCount", jObject.getString("weiboCount"));
						map.put("isImage", jObject.getString("isImage"));
						pageNow = jObject.getInt("pageNow");
						pageCount = jObject.getInt("pageCount");
						
						// The map is added before isFans is computed; the put below changes the
						// same map object already in the list.
						userData.add(map);
						
						boolean isFans = false;
						String userId = jObject.getString("id");
						String fromId = "";
						// With no user map, fromId stays empty and isFans stays false without
						// calling ActivityUtil.isFans; otherwise that call is made once per card.
						if (userInfo != null) {
							fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
						}
						
						if (fromId != null && !"".equals(fromId) && userId != null && !"".equals(userId)) {
							isFans = ActivityUtil.isFans(fromId, userId);
						}
						map.put("isFans", isFans);
					}
				}
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
		}
		
		userDataSize = userData.size();
	}
	
	/**
	 * Same parsing as initData, but it also returns the list it stores in userData.
	 */
	private List<Map<String, Object>> initDataCustom(String result) {
		userData = new ArrayList<Map<String, Object>>();
		if (result == null || "".equals(result)) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}else {
			try {
				JSONArray jsonArray = new JSONArray(result);
				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jObject.getString("id"));
						map.put("name", jObject.getString("name"));
						map.put("jobCategory", jObject.getString("jobCategory"));
						map.put("userCompanyName", jObject.getString("userCompanyName"));
						map.put("userCompanyAddress", jObject.getString("userCompanyAddress"));
						map.put("userMainProduct", jObject.getString("userMainProduct"));
						map.put("tel", jObject.getString("tel"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("msn", jObject.getString("msn"));
						map.put("qq", jObject.getString("qq"));
						map.put("userHeadPath", jObject.getString("userHeadPath"));
						map.put("message", jObject.getString("message"));
						map.put("createDate", jObject.getString("createDate"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("fax", jObject.getString("fax"));
						map.put("weibo", jObject.getString("weibo"));
						map.put("hangye", jObject.getString("hangye"));
						map.put("email", jObject.getString("email"));
						map.put("attentionCount", jObject.getString("attentionCount"));
						map.put("fansCount", jObject.getString("fansCount"));
						map.put("weiboCount", jObject.getString("weiboCount"));
						map.put("isImage", jObject.getString("isImage"));
						pageNow = jObject.getInt("pageNow");
						pageCount = jObject.getInt("pageCount");
						
						userData.add(map);
						
						boolean isFans = false;
						String userId = jObject.getString("id");
						// Unlike initData, userInfo is read here without a null check; a null map
						// throws inside the try, so the first element's map is already in the list
						// when the catch toasts and finishes.
						String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
						
						if (fromId != null && !"".equals(fromId) && userId != null && !"".equals(userId)) {
							isFans = ActivityUtil.isFans(fromId, userId);
						}
						map.put("isFans", isFans);
					}
				}
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
		}
		
		userDataSize = userData.size();
		return userData;
	}
	
	/**
	 * Sets a card's large and small heads from, in order, the cached bitmap for its url, an image
	 * loaded through ImageUtil, or the rounded default head.
	 */
	private void initImageViewByCorners(Map<String, Object> map, LinearLayout layout) {
		imageView = (ImageView)layout.findViewById(R.id.liaison_user_head);
		smallImageView = (ImageView)layout.findViewById(R.id.liaison_user_head1);
		
		// A missing map or a blank "userHeadPath" becomes the empty string; otherwise the server url
		// goes in front. This path is the key into both imageViewMap and the application's bitmap cache.
		final String imagePath = (map == null || !StringUtil.hasText((String)map.get("userHeadPath"))) ? "" : ConfigUtil.getString("url") + map.get("userHeadPath");
		if(StringUtil.hasText(imagePath)) {
			imageViewMap.put(imagePath, imageView);
		}
		
		Drawable drawableOld = null;
		Bitmap bitmapOld = null;
		Bitmap bitmap = null;
		
		// Without the application no cache lookups happen, so both bitmaps start as null.
		if (application != null) {
			bitmapOld = application.getLiaisonCardFlipperBitmapMap().get("defaultHead");
			bitmap = application.getLiaisonCardFlipperBitmapMap().get(imagePath);
		}
		
		// The default head is built from R.drawable.head, rounded and cached under "defaultHead"
		// once, so later cards reuse it.
		if (bitmapOld == null) {
			drawableOld = getResources().getDrawable(R.drawable.head);
			bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
			bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);
			if (application != null) {
				application.getLiaisonCardFlipperBitmapMap().put("defaultHead", bitmapOld);
			}
		}
		
		if(bitmap == null && StringUtil.hasText(imagePath)) {
			
			// The callback rounds the loaded image with roundPx (6), puts it in the card's large and
			// small heads and in the cache, and then tries to write it as PNG into external storage.
			final ImageView small = smallImageView;
			// A non-null drawable returned here is used at once below; the callback handles an
			// image that arrives later.
			Drawable drawable = imageUtil.loadAsynchronizationImage(activity, imagePath, new ImageUtil.DrawableCallback() {
				@Override
				public void loadDrawableByFirst(Drawable drawable) {
					Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
					// The view is looked up by url when the callback runs, not taken from the
					// imageView field, which later cards overwrite.
					ImageView imageView = imageViewMap.get(imagePath);
					if(imageView != null && bitmap != null) {
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
						imageView.setImageBitmap(bitmap);
						small.setImageBitmap(bitmap);
						
						if (application != null) {
							application.getLiaisonCardFlipperBitmapMap().put(imagePath, bitmap);
						}
					}
					
					// The file name is the last segment of the url path, for example a url ending
					// in /head/12.png writes 12.png into the data folder on external storage.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File imageFile = new File(imagePath);
						String filePath = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
						
						File file = new File(filePath);
						
						if(bitmap != null) {
							OutputStream oStream = null;
							try {
								oStream = new FileOutputStream(file);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
								oStream.flush();
								oStream.close();
							} catch (Exception e) {
								// 缓存头像失败时忽略
							}
						}
					}
				}
			});
			
			if(drawable != null) {
				bitmap = ImageUtil.drawableToBitmap(drawable);
			}
		}
		
		// Covers both a cache hit and an immediate load: either way the bitmap is rounded, set on
		// both heads and stored back under imagePath.
		if(bitmap != null && StringUtil.hasText(imagePath)) {
			bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
			imageView.setImageBitmap(bitmap);
			smallImageView.setImageBitmap(bitmap);
			
			if (application != null) {
				application.getLiaisonCardFlipperBitmapMap().put(imagePath, bitmap);
			}
		}else {
			// With no url, or no image yet, both heads show the default; a later callback replaces
			// it.
			imageView.setImageBitmap(bitmapOld);
			smallImageView.setImageBitmap(bitmapOld);
		}
	}

	/**
	 * Fills one card layout from a user map: text fields, optional rows, head image, counts and
	 * buttons. The button listeners read userData.get(count), the shown card, not the map the card
	 * was built from.
	 */
	public void initView(Map<String, Object> map, LinearLayout layout) {
		CustomScrollView scrollView = (CustomScrollView)layout.findViewById(R.id.liaison_card_scroll);
		// Lets the scroll view pass touches to the shared detector so flings on the card reach
		// onFling.
		scrollView.setGestureDetector(detector);
		
		TextView nameView = (TextView)layout.findViewById(R.id.liaison_card_name);
		nameView.setText(map.get("name") == null ? "" : map.get("name").toString());
		
		TextView weiboNameView = (TextView)layout.findViewById(R.id.liaison_card_weibo_name);
		weiboNameView.setText(map.get("name") == null ? "" : map.get("name").toString());
		
		TextView jobCategoryView = (TextView)layout.findViewById(R.id.liaison_card_jobCategory);
		jobCategoryView.setText(map.get("jobCategory") == null ? "" : map.get("jobCategory").toString());
		
		// Each initJudge call hides the row when its value is missing or empty.
		initJudge(R.id.liaison_card_userCompanyName_linear, R.id.liaison_card_userCompanyName, 
				map.get("userCompanyName"), layout);
		
		initJudge(R.id.liaison_card_userCompanyAddress_linear, R.id.liaison_card_userCompanyAddress, 
				map.get("userCompanyAddress"), layout);
		
		initJudge(R.id.liaison_card_userMainProduct_linear, R.id.liaison_card_userMainProduct, 
				map.get("userMainProduct"), layout);
		
		initJudge(R.id.liaison_card_tel_linear, R.id.liaison_card_tel, 
				map.get("tel"), layout);
		
		initJudge(R.id.liaison_card_msn_linear, R.id.liaison_card_msn, 
				map.get("msn"), layout);
		
		initJudge(R.id.liaison_card_qq_linear, R.id.liaison_card_qq, 
				map.get("qq"), layout);
		
		initJudge(R.id.liaison_card_weibo_linear, R.id.liaison_card_weibo_message, 
				map.get("message"), layout);
		
		// The message and the date share one row, and this second call decides whether it shows:
		// an empty message with a set date leaves the row visible, and an empty date hides it.
		initJudge(R.id.liaison_card_weibo_linear, R.id.liaison_card_weibo_date, 
				map.get("createDate"), layout);
		
		initJudge(R.id.liaison_card_industry_linear, R.id.liaison_card_industry, 
				map.get("hangye"), layout);
		
		initJudge(R.id.liaison_card_mobile_linear, R.id.liaison_card_mobile, 
				map.get("mobile"), layout);
		
		initJudge(R.id.liaison_card_email_linear, R.id.liaison_card_email, 
				map.get("email"), layout);
		
		ImageView isImageView = (ImageView)layout.findViewById(R.id.liaison_twitter_is_image);
		// Only the exact string "true" shows the image icon.
		if(map.get("isImage") == null || !"true".equals(map.get("isImage"))) {
			isImageView.setVisibility(View.GONE);
		}else {
			isImageView.setVisibility(View.VISIBLE);
		}
		
		initJudge(R.id.liaison_card_twitter_linear, R.id.liaison_card_twitter, 
				map.get("weibo"), layout);
		
		initJudge(R.id.liaison_card_fax_linear, R.id.liaison_card_fax, 
				map.get("fax"), layout);
		
		initImageViewByCorners(map, layout);
		
		Button attentionButton = (Button)layout.findViewById(R.id.liaison_card_attention);
		attentionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Not logged in opens the login prompt; otherwise attention() adds or removes the
				// follow based on the button's label.
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
					alertNoLogin();
				}else {
					attention(view);
				}
			}
		});
		
		Button contactButton = (Button)layout.findViewById(R.id.liaison_card_contact);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
					alertNoLogin();
				}else {
					String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
					// The target is the shown card's user; sending to oneself only toasts.
					String toId = userData.get(count).get("id") == null ? "" : userData.get(count).get("id").toString();
					
					if(fromId.equals(toId)) {
						handler.sendToastMessage("不能给自己发私信");
					}else {
						Intent intent = new Intent();
						intent.setClass(activity, LiaisonLetterSendActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fromId", fromId);
						bundle.putString("toId", toId);
						bundle.putString("userId", fromId);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}
				}
			}
		});
		
		// These fields are overwritten for each card built; the listeners below attach to this
		// card's buttons.
		attentionCountButton = (Button)layout.findViewById(R.id.liaison_card_attention_count);
		fansCountButton = (Button)layout.findViewById(R.id.liaison_card_fans_count);
		weiboCountButton = (Button)layout.findViewById(R.id.liaison_card_weibo_count);
		
		// initData always sets these keys, so toString does not meet null for maps it built.
		String attentionCount = map.get("attentionCount").toString();
		String fansCount = map.get("fansCount").toString();
		String weiboCount = map.get("weiboCount").toString();
		
		attentionCountButton.setText("关注("+attentionCount+")");
		fansCountButton.setText("粉丝("+fansCount+")");
		weiboCountButton.setText("微博("+weiboCount+")");
		
		weiboCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
					alertNoLogin();
				}else {
					String id = userData.get(count).get("id") == null ? "" : userData.get(count).get("id").toString();
					gotoWeiboByUser(id);
				}
			}
		});
		
		attentionCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
					alertNoLogin();
				}else {
					String toId = userData.get(count).get("id") == null ? "" : userData.get(count).get("id").toString();
					String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
					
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
			}
		});
		
		fansCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
					alertNoLogin();
				}else {
					String toId = userData.get(count).get("id") == null ? "" : userData.get(count).get("id").toString();
					String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
					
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
			}
		});
		
		// initData stores a Boolean; parsing its string form also accepts a "true" string.
		boolean isFans = false;
		if(map.get("isFans") != null) {
			if(!"".equals(map.get("isFans").toString().trim())) {
				isFans = Boolean.parseBoolean(map.get("isFans").toString());
			}
		}
		// The label chosen here is what attention() compares against to decide between add and
		// delete.
		if(isFans) {
			attentionButton.setText("取消关注");
		}else {
			attentionButton.setText("关注他");
		}
	}
	
	/**
	 * Hides the row when content is null or equal to the empty string; otherwise shows the row and
	 * sets the text, but only when the text view exists.
	 */
	private void initJudge(int viewId, int textViewId, Object content, LinearLayout layout) {
		View view = null;
		TextView textView = null;
		
		view = layout.findViewById(viewId);
		textView = (TextView)layout.findViewById(textViewId);
		
		if(content == null || "".equals(content)) {
			if(view != null) {
				view.setVisibility(View.GONE);
			}
		}else {
			if(textView != null) {
				view.setVisibility(View.VISIBLE);
				textView.setText(content.toString());
			}
		}
	}
	
	//弹出的自定义Dialog
	private AlertDialog customAlertDialog; 
	
	/**
	 * 提示用户尚未登录
	 */
	private void alertNoLogin() {
		// OK opens the main activity on tab 1; it does not dismiss the dialog or finish this
		// activity.
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				intent.putExtra("mCurrentTab", 1);
				startActivity(intent);
			}
        };
        
        View.OnClickListener cancelListener = new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Cancels the dialog stored by showCustomAlertDialog.
 				if (customAlertDialog != null) {
 					customAlertDialog.cancel();
 				}
 			}
        };
        
        this.showCustomAlertDialog("您尚未登录，是否登录微商？", okListener, cancelListener);
    }
	
	/**
	 * 某些情况下弹出的确认取消框
	 * @param content 提示的内容
	 * @param okListener 确认按钮的监听器
	 * @param cancelListener 取消按钮的监听器
	 */
	private void showCustomAlertDialog(String content, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		// show() must come first: an AlertDialog installs its own layout when shown, which would
		// replace content set earlier.
		customAlertDialog = new AlertDialog.Builder(this).create();
		customAlertDialog.show();

		Window window = customAlertDialog.getWindow();
		window.setContentView(R.drawable.liaison_cancel);// 设置弹出框加载的布局
		
		// The button, cancel and text ids are looked up in the layout set just above.
		Button ok = (Button) window.findViewById(R.id.enter);
		ok.setOnClickListener(okListener);

		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelListener);
		
		TextView textView = (TextView) window.findViewById(R.id.textView);
		textView.setText(content);
	}
	
	public void clickNewWeibo(View view) {
		// Opens the shown card user's posts, as gotoWeiboByUser does, after the login check.
		if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id"))) {
			alertNoLogin();
		}else {
			String nowUserId = userData.get(count).get("id") == null ? "" : userData.get(count).get("id").toString();
			
			Intent intent = new Intent();
			intent.setClass(activity, LiaisonTwitterActivity.class);
			intent.putExtra("type", "weiboByUser");
			intent.putExtra("nowUserId", nowUserId);
			intent.putExtra("userId", userInfo.get("id") == null ? "" : userInfo.get("id"));
			startActivity(intent);
		}
	}
	
	/**
    * 关注响应事件
    * @param view
    */
    public void attention(View view) {
    	// The button's current label decides the action: the not-followed label adds a follow, any
    	// other label deletes one.
    	TextView attentionTextView = (TextView)view;
    	//创建关注，修改关注数
    	if("关注他".equals(attentionTextView.getText())) {
			//fromId 当前用户id
			//toId 被关注的用户id
			final Map<String, Object> map = userData.get(count);
			String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
			final String toId = map.get("id") == null ? "" : map.get("id").toString();
			
            // An empty target id and following oneself both only toast.
            if("".equals(toId)) {
            	handler.sendToastMessage("关注失败");
            }else if(fromId.equals(toId)) {
            	handler.sendToastMessage("不能关注自己");
            }else {
            	String result = "";
				try {
					result = ConnectUtil.getDataFromServerByPost("Liaison_Attention_Add",
							new String[] {"fromId", "toId"}, new String[] {fromId, toId});
				} catch (Exception e) {
					handler.sendToastMessage("关注失败");
					return;
				}
				
				// Only a "Success" reply changes the label and refreshes the counts; any other
				// reply leaves them unchanged with no toast.
				if("Success".equals(result)) {
					handler.sendToastMessage("关注成功");
					attentionTextView.setText("取消关注");
					
					// After success, the three counts are fetched again for the shown user and
					// written to the count buttons of the card on screen.
					String attentionCount = ActivityUtil.getAttentionCount(map.get("id").toString());
					String fansCount = ActivityUtil.getFansCount(map.get("id").toString());
					String weiboCount = ActivityUtil.getWeiboCount(map.get("id").toString());
					// Assumes the flipper's current child is the card at count, which holds while
					// the two move together.
					View card = flipper.getCurrentView();
					((Button)card.findViewById(R.id.liaison_card_attention_count)).setText("关注("+attentionCount+")");
					((Button)card.findViewById(R.id.liaison_card_fans_count)).setText("粉丝("+fansCount+")");
					((Button)card.findViewById(R.id.liaison_card_weibo_count)).setText("微博("+weiboCount+")");
				}
            }
    	}else {
    		//删除关注，刷新关注、粉丝、微博数
    		final Map<String, Object> map = userData.get(count);
			// Unlike the add branch, an empty fromId is also rejected here.
			String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
			final String toId = map.get("id") == null ? "" : map.get("id").toString();
			
            if("".equals(fromId) || "".equals(toId)) {
            	handler.sendToastMessage("取消关注失败");
            }else {
    			String result = "";
				try {
					result = ConnectUtil.getDataFromServerByPost("Liaison_Attention_Delete",
							new String[] {"fromId", "toId"}, new String[] {fromId, toId});
				} catch (Exception e) {
					handler.sendToastMessage("取消关注失败");
					return;
				}
				
				// Same success handling as the add branch, with the label set back to the
				// not-followed text.
				if("Success".equals(result)) {
					handler.sendToastMessage("取消关注成功");
					attentionTextView.setText("关注他");
					
					String attentionCount = ActivityUtil.getAttentionCount(map.get("id").toString());
					String fansCount = ActivityUtil.getFansCount(map.get("id").toString());
					String weiboCount = ActivityUtil.getWeiboCount(map.get("id").toString());
					View card = flipper.getCurrentView();
					((Button)card.findViewById(R.id.liaison_card_attention_count)).setText("关注("+attentionCount+")");
					((Button)card.findViewById(R.id.liaison_card_fans_count)).setText("粉丝("+fansCount+")");
					((Button)card.findViewById(R.id.liaison_card_weibo_count)).setText("微博("+weiboCount+")");
				}
            }
    	}
    }
    
    /**
     * Callers check login first, since userInfo is read here without a null check.
     */
    public void gotoWeiboByUser(String nowUserId) {
		Intent intent = new Intent();
		intent.setClass(activity, LiaisonTwitterActivity.class);
		intent.putExtra("type", "weiboByUser");
		intent.putExtra("nowUserId", nowUserId);
		intent.putExtra("userId", userInfo.get("id") == null ? "" : userInfo.get("id"));
		startActivity(intent);
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes go to the detector, which calls onFling.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The distance is start x minus end x, so a swipe from x 400 to x 100 gives 300 and counts
		// as forward if it exceeds FLING_MIN_DISTANCE.
		if(e1.getX() - e2.getX() > CommonUtil.FLING_MIN_DISTANCE){
			count ++;
            // While count is still inside the list, just flip to the next card. Past the last
            // card, count wraps to 0 and the progress activity is started with the current pageNow
            // to load more cards, and this page finishes.
            if(count < userDataSize) {
            	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
                flipper.showNext();
                return true;
            }else {
            	count = 0;
            	
            	Intent intent = new Intent();
            	intent.setClass(activity, CustomCommonProgressbarActivity.class);
            	intent.putExtra("type", "card_get_data");
            	intent.putExtra("pageNow", String.valueOf(pageNow));
            	startActivity(intent);
            	activity.finish();
            }
        } 
        else if(e1.getX() - e2.getX() < -CommonUtil.FLING_MIN_DISTANCE){
        	count --;
            // Mirror of the forward case. Before the first card, count wraps to the last index
            // (for example 10 cards gives 9), and the progress activity is started for the page
            // before the shown one (the first page stays the first page).
            if(count >= 0) {
            	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            	flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            	flipper.showPrevious();
            	return true;
            }else {
            	count = userDataSize - 1;
            	
            	Intent intent = new Intent();
            	intent.setClass(activity, CustomCommonProgressbarActivity.class);
            	intent.putExtra("type", "card_get_data");
            	// For example pageNow 3 sends 1, and pageNow 1 sends max(-1, 0) = 0.
            	intent.putExtra("pageNow", String.valueOf(Math.max(pageNow - 2, 0)));
            	startActivity(intent);
            	activity.finish();
            }
        }
		
		// Short or vertical swipes land here, and so do both page-change branches above after
		// finishing.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	public void gotoMoreWeibo(View view) {
		// Reads the shown card's name; it only shows a toast.
		String name = userData.get(count).get("name").toString();
		Toast.makeText(activity, "查看粉丝"+name, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Fetches page pageNow of cards. A null, empty or "Fail" reply, and an empty array, toast and
	 * finish; finish only schedules closing, so the reply is still returned to the caller for
	 * parsing.
	 */
	private String getDataString() {
		String result = "";
		try {
			result = ActivityUtil.getInputStreamCard(activity, "find_user_recommend_card", 
					new String[] {"pageNow"}, new String[] {String.valueOf(pageNow)}, String.valueOf(pageNow));
			if (result == null || "".equals(result) || "Fail".equals(result)) {
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
			
			if("[]".equals(result)) {
				handler.sendToastMessage("暂无数据");
				activity.finish();
			}
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
		
		return result;
	}
	
	/**
	 * When the saved login is judged past, logs in again with the saved username, password and
	 * session id, and replaces the userInfo field with the saved map.
	 */
	private void judgeLogin() {
		boolean isLoginPast = SharedPreferencesUtil.judgeLoginPast(activity);
		//判断保存的值是否过期
		if(isLoginPast) {
			userInfo = SharedPreferencesUtil.getUserInfo(activity);
			boolean loginSuccess = false;
			try {
				//用保存的用户信息重新登录服务器
				String result = ConnectUtil.getDataFromServerByPost("user_center_login", 
						new String[] {"username", "password", "isMobile", "loginJsessionid"}, 
						new String[] {userInfo.get("username"), userInfo.get("password"), "true", userInfo.get("jsessionid")});
				JSONObject jo = new JSONObject(result);
				if(jo != null && jo.length() > 0) {
					for (int i = 0; i < jo.length(); i++) {
						// Success means the reply's id equals the saved id; each pass compares the
						// same two values.
						if(userInfo.get("id").equals(jo.getString("id"))) {
							loginSuccess = true;
							break;
						}
					}
				}
				// Saves the refreshed nickname, session id and name so later launches use them.
				if(loginSuccess) {
					userInfo.put("nickname", jo.getString("nickname"));
					userInfo.put("jsessionid", jo.getString("jsessionid"));
					userInfo.put("name", jo.getString("name"));
					//存入sharepreference中
					SharedPreferencesUtil.saveUserInfo(userInfo, activity);
				}
			} catch (Exception e) {
				// Network, parse and missing-field failures all end here with only a toast.
				handler.sendToastMessage("自动登录异常,请检查您的网络");
			}
		}
	}
	
	/**
	 * Shows a dialog, fetches and parses the current page and looks up the flipper; a background
	 * thread closes the dialog after 1000 ms.
	 */
	private void refreshDateAndVie() {
		try {
			handler.showProgressDialog("正在获取数据...", true);
			String result = getDataString();
			initData(result);
			initViewFlipper();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(1000);
					handler.closeProgressDialog();
				}
			}).start();
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
		}
	}
	
	/**
	 * Dispatches the message codes: fetch and parse, fill one layout for the shown card, re-login,
	 * build every card, or refresh; failures in the first, second and fourth toast and go back.
	 */
	private class CustomHandler extends BaseHandler {
		public static final int GET_DATA = 0;
		public static final int INIT_DATA = 2;
		public static final int JUDGE_LOGIN = 3;
		public static final int SET_VIEW_FLIPPER = 4;
		public static final int REFRESH_DATE = 5;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case GET_DATA:
				try {
					String result = getDataString();
					initData(result);
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					goBack();
				}
				break;
			case INIT_DATA:
				try {
					// Throws on an empty list or an out-of-range count, so that case is caught and
					// goes back.
					userData.get(count);
					LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.liaison_card_flipper_item, null);
					// The layout is filled but not added to the flipper.
					initView(userData.get(count), layout);
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					goBack();
				}
				break;
			case JUDGE_LOGIN:
				judgeLogin();
				break;
			case SET_VIEW_FLIPPER:
				try {
					// Builds a card for every entry of userData, which initData filled on the
					// worker thread before this message was sent.
					setViewFlipper();
				} catch (Exception e) {
					handler.sendToastMessage("获取数据失败");
					goBack();
				}
				break;
			case REFRESH_DATE:
				refreshDateAndVie();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Worker that shows a dialog, waits 500 ms, fetches and parses the page, marks itself done and
	 * posts the callback through the handler.
	 */
	private class CustomThread extends Thread {
		/**
		 * Volatile so other threads see the done flag set at the end of run.
		 */
		private volatile boolean blinker = false;
		private CustomThreadCallback customThreadCallback;
		
		public CustomThread(CustomThreadCallback customThreadCallback) {
			this.customThreadCallback = customThreadCallback;
		}

		public boolean getBlinker() {
			Log.e("5555", "55555");
			return blinker;
		}
		
		public void setBlinker(boolean blinker) {
			this.blinker = blinker;
		}

		@Override
		public void run() {
			handler.showProgressDialog("正在获取数据...", true);
			
			SystemClock.sleep(500);
			String result = getDataString();
			initData(result);
			
			// Set only after initData, so a true value means userData has been rebuilt.
			blinker = true;
			
			// The callback runs through the handler, not on this worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					customThreadCallback.initView();
				}
			});
		}
	}
	
	/**
	 * Hook CustomThread calls once loading is done.
	 */
	public interface CustomThreadCallback {
		void initView();
	}
	
	private class CustomThreadCallbackImpl implements CustomThreadCallback {
		@Override
		public void initView() {
			// Looks up the flipper and closes the dialog CustomThread opened.
			initViewFlipper();
			handler.closeProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles every cached bitmap not already recycled, the default head included, then
		// clears the map, so the next open builds them again.
		if (application != null && application.getLiaisonCardFlipperBitmapMap() != null) {
			Log.e(tag, "开始释放Bitmap");
			
			for(Map.Entry<String, Bitmap> entry : application.getLiaisonCardFlipperBitmapMap().entrySet()) {
				if(entry.getValue() != null && !entry.getValue().isRecycled()) {
					entry.getValue().recycle();
					
					Log.e(tag, msg);
				}
			}
			
			application.getLiaisonCardFlipperBitmapMap().clear();
			Log.e(tag, "成功释放Bitmap");
		}
		// Called after the bitmaps are released.
		super.onDestroy();
	}
	
	/**
	 * View click entry that leaves to the main activity.
	 */
	public void back(View view) {
		goBack();
	}
	
	/**
	 * Opens the main activity on tab 1 and finishes this one; failed loads and the back button all
	 * end here.
	 */
	private void goBack() {
		Intent intent = new Intent();
		intent.setClass(activity, MainActivity.class);
		intent.putExtra("mCurrentTab", 1);
		startActivity(intent);
		activity.finish();
	}
}
