/*
 * Shows another user's business card. onCreate starts a worker thread that posts
 * "find_user_my_card" with the userId extra, parses the JSON reply into userData with initData,
 * and fetches that user's follow, fan and weibo counts. The thread then sends INIT_DATA to
 * CustomHandler, whose handleMessage runs initView to fill or hide the rows, load the rounded
 * avatar and wire the click handlers. The follow label is toggled by attention(), which posts an
 * add or delete request and refreshes the three counters. userInfo holds the logged-in user and
 * supplies the fromId for following, private messages and the follow and fan lists.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 用户详细信息--主页
 * 界面
 * 
 *用户详细信息界面
 */
public class LiaisonCardDetailActivity extends Activity {

	/**
	 * Instance loader for the avatar; a drawable is either returned at once or delivered later
	 * through DrawableCallbackImpl.
	 */
	private ImageUtil imageUtil = new ImageUtil();

	/**
	 * Large and small avatar views; every path below gives both the same bitmap.
	 */
	private ImageView imageView;
	private ImageView smallImageView;
	/**
	 * Corner radius used for every avatar bitmap, the default one as well as a downloaded one.
	 */
	private float roundPx = CommonUtil.ROUND_PX;

	private Activity activity = this;
	private CustomApplication application;

	private TextView titleTextView;

	/**
	 * Counter views are assigned in initView and written again by attention() after a follow
	 * change.
	 */
	private TextView weiboCountTextView;
	private TextView attentionCountTextView;
	private TextView fansCountTextView;

	/**
	 * Created with this activity; the worker and timer threads reach the UI only through it, via
	 * toasts, the progress dialog and the INIT_DATA message.
	 */
	private CustomHandler handler = new CustomHandler(activity);

	/**
	 * Logged-in user's data keyed by names such as "id"; a null map or a null or blank "id" is
	 * treated as not logged in.
	 */
	private Map<String, String> userInfo = new HashMap<String, String>();

	/**
	 * Profile of the displayed user; null until initData runs, and empty if the server reply was
	 * null or empty.
	 */
	private Map<String, Object> userData;

	/**
	 * Count strings set on the worker thread and read later by initView, for example "5" becomes
	 * the label "关注(5)".
	 */
	private String attentionCount;
	private String fansCount;
	private String weiboCount;

	/**
	 * Schedules one check after CommonUtil.TIME_OUT_NUMBER milliseconds; if userData is still null
	 * or empty then, it closes the progress dialog and shows a timeout toast.
	 */
	private void timeOut() {
		// 注意这里的时间单位是毫秒
		Timer timer = new Timer();
		long delay = CommonUtil.TIME_OUT_NUMBER;
		timer.schedule(new TimerTask() {
			// 重写run方法
			public void run() {
				// Any entry in userData counts as a loaded reply, even if parsing stopped partway
				// through.
				if (userData == null || userData.size() <= 0) {
					handler.closeProgressDialog();
					handler.sendToastMessage("连接超时...");
				}
			}
		}, delay);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.liaison_card_detail);

		application = (CustomApplication) activity.getApplication();

		// Taken from the application object, so login state is shared with the app's other
		// screens.
		userInfo = application.getUserMap();

		handler.showProgressDialog("正在获取数据...", true);

		// The request runs off the main thread; views are touched only after INIT_DATA reaches the
		// handler.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The timer is started before the request so that it covers the whole fetch.
					timeOut();
					String result = getDataString();
					initData(result);

					// userData is never null here, because initData creates a new map before
					// parsing; a missing id becomes "".
					String userId =
							userData.get("id") == null ? "" : userData.get("id").toString();

					attentionCount = ActivityUtil.getAttentionCount(userId);
					fansCount = ActivityUtil.getFansCount(userId);
					weiboCount = ActivityUtil.getWeiboCount(userId);

				} catch (Exception e) {
					// finish() does not stop this thread, so INIT_DATA is still sent below.
					handler.sendToastMessage("获取数据失败");
					activity.finish();
				}

				// Sent whether the try succeeded or not; initView then runs inside the handler's
				// try block, which finishes the activity if a needed value such as "id" is
				// missing.
				handler.sendEmptyMessage(LiaisonCardDetailActivity.CustomHandler.INIT_DATA);

				handler.closeProgressDialog();
			}
		}).start();

		ExitApplication.getInstance().addActivity(activity); // 添加Activity到容器中
	}

	/**
	 * Must run on the UI thread after initData and the count fetches. It fills the fixed text
	 * views, shows or hides the optional rows, sets the avatar, sets the follow label from
	 * ActivityUtil.isFans, and binds the buttons.
	 */
	private void initView(Map<String, Object> userData) {

		TextView tv = (TextView) findViewById(R.id.liaison_card_name);
		tv.setText(userData.get("name") == null ? "" : userData.get("name").toString());

		tv = (TextView) findViewById(R.id.liaison_card_weibo_name);
		tv.setText(userData.get("name") == null ? "" : userData.get("name").toString());

		tv = (TextView) findViewById(R.id.liaison_card_jobCategory);
		tv.setText(userData.get("jobCategory") == null ? "" : userData.get("jobCategory")
				.toString());

		// initJudge hides the whole row when the value is null or "".
		initJudge(R.id.liaison_card_userCompanyName_linear, R.id.liaison_card_userCompanyName,
				userData.get("userCompanyName"));

		initJudge(R.id.liaison_card_userCompanyAddress_linear,
				R.id.liaison_card_userCompanyAddress, userData.get("userCompanyAddress"));

		initJudge(R.id.liaison_card_userMainProduct_linear, R.id.liaison_card_userMainProduct,
				userData.get("userMainProduct"));

		initJudge(R.id.liaison_card_tel_linear, R.id.liaison_card_tel, userData.get("tel"));

		initJudge(R.id.liaison_card_msn_linear, R.id.liaison_card_msn, userData.get("msn"));

		initJudge(R.id.liaison_card_qq_linear, R.id.liaison_card_qq, userData.get("qq"));

		ImageView imageView = (ImageView) findViewById(R.id.liaison_twitter_is_image);
		// isImage holds the raw JSON string, so only the exact text "true" shows the marker.
		if (userData.get("isImage") != null && "true".equals(userData.get("isImage"))) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}

		// The message and its date share one row, so the second call, for createDate, decides
		// whether the row is finally shown.
		initJudge(R.id.liaison_card_weibo_linear, R.id.liaison_card_weibo_message,
				userData.get("message"));
		initJudge(R.id.liaison_card_weibo_linear, R.id.liaison_card_weibo_date,
				userData.get("createDate"));

		initJudge(R.id.liaison_card_industry_linear, R.id.liaison_card_industry,
				userData.get("hangye"));
		initJudge(R.id.liaison_card_mobile_linear, R.id.liaison_card_mobile, userData.get("mobile"));
		initJudge(R.id.liaison_card_email_linear, R.id.liaison_card_email, userData.get("email"));
		initJudge(R.id.liaison_card_twitter_linear, R.id.liaison_card_twitter, userData.get("weibo"));
		initJudge(R.id.liaison_card_fax_linear, R.id.liaison_card_fax, userData.get("fax"));

		// 用户头像
		initImageViewByCorners(userData);

		TextView attentionTextView = (TextView) findViewById(R.id.liaison_card_attention);
		attentionTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				attention(view);
			}
		});

		TextView textview = (TextView) findViewById(R.id.liaison_card_contact);
		textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 发送私信
				if (userInfo != null && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim())) {
					String fromId = userInfo.get("id");
					
					String toId =
							userData.get("id") == null ? "" : userData.get("id").toString();
					
					// Equal ids mean the viewer is looking at their own card, so messaging is
					// refused.
					if (fromId.equals(toId)) {
						handler.sendToastMessage("您不能给自己发私信");
					} else {
						Intent intent = new Intent();
						intent.setClass(activity, LiaisonLetterSendActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fromId", fromId);
						bundle.putString("toId", toId);
						// The userId extra carries the sender, the same value as fromId.
						bundle.putString("userId", fromId);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}
				} else {
					handler.sendToastMessage("您还未登录");
				}
			}
		});

		attentionCountTextView = (TextView) findViewById(R.id.liaison_card_attention_count);
		fansCountTextView = (TextView) findViewById(R.id.liaison_card_fans_count);
		weiboCountTextView = (TextView) findViewById(R.id.liaison_card_weibo_count);

		// Calls toString directly, so a missing "id" throws here; the exception is caught in
		// handleMessage, which finishes the activity.
		final String userId = userData.get("id").toString();

		attentionCountTextView.setText("关注(" + attentionCount + ")");
		fansCountTextView.setText("粉丝(" + fansCount + ")");
		weiboCountTextView.setText("微博(" + weiboCount + ")");

		weiboCountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gotoWeiboByUser(userId);
			}
		});

		// The same LiaisonAttentionActivity serves both lists, and the "type" extra picks
		// "attention" or "fans".
		attentionCountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String toId = userData.get("id") == null ? "" : userData.get("id").toString();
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
		});

		fansCountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String toId = userData.get("id") == null ? "" : userData.get("id").toString();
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
		});

		String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");

		boolean isFans = false;
		// isFans is asked only when both ids are non-empty; otherwise the label starts as the
		// follow text.
		if (fromId != null && !"".equals(fromId) && userId != null && !"".equals(userId)) {
			isFans = ActivityUtil.isFans(fromId, userId);
		}

		// The label text also stores the follow state that attention() reads back.
		if (isFans) {
			attentionTextView.setText("取消关注");
		} else {
			attentionTextView.setText("关注他");
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_card_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back returns to MainActivity on tab 1 and closes this screen.
				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				intent.putExtra("mCurrentTab", 1);
				startActivity(intent);
				activity.finish();
			}
		});

		titleTextView = (TextView) this.findViewById(R.id.liaison_card_title);
		titleTextView.setText("名片");
	}

	/**
	 * Hides the row when obj is null or equals ""; otherwise, if the text view exists, shows the
	 * row and sets its text to obj.toString().
	 */
	private void initJudge(int linearViewId, int textViewId, Object obj) {
		View linearView = this.findViewById(linearViewId);
		TextView textView = (TextView) this.findViewById(textViewId);

		if (obj == null || "".equals(obj)) {
			if (linearView != null) {
				linearView.setVisibility(View.GONE);
			}
		} else {
			if (textView != null) {
				linearView.setVisibility(View.VISIBLE);
				textView.setText(obj.toString());
			}
		}

	}

	/**
	 * Opens the displayed user's weibo list, passing "" when userData has no id.
	 */
	public void clickNewWeibo(View view) {
		gotoWeiboByUser(userData.get("id") == null ? "" : userData.get("id").toString());
	}

	/**
	 * The default head image is rounded and set first, so something is shown while a download is
	 * pending. If userHeadPath is non-empty, it is appended to the configured "url" base to form
	 * the full address.
	 */
	private void initImageViewByCorners(Map<String, Object> map) {

		imageView = (ImageView) findViewById(R.id.liaison_user_head);
		smallImageView = (ImageView) findViewById(R.id.liaison_user_head1);

		String imageUrl = "";
		if (map != null && map.get("userHeadPath") != null) {
			imageUrl = (String) map.get("userHeadPath");
		}

		Drawable drawableOld = getResources().getDrawable(R.drawable.head);
		Bitmap bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
		bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);

		imageView.setImageBitmap(bitmapOld);
		smallImageView.setImageBitmap(bitmapOld);

		if (imageUrl != null && !"".equals(imageUrl)) {
			String urlPath = ConfigUtil.getString("url");

			String fullPath = urlPath + imageUrl;

			// A non-null return is applied at once; DrawableCallbackImpl does the same rounding
			// and sets both views when it fires.
			Drawable drawable = imageUtil.loadDrawable(fullPath, new DrawableCallbackImpl());

			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);

				imageView.setImageBitmap(bitmap);
				smallImageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Callback used for an avatar that arrives after loadDrawable returns; a null drawable leaves
	 * the default image in place.
	 */
	private class DrawableCallbackImpl implements ImageUtil.DrawableCallback {
		public void loadDrawableByFirst(Drawable drawable) {
			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);

				imageView.setImageBitmap(bitmap);
				smallImageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Always replaces userData with a new map, so a null or empty reply leaves it empty rather
	 * than null. JSONObject.getString throws when a key is absent, which ends parsing in the catch
	 * with only the earlier keys stored.
	 */
	private void initData(String result) {
		userData = new HashMap<String, Object>();

		if (result == null || "".equals(result)) {
			return;
		}

		try {
			JSONObject jo = null;

			jo = new JSONObject(result);

			userData.put("id", jo.getString("id") == null ? "" : jo.getString("id"));
			userData.put("name", jo.getString("name") == null ? "" : jo.getString("name"));
			userData.put("jobCategory", jo.getString("jobCategory") == null ? "" : jo
					.getString("jobCategory"));
			userData.put("userCompanyName", jo.getString("userCompanyName") == null ? ""
					: jo.getString("userCompanyName"));
			userData.put("userCompanyAddress", jo.getString("userCompanyAddress") == null ? ""
					: jo.getString("userCompanyAddress"));
			userData.put("userMainProduct", jo.getString("userMainProduct") == null ? "" : jo
					.getString("userMainProduct"));
			userData.put("tel", jo.getString("tel") == null ? "" : jo.getString("tel"));
			userData.put("mobile", jo.getString("mobile") == null ? "" : jo.getString("mobile"));
			userData.put("msn", jo.getString("msn") == null ? "" : jo.getString("msn"));
			userData.put("qq", jo.getString("qq") == null ? "" : jo.getString("qq"));
			userData.put("userHeadPath", jo.getString("userHeadPath") == null ? "" : jo
					.getString("userHeadPath"));

			// These keys are stored without the null check; "mobile" replaces the value put above.
			userData.put("message", jo.getString("message"));
			userData.put("createDate", jo.getString("createDate"));
			userData.put("mobile", jo.getString("mobile"));
			userData.put("fax", jo.getString("fax"));
			userData.put("weibo", jo.getString("weibo"));
			userData.put("hangye", jo.getString("hangye"));
			userData.put("email", jo.getString("email"));
			userData.put("isImage", jo.getString("isImage"));

		} catch (Exception e) {
			// Runs on the worker thread; after finish() the caller still goes on to fetch counts
			// and send INIT_DATA.
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}

	}

	/**
	 * Needs a logged-in id. The button's label chooses between adding and removing the follow. On
	 * a "Success" reply the label flips and the three counts are fetched again for the displayed
	 * user.
	 */
	public void attention(View view) {
		if (userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())) {
			handler.sendToastMessage("您还未登录");
			return;
		}

		TextView attentionTextView = (TextView) view;

		// Only the exact text "关注他" means add; any other label, including "取消关注", takes the delete
		// path.
		if ("关注他".equals(attentionTextView.getText())) {
			// 添加关注
			String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
			String toId = userData.get("id") == null ? "" : userData.get("id").toString();

			if ("".equals(toId)) {
				handler.sendToastMessage("关注失败");
			} else if (fromId.equals(toId)) {
				handler.sendToastMessage("不能关注自己");
			} else {
				String result = "";

				try {
					result =
							ConnectUtil.getDataFromServerByPost("Liaison_Attention_Add",
									new String[] {"fromId", "toId" }, new String[] {fromId, toId });
				} catch (Exception e) {
					handler.sendToastMessage("关注失败");
					return;
				}

				// Any reply other than "Success" leaves the label and counts unchanged and shows
				// no toast.
				if ("Success".equals(result)) {
					handler.sendToastMessage("关注成功");

					attentionTextView.setText("取消关注");

					// These locals hide the fields, which keep their older values.
					String attentionCount =
							ActivityUtil.getAttentionCount(userData.get("id").toString());
					String fansCount = ActivityUtil.getFansCount(userData.get("id").toString());
					String weiboCount = ActivityUtil.getWeiboCount(userData.get("id").toString());

					attentionCountTextView.setText("关注(" + attentionCount + ")");
					fansCountTextView.setText("粉丝(" + fansCount + ")");
					weiboCountTextView.setText("微博(" + weiboCount + ")");
				}
			}
		} else {
			// 取消关注
			String fromId = userInfo.get("id") == null ? "" : userInfo.get("id");
			String toId = userData.get("id") == null ? "" : userData.get("id").toString();

			// Deleting needs both ids; if either is "", only the failure toast is shown.
			if (!"".equals(fromId) && !"".equals(toId)) {
				String result = "";

				try {
					result =
							ConnectUtil.getDataFromServerByPost(
									"Liaison_Attention_Delete", new String[] {
											"fromId", "toId" }, new String[] {fromId, toId });
				} catch (Exception e) {
					handler.sendToastMessage("取消关注失败");
					return;
				}

				if ("Success".equals(result)) {
					handler.sendToastMessage("取消关注成功");

					attentionTextView.setText("关注他");

					String attentionCount =
							ActivityUtil.getAttentionCount(userData.get("id").toString());
					String fansCount = ActivityUtil.getFansCount(userData.get("id").toString());
					String weiboCount = ActivityUtil.getWeiboCount(userData.get("id").toString());

					attentionCountTextView.setText("关注(" + attentionCount + ")");
					fansCountTextView.setText("粉丝(" + fansCount + ")");
					weiboCountTextView.setText("微博(" + weiboCount + ")");
				}
			} else {
				handler.sendToastMessage("取消关注失败");
			}
		}
	}

	public void gotoMoreWeibo(View view) {
		gotoWeiboByUser(userData.get("id") == null ? "" : userData.get("id").toString());
	}

	/**
	 * Fetches the user's weibo count first; Integer.parseInt throws NumberFormatException for a
	 * non-numeric count. A count of 0 or less shows a toast instead of opening
	 * LiaisonTwitterActivity.
	 */
	public void gotoWeiboByUser(String userId) {
		// 判断用户是否发布微博
		String weiboCount = ActivityUtil.getWeiboCount(userId);

		if (Integer.parseInt(weiboCount) <= 0) {
			handler.sendToastMessage("用户未发布微博");
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, LiaisonTwitterActivity.class);
			intent.putExtra("type", "weiboByUser"); // 显示某个人的微博
			intent.putExtra("nowUserId", userId);
			startActivity(intent);
		}
	}

	/**
	 * Reads the userId extra and posts it to "find_user_my_card". On an exception or an empty
	 * reply it shows a toast, finishes the activity and returns null, which initData treats as an
	 * empty reply.
	 */
	private String getDataString() {
		Bundle bundle = getIntent().getExtras();
		String userId = bundle.getString("userId");

		String result = "";
		try {
			result =
					ConnectUtil.getDataFromServerByPost("find_user_my_card",
							new String[] {"userId" }, new String[] {userId });
		} catch (Exception e) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
			return null;
		}

		if (result == null || "".equals(result)) {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
			return null;
		}

		return result;
	}

	/**
	 * Passes each message to BaseHandler first, then acts on INIT_DATA or JUDGE_LOGIN; because it
	 * runs on the main thread, initView can update views from here.
	 */
	private class CustomHandler extends BaseHandler {

		public static final int INIT_DATA = 1;
		public static final int JUDGE_LOGIN = 2;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Any exception from initView finishes the activity after a failure toast.
				case INIT_DATA:
					try {
						// 初始化界面
						initView(userData);
					} catch (Exception e) {
						handler.sendToastMessage("获取数据失败");
						activity.finish();
					}
					break;
				case JUDGE_LOGIN:
					judgeLogin();
					break;
			}
		}
	}

	/**
	 * Only if the saved login is still valid: replaces userInfo with the stored info and posts
	 * user_center_login with the stored username, password and jsessionid, plus isMobile "true".
	 * If the reply's id matches the stored id, it copies nickname, jsessionid and name into
	 * userInfo and saves them. Any exception ends in a network toast.
	 */
	private void judgeLogin() {
		boolean isLoginPast = SharedPreferencesUtil.judgeLoginPast(activity);

		if (isLoginPast) {
			userInfo = SharedPreferencesUtil.getUserInfo(activity);

			try {
				boolean loginSuccess = false;
				String[] name = new String[] {"username", "password", "isMobile", "loginJsessionid" };
				String[] value =
						new String[] {userInfo.get("username"), userInfo.get("password"), "true",	userInfo.get("jsessionid") };
				String result = ConnectUtil.getDataFromServerByPost("user_center_login", name, value);

				JSONObject jo = new JSONObject(result);

				if (jo != null && jo.length() > 0) {
					// Login counts as successful when the reply's "id" equals the stored id.
					for (int i = 0; i < jo.length(); i++) {
						if (userInfo.get("id").equals(jo.getString("id"))) {
							loginSuccess = true;
							break;
						}
					}
				}

				if (loginSuccess) {
					userInfo.put("nickname", jo.getString("nickname"));
					userInfo.put("jsessionid", jo.getString("jsessionid"));
					userInfo.put("name", jo.getString("name"));

					// 保存用户信息
					SharedPreferencesUtil.saveUserInfo(userInfo, activity);
				}
			} catch (Exception e) {
				handler.sendToastMessage("自动登录异常,请检查您的网络");
			}
		}
	}
}
