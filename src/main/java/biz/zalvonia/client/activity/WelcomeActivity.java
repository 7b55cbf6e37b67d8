/*
 * Splash screen that decides where the app goes next. onCreate sets the background from a local
 * advert image or a default drawable, then starts a worker thread running loadData. If a network
 * is available, loadData compares the installed versionCode with the server's latest version: a
 * newer version shows an update dialog, otherwise autoLogin runs. With no network, ConnectUtil's
 * network prompt is shown instead. Both of those prompts set waitDialog, which stops the worker
 * from scheduling the 1000 ms Timer task that calls stopWelcome. stopWelcome opens MainActivity
 * and finishes this screen. autoLogin shares userInfo with preferences and with CustomApplication.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 加载欢迎界面
 */
public class WelcomeActivity extends Activity {
	private String tag = "WelcomeActivity";
	private String msg ="------------------";
	
	private Context context = this;
	private Timer timer;
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Static, so each onCreate replaces the handler created by the previous instance.
	 */
	private static CustomHandler handler;
	/**
	 * Delay in milliseconds, as passed to Timer.schedule.
	 */
	private static final int WELCOME_DELAY_TIME_SEC = 1000;//延迟时间
	private LinearLayout linearLayout;
	private Bitmap advertBitmap;//封面广告背景图片
	
	
	private String apkName = "";
	private int lastVersion = 0;
	private int versionCode = 0;
	private Map<String, String> userInfo = new HashMap<String, String>();
	private CustomApplication application;
	private Activity activity = this;
	/**
	 * Written and read on the same worker thread inside loadData's caller, so the check after
	 * loadData sees the value just set.
	 */
	private boolean waitDialog = false;//弹出对话框时由对话框决定去向

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		application = (CustomApplication) activity.getApplication();
		
		timer = new Timer();
		handler = new CustomHandler(activity);
		
		//加载设置欢迎界面广告背景
		linearLayout = (LinearLayout) findViewById(R.id.linshang_welcome);
		// Runs on the main thread before the worker starts, so the background is set before any
		// network wait.
		loadWelcomFloor(CommonUtil.COMPANY_CATEGORY_ID);
		
		//开启新线程，加载数据
		new Thread(new Runnable() {
			public void run() {
				loadData();
				//1秒后停止欢迎页面
				if (!waitDialog) changeLayoutByTime(WELCOME_DELAY_TIME_SEC);
			}
		}).start();
		ExitApplication.getInstance().addActivity(activity);
	}
	
	//定时停止欢迎页面
	private void changeLayoutByTime(long time) {
		// The task runs on the Timer's own thread, which is the thread that calls stopWelcome.
		TimerTask task = new TimerTask() {
			public void run() {
				stopWelcome();
			}
		};
		timer.schedule(task, time);
	}
	
	/**
	 * 根据图片类别，得到宣传广告图片，并设置页面背景
	 */
	private void loadWelcomFloor(final String categoryId) {
		//扩展存储卡的状态为可读可写状态
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//得到扩展存储目录
			String directoryPath = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/";//存放广告图片文件目录
			File file = new File(directoryPath);
			if (file.exists()) {
				String[] fileList = file.list();
				for (String s : fileList) {
					// The first match in list order wins. Example: category "5" matches "5_a.jpg"
					// but not "50_a.jpg", because of the "_" separator.
					if (s.startsWith(categoryId + "_") && s.endsWith(".jpg")) {//广告图片多张，截取符合要求图片
						//根据路径，解码得到广告图片
						advertBitmap = BitmapFactory.decodeFile(directoryPath + s);
						break;
					}
				}
			} 
		}
		//加载图片
		if (advertBitmap != null) {//广告文件不为空，有本地广告图片文件
			linearLayout.setBackgroundDrawable(new BitmapDrawable(advertBitmap));
		} else {//为空，没有本地广告图片文件，设置欢迎页面
			linearLayout.setBackgroundResource(R.drawable.welcome);
		}
	}
	
	/**
	 * 检测是否是最新版本，不需要更新时自动登录
	 */
	private void loadData() {
		try {
			//得到包信息
			versionCode = getPackageManager().getPackageInfo(CommonUtil.PACKAGE_NAME, 0).versionCode;
			//判断网络状态
			boolean netWorkState = ConnectUtil.getNetWorkState(activity);
			if (netWorkState) {//有网络
				// The reply is JSON whose "version" field is parsed as an int and whose "name"
				// field is kept for the download screen.
				String versionNameByCateoryId = ConnectUtil.getDataFromServerByPost("lastedVersionByCategory", 
						new String[] { "versionName" }, new String[]{CommonUtil.NEXT_OBJECT_APK_FILE_NAME});
				JSONObject jo = new JSONObject(versionNameByCateoryId);
				//取版本号和apk的名字
				lastVersion = Integer.parseInt(jo.getString("version"));
				apkName = jo.getString("name");
				//当前版本号小于最新版本号时需要更新
				boolean needUpdata = (versionCode < lastVersion ? true : false);
				if (needUpdata) { //需要更新
					// Set before posting the dialog, so the caller skips the timer.
					waitDialog = true;
					runOnUiThread(new Runnable() { public void run() { showUpdateDialog(); } });
				} else {//不需要更新
					//自动登录
					autoLogin();
				}
			} else {//无网络
				waitDialog = true;
				runOnUiThread(new Runnable() { public void run() { ConnectUtil.netWorkStatus(activity); } });
			}
		} catch (PackageManager.NameNotFoundException e) {
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(context, "NameNotFound", Toast.LENGTH_SHORT).show(); } });
			Log.e(tag, msg + "loadData", e);
		} catch (Exception e) {
			Log.e(tag, msg + "loadData", e);
		}
	}
	
	/**
	 * 自动刷新登录
	 */
	private void autoLogin() {
		try {
			// Nothing happens unless preferences record an earlier login.
			boolean user_login = SharedPreferencesUtil.judgeLoginPast(activity);//首选项判断是否登录过
			if(user_login){//已经登录过
				//从首选项取userInfo信息
				userInfo = SharedPreferencesUtil.getUserInfo(activity);
				// username and password must both be present; jsessionid may be null and is sent
				// as it is.
				if (userInfo != null 
						&& userInfo.get("username") != null
						&& userInfo.get("password") != null ) {//userInfo基本信息不是null
					//用户登录
					String result = ConnectUtil.getDataFromServerByPost("user_center_login", 
							new String[] { "username", "password", "isMobile", "loginJsessionid" }, 
							new String[] {userInfo.get("username"), userInfo.get("password"), "true", userInfo.get("jsessionid")});
					// An empty reply or an HTML page starting with "<!DOCTYPE" counts as a failed
					// login.
					if (result != null && !"".equals(result.trim())
							&& !result.trim().startsWith("<!DOCTYPE")) {//成功接收,页面正常
						boolean loginSuccess = false;
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject != null && jsonObject.length() > 0) {
							for (int i = 0; i < jsonObject.length(); i++) {
								// Success means the stored "id" equals the server's "id". A
								// missing stored id throws here, and the outer catch only logs it,
								// so no user map is set.
								if(userInfo.get("id").equals(jsonObject.getString("id"))){
									loginSuccess = true;
									//服务器返回的ID和用户携带的ID是一致
									break;
								}
							}
						}						
						if (loginSuccess) {//登录成功!!!!!!
							//取昵称、jsessionid、姓名等信息，并添加到userInfo中
							userInfo.put("nickname", jsonObject.getString("nickname"));
							userInfo.put("jsessionid", jsonObject.getString("jsessionid"));
							userInfo.put("name", jsonObject.getString("name"));
							
							//更新首选项
							SharedPreferencesUtil.saveUserInfo(userInfo, this);
							//用户使用application全局变量，做自动登录
							application.setUserMap(userInfo);
							//绑定用户与设备号
							ActivityUtil.bindUser(activity);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "autoLogin", e);
		}
	}
	
	// 停止欢迎页面，跳转MainActivity
	private void stopWelcome() {
		// Called from the Timer thread or from the dialog's cancel button; either way it replaces
		// this screen with MainActivity.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		activity.finish();
	}

	//加载应用更新对话框
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press one of the two buttons.
		AlertDialog alterDialog = builder.setTitle("应用更新").setCancelable(false)
				.setMessage("发现最新的版本，是否更新?")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming opens DownloadActivity with the apk name from loadData; this
						// screen stays open underneath.
						Intent intent = new Intent(context, DownloadActivity.class);
						intent.putExtra("apkName", apkName);
						startActivity(intent);
						dialog.cancel();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//开启新线程，自动登录
						new Thread(new Runnable() {
							public void run() {
								autoLogin();
							}
						}).start();
						dialog.cancel();
						stopWelcome();
					}
				}).create();
		alterDialog.show();
	}
	
	private class CustomHandler extends BaseHandler {
		/**
		 * Message codes: 1 closes the splash screen, 3 re-runs loadData and cancels the timer.
		 */
		private static final int WELCOME_STOP_MSG_ID = 1, TIMER_OUT = 3;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WELCOME_STOP_MSG_ID: // 停止欢迎页面
				stopWelcome();
				break;
			case TIMER_OUT:
				// Runs loadData on the handler's thread, then cancels all pending timer tasks.
				loadData();
				timer.cancel();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so MobclickAgent can record each visible session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// The advert bitmap is recycled before super.onDestroy to free its memory; a null or
		// already recycled bitmap is skipped.
		if (advertBitmap != null && !advertBitmap.isRecycled()) {//advertBitmap不是null，而且未回收
			Log.e("WelcomeActivity", "开始释放Bitmap");
			advertBitmap.recycle();//回收图片所占的内存
			Log.e("WelcomeActivity", "成功释放Bitmap");
		}
		super.onDestroy();
	}
}
