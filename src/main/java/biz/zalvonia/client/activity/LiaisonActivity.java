/*
 * Shows a paged feed of posts that a server returns as a JSON array, with a pull-to-refresh list,
 * a "load more" footer, a bar of four tab buttons and two drop-down popups. onCreate starts a
 * worker thread that works out the current user, fetches page "0", parses it into the shared data
 * list of maps, looks up the views and builds both popups, then sends SET_VIEW so that setView
 * wires the listeners and wraps that same list in CustomAdapter. Every later load goes through
 * getDataString and then initData, which appends to data. Feed switches and pull-to-refresh clear
 * the list first, while load-more adds to it. Row images are cached as bitmaps in a map held by
 * the application object, matched to row views through imageViewMap, and recycled in onDestroy.
 * Actions that need a user open a login prompt, and its result comes back through
 * onActivityResult.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the userInfo map and the isLoginPast,
 * getUserInfoBySharedPreferences and login calls that autoLogin uses, since none of them is
 * declared in this class.
 */
public class LiaisonActivity extends BaseActivity {

	/** tag */
	private String tag = "LiaisonActivity";

	/** msg */
	private String msg = "----------------------";
	
	/** 当前Activity */
	private Activity activity = this;
	
	/** Handler */
	private CustomHandler handler = new CustomHandler(activity);
	
	/** 当前页数 */
	private int pageNow = 0;
	
	/** 总页数 */
	private int pageCount = 0;
	
	/** 数据List */
	private List<Map<String,Object>> data;
	
	/** 微博图片Map */
	private Map<String,ImageView> imageViewMap = new HashMap<String,ImageView>();
	
	/** 图片工具类 */
	private ImageUtil imageUtil = new ImageUtil();
	
	/** 获取数据类型 */
	private String dataType = "";
	
	/** 用户ID */
	private String userId = "";
	
	/***** 系统组件 *****/
	/** Adapter */
	private CustomAdapter adapter;
	/** 清空数据: on the UI thread, and the list is told at once */
	private final Runnable clearData = new Runnable(){
		// A reload posts this to the handler before it posts its initData Runnable. A handler runs
		// posted work in the order it was sent, so the old rows are gone before the new ones are
		// appended, even though the fetch in between runs on the worker thread.
		@Override
		public void run() {
			// data already exists by the time this can run. initData creates it during onCreate's
			// worker, before the popups and listeners that post this are built.
			data.clear();
			// The adapter reads this same list object, so the ListView must be told at once, or it
			// would still hold the old row count while the list is empty.
			adapter.notifyDataSetChanged();
		}
	};
	
	/** 下拉列表 */
	private CustomPullToRefreshListView listView;
	
	/** ListView */
	private ListView liaisonListView;
	
	/** 菜单：广场 */
	private Button plazaButton;
	
	/** 菜单：名片 */
	private Button cardButton;
	
	/** 菜单：信箱 */
	private Button letterButton;
	
	/** 菜单：写微博 */
	private Button writeButton;
	
	/** 刷新提示 */
	private TextView loadMoreTextView;
	
	/** 刷新进度条 */
	private ProgressBar loadMoreProgressBar;
	
	/***** 广场 *****/
	
	/** PopupWindow("广场动态","好友动态") */
	private PopupWindow plazaPopupWindow;
	
	/** LinerLayout */
	private LinearLayout plazaPopupWindowLinerLayout;
	
	/** 广场动态 */
	private Button plazaOneButton;
	
	/** 好友动态 */
	private Button plazaTwoButton;

	/***** 名片 ****/

	/** PopupWindow("浏览名片","我的名片") */
	private CustomPopupWindow cardPopupWindow;

	/** LinerLayout */
	private LinearLayout cardPopupWindowLinerLayout;

	/** Up LinerLayout */
	private LinearLayout cardUpLinerLayout;
	
	/** 浏览名片 */
	private Button cardOneButton;
	
	/** 我的名片 */
	private Button cardTwoButton;
	
	/** 传递的值 */
	private Bundle bundle;
	
	/** Custom提示弹出框 */
	private AlertDialog customAlertDialog;
	
	/** 用户登录请求码 */
	public static final int LIAISON_REQUEST_CODE = 1;

	/** 用户登录跳转参数 */
	public static final String LIAISON_LOGIN_TYPE = "liaison";
	
	/** CustomApplication */
	private CustomApplication application;
	
	/***************************************
	 * 		     生命周期函数 
	 ***************************************/
	
	/** 中止时间 */
	private void timeOut(){
		//定时器 timer
		Timer timer = new Timer();
		//设置指定任务task在给定延时delay后进行布置
		long delay = CommonUtil.TIME_OUT_NUMBER;
		// Each call creates a new Timer, and its task checks only once, after delay. If data is
		// still null or empty by then, the progress dialog is closed and a timeout toast is sent.
		// The fetch itself is not stopped, and a fetch that really returned zero rows triggers the
		// same toast.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 如果仍未取得数据，提示连接超时
				if(data == null || data.size() <=0){
					handler.closeProgressDialog();
					handler.sendToastMessage("连接超时...");
				}
			}
		}, delay);
	}
	
	/**
	 * The order inside the worker matters. autoLogin must set userId first. initData must create
	 * and fill data before setView builds the adapter around it. initView and both popup builders
	 * must run before SET_VIEW reaches setView, which uses the fields they set. dataType is still
	 * empty at this point, so the first fetch is the no-user plaza request even when a user id is
	 * known.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.e("----coming----", "LiaisonActivity");
		
		super.onCreate(savedInstanceState);
		// The layout is set before the worker starts, so the findViewById calls in initView have
		// views to find.
		setContentView(R.layout.liaison);
		// The application object is read here, before the worker starts, because autoLogin, every
		// login check and the adapter's bitmap cache all go through it.
		application = (CustomApplication) activity.getApplication();
		// 启动进度条对话框
		handler.showProgressDialog("正在获取信息...", true);
		// 开始线程
		new Thread(new Runnable(){
			@Override
			public void run() {
				// 自动登录
				autoLogin();
				// 设定中止时间
				timeOut();
				// 从服务器上获取数据
				String result = getDataString(dataType, userId, "0");
				// 初始化服务器上获取的数据
				initData(result);
				// 初始化视图数据
				initView();
				// 初始化Plaza PopupWindow
				initPlazaPopupWindow();
				// 初始化Card PopupWindow
				initCardPopupWindow();
				// 发送Handler设置视图效果
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				// 关闭对话框
				handler.closeProgressDialog();
			}
		}).start();
		// 向ActivityStack中添加当前Activity
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * Only LIAISON_REQUEST_CODE is handled, which is the code alertNoLogin passes to
	 * startActivityForResult. On RESULT_OK, a user with an id switches the feed to the friends
	 * view and reloads it, and a missing id sends a failure toast. Any other result code leaves
	 * the feed unchanged and shows no message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		switch(requestCode){
			case LIAISON_REQUEST_CODE:
				boolean isLogin = false;
				// 判断登录是否成功
				if(resultCode == RESULT_OK){
					// The user is read back from the application object, where the login screen is
					// expected to have stored it. Nothing is taken from dataIntent.
					userInfo = application.getUserMap();
					if(userInfo != null && userInfo.get("id") != null){
						userId = userInfo.get("id");
						isLogin = true;
						// The tab label changes at once, before the friends feed has been fetched.
						plazaButton.setText("好友动态");
					}else{
						handler.sendToastMessage("登录失败");
					}
				}				
				// 如果登录用户不为空则初始化好友动态
				if(isLogin){
					// 启动进度条对话框
					handler.showProgressDialog("正在获取信息...", true);
					// 开始线程
					new Thread(new Runnable(){
						@Override
						public void run() {
							// 清空数据
							handler.post(clearData);
							// 从服务器上获取显示好友的数据
							dataType = "weiboByShow";
							userId = userInfo.get("id");
							// 设定中止时间
							timeOut();
							// 从服务器上获取数据
							final String resultData = getDataString(dataType, userId, "0");
							// 初始化数据: on the UI thread, like every change to the list the adapter shows
							handler.post(new Runnable(){
								@Override
								public void run() {
									initData(resultData);
								}
							});
							// 刷新数据
							handler.sendEmptyMessage(CustomHandler.REFRESH_LIST_VIEW);
							// 关闭对话框
							handler.closeProgressDialog();
						}
					}).start();
					// This runs on the calling thread right after the worker starts, so the
					// success toast can appear before the friends rows do.
					handler.sendToastMessage("登录成功");
				}
				break;
		}
	}
	
	/**
	 * 自动登录
	 */
	private void autoLogin(){
		// 获取Application指定登录数据
		userInfo = application.getUserMap();
		// A missing or blank id in the application's user map counts as logged out. Only then is
		// the saved login checked. If isLoginPast reports one, the stored user is sent to login,
		// and a non-null reply is stored in the application and supplies userId. Any null along
		// the way leaves userId unchanged, which is empty on first start.
		if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
			// 判断是否登录过
			boolean isLoginPast = isLoginPast();
			if(isLoginPast){
				userInfo = getUserInfoBySharedPreferences();
				if(userInfo != null){
					// 服务器端自动登录
					userInfo = login(userInfo);
					if(userInfo != null){
						application.setUserMap(userInfo);
						userId = userInfo.get("id");
					}
				}
			}
		}else{
			// Already logged in: only the id is copied into userId, and no request is sent.
			userId = userInfo.get("id");
		}
	}
	
	/***************************************
	 * 		自定义Adapter/Handler/Listener
	 ***************************************/
	/**
	 * CustomHandler
	 */
	private class CustomHandler extends BaseHandler{
		/** 自动登录 */
		public static final int AUTO_LOGIN = 1;
		/** 设置视图 */
		public static final int SET_VIEW = 2;
		/** 刷新List数据 */
		public static final int REFRESH_LIST_VIEW = 3;
		/** 刷新广场TRUE */
		public static final int PLAZA_BUTTON_TRUE = 4;
		
		public CustomHandler(Activity activity){
			super(activity);
		}
		
		/**
		 * super.handleMessage runs first, so whatever BaseHandler does with a message happens
		 * before the cases below. AUTO_LOGIN has no case here. SET_VIEW builds the screen.
		 * REFRESH_LIST_VIEW notifies the adapter and ends the pull-to-refresh state.
		 * PLAZA_BUTTON_TRUE marks the plaza tab as the only selected one.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){		
				case SET_VIEW:
					// 设置View
					setView();
					break;
				case REFRESH_LIST_VIEW:
					// Guards against a refresh message that arrives before setListView has run,
					// while adapter is still null.
					if(listView != null && adapter != null){
						// 通知数据刷新
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
					break;
				// Sent by CustomPopupWindow.dismiss, so closing the card popup moves the tab
				// highlight back to the plaza button.
				case PLAZA_BUTTON_TRUE:
					plazaButton.setSelected(true);
					cardButton.setSelected(false);
					letterButton.setSelected(false);
					writeButton.setSelected(false);
					break;
			}
		}
	}
	
	/**
	 * Used only for the card popup. Because dismiss is overridden, every close of that popup
	 * queues PLAZA_BUTTON_TRUE. For example, tapping the card tab while its popup is open calls
	 * dismiss, the listener then selects the card tab, and the queued message runs afterwards and
	 * selects the plaza tab again.
	 */
	private class CustomPopupWindow extends PopupWindow{
		
		public CustomPopupWindow(View contentView, int width, int height) {
			super(contentView, width, height);
		}

		@Override
		public void dismiss() {
			super.dismiss();
			handler.sendEmptyMessage(CustomHandler.PLAZA_BUTTON_TRUE);
		}
		
	}

	/**
	 * CustomAdapter
	 */
	public class CustomAdapter extends BaseAdapter {
		/** LayoutInflater */
		private LayoutInflater layoutInflater = 
			(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/** 布局编号 */
		private int resource;
		/** from */
		private String[] from;
		/** to */
		private int[] to;
		/** data */ 
		private List<? extends Map<String, ?>> data; 
		/** context */
		private Context context;
		/** round */
		private float roundPx = CommonUtil.ROUND_PX;
		
		/**
		 * data is the same list object as the activity's data field, so rows the activity adds or
		 * clears appear after notifyDataSetChanged without a new adapter. That holds only while
		 * the activity never assigns a new list to data, and initData creates one only when data
		 * is null.
		 */
		public CustomAdapter(
			Context context,
			List<? extends Map<String, ?>> data, 
			int resource, 
			String[] from, 
			int[] to) 
		{
			super();
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
		}

		// 返回列表行数
		@Override
		public int getCount() {
			// Shows one row per map in the shared list, so an empty list gives an empty feed.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id, so ids change whenever rows are cleared or
			// reloaded.
			return position;
		}

		/**
		 * When the ListView hands back a recycled row, its tagged holder is reused. Every view
		 * below therefore has to be set for each row, or it keeps the previous post's value.
		 * initData puts a non-null string under every key read here, so the text views are
		 * overwritten on each bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LiaisonTwitterActivity.MyViewHolder holder;
			if (convertView == null) {
				// 通过layoutInflater取得指定布局的View编号
				convertView = layoutInflater.inflate(resource, null);
				// 初始化ViewHolder
				holder = new LiaisonTwitterActivity.MyViewHolder();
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
				holder = (LiaisonTwitterActivity.MyViewHolder) convertView.getTag();
			}

			// content对应数据项的参数名(Key)
			Map<String, ?> map = data.get(position);
			// 设置用户头像
			if(map.get("userHeadPath") != null){
				// Called whenever the key is present. An empty path still goes through
				// initHeadImageView, which then shows the default head.
				initHeadImageView(holder.userHeadPathView, map.get("userHeadPath").toString());
			}
			// 设置用户姓名
			if(map.get("name") != null){
				holder.nameView.setText(map.get("name").toString());
			}
			// 设置微博信息
			if(map.get("message") != null){
				holder.messageView.setText(map.get("message").toString());
			}
			// 设置创建时间
			if(map.get("createDate") != null){
				holder.createDateView.setText(map.get("createDate").toString());
			}
			// 设置微博图片
			if(map.get("imagePath") != null){
				// An empty path hides the picture. A non-empty path shows it with 5px padding and
				// starts loading it.
				if(!"".equals(map.get("imagePath").toString().trim()) ){
					holder.imagePathView.setVisibility(View.VISIBLE);
					holder.imagePathView.setPadding(5, 5, 5, 5);
					initImageView(holder.imagePathView, map.get("imagePath").toString());
				}else{
					holder.imagePathView.setVisibility(View.GONE);
				}
			}
			// #设置转发微博
			if(map.get("forwardMessage") != null && !"".equals(map.get("forwardMessage").toString().trim())){
				// forwardMessage has the form length@name:message, as built by initData. Splitting
				// on '@' puts the length first, and the loop re-joins the remaining pieces, each
				// with a leading '@', so any '@' in the message survives. Example: "3@abc:hi @xy"
				// splits into "3", "abc:hi ", "xy" and becomes "@abc:hi @xy".
				String[] values = map.get("forwardMessage").toString().split("[@]");
				String content = "";
				for(int j=1; j<values.length; j++){
					content += "@" + values[j];
				}
				SpannableString span = new SpannableString(content);
				// Colours characters 0 up to length+1, which is the '@' plus the name. In the
				// example above, the end is 4, so "@abc" is coloured and ":hi @xy" keeps the
				// default colour. SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the span's end
				// takes the colour too.
				span.setSpan(new ForegroundColorSpan(Color.rgb(24, 84, 156)), 0, Integer.parseInt(values[0]) + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.forwardMessageView.setText(span);
			}
			// #设置微博图片
			if(map.get("parentImagePath") != null){
				if(!"".equals(map.get("parentImagePath").toString().trim()) ){
					holder.parentImagePathView.setVisibility(View.VISIBLE);
					holder.parentImagePathView.setPadding(5, 5, 5, 5);
					initImageView(holder.parentImagePathView, map.get("parentImagePath").toString());
				}else{
					holder.parentImagePathView.setVisibility(View.GONE);
				}
			}
			// parentName/parentMessage不为空显示#
			if(map.get("forwardLayout") != null){
				// Only the string "false" hides the forwarded block, and any other value shows it.
				// Rows without a forward get "false" from initData, which hides the forward text
				// left over from a recycled row.
				if("false".equals(map.get("forwardLayout").toString())){
					holder.forwardLayoutView.setVisibility(View.GONE);
				}else{
					holder.forwardLayoutView.setVisibility(View.VISIBLE);
				}	
			}
			// 设置微博转发数
			if(map.get("forwardCount") != null){
				holder.forwardCountView.setText(map.get("forwardCount").toString());
			}
			// 设置微博评论数
			if(map.get("commentCount") != null){
				holder.commentCountView.setText(map.get("commentCount").toString());
			}
			// 设置有图片的图标
			if((map.get("imagePath") != null && !"".equals(map.get("imagePath").toString()) ) || 
			   (map.get("parentImagePath") != null && !"".equals(map.get("parentImagePath").toString()) )){
				holder.isImageView.setVisibility(View.VISIBLE);
			}else{
				holder.isImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * 设置头像图片
		 */
		private void initHeadImageView(ImageView imageView, String imagePath){
			// 先将加载Bitmap的imageView保存到imageViewMap中（复用的imageView不再对应旧的url）
			imageViewMap.values().remove(imageView);
			// imageViewMap maps a URL to the view waiting for that image. Removing this view from
			// the values first drops its old URL, so a late image for the post a recycled row used
			// to show cannot land on it. Because every put is preceded by that removal, a view
			// appears at most once in the map. Two rows with the same URL share one key, and the
			// later one wins.
			if(StringUtil.hasText(imagePath)){
				imageViewMap.put(imagePath, imageView);
			}
			// bitmap
			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			// 如果application被初始化过
			if(application != null){
				// 从CustomApplication中取得Bitmap("defaultHead")
				bitmapOld = application.getLiaisonBitmapMap().get("defaultHead");
				// 从CustomApplication中取得Bitmap(imagePath),先找缓存
				bitmap = application.getLiaisonBitmapMap().get(imagePath);
			}
			
			// 如果从map里获取不到Bitmap("defaultHead")
			if(bitmapOld == null){
				// 设置头像:初始化默认值
				Drawable drawableOld = getResources().getDrawable(R.drawable.head);
				// The fallback head is built once, from R.drawable.head and rounded with roundPx.
				// It is then cached under the key "defaultHead" in the same application map as the
				// URL bitmaps, so later rows skip this step.
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, this.roundPx);
				// 将初始化默认值设置到CustomApplication中去
				if(application != null){
					application.getLiaisonBitmapMap().put("defaultHead", bitmapOld);
				}
			}
			
			// 如果缓存中没有Bitmap
			if(bitmap == null){
				// 如果imagePath不为空
				if(StringUtil.hasText(imagePath)){
					// 设置回调数据的url
					final String url = imagePath;
					// 开始另一个线程异步加载图片
					Drawable drawable = imageUtil.loadAsynchronizationImage(activity, imagePath, new ImageUtil.DrawableCallback(){
						// The view is looked up again by URL rather than captured. If its row was
						// rebound to another post meanwhile, the lookup finds no view, and nothing
						// is shown or cached. The image is still written to storage below.
						@Override
						public void loadDrawableByFirst(Drawable drawable) {
							// drawable -> bitmap
							Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
							// 获取imageViewMap缓存中的imageView
							ImageView imageView = imageViewMap.get(url);
							if(imageView != null && bitmap != null){
								// 设置圆角头像
								bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
								// 设置显示Bitmap
								imageView.setImageBitmap(bitmap);
								// 如果application被初始化过
								if(application != null){
									// 将bitmap保存到CustomApplication中
									application.getLiaisonBitmapMap().put(url, bitmap);
								}
							}
							// 保存图片
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								File imageFile = new File(url);
								// The file name is the last path segment of the URL. For a URL
								// ending in /img/a.jpg the file is a.jpg, although its content is
								// PNG. When a view was waiting, the bitmap saved is the rounded
								// one, and otherwise it is the raw one.
								String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
								if(bitmap != null){
									try{
										OutputStream oStream = new FileOutputStream(new File(path));  
							            // PNG is lossless, so the quality argument of 100 has no
							            // effect. Any exception from the write is caught and
							            // ignored, so display does not depend on the save
							            // succeeding.
							            bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
							            oStream.flush();
							            oStream.close();
							        }catch(Exception e){
							        }
								}
							}
						}
					});
					// 如果Drawable不为空,设置显示Bitmap
					if(drawable != null){
						// drawable -> bitmap
						bitmap = ImageUtil.drawableToBitmap(drawable);
					}
				}
			}
			
			// 如果Bitmap不为空
			if(bitmap != null && StringUtil.hasText(imagePath)){
				// 设置圆角头像
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, this.roundPx);
				// 首次设置显示Bitmap
				imageView.setImageBitmap(bitmap);
				// 将bitmap保存到CustomApplication中
				if(application != null){
					application.getLiaisonBitmapMap().put(imagePath, bitmap);
				}
			}else{
				// 使用默认值
				imageView.setImageBitmap(bitmapOld);
			}
		}
		
		/**
		 * 设置微博图片
		 */
		private void initImageView(ImageView imageView, String imagePath){
			// 先将加载Bitmap的imageView保存到imageViewMap中（复用的imageView不再对应旧的url）
			imageViewMap.values().remove(imageView);
			// Unlike the head loader, this puts the path even when it is empty. getView calls this
			// only with a path that is non-empty after trimming.
			imageViewMap.put(imagePath, imageView);
			// bitmap
			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			// 如果application被初始化过
			if(application != null){
				// 从CustomApplication中取得Bitmap("defaultImage")
				bitmapOld = application.getLiaisonBitmapMap().get("defaultImage");
				// 从CustomApplication中取得Bitmap(imagePath),先找缓存
				bitmap = application.getLiaisonBitmapMap().get(imagePath);
			}
			
			// 如果从map里获取不到Bitmap("defaultImage")
			if(bitmapOld == null){
				// 设置图片:初始化默认值
				Drawable drawableOld = getResources().getDrawable(R.drawable.preview);
				// The post-image fallback comes from R.drawable.preview and, unlike the head
				// fallback, is not rounded. It is cached under "defaultImage".
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				// 将初始化默认值设置到CustomApplication中去
				if(application != null){
					application.getLiaisonBitmapMap().put("defaultImage", bitmapOld);
				}
			}
			
			// 如果缓存中没有Bitmap
			if(bitmap == null){
				// 如果imagePath不为空
				if(imagePath != null && !"".equals(imagePath.trim())){
					// 设置回调数据的url
					final String url = imagePath;
					// 开始另一个线程异步加载图片
					Drawable drawable = imageUtil.loadAsynchronizationImage(
							activity, imagePath, new ImageUtil.DrawableCallback(){
						// Besides showing and caching the bitmap, this builds a full-size Dialog
						// for it and makes a tap on the thumbnail open that dialog. Each completed
						// load creates its own Dialog holding its bitmap.
						@Override
						public void loadDrawableByFirst(Drawable drawable) {
							// drawable -> bitmap
							Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
							// 获取imageViewMap缓存中的imageView
							ImageView imageView = imageViewMap.get(url);
							if(imageView != null && bitmap != null){
								// 首次设置显示Bitmap
								imageView.setImageBitmap(bitmap);
								// 将bitmap保存到CustomApplication中
								if(application != null){
									application.getLiaisonBitmapMap().put(url, bitmap);
								}
								// 在Dialog放大Bitmap
								final Dialog imageDialog = createImageDialog(bitmap);
								// 设置显示对话框的事件监听器
								imageView.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View view) {
										showImageDialog(imageDialog);
									}
								});
							}
							// 保存图片
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								File imageFile = new File(url);
								// Same save as for head images: a PNG named after the URL's last
								// segment, in a fixed folder on external storage, written only
								// while the storage state is MEDIA_MOUNTED.
								String path = Environment.getExternalStorageDirectory().getPath() + "/.linshang/data/" + imageFile.getName();
								if(bitmap != null){
									try{
										OutputStream oStream = new FileOutputStream(new File(path));
							            bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
							            oStream.flush();
							            oStream.close();
							        }catch(Exception e){
							        }
								}
							}
						}
					});
					// 如果Drawable不为空,设置显示Bitmap
					if(drawable != null){
						// drawable -> bitmap
						bitmap = ImageUtil.drawableToBitmap(drawable);
					}
				}
			}
			
			// 如果Bitmap不为空
			if(bitmap != null && imagePath != null && !"".equals(imagePath.trim())){
				// 首次设置显示Bitmap
				imageView.setImageBitmap(bitmap);
				// 将bitmap保存到CustomApplication中
				if(application != null){
					application.getLiaisonBitmapMap().put(imagePath, bitmap);
				}
				// 在Dialog放大Bitmap
				final Dialog imageDialog = createImageDialog(bitmap);
				// 设置显示对话框的事件监听器
				imageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						showImageDialog(imageDialog);
					}
				});
			}else{
				// 使用默认值
				imageView.setImageBitmap(bitmapOld);
			}
		}
	}
	
	/***************************************
	*				 异步操作
	***************************************/
	// AsyncTask 进入参数， 第一个Void 传递给后台的参数 第二个Void 进度计算单位  第三个String[] 是返回值类型
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
	    
	    // 第一个执行方法,在用户开始刷新是调用  
		@Override
	    protected String[] doInBackground(Void... params) {
		    // Simulates a background job.
		    try {  
                // doInBackground only sleeps for about two seconds and returns null. The actual
                // reload happens in onPostExecute, which AsyncTask runs on the UI thread after the
                // sleep.
                Thread.sleep(2 * 1000);  
            } catch (InterruptedException e) {}

	        return null;
	    }
	     
	    // 第二个执行方法,onPostExecute接收的参数是doInBackground()返回的值，计算完成后更新界面
		@Override
		protected void onPostExecute(String[] result) {
			// Clearing first makes a pull-to-refresh replace the feed rather than append to it.
			// dataType and userId keep whatever the last feed choice set, so the same feed is
			// reloaded from page "0".
			data.clear();
			String resultData = getDataString(dataType, userId, "0");
			initData(resultData);
			listView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/***************************************
	*				  事件
	***************************************/

	/**
	 * 加载更多
	 * @param view
	 */
	public void loadMore(View view){
		// The view passed in must be the LinearLayout that holds loadMoreTextView and
		// loadMoreProgressBar, or the cast or the lookups fail.
		LinearLayout loadMoreLinearLayout = (LinearLayout)view;
		loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
		loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
		loadMoreTextView.setText("加载中...");
		loadMoreProgressBar.setVisibility(View.VISIBLE);
		// 开启线程延迟执行
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 如果当前页数已经达到总页数，就不去服务端取值
				if(pageNow == pageCount){
					handler.sendToastMessage("这是最后一页");
				}else{
					// 从服务器上获取数据
					String resilt = getDataString(dataType, userId, String.valueOf(pageNow));
					// 初始化数据
					initData(resilt);
					// 通知数据刷新
					adapter.notifyDataSetChanged();
				}
				// The footer is reset after either branch, including the last-page case.
				loadMoreTextView.setText("更多");
				loadMoreProgressBar.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	/**
	 * 初始化bundle
	 * @param count
	 */
	private void initBundle(int count, String nowUserId){
		// count is an index into data that has already been shifted past the header row. Every key
		// is read with toString, so each must be present in the row map, and initData puts all
		// fourteen. The result goes into the bundle field, so callers read bundle right after this
		// call. The local userId is the author's id and hides the field, while the viewer's id
		// arrives as nowUserId.
		String id = data.get(count).get("id").toString();
		String userId = data.get(count).get("userId").toString();
		String userHeadPath = data.get(count).get("userHeadPath").toString();
		String name = data.get(count).get("name").toString();
		String message = data.get(count).get("message").toString();
		String createDate = data.get(count).get("createDate").toString();
		bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("userId", userId);
		bundle.putString("userHeadPath", userHeadPath);
		bundle.putString("name", name);
		bundle.putString("message", message);
		bundle.putString("createDate", createDate);
		bundle.putString("nowUserId", nowUserId);
		String forwardMessage = data.get(count).get("forwardMessage").toString();
		String forwardLayout = data.get(count).get("forwardLayout").toString();
		String imagePath = data.get(count).get("imagePath").toString();
		String parentImagePath = data.get(count).get("parentImagePath").toString();
		String forwardCount = data.get(count).get("forwardCount").toString();
		String commentCount = data.get(count).get("commentCount").toString();
		String parentUserId = data.get(count).get("parentUserId").toString();
		String parentId = data.get(count).get("parentId").toString();
		bundle.putString("forwardMessage", forwardMessage);
		bundle.putString("forwardLayout", forwardLayout);
		bundle.putString("imagePath", imagePath);
		bundle.putString("parentImagePath", parentImagePath);
		bundle.putString("forwardCount", forwardCount);
		bundle.putString("commentCount", commentCount);
		bundle.putString("parentUserId", parentUserId);
		bundle.putString("parentId", parentId);
	}
	
	/***************************************
	 * 		     初始化视图/数据
	 ***************************************/
	/**
	 * 初始化
	 */
	private void initView(){
		// 菜单：广场		
		plazaButton = (Button) findViewById(R.id.liaison_button_plaza);
		// 菜单：名片
		cardButton = (Button) findViewById(R.id.liaison_button_card);
		// 菜单：信箱
		letterButton = (Button) findViewById(R.id.liaison_button_letter);
		// 菜单：写微博
		writeButton = (Button) findViewById(R.id.liaison_button_write);
		// 刷新
		listView = (CustomPullToRefreshListView) findViewById(R.id.liaison_twitter_listview);
	}
	
	/**
	 * 初始化Plaza气泡
	 */
	private void initPlazaPopupWindow(){
		// 定义PopupWindow("广场动态","好友动态");
		View view = getLayoutInflater().inflate(R.layout.popup_window_tab_up, null);
		// Both sides use FILL_PARENT, so the popup covers the screen below its anchor, and its
		// outer LinearLayout acts as a backdrop that closes the popup when tapped.
		// setFocusable(false) leaves focus and key events with the activity.
		plazaPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		plazaPopupWindow.setFocusable(false);
		plazaPopupWindow.setOutsideTouchable(true);

		// Both popups inflate popup_window_tab_up, so the same ids appear twice. Each popup's
		// fields are found in its own inflated view.
		plazaPopupWindowLinerLayout = (LinearLayout) view.findViewById(R.id.popup_window_tab_linear_layout);
		plazaOneButton = (Button) view.findViewById(R.id.popup_collect);
		plazaTwoButton = (Button) view.findViewById(R.id.popup_user);
		
		// 广场动态
		plazaOneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
				    plazaPopupWindow.dismiss();
				}
				// 启动进度条对话框
				handler.showProgressDialog("正在获取信息...", true);
				// 开始线程
				new Thread(new Runnable(){
					@Override
					public void run() {
						// 清空数据
						handler.post(clearData);
						// An empty dataType selects the no-user request in getDataString. Clearing
						// userId means a later friends choice reads the id again from the user
						// map.
						dataType = "";
						userId = "";
						// 设定中止时间
						timeOut();
						// 从服务器获取广场数据
						final String resultData = getDataString(dataType, userId, "0");
						// 初始化数据: on the UI thread, like every change to the list the adapter shows
						handler.post(new Runnable(){
							@Override
							public void run() {
								initData(resultData);
							}
						});
						// 刷新数据
						handler.sendEmptyMessage(CustomHandler.REFRESH_LIST_VIEW);
						// 关闭对话框
						handler.closeProgressDialog();
					}
				}).start();
				// Set on the UI thread right after the worker starts, so the label changes before
				// the new feed arrives.
				plazaButton.setText("广场动态");
			}
		});
		// 好友动态
		plazaTwoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
				    plazaPopupWindow.dismiss();
				}
				// 启动进度条对话框
				handler.showProgressDialog("正在获取信息...", true);
				// An id read from the current user is required. Without one, the progress dialog is
				// closed and the login prompt is shown instead of fetching.
				userInfo = application.getUserMap();
				if(userInfo != null && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim())){
					// 开始线程
					new Thread(new Runnable(){
						@Override
						public void run() {
							// 清空数据
							handler.post(clearData);
							// 从服务器上获取显示好友的数据
							dataType = "weiboByShow";
							userInfo = application.getUserMap();
							// userId is filled only when it is empty. After a plaza choice it has
							// been cleared and is read again, while an id set earlier by login or
							// a menu action is kept.
							if(userId == null || "".equals(userId.trim())){
								userId = userInfo.get("id"); 
							}
							// 设定中止时间
							timeOut();
							// 从服务器获取好友数据
							final String resultData = getDataString(dataType, userId, "0");
							// 初始化数据: on the UI thread, like every change to the list the adapter shows
							handler.post(new Runnable(){
								@Override
								public void run() {
									initData(resultData);
								}
							});
							// 刷新数据
							handler.sendEmptyMessage(CustomHandler.REFRESH_LIST_VIEW);
							// 关闭对话框
							handler.closeProgressDialog();
						}
					}).start();
					plazaButton.setText("好友动态");
				}else{
					// 关闭对话框
					handler.closeProgressDialog();
					// 跳转用户登录界面
					alertNoLogin();
				}
			}
		});
		// Tapping the backdrop outside the two buttons closes the popup without changing the feed.
		plazaPopupWindowLinerLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
				    plazaPopupWindow.dismiss();
				}
			}
		});
	}
	
	/**
	 * 设置PopupWindow内容
	 * @param oneContent 
	 * @param twoContent
	 */
	private void setPlazaPopupWindow(String oneContent, String twoContent){
		plazaOneButton.setText(oneContent);
		plazaTwoButton.setText(twoContent);
	}

	/**
	 * 初始化Card气泡
	 */
	private void initCardPopupWindow(){
		// 定义PopupWindow("浏览名片","我的名片");
		View view = getLayoutInflater().inflate(R.layout.popup_window_tab_up, null);
		// The card popup is a CustomPopupWindow, so each of its dismisses also reselects the plaza
		// tab. The plaza popup is a plain PopupWindow and has no such side effect.
		cardPopupWindow = new CustomPopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		cardPopupWindow.setFocusable(false);
		cardPopupWindow.setOutsideTouchable(true);

		cardPopupWindowLinerLayout = (LinearLayout) view.findViewById(R.id.popup_window_tab_linear_layout);
		cardUpLinerLayout = (LinearLayout) view.findViewById(R.id.popup_window_tab_layout_up);
		cardOneButton = (Button) view.findViewById(R.id.popup_collect);
		cardTwoButton = (Button) view.findViewById(R.id.popup_user);
		
		// 浏览名片
		cardOneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
				// 判断用户是否已登录
				userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转user登录界面
					alertNoLogin();
				}else{
					Intent intent = new Intent();
					intent.setClass(activity, CustomCommonProgressbarActivity.class);
					// The "type" and "pageNow" extras are read by the target activity.
					// "card_get_data" starts it on page "0".
					intent.putExtra("type", "card_get_data");
					intent.putExtra("pageNow", "0");
					startActivity(intent);
				}
			}
		});
		cardTwoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
				// 判断用户是否已登录
				userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转user登录界面
					alertNoLogin();
				}else{
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonMyCardActivity.class);
					startActivity(intent);
				}
			}
		});

		cardPopupWindowLinerLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
			}
		});
	}
	
	/**
	 * 设置PopupWindow内容
	 * @param oneContent 
	 * @param twoContent
	 */
	private void setCardPopupWindow(String oneContent, String twoContent){
		// The cast requires cardUpLinerLayout's parent to be a LinearLayout. setMargins takes
		// pixels, so the 90px left shift does not scale with screen density. This must run after
		// initCardPopupWindow has found the view.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardUpLinerLayout.getLayoutParams();
		params.setMargins(90, 0, 0, 0);
		cardUpLinerLayout.setLayoutParams(params);
		cardOneButton.setText(oneContent);
		cardTwoButton.setText(twoContent);
	}
	
	/**
	 * 设置界面监听
	 */
	private void setView(){
		// 设置PopupWindow内容
		setPlazaPopupWindow( "广场动态", "好友动态" );
		setCardPopupWindow( "浏览名片", "我的名片" );
		// 设置"广场动态"为选择焦点
		plazaButton.setSelected(true);
		// Only the plaza tab starts selected. The other three keep their default state until a tab
		// listener or PLAZA_BUTTON_TRUE changes it.
		plazaButton.setText("广场动态");
		
		// 设置广场tab
		plazaButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
				// The card popup is closed first, which queues PLAZA_BUTTON_TRUE. The plaza popup
				// is then toggled under the button, and the plaza tab ends up selected either way.
				if(plazaPopupWindow != null){
					// 判断PopupWindow是否在显示
					if(!plazaPopupWindow.isShowing()){
						// 没有显示，显示PopupWindow
						plazaPopupWindow.showAsDropDown(plazaButton);
					}else{
						// 否则隐藏PopupWindow
						plazaPopupWindow.dismiss();
					}
				}
				// 设置当前Bar tab状态
				plazaButton.setSelected(true);
				cardButton.setSelected(false);
				letterButton.setSelected(false);
				writeButton.setSelected(false);
			}
		});
		// 设置名片菜单
		cardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
				    plazaPopupWindow.dismiss();
				}
				// Toggles the card popup under its tab. When the popup was open, the dismiss
				// queues PLAZA_BUTTON_TRUE, which runs after these setSelected calls, so the
				// highlight ends on the plaza tab.
				if(cardPopupWindow != null){
					// 判断PopupWindow是否在显示
					if(!cardPopupWindow.isShowing()){
						// 没有显示，显示PopupWindow
						cardPopupWindow.showAsDropDown(cardButton);
					}else{
						// 否则隐藏PopupWindow
						cardPopupWindow.dismiss();
					}
				}
				// 设置当前Bar tab状态
				plazaButton.setSelected(false);
				cardButton.setSelected(true);
				letterButton.setSelected(false);
				writeButton.setSelected(false);
			}
		});
		// 设置信箱菜单
		letterButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
					plazaPopupWindow.dismiss();
				}
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
				// 判断用户是否已登录
				userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转user登录界面
					alertNoLogin();
				}else{
					// The logged-in id replaces userId and is passed to the mailbox screen as the
					// "userId" extra.
					userId = userInfo.get("id");
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonLetterBoxActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}	
			}
		});
		// 设置写微博菜单
		writeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(plazaPopupWindow != null && plazaPopupWindow.isShowing()){
				    plazaPopupWindow.dismiss();
				}
				if(cardPopupWindow != null && cardPopupWindow.isShowing()){
					cardPopupWindow.dismiss();
				}
				// 判断用户是否已登录
				userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转user登录界面
					alertNoLogin();
				}else{
					userId = userInfo.get("id");
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonTwitterWriteActivity.class);
					startActivity(intent);
				}
			}
		});
		// 设置微博列表
		setListView();
	}
	
	/**
	 * 设置ListView
	 */
	private void setListView(){
		// 数据
		adapter = new CustomAdapter(
				activity,
				data,
				R.layout.liaison_twitter_item,
				new String[]{"userHeadPath",
						"name",
						"message",
						"createDate",
						"imagePath",
						"forwardMessage",
						"parentImagePath",
						"forwardLayout",
						"forwardCount",
						"commentCount"},
				new int[]{R.id.liaison_twitter_head,
						R.id.liaison_twitter_name,
						R.id.liaison_twitter_message,
						R.id.liaison_twitter_createDate,
						R.id.liaison_twitter_img,
						R.id.liaison_twitter_forwardMessage,
						R.id.liaison_twitter_forward_img,
						R.id.liaison_twitter_forwardLayout,
						R.id.liaison_twitter_forward_smile_text,
						R.id.liaison_twitter_comment_smile_text});
		// 设置适配器
		listView.setAdapter(adapter);
		// 设置下拉监听器
		listView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Each pull starts a new GetDataTask, and its onPostExecute clears data, reloads
				// page "0" and ends the refresh.
				new GetDataTask().execute();
			}
		});
	      
		// 设置微博栏目点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int count, long id) {
				Intent intent = new Intent();
				intent.setClass(activity, LiaisonTwitterDetailActivity.class);
				count = count - 1;  // ListView加了头部，所以要减1
				// Clamping to 0 means a tap on the header row itself, at position 0, opens the
				// first post.
				count = count < 0 ? 0 : count;
				userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转用户登录界面
					alertNoLogin();
				}else{
					userId = userInfo.get("id");
					initBundle(count, userId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	      
		// 添加长按点击
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView初始化时加了一行的原因，所以要减1
		        final int count = position - 1 < 0 ? 0 : position - 1;  
		        // The same header shift applies here: position 1 is data index 0, and position 0
		        // is clamped to 0 as well.
		        userInfo = application.getUserMap();
				if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())){
					// 跳转用户登录界面
					alertNoLogin();
				}else{
					// 设置指定UserId
					if(userId == null || "".equals(userId.trim())){
						userId = userInfo.get("id");
					}
					
					// 构造对话框
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setTitle("微博功能");
					// parentId selects the menu. An empty value marks an original post with four
					// entries, and any value marks a forwarded post with six. initData stores
					// parentId with getString, so the cast always sees a String.
					final String parentId = (String) data.get(count).get("parentId"); // 转发的记录的Id 
					// 普通记录
					if(parentId == null || "".equals(parentId.trim())){
						alertDialog.setItems(new String[]{"转发", "评论", "查看详细", "查看个人资料"}, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								// which is the index into the items array, so the case numbers
								// must follow the order of the labels above.
								switch(which){
									case 0:// 转发
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 1:// 评论
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 2:// 查看详细
										intent.setClass(activity, LiaisonTwitterDetailActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 3:// 查看个人资料
										// The profile entry passes the author's id from the row,
										// not the viewer's.
										String resultUserId = data.get(count).get("userId").toString();
										intent.setClass(activity, LiaisonCardDetailActivity.class);
										intent.putExtra("userId", resultUserId);
										startActivity(intent);
										break;
								}
							}
						});
					}else{
						// # 转发的记录
						alertDialog.setItems(new String[]{"转发", "原文转发", "评论", "原文评论", "查看详细", "查看个人资料"}, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								switch(which){
									case 0:// 转发
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 1:// 原文转发
										intent.setClass(activity, LiaisonTwitterForwardActivity.class);
										initBundle(count, userId);
										// The "original" entries overwrite id and userId with
										// parentId and parentUserId. This must happen after
										// initBundle, which builds a fresh bundle, and before
										// putExtras.
										bundle.putString("id", bundle.getString("parentId"));
										bundle.putString("userId", bundle.getString("parentUserId"));
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 2:// 评论
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 3:// 原文评论
										intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
										initBundle(count, userId);
										bundle.putString("id", bundle.getString("parentId"));
										bundle.putString("userId", bundle.getString("parentUserId"));
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 4:// 查看详细
										intent.setClass(activity, LiaisonTwitterDetailActivity.class);
										initBundle(count, userId);
										intent.putExtras(bundle);
										startActivity(intent);
										break;
									case 5:// 查看个人资料
										String resultUserId = data.get(count).get("userId").toString();
										intent.setClass(activity, LiaisonCardDetailActivity.class);
										intent.putExtra("userId", resultUserId);
										startActivity(intent);
										break;
								}
							}
						});
					}
					// This local dialog hides the customAlertDialog field, so the login prompt's
					// cancel listeners never touch this menu.
					AlertDialog customAlertDialog = alertDialog.create();
					customAlertDialog.show();
					customAlertDialog.setCanceledOnTouchOutside(true);
				}
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
    		}
		});
	}
	
	/**
	 * 从服务器获取数据
	 * @return json数据
	 */
	private String getDataString(String type, String userId, String pageNow){
		String result = null;
		try{
			// "weiboByUser" and "weiboByShow" send userId and pageNow. Any other type, including
			// the "" used by the plaza feed, sends only pageNow.
			if("weiboByUser".equals(type)){
				result = ConnectUtil.getDataFromServerByPost("Weibo_User", new String[]{"userId", "pageNow"}, new String[]{userId, pageNow});
			}else if("weiboByShow".equals(type)){
				result = ConnectUtil.getDataFromServerByPost("weibo_find_show_data", new String[]{"userId", "pageNow"}, new String[]{userId, pageNow});
			}else{
				result = ConnectUtil.getDataFromServerByPost("weibo_find_show_data_no_user", new String[]{"pageNow"}, new String[]{pageNow});
			}		
			// A blank reply, or one starting with <!DOCTYPE, becomes null, so an HTML page never
			// reaches the JSON parser. initData then adds nothing.
			if(result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		}catch(Exception e){
			// On an exception, result stays null, a toast is sent, and the caller's initData adds
			// no rows.
			handler.sendToastMessage("获取数据失败");
			Log.e(tag, msg + "getDataString", e);
		}
		return result;
	}
	
	/**
	 * 初始化数据
	 * @param result 数据
	 */
	private void initData(String result){
		// Rows are always appended and the list is never replaced. Callers that want a fresh list
		// clear it first, and creating the list only when it is null keeps the adapter's reference
		// valid.
		if(data == null){
			data  = new ArrayList<Map<String, Object>>();
		}
		try{
			if(result != null && !"".equals(result)){
				// A key missing from any object, or a malformed array, throws into the catch
				// below. Rows already added stay, the rest are skipped, and a failure toast is
				// sent.
				JSONArray jsonArray = new JSONArray(result);
				if(jsonArray != null && jsonArray.length() > 0){
					for(int i=0; i<jsonArray.length(); i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObject.getString("id"));
						map.put("userId", jsonObject.getString("userId"));
						String userHeadPath = "";
						// The full image URL is built only when StringUtil.hasText returns true
						// for the raw value. Otherwise the map holds "", which getView treats as
						// "no image".
						if(StringUtil.hasText(jsonObject.getString("userHeadPath"))){
							// 设置图片路径
							userHeadPath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
						}
						map.put("userHeadPath",  userHeadPath);
						map.put("name", jsonObject.getString("name"));
						map.put("message", jsonObject.getString("message"));
						map.put("createDate", jsonObject.getString("createDate"));
						// Every row overwrites pageNow and pageCount, so the last row of the
						// response decides them. A value that is not an integer throws
						// NumberFormatException, which drops that row and all later ones.
						if(jsonObject.getString("pageNow") != null){
							pageNow = Integer.parseInt(jsonObject.getString("pageNow"));
						}
						if(jsonObject.getString("pageCount") != null){
							pageCount = Integer.parseInt(jsonObject.getString("pageCount"));
						}
						String imagePath = "";
						if(StringUtil.hasText(jsonObject.getString("imagePath"))){
							imagePath = ConfigUtil.getString("url") + jsonObject.getString("imagePath");
						}
						map.put("imagePath", imagePath);
						String parentImagePath = "";
						if(StringUtil.hasText(jsonObject.getString("parentImagePath"))){
							parentImagePath = ConfigUtil.getString("url") + jsonObject.getString("parentImagePath");
						}
						map.put("parentImagePath", parentImagePath);	
						if(jsonObject.getString("parentName") != null && 
						   !"".equals(jsonObject.getString("parentName").trim()) &&
						   jsonObject.getString("parentMessage") != null &&
						   !"".equals(jsonObject.getString("parentMessage").trim())){
							String parentName = jsonObject.getString("parentName").trim();
							String parentMessage = jsonObject.getString("parentMessage").trim();
							// 格式: 名字长度@名字:内容，长度用于着色
							String forwardMessage = parentName.length() + "@" + parentName + ":" + parentMessage;
							// Example: parentName "abc" and parentMessage "hi" give "3@abc:hi".
							// getView then colours "@abc" using the leading 3. The length is taken
							// from the trimmed name, matching the name written into the string.
							map.put("forwardMessage", forwardMessage);
							// Stored as the strings "true" or "false". getView hides the forwarded
							// block only on "false", and initBundle copies the value into the
							// bundle.
							map.put("forwardLayout", "true");
						}else{
							map.put("forwardMessage", "");
							map.put("forwardLayout", "false");
						}
						map.put("forwardCount", jsonObject.getString("forwardCount"));
						map.put("commentCount", jsonObject.getString("commentCount"));
						map.put("parentId", jsonObject.getString("parentId"));
						map.put("parentUserId", jsonObject.getString("parentUserId"));
						data.add(map);
					}
				}
			}
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}
	
	/**
	 * 显示图片对话框
	 */
	private void showImageDialog(Dialog imageDialog){
		imageDialog.show();
	}
	
	/**
	 * 创建对话框
	 * @param bitmap
	 * @return
	 */
	private Dialog createImageDialog(final Bitmap bitmap){
		// A new Dialog is built for each bitmap, with no title bar. Its layout must contain
		// R.id.image for initImageDialogImageView.
		Dialog imageDialog = new Dialog(this);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.liaison_twitter_image_dialog);
		initImageDialogImageView(imageDialog, bitmap);
		return imageDialog;
	}
	
	/**
	 * 初始化对话框ImageView
	 * @param imageDialog
	 */
	private void initImageDialogImageView(final Dialog imageDialog, final Bitmap bitmap){
		ImageView image = (ImageView) imageDialog.findViewById(R.id.image);
		image.setImageBitmap(bitmap);
		image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the enlarged image closes its dialog. The dialog object is kept by the
				// thumbnail's listener and reused on the next tap.
				imageDialog.dismiss();
			}
		});
	}
	
	/***************************************
	 * 		  Activity/Bitmap的生命周期
	 ***************************************/
	/** 当点击系统的返回按钮 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super. It opens CustomCommonExitActivity and returns true, so back
		// does not finish this activity. All other keys get the default handling.
		boolean state = true;
		// 当点击系统的返回按钮
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// 转向退出界面
			Intent intent = new Intent();
			intent.setClass(activity, CustomCommonExitActivity.class);
			startActivity(intent);
		}else{
			state = super.onKeyDown(keyCode, event);
		}
		return state;
	}
	
	@Override
	protected void onDestroy() {
		// 释放图片被占用的内存
		if(application != null && application.getLiaisonBitmapMap() != null){
			Log.e(tag, "开始释放Bitmap");
			for(Map.Entry<String, Bitmap> entry : application.getLiaisonBitmapMap().entrySet()){
				if(entry.getValue() != null && !entry.getValue().isRecycled()){
					entry.getValue().recycle();//回收图片所占的内存
					Log.e(tag, msg);
				}
			}
			// 清空Map
			application.getLiaisonBitmapMap().clear();
			Log.e(tag, "成功释放Bitmap");
		}
		super.onDestroy();
	}
	
	/**
	 * 未登录提示
	 */
	private void alertNoLogin(){
		// 确认事件Listener
		View.OnClickListener okListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// customAlertDialog here is the prompt created by showCustomAlertDialog, so the
				// prompt closes before the login screen opens.
				if(customAlertDialog != null){
					customAlertDialog.cancel();
				}
				// 跳转用户登录界面
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("type", LIAISON_LOGIN_TYPE);
				// The request code brings the result back to onActivityResult, which reloads the
				// friends feed when login succeeds.
				startActivityForResult(intent, LIAISON_REQUEST_CODE);	
			}
		};
		// 取消事件Listener
		View.OnClickListener cancelListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(customAlertDialog != null){
					customAlertDialog.cancel();
				}
			}
		};
		// 显示提示
		String content = "您尚未登录，是否登录微商？";
		showCustomAlertDialog(content, okListener, cancelListener);
	}
	
	/** 显示Custom提示窗口  */
	private void showCustomAlertDialog(String content, View.OnClickListener okListener, View.OnClickListener cancelListener){
		// Each call creates a new dialog and stores it in customAlertDialog, which the passed
		// listeners cancel. The window content is set after show(), because the dialog builds its
		// own content when first shown and would otherwise replace this layout.
		customAlertDialog = new AlertDialog.Builder(activity).create();
		customAlertDialog.show();
		customAlertDialog.setCanceledOnTouchOutside(true);
		Window window = customAlertDialog.getWindow();
		window.setContentView(R.drawable.liaison_cancel);
		// okButton
		Button ok = (Button) window.findViewById(R.id.enter);
		ok.setOnClickListener(okListener);
		// cancelButton
		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelListener);
		// TextView
		TextView textView = (TextView)window.findViewById(R.id.textView);
		textView.setText(content);
	}
	
	/**
	 * 退出登录
	 */
	private void logout(){
		
		// The server logout is attempted first, and a failure only prints a stack trace. The saved
		// login in the "user" preferences and the application's user map are cleared in every
		// case, then MainActivity starts with mCurrentTab 2.
		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		
		// 服务器端退出登录
		try {
			ConnectUtil.getDataFromServerByPost("user_center_logout",
				new String[]{"isMobile"},
				new String[]{"true"},
				activity);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// 清除登录信息
		sp.edit().clear().commit();
		// After this, every login check in this class finds no user, and autoLogin finds no stored
		// login once the "user" preferences have been cleared.
		application.setUserMap(null);
		
		Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra("mCurrentTab", 2);
		this.startActivity(intent);
		
	}
	
	/**
	 * 提示退出登录
	 * @param view
	 */
	public void goExitLogin(View view){
		// 确认事件Listener
		View.OnClickListener okListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				logout();
			}
		};
		// 取消事件Listener
		View.OnClickListener cancelListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancels the dialog stored by the showCustomAlertDialog call below, which has
				// already run by the time this button can be tapped.
				customAlertDialog.cancel();
			}
		};
		// 显示提示
		String content = "是否要注销本次登录？";
		showCustomAlertDialog(content, okListener, cancelListener);
	}
}
