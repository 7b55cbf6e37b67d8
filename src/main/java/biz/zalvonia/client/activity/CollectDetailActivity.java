/*
 * Shows one saved company's details, read from the local collection store, and lets the user
 * bookmark it into a folder, remove the bookmark, dial its numbers, open its websites, share it,
 * view it on a map or report a correction. onCreate shows a progress dialog and posts a load
 * message. CustomHandler loads the details on a worker thread, then fills the views and the
 * collect button back on the UI thread through further messages. The details map, companyRealName,
 * companyId and the folder list with itemId are shared by these steps. Bookmark changes go to the
 * server first, and the local store is updated only after the server reports success.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.domain.Collect;
import biz.zalvonia.client.domain.Point;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.MyGeoPointBean;
import biz.zalvonia.client.util.MyGeoPointUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名称：CollectDetailActivity
 * 类描述：收藏详细信息显示界面
 */
public class CollectDetailActivity extends BaseActivity {

	//-------------------------------------------------------
	// Constants
	//-------------------------------------------------------
	
	private static final String TAG = "CollectDetailActivity";
	/**
	 * tag is the runtime simple class name, and msg is a prefix; both are used only by the error
	 * logs of the server calls.
	 */
	private String tag = CollectDetailActivity.this.getClass().getSimpleName();
	private String msg = "--------------------------";

	//-------------------------------------------------------
	// Fields
	//-------------------------------------------------------
	
	private Activity activity = this;
	/**
	 * Set to this activity in onCreate and used as the owner of the dialogs built in click
	 * handlers.
	 */
	private Context context;
	/**
	 * Read from the intent extra company_id. It must hold a number, because saveCollect parses it
	 * with Long.parseLong.
	 */
	private String   companyId;        //商户Id
	
	private CustomApplication application;

	/**
	 * tm and geoUtil feed a single background lookup that writes currGeo from a worker thread.
	 */
	private TelephonyManager tm;
	private MyGeoPointUtils  geoUtil;
	private MyGeoPointBean   currGeo;
	
	/**
	 * Replaced as a whole by getData on the worker thread. The fill methods read it only after the
	 * INIT_LAYOUT message, by keys such as company_name, company_detail_tel and company_latitude.
	 */
	private Map<String, String>  details = new HashMap<String, String>();
	private CollectionService    collectionService = new CollectionService(this);
	
	private TextView collectBtn;
	/**
	 * tvs[i] holds the view for ids[i]. initLayout depends on this order: 0 to 5 are main product,
	 * tel, mobile, fax, website and intro; 6 is area, 7 is distance and 8 is linkman.
	 */
	private TextView[] tvs; //用于获取当前选择的TextView,以实现点击后跳转相应的页面
	private int[] ids = new int[] { R.id.comp_main_prod, R.id.comp_tel,
			R.id.comp_mob, R.id.comp_fax, R.id.comp_website, R.id.comp_intro,
			R.id.comp_detail_area, R.id.comp_detail_distance, R.id.comp_detail_linkman };

	/**
	 * These are local operation codes for sendMessage, not handler codes. sendMessage translates 0
	 * into CustomHandler code 1 and 1 into CustomHandler code 5.
	 */
	private static final int FILL_DATA_AND_INITLAYOUT = 0;
	private static final int FILL_TITLE_AND_ADDR      = 1;

	/**
	 * Index into category of the folder chosen in the picker. The single-choice listener writes it
	 * and the confirm button reads it.
	 */
	private int itemId;
	private Intent mainIntent;
	/**
	 * Set by getData and null until the details have loaded. onResume uses null to tell that the
	 * collect button cannot be built yet.
	 */
	private String companyRealName;
	/**
	 * Folder maps with "id" and "name" keys, reloaded from the local store each time the picker
	 * opens.
	 */
	List<HashMap<String, String>> category;
	
	private CustomHandler handler;

	//-------------------------------------------------------
	// Callbacks
	//-------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comp_detail);
		handler  = new CustomHandler(activity);
		context  = this;
		// tvs must be sized before initTextView fills it, slot by slot, from ids.
		tvs      = new TextView[ids.length];
		loadDefaultData();			
		initBackButton();
		
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		geoUtil = new MyGeoPointUtils(this);
		// The current location is looked up off the UI thread, so onCreate does not block on it.
		new Thread(new Runnable(){
			@Override
			public void run() {
				currGeo = geoUtil.getCurrGeo(tm);
			}		
		}).start();
		
		mainIntent = getIntent();
		// 显示等待用户进度条
		handler.showProgressDialog("正在获取信息...", true);
		initTextView();
		// getExtras() must be non-null here. The id read here travels with the load message;
		// CustomHandler then runs the rest of the load sequence.
		companyId = mainIntent.getExtras().getString("company_id");
		// 发送获取商机信息
		sendMessage("CompanyDetail", new String[]{"id"}, new String[]{companyId}, FILL_DATA_AND_INITLAYOUT);		
	}
	
	//-------------------------------------------------------
	// Business Methods
	//-------------------------------------------------------
	
	//加载相应默认数据
	private void loadDefaultData() {
		// The cast requires the application object to be a CustomApplication. userInfo holds the
		// login map, and its "id" key decides the collect button's mode.
		application = (CustomApplication) activity.getApplication();
		userInfo    = application.getUserMap();
		ExitApplication.getInstance().addActivity(activity);
	}
	
	// The user may have logged in from the "您尚未登录" prompt meanwhile.
	@Override
	protected void onResume() {
		super.onResume();
		// The button is rebuilt only once details exist, because initCollectBtn looks up the
		// collected state by companyRealName.
		userInfo = application.getUserMap();
		if (companyRealName != null) initCollectBtn();
	}

	//初始化返回键
	private void initBackButton() {
		ImageButton backImageButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	//初始化TextView,给每个TextView设置Listener
	private void initTextView() {
		// Every detail row in ids gets the same ClickListener, which dispatches on the view id.
		for (int i = 0; i < tvs.length; i++) {
			tvs[i] = (TextView) findViewById(ids[i]);
			tvs[i].setOnClickListener(new ClickListener());
		}
	}
	/**
	 * 方法名称：alertNoLogin();
	 * 方法描述：提示用户，未登录
	 *         1.弹出选择对话框
	 * 参数：	无
	 * 返回值：void    
	 */
	private void alertNoLogin() {
		// OK opens the login screen on tab 0. When the user returns, onResume re-reads the user
		// map and rebuilds the button.
		View.OnClickListener okListener =  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				      Intent intent = new Intent();
				      intent.setClass(activity, UserLoginActivity.class);
				      intent.putExtra("mCurrentTab", 0);
				      startActivity(intent);
			}
		};
		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customAlertDialog != null) {
					customAlertDialog.cancel();
				}
			}
		};		
		showCustomAlertDialog("您尚未登录，是否登录微商？", okListener,
				cancelListener);		
	}
	/**
	 * Holds the most recent custom dialog so the cancel listener can close it. Each call to
	 * showCustomAlertDialog replaces it.
	 */
	private AlertDialog customAlertDialog;
	/**
	 * 方法名称：showCustomAlertDialog()
	 * 方法描述：显示自定义的对话框
	 * 参数：	content,弹出框显示内容
	 * 		okListener，点击确定按钮所监听
	 * 		cancelListener,点击取消按钮所监听
	 * 返回值：void    
	 */
	private void showCustomAlertDialog(String content, OnClickListener okListener,
			OnClickListener cancelListener) {
		// show() comes before setContentView because the dialog installs its own layout when first
		// shown, which would overwrite content set earlier.
		customAlertDialog = new AlertDialog.Builder(this).create();
		customAlertDialog.show();
		Window window = customAlertDialog.getWindow();
		// The enter, cancel and textView ids are looked up inside this replacement layout, so it
		// must contain all three.
		window.setContentView(R.drawable.liaison_cancel);
		// 确定按钮
		Button ok = (Button) window.findViewById(R.id.enter);
		ok.setOnClickListener(okListener);
		// 取消按钮
		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelListener);
		// 显示对话框内容
		TextView textView = (TextView) window.findViewById(R.id.textView);
		textView.setText(content);
	}
	/**
	 * 方法名称：deleteCollectByUserId()
	 * 方法描述：取消收藏时调用
	 * 参数：	userId,用户Id
	 * 		companyName,收藏的公司名
	 * 返回值：boolean    
	 */
	private boolean deleteCollectByUserId(String userId, String companyName) {
		// Returns true only when the trimmed reply is "Success". For example, " Success\n" counts
		// as success. A null, blank or HTML reply (one containing <!DOCTYPE), any other text, or
		// an exception gives false.
		boolean isTrue; 
		try{
			String url = "Delete_Collect_By_UserId";
			String data = ConnectUtil.getDataFromServerByPost(url, new String[]{"userId", "companyName"}, new String[]{userId, companyName});
			if (data == null || "".equals(data.trim()) || data.trim().indexOf("<!DOCTYPE") >= 0) {
				data = null;
			}
			if (data != null && "Success".equals(data.trim())) {
				isTrue = true;
			}else {
				isTrue = false;
			}
		}catch(Exception e){
			Log.e(tag, msg + "deleteCollectByUserId", e);
			isTrue = false;
		}
		return isTrue;
	}
	/**
	 * 方法名称：getCollectTypeIdByName()
	 * 方法描述：根据文件夹名，获取文件夹ID
	 * 参数：	userId
	 * 		collectTpyeName
	 * 返回值：String null-失败
	 */
	private String getCollectTypeIdByName(String userId, String collectTpyeName) {
		// Returns the untrimmed reply body as the server folder id. It returns null for an empty,
		// HTML or "Fail" reply and on any exception; the caller also rejects a blank id.
		String dataString = null;
		try{
			String url = "Find_Collect_Type_Id_By_Name";
			String data = ConnectUtil.getDataFromServerByPost(url, new String[]{"userId", "collectTpyeName"}, new String[]{userId, collectTpyeName});
			if(data == null || "".equals(data.trim()) || data.trim().indexOf("<!DOCTYPE") >= 0 ){
				data = null;
			}
			if (data != null && !"Fail".equals(data.trim()) && data.trim().indexOf("<!DOCTYPE") < 0) {
				dataString = data;
			}else {
				dataString = null;
			}
		}catch(Exception e){
			Log.e(tag, msg + "getCollectTypeIdByName", e);
			dataString = null;
		}
		return dataString;
		
	}       
	/**
	 * 方法名称：addCollectType()
	 * 方法描述：新建文件夹
	 * 参数：	userId
	 * 		collectTpyeName
	 * 返回值：String    
	 */
	private String addCollectType(String userId, String collectTpyeName) {
		// On success the reply body is the new server folder id, and the caller uses it directly
		// for addCollect. An empty, HTML or "Fail" reply, or an exception, gives null.
		String data;
		try{
			String url = "User_Collect_Add_CollectType";
			data = ConnectUtil.getDataFromServerByPost(url, new String[]{"userId", "collectTpyeName"}, new String[]{userId, collectTpyeName});
			if(data == null || "".equals(data.trim()) || data.trim().indexOf("<!DOCTYPE") >= 0 ){
				data = null;
			}
			// The empty branch leaves data as the reply body to be returned.
			if (data != null && !"Fail".equals(data.trim()) && data.trim().indexOf("<!DOCTYPE") < 0) {
			   
			}else {
				data = null;
			}
		}catch(Exception e){
			Log.e(tag, msg + "addCollectType", e);
			data = null;
		}
		return data;
		
	}
	/**
	 * 方法名称：addCollect()
	 * 方法描述：添加收藏记录
	 * 参数：	collectTpyeId
	 * 		companyId
	 * 返回值：boolean    
	 */
	private boolean addCollect(String collectTpyeId, String companyId) {
		// Here the body is compared with "Success" without trimming, so only an exact match
		// counts. A null reply or an exception gives false.
		boolean isTrue;
		try{
			String url = "User_Collect_Add_Collect";
			String data = ConnectUtil.getDataFromServerByPost(url, new String[]{"collectTpyeId", "companyId"}, new String[]{collectTpyeId, companyId});
			if(data == null || "".equals(data.trim()) || data.trim().indexOf("<!DOCTYPE") >= 0 ){
				data = null;
			}
			if(data != null && "Success".equals(data) ){
			   isTrue = true;
			}else {				
			   isTrue = false;
			}
		}catch(Exception e){
			Log.e(tag, msg + "addCollect", e);
			isTrue = false;
		}
		return isTrue;
	}       
	
	//根据登录和收藏状态初始化收藏按钮
	private void initCollectBtn() {
		// The collected state is read from the local store before the views are touched. The
		// button then takes one of three modes: prompt login, remove bookmark or add bookmark.
		// Each call installs a new listener that replaces the previous one.
		boolean isCollect = judgeCollect(companyRealName);
		collectBtn = (TextView) findViewById(R.id.comp_detail_store);
		// The user counts as not logged in when the map is null, has no "id", or has a blank id.
		if(userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim()) ){
			// 未登录
			collectBtn.setText("关注收藏");
			collectBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					alertNoLogin();
				}});			
		}else {
			if (isCollect) {
				collectBtn.setText("取消收藏");
				collectBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The server delete runs first. Local rows are removed only when the
						// server replies Success, so a failed call leaves both sides unchanged.
						handler.showProgressDialog("正在取消收藏...", true);
						String userId = userInfo.get("id");
						boolean isTrue = deleteCollectByUserId(userId, companyRealName);
						if(isTrue){
							collectionService.deleteByCompanyId(companyId);
							collectionService.releaseConnection();
							// Calling initCollectBtn again switches the button back to add mode,
							// since the local lookup now finds nothing.
							initCollectBtn();
							handler.sendToastMessage("已取消收藏");
						}else {
							handler.sendToastMessage("取消收藏失败");
						}
						handler.closeProgressDialog();
					}
				});
			} else {
				collectBtn.setText("关注收藏");
				collectBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The folder list comes from the local store on every click. names mirrors
						// it index for index so itemId can pick either one.
						category = collectionService.getCategoryList();
						names = new String[category.size()];
						for (int i = 0; i < category.size(); i++) {
							names[i] = category.get(i).get("name");
						}
						// The first folder is preselected (index 0), so the choice starts there.
						itemId = 0;
						AlertDialog dialog = new AlertDialog.Builder(context).setIcon(
								R.drawable.alert_dialog_icon).setTitle("收藏到").setSingleChoiceItems(names, 0,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										itemId = which;
									}
								}).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// No folder yet: 新建文件夹 makes one.
										if(category.isEmpty()){
											handler.sendToastMessage("收藏失败");
											return;
										}
										handler.showProgressDialog("正在收藏企业...", true);
										// The check runs again at confirm time, because the
										// company may have been collected after the button was
										// built.
										if(judgeCollect(companyRealName)){
											handler.sendToastMessage("您已经收藏了这个企业");
										}else{
											String userId = userInfo.get("id");
											String collectTpyeName = category.get(itemId).get("name");
											// The local folder name is mapped to the server's
											// folder id by name. The local "id" is used only for
											// the local record.
											String collectTpyeId = getCollectTypeIdByName(userId, collectTpyeName);
											//如果收藏的文件夹存在
											if(collectTpyeId != null && !"".equals(collectTpyeId.trim())){
												boolean isTrue = addCollect(collectTpyeId, companyId);
												if(isTrue){
													// The local record uses the local folder id. details
													// is saved with it so this page can be rebuilt from
													// the local store. The button refresh is posted
													// through the handler.
													saveCollect(Integer.parseInt(category.get(itemId).get("id")), collectTpyeName);
													collectionService.saveCollectDetail(details);
													collectionService.releaseConnection();
													handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);	// 改变收藏按钮为取消收藏
													handler.sendToastMessage("收藏成功");
													handler.closeProgressDialog();
													return;
												}							
											}
											// Reached when the server has no folder by that name
											// or the add fails.
											handler.sendToastMessage("收藏失败");
											handler.closeProgressDialog();
										}
									}}).setNeutralButton("新建文件夹", 
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The inflated layout must contain the EditText
										// category_name_edit, which holds the new folder's name.
										LayoutInflater factory = LayoutInflater.from(activity);// 加載布局文件
										final View textEntryView = factory.inflate(R.layout.comp_create_coll_category_alert, null);
										AlertDialog newDialog = new AlertDialog.Builder(context)
												.setIcon(R.drawable.alert_dialog_icon).setTitle("新建文件夹")
												.setView(textEntryView).setPositiveButton("确定",
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														handler.showProgressDialog("正在收藏企业...", true);
														if (judgeCollect(companyRealName)) {
															handler.sendToastMessage("您已经收藏了这个企业");
														} else {
															String categoryName = ((EditText) textEntryView.findViewById(R.id.category_name_edit)).getText().toString();
															if (!collectionService.isCreated(categoryName)) {
																String userId = userInfo.get("id");
																// A server folder is created first. The local
																// category is saved before the add, so it remains
																// even if the add then fails.
																String collectTpyeId = addCollectType(userId, categoryName);
																if(collectTpyeId != null && !"".equals(collectTpyeId.trim())){																
																	collectionService.saveCategory(categoryName);
																	boolean isTrue = addCollect(collectTpyeId, companyId);
																	if(isTrue){
																		// The local id of the new folder is looked up by
																		// name after saveCategory has stored it.
																		saveCollect(Integer.parseInt(collectionService.getCategoryByName(categoryName).get("id").toString()), categoryName);
																		collectionService.saveCollectDetail(details);
																		collectionService.releaseConnection();
																		handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);	// 改变收藏按钮为取消收藏
																		handler.sendToastMessage("收藏成功");
																		handler.closeProgressDialog();
																		return;
																	}
																}
															}else {
																handler.sendToastMessage("该收藏夹名称已经存在");
															}
															handler.sendToastMessage("收藏失败");
															handler.closeProgressDialog();
														} }}).setNegativeButton(
																"取消",
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,
																			int whichButton) {
																		dialog.dismiss();
																	}}).create();
										newDialog.show();
										newDialog.setCanceledOnTouchOutside(true);  // 設置點外面取消Dialog
									}}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).create();	           
							dialog.show();
							dialog.setCanceledOnTouchOutside(true);  // 設置點外面取消Dialog
						}});
			}
		}		
	}
	
	//判断当前是否收藏
	private boolean judgeCollect(String companyName) {
		// 判断当前是否收藏
		boolean isCollected = collectionService.isCollected(companyName);
		Log.i(TAG, "isCollected:" + isCollected);
		// The connection is released after every lookup, because this check runs repeatedly,
		// including from dialog clicks.
		collectionService.releaseConnection();
		return isCollected;
	}
	/**
	 * Shared by the collect picker. onCreateDialog declares its own local names and category,
	 * which hide these fields.
	 */
	private String[] names ;
	//给收藏Button设置相应Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds managed dialogs 0 (folder picker) and 1 (new folder); these use only the local
		// store, with no server calls. Android creates each id once and reuses it, so dialog 0's
		// list is fixed at its first showing. Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case 0:
			List<HashMap<String, String>> category = collectionService.getCategoryList();
			String[] names = new String[category.size()];
			for (int i = 0; i < category.size(); i++) {
				names[i] = category.get(i).get("name");
			}
			dialog = new AlertDialog.Builder(context).setIcon(
					R.drawable.alert_dialog_icon).setTitle("收藏到").setSingleChoiceItems(names, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							itemId = which;
						}
					}).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
							if (judgeCollect(companyRealName)) {
								// 判断当前是否收藏
								Toast.makeText(context, "您已经收藏了这个企业...",
										Toast.LENGTH_SHORT).show();
							} else {
								saveCollect(Integer.parseInt(category.get(itemId).get("id")), category.get(itemId).get("name"));
								handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);	// 改变收藏按钮为取消收藏							
							}
						}
					}).setNeutralButton("新建文件夹", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The new-folder button of dialog 0 chains to managed dialog 1.
							showDialog(1);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		case 1:
			LayoutInflater factory = LayoutInflater.from(this);// 加載布局文件
			final View textEntryView = factory.inflate(R.layout.comp_create_coll_category_alert,null);
			dialog = new AlertDialog.Builder(context).setIcon(
					R.drawable.alert_dialog_icon).setTitle("新建文件夹")
					.setView(textEntryView).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// This check uses the intent's companyName extra, not the
									// loaded companyRealName.
									if (judgeCollect(mainIntent.getExtras().getString("companyName"))){
										// 判断当前是否收藏
										Toast.makeText(context, "您已经收藏了这个企业...",
												Toast.LENGTH_SHORT).show();
									} else {
										String categoryName = ((EditText)textEntryView.findViewById(R.id.category_name_edit)).getText().toString();
										collectionService.saveCategory(categoryName);
										saveCollect(Integer.parseInt(collectionService.getCategoryByName(categoryName).get("id").toString()), categoryName);	
										collectionService.releaseConnection();
										} }}).setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												} }).create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	// 把详细信息中数据存进数据库
	private void saveCollect(Integer categoryId, String categoryName) {
		// Builds the local record from the loaded company name, the numeric companyId and the
		// chosen folder. A non-numeric companyId throws NumberFormatException.
		Collect collect = new Collect();
		collect.setName(details.get("company_name"));
		collect.setRealId(Long.parseLong(companyId));
		collect.setCategoryId(categoryId);
		collect.setCategoryName(categoryName);
		collectionService.saveCollect(collect, 0);
		collectionService.releaseConnection();
	}
	/**
	 * 方法名称：getData()
	 * 方法描述：从本地收藏中读取企业详细信息
	 * 参数：	无
	 * 返回值：void    
	 */
	private void getData(String prePath, String[] params, String[] paramValues, boolean initLayout) throws Exception{
		// 获取内容
		String realId = mainIntent.getExtras().getString("company_id");
		// Runs on the worker thread. It replaces details with the locally stored detail map for
		// company_id, and companyRealName is taken from it.
		details = collectionService.getCollectDetail(realId);
		companyRealName = details.get("company_name");
		Log.i(TAG, "comapanyRealName:" + companyRealName);
	}

	public void fillTitleAndAddr() {
		// Runs when the FILL_TITLE_AND_ADDR message is handled, after the button and rows are
		// built.
		TextView addrTV = (TextView) findViewById(R.id.comp_detail_addr);
		TextView titleTV = (TextView) findViewById(R.id.comp_detail_title);
		titleTV.setText(details.get("company_name"));
		addrTV.setText(details.get("company_detailaddress"));
	}
	
	public void initLayout(){
		// There are eight rows, one fewer than the text views, because distance has no row of its
		// own.
		int[] id = new int[] { R.id.main_prod, R.id.tel, R.id.mob, R.id.fax,
				R.id.website, R.id.intro, R.id.addr, R.id.linkman };
		TableRow[] trs = new TableRow[ids.length];

		for (int i = 0; i < id.length; i++) {
			trs[i] = (TableRow) findViewById(id[i]);
		}

		String mainproduct = details.get("company_detail_mainproduct");
		String tel = details.get("company_detail_tel");
		String mob = details.get("company_detail_mob");
		String fax = details.get("company_detail_fax");
		String website = details.get("company_detail_website");
		String intro = details.get("company_detail_intro");
		String division = details.get("company_division");
		String distance = details.get("company_distance");
		String linkman = details.get("linkman");
		// Pairs each value with its text view and row: area uses the addr row (index 6) and
		// linkman uses row index 7.
		judgeStr(mainproduct, tvs[0], trs[0]);
		judgeStr(tel, tvs[1], trs[1]);
		judgeStr(mob, tvs[2], trs[2]);
		judgeStr(fax, tvs[3], trs[3]);
		judgeStr(website, tvs[4], trs[4]);
		judgeStr(intro, tvs[5], trs[5]);
		judgeStr(division, tvs[6], trs[6]);
		// Distance passes no row, so a blank distance only leaves its text unset and nothing is
		// hidden.
		judgeStr(distance, tvs[7], null);
		judgeStr(linkman, tvs[8], trs[7]);
	}
	
	@SuppressWarnings("unused")
	private void checkTextView(String content, TextView aTv, TextView bTv) {
		if (!"".equals(content) && !"-".equals(content)) {
			aTv.setText(content);
		} else {
			if(bTv != null){
				bTv.setText("");
			}
		}
	}

	private void judgeStr(String str, TextView tv, TableRow tr) {
		// "" or "-" hides the whole row with GONE, which collapses it. Any other value, including
		// null, is set as the text.
		if ("".equals(str) || "-".equals(str)) {
			if(tr != null){
				tr.setVisibility(View.GONE);
			}
		} else {
			tv.setText(str);
		}
	}
	/**
	 * 方法名称：sendMessage()
	 * 方法描述：发送Message给Handler进行处理
	 * 参数：	prePath,是收藏检索路径,不是收藏检索时可为null
	 * 	    paramNames，参数名称，可为null
	 * 		paramValues,参数值，可为null
	 * 		what,进行的操作
	 * 返回值：void    
	 */
	private void sendMessage(String prePath, String[] params, String[] paramValues, int what) {
		// Only code 0 carries parameters in the message; code 1 posts an empty message.
		switch(what){
		case FILL_DATA_AND_INITLAYOUT:
			Message messege = new Message();
			messege.what = CustomHandler.FILL_DATA_AND_INIT_LAYOUT; // 开始线程获取详细信息
			send(prePath, params, paramValues, messege);
			break;
		case FILL_TITLE_AND_ADDR:
			handler.sendEmptyMessage(CustomHandler.FILL_TITLE_AND_ADDR);
			break;
		}
	}
	/**
	 * 方法名称：send()
	 * 方法描述：把参数放入Message并发送给Handler
	 * 参数：	prePath,参数名
	 * 		params,其它参数值
	 * 		messege,对应handler中参数
	 * 返回值：void    
	 */
	private void send(String prePath, String[] params, String[] paramValues, Message messege){
		// Null arrays are left out of the Bundle, so the handler's getStringArray returns null for
		// them.
		messege.getData().putString("prePath", prePath);
		if(params != null){
			messege.getData().putStringArray("params", params);
		}
		if(paramValues != null){
			messege.getData().putStringArray("paramValues", paramValues);
		}
		handler.sendMessage(messege);
	}

	/**
	 * 更新View所对应的Handler
	 */
	private class CustomHandler extends BaseHandler{
		
		//-------------------------------------------------------
		// Constants
		//-------------------------------------------------------
		
		public static final int FILL_DATA_AND_INIT_LAYOUT = 1;
		/**
		 * Handler message codes, kept apart from the activity's local operation codes.
		 */
		public static final int INIT_LAYOUT               = 2;
		protected static final int INIT_COLLECT_BTN       = 3;
		public static final int FILL_TITLE_AND_ADDR       = 5;

		//-------------------------------------------------------
		// Constructors
		//-------------------------------------------------------
		
		public CustomHandler(Activity activity) {
			super(activity);
		}

		//-------------------------------------------------------
		// Callbacks
		//-------------------------------------------------------
		
		public void handleMessage(Message msg) {
			// The load runs in this order: 1 starts the worker; the worker posts 2; 2 builds the
			// button and rows, closes the progress dialog and posts 5 for the title and address.
			// Code 3 only rebuilds the button.
			switch (msg.what) {
				case FILL_DATA_AND_INIT_LAYOUT:
					final String prePath = msg.getData().getString("prePath");
					final String[] params = msg.getData().getStringArray("params");
					final String[] paramValues = msg.getData().getStringArray("paramValues");	    							
					// getData runs off the UI thread. The worker touches views only through posted
					// messages, including the failure toast and the progress close.
					new Thread(new Runnable(){
						@Override
						public void run() {							
							try {
								getData(prePath, params, paramValues, true); // 获得数据
								// A 10 ms delay hands control back to the UI thread for layout.
								handler.sendEmptyMessageDelayed(INIT_LAYOUT, 10);
							} catch (Exception e) {
								handler.sendToastMessage("连接服务器失败...");
								handler.closeProgressDialog();
								e.printStackTrace();	
							}                 
						}
					}).start();
			        break;
				case INIT_LAYOUT:
					handler.sendEmptyMessageDelayed(FILL_TITLE_AND_ADDR, 10);
					initCollectBtn();
					initLayout();
					handler.closeProgressDialog();
					break;
				case INIT_COLLECT_BTN:
					initCollectBtn();
					break;
				case FILL_TITLE_AND_ADDR:
					fillTitleAndAddr();
			}
			// Every message, handled above or not, is also passed on to BaseHandler.handleMessage.
			super.handleMessage(msg);
		}
	}
	
	// 发短信息按钮事件处理
	public void sendMessege(View view) {
		
	}
	
	// 图片查看按钮事件处理
	public void viewPic(View view) {
		
	}
	/**
	 * 方法名称：share()
	 * 方法描述：分享按钮处理方法
	 * 参数：	view,分享按钮     
	 * 返回值：void    
	 */
	public void share(View view) {
		// The company name comes from the intent's companyName extra, not from details. The text
		// goes out as text/plain through a chooser.
		String smsContent = "我在易店软件上找到\"" + mainIntent.getExtras().getString("companyName") + "\",对你可能很有用,更多商机服务，请下载易店软件http://www.easy-shop.example";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra("sms_body", "sms_body");
		shareIntent.putExtra(Intent.EXTRA_TEXT, smsContent);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "我要分享的内容");
		Intent chooserIntent = Intent.createChooser(shareIntent, "请选择操作种类");
		startActivity(chooserIntent);
	}
	// 查看地图按钮
	public void viewMap(View view) {
		// Builds a maps web query of the form position(name). For example, latitude 31.2,
		// longitude 121.5 and name A give q=31.2,121.5(A).
		String latitude = details.get("company_latitude");
		String longitude = details.get("company_longitude");
		Intent intent;
		// A "0" in either coordinate triggers geocoding of the detail address. The point is
		// written x first; if geocoding fails, the raw address is put in the query instead.
		if ("0".equals(latitude) || "0".equals(longitude)) {
			Point p = MyGeoPointUtils.addressToPoint(details.get("company_detailaddress"));
			if(p != null){
				String latitudeAndLongtitude = p.getX() + "," + p.getY();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" 
						+ latitudeAndLongtitude + "(" + details.get("company_name") + ")"));
			}else {
			    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" 
			    		+ details.get("company_detailaddress") + "(" + details.get("company_name") + ")"));
			}	
		} else {
		   String position;
		   // A latitude of "00" gives an empty position, so the query carries only "(name)".
		   if ("00".equals(latitude)) {
			   position = "";
		   } else {
			   position = latitude + ","+ longitude;
		   }
		
		   intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" 
				   + position + "(" + details.get("company_name") + ")"));
		}
		
		startActivity(intent);
	}
	
	protected boolean checkGoogleMapInstalled() {
		// Scans all installed packages, skipping any with a null versionName, and stops at the
		// first one whose name matches the maps package.
		boolean isInstallGMap = false;
        String sName = ""; 
        List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
        	PackageInfo p = packs.get(i);
        	if (p.versionName != null) {
        		sName = p.packageName;
        		if("com.google.android.apps.maps".equals(sName)){
        			isInstallGMap = true;
        			break;
        		}
        	}
        }
		return isInstallGMap;
	}
	//跳转到纠错页面
	public void toRectify(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择纠错项");
		// The chosen label is passed as rectifyName, together with company_id and company_name
		// from details.
		final String[] rectifys = {"主营", "联系人", "电话", "手机", "传真", "网址", "地址", "简介"};
		builder.setItems(rectifys, new DialogInterface.OnClickListener() {  			  
		           @Override  			  
		           public void onClick(DialogInterface dialog, int which) {  			  
		               Intent intent = new Intent();
		               intent.setClass(CollectDetailActivity.this, CompanyRectifyActivity.class);
		               intent.putExtra("rectifyName", rectifys[which]);
		               intent.putExtra("company_id", details.get("company_id"));
		               intent.putExtra("company_name", details.get("company_name"));
		               startActivity(intent);
		           }  			  
		      });
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	//-------------------------------------------------------
	// Listeners
	//-------------------------------------------------------
	
	private class ClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comp_detail_store:
				showDialog(0);
				break;
			case R.id.comp_tel:
				String str_tel = details.get("company_detail_tel");
				// Strips every "86-" prefix, then splits on "、". For example,
				// "86-010-1234、86-010-5678" gives the two choices 010-1234 and 010-5678.
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				final String[] tels = str_tel.replace("86-", "").split("、");
				new AlertDialog.Builder(context).setTitle("请选择要拨打的电话号码").setItems(
						tels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri
										.parse("tel:" + tels[which]));
								startActivity(intent);
							}
						}).create().show();
				break;
			case R.id.comp_mob:
				String str_mob = details.get("company_detail_mob");
				// Same split as for phones: each part becomes one choice in the mobile number
				// list.
				final String[] mobs = str_mob.replace("86-", "").split("、");
				new AlertDialog.Builder(context).setTitle("请选择要拨打的手机号码")
						.setItems(mobs, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri
										.parse("tel:" + mobs[which]));
								startActivity(intent);
							}
						}).create().show();
				break;
			case R.id.comp_website:
				String website = details.get("company_detail_website");
				// Each URL in the list is opened in the stock browser activity by class name where
				// it is installed, else in any browser.
				final String[] str =website.split("、");
				new AlertDialog.Builder(context).setTitle("请选择要访问的网址")
						.setItems(str, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent it = new Intent(Intent.ACTION_VIEW, Uri
										.parse(str[which]));
								it.setClassName("com.android.browser",
											"com.android.browser.BrowserActivity");
								// Without the stock browser any browser opens it.
								if (getPackageManager().resolveActivity(it, 0) == null) {
									it.setComponent(null);
								}
								startActivity(it);
							}
						}).create().show();
				break;
			}
		}
	}
	
}
