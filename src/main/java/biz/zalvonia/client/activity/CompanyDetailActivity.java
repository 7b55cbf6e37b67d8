/*
 * Shows one company's details and lets the signed-in user save it to a named folder or remove it.
 * onCreate sends the company id to CustomHandler, which starts a background thread: it reads the
 * device location, then fetches the company JSON, or reads a locally stored copy if the request
 * throws, and parses it into the shared details map. After a successful parse the handler builds
 * the rows, the collect button, the title, the address and the approval icons on the UI thread.
 * Click handlers read details to dial, browse, open a map, share, or open the correction screen.
 * Collecting writes to the server first, then mirrors the change into the local store through
 * CollectionService, releasing its connection after each use.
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
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.domain.Collect;
import biz.zalvonia.client.domain.Point;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.IOUtil;
import biz.zalvonia.client.util.MyGeoPointBean;
import biz.zalvonia.client.util.MyGeoPointUtils;
import biz.zalvonia.client.util.StringUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CompanyDetailActivity extends BaseActivity {
	private Intent mainIntent;
	private Context context;
	private Activity activity;
	/**
	 * Keyed values parsed by getData and read by initLayout, fillTitleAndAddr, saveCollect,
	 * viewMap, toRectify and ClickListener; it stays empty until a fetch parses, which is why
	 * viewMap and ClickListener return early on an empty map.
	 */
	private Map<String, String> details = new HashMap<String, String>();
	/**
	 * Index into category chosen in the folder dialog; both the positive button and saveCollect
	 * use it to pick the folder's name and local id.
	 */
	private int itemId;
	private String[] names;
	/**
	 * Taken from the launch extra "company_id"; sent as the "id" request parameter, used as the
	 * local cache key, parsed to a long in saveCollect and used for local deletion.
	 */
	private String companyId;
	
	/**
	 * Local folder rows, each a map with "id" and "name", reloaded on every click of the collect
	 * button.
	 */
	List<HashMap<String, String>> category;
	private CollectionService collectionService = new CollectionService(this);
	/**
	 * Request codes understood by sendMessage only; they are not the handler's what values
	 * (FILL_DATA_AND_INITLAYOUT 0 is sent as CustomHandler code 1).
	 */
	private static final int FILL_DATA_AND_INITLAYOUT = 0;
	private static final int FILL_TITLE_AND_ADDR = 1;
	private TextView collectBtn;

	private MyGeoPointUtils geoUtil;

	private MyGeoPointBean currGeo;

	/**
	 * Cleaned company name from the JSON; null until getData parses it, and judgeCollect and
	 * server deletion use it as the lookup key.
	 */
	private String companyRealName;

	private TelephonyManager tm;

	private CustomApplication application;

	private boolean isLoginFromLocal = false;

	private boolean isLoginFromServer = false;

	/**
	 * Holds the last dialog from showCustomAlertDialog so its cancel listener can close it.
	 */
	private AlertDialog customAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comp_detail);

		// activity is already set here because the instance initializer runs during construction,
		// before onCreate.
		loadDefaultData();
		initBackButton();
		
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // 取得相关系统服务
		geoUtil = new MyGeoPointUtils(this);

		mainIntent = getIntent();
		// Closed by the fetch thread when it ends, and again when INIT_LAYOUT runs.
		handler.showProgressDialog("正在获取数据...", true);
		// Must run before the fetch, because initLayout writes into the tvs views found here.
		initTextView();

		companyId = mainIntent.getExtras().getString("company_id");
		sendMessage("CompanyDetail", new String[] { "id" },
				new String[] { companyId }, FILL_DATA_AND_INITLAYOUT);
	}

	private void loadDefaultData() {
		application = (CustomApplication)activity.getApplication();
		userInfo = application.getUserMap();
		ExitApplication.getInstance().addActivity(activity);
	}

	// The user may have logged in from the "您尚未登录" prompt meanwhile.
	@Override
	protected void onResume() {
		super.onResume();
		userInfo = application.getUserMap();
		// A null name means the fetch has not parsed yet, so the button is left for INIT_LAYOUT to
		// build.
		if (companyRealName != null) initCollectBtn();
	}

	private void initBackButton() {
		ImageButton backImageButton = (ImageButton)findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
				
			}
		});
	}

	private static final String TAG = "CompanyDetailActivity";
	private String tag = TAG;
	private String msg = "--------------------------";

	{
		// Instance initializers run in textual order, so this block sets activity before the
		// handler field below is created with it.
		activity = this;
		context = this;
	}
	
	private CustomHandler handler = new CustomHandler(activity);
	
	/**
	 * Its what codes (1, 2, 3, 5) chain the load: FILL_DATA_AND_INIT_LAYOUT starts the thread,
	 * which posts INIT_LAYOUT, which posts FILL_TITLE_AND_ADDR; INIT_COLLECT_BTN redraws the
	 * button after a save.
	 */
	private class CustomHandler extends BaseHandler {
		public static final int FILL_DATA_AND_INIT_LAYOUT = 1;
		public static final int INIT_LAYOUT = 2;
		protected static final int INIT_COLLECT_BTN = 3;
		public static final int FILL_TITLE_AND_ADDR = 5;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FILL_DATA_AND_INIT_LAYOUT:
					final String prePath = msg.getData().getString("prePath");
					final String[] params = msg.getData().getStringArray("params");
					final String[] paramValues = msg.getData().getStringArray("paramValues");
					// Location lookup and network I/O run off the UI thread; this thread writes
					// currGeo and details, which the UI reads only after INIT_LAYOUT arrives.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// currGeo is set first because getData uses it to compute the
								// distance.
								currGeo = geoUtil.getCurrGeo(tm);
								getData(prePath, params, paramValues, true);
								// Reached only if getData returned without throwing; on failure
								// only a toast is shown and the layout is never built.
								handler.sendEmptyMessageDelayed(INIT_LAYOUT, 10);
							} catch (Exception e) {
								handler.sendToastMessage("连接服务器失败...");
							}
							// Runs in both branches, so the progress dialog closes whether the
							// fetch succeeded or failed.
							handler.closeProgressDialog();
						}
					}).start();
					
					break;
				case INIT_LAYOUT:
					// Queued 10 ms ahead, so the title and address are filled after this message
					// has built the rows and button.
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
					break;

				default:
					break;
			}
			// Every message, including the chain codes above, is also passed to BaseHandler.
			super.handleMessage(msg);
		}
	}

	/**
	 * Index order matters: initLayout pairs tvs[0..8] with main product, tel, mobile, fax,
	 * website, intro, area, distance and linkman.
	 */
	private int[] ids = new int[] { R.id.comp_main_prod, R.id.comp_tel,
			R.id.comp_mob, R.id.comp_fax, R.id.comp_website, R.id.comp_intro,
			R.id.comp_detail_area, R.id.comp_detail_distance,
			R.id.comp_detail_linkman, };
	private TextView[] tvs = new TextView[ids.length];

	private void initTextView() {
		for (int i = 0; i < tvs.length; i++) {
			tvs[i] = (TextView) findViewById(ids[i]);
			// Every text view shares one ClickListener, but only the tel, mobile and website ids
			// lead to an action.
			tvs[i].setOnClickListener(new ClickListener());
		}
	}

	/**
	 * Picks one of three button states: signed in and already collected (remove), signed in and
	 * not collected (folder dialog), or no user id (login prompt); each call replaces the previous
	 * listener.
	 */
	private void initCollectBtn() {
		collectBtn = (TextView) findViewById(R.id.comp_detail_store);
		// A user id that is blank after trimming counts as not signed in.
		if(userInfo != null && userInfo.get("id") != null
					&& !"".equals(userInfo.get("id").trim())) {
			boolean isCollect = judgeCollect(companyRealName);
			if(isCollect) {
				collectBtn.setText("取消收藏");
				collectBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handler.showProgressDialog("正在取消收藏...", true);

						String userId = userInfo.get("id");
						// The server is asked first; the local row is deleted only when the server
						// answers Success, keeping both stores in step. The server removes by
						// name, the local store by company id.
						boolean isTrue = deleteCollectByUserId(userId, companyRealName); //从服务器删除
						if(isTrue) {
							collectionService.deleteByCompanyId(companyId); //从本地手机删除
							collectionService.releaseConnection();
							
							// With the local row gone, judgeCollect now returns false, so the
							// button switches back to the collect state.
							initCollectBtn();
							handler.sendToastMessage("已取消收藏");
						} else {
							handler.sendToastMessage("取消收藏失败");
						}
						handler.closeProgressDialog();
					}
				});
			} else {
				collectBtn.setText("关注收藏");
				collectBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Reloaded on each click so that folders created since the last click
						// appear in the list.
						category = collectionService.getCategoryList();
						names = new String[category.size()];
						for (int i = 0; i < category.size(); i++) {
							names[i] = category.get(i).get("name");
						}
						// The dialog shows the first folder picked, so the choice starts there.
						itemId = 0;

						AlertDialog dialog = new AlertDialog.Builder(context)
								.setIcon(R.drawable.alert_dialog_icon)
								.setTitle("收藏到")
								.setSingleChoiceItems(names, 0,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// itemId is reset to 0 each time the dialog is built,
												// matching the preselected first item.
												itemId = which;
											}
										})
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// No folder yet: 新建收藏夹 makes one.
												if(category.isEmpty()) {
													handler.sendToastMessage("收藏失败");
													return;
												}
												handler.showProgressDialog("正在收藏企业...",
														true);
												// Rechecked at confirm time, because the company may
												// have been collected after the button was built.
												boolean isCollect = judgeCollect(companyRealName);
												if(isCollect) {
													handler.sendToastMessage("您已经收藏了这个企业");
												} else {
													String userId = userInfo.get("id");
													
													String collectTpyeName = category.get(itemId).get("name");
													// The server knows folders by its own id, so that id
													// is looked up by name; null means the lookup failed
													// and ends in the failure toast.
													String collectTpyeId = getCollectTypeIdByName(userId, collectTpyeName);
													if(collectTpyeId != null && !"".equals(collectTpyeId.trim())) {
														boolean isTrue = addCollect(collectTpyeId,
																companyId);
														// On server success, the local row is stored under
														// the local folder id parsed from the category row's
														// "id", not under the server id.
														if(isTrue) {
															//在本地数据库添加
															saveCollect(Integer
																	.parseInt(category
																					.get(itemId)
																					.get("id")),
																	collectTpyeName);
															collectionService
																	.saveCollectDetail(details); //保存本地记录表
															collectionService.releaseConnection();
															
															// Redrawn through the handler queue rather than
															// directly inside this listener.
															handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);
															handler.sendToastMessage("收藏成功");
															handler.closeProgressDialog();
															return ;
														}
													} 
													// Reached when the server folder id was blank or
													// addCollect did not return true.
													handler.sendToastMessage("收藏失败");
													handler.closeProgressDialog();
												}
											}
										})
								.setNeutralButton(
										"新建收藏夹",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												LayoutInflater factory = LayoutInflater
														.from(activity);
												final View textEntryView = factory
														.inflate(
																R.layout.comp_create_coll_category_alert,
																null);

												AlertDialog newDialog = new AlertDialog.Builder(
														context)
														.setIcon(
																R.drawable.alert_dialog_icon)
														.setTitle("新建收藏夹")
														.setView(textEntryView)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		handler.showProgressDialog("正在收藏企业...",
																				true);
																		boolean isCollect = judgeCollect(companyRealName);
																		if(isCollect) {
																			handler.sendToastMessage("您已经收藏了这个企业");
																			return;
																		} else {
																			String name = ((EditText) textEntryView
																					.findViewById(R.id.category_name_edit))
																					.getText()
																					.toString();
																			//在User_Collect_type表中添加该类型的收藏分类
																			boolean flag = !collectionService.isCreated(name); //每个用户的收藏分类名称不能重复
																			// Folder names must be unique per user, so a name
																			// already in the local store stops here with the
																			// duplicate-name toast.
																			if(flag) {
																				String userId = userInfo.get("id");
																				// The server creates the folder and returns its id;
																				// the local folder is saved only after a non-blank
																				// id comes back.
																				String collectTpyeId = addCollectType(userId, name);
																				if(collectTpyeId != null && !"".equals(collectTpyeId.trim())) {
																					collectionService
																						.saveCategory(name); // 在本地数据库新建收藏分类
																					boolean isTrue = addCollect(collectTpyeId,
																							companyId); //在User_Collect表中添加收藏企业用户名称以及企业ID
																					// The local id of the folder just saved is looked up
																					// by name, so saveCategory must run before this
																					// lookup.
																					if(isTrue) {
																						// 在本地数据库添加
																						saveCollect(
																								Integer.parseInt(collectionService
																										.getCategoryByName(
																												name)
																										.get("id")
																										.toString()),
																								name);
																						collectionService
																								.saveCollectDetail(details); // 保存本地记录表
																						collectionService.releaseConnection();
																						
																						handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);
																						handler.sendToastMessage("收藏成功");
																						handler.closeProgressDialog();
																						return ;
																					}
																				} 
																			} else {
																				handler.sendToastMessage("该收藏夹名称已经存在");
																			}
																			// Shared end for the duplicate-name path and every
																			// server failure, so a duplicate name shows two
																			// toasts.
																			handler.sendToastMessage("收藏失败");
																			handler.closeProgressDialog();
																		}
																	}
																})
														.setNegativeButton(
																"取消",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		/*
																		 * 用户点击"取消"按钮，
																		 * 不进行任何操作
																		 */
																		dialog.dismiss();
																	}
																}).create();
												newDialog.show();
												// Set after show(), so tapping outside dismisses the
												// new-folder dialog.
												newDialog
														.setCanceledOnTouchOutside(true);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												/* 用户点击"取消"按钮时，不进行操作 */
												dialog.dismiss();
											}
										}).create();
						dialog.show();
						dialog.setCanceledOnTouchOutside(true);
					}
				});
			}
		} else {
			collectBtn.setText("关注收藏");
			collectBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertNoLogin();
					
				}
			});
		}
	}

	/**
	 * Returns the raw response body, not trimmed, as the folder id. A null, blank, or HTML page
	 * (contains "<!DOCTYPE") response, the text "Fail", or any exception all yield null.
	 */
	private String getCollectTypeIdByName(String userId, String collectTpyeName) {
		String json;
		try {
			json = ConnectUtil.getDataFromServerByPost("Find_Collect_Type_Id_By_Name", 
					new String[]{"userId", "collectTpyeName"}, 
					new String[]{userId, collectTpyeName});
			if(json == null 
						|| "".equals(json.trim())
						|| json.trim().indexOf("<!DOCTYPE") >= 0) {
				json = null;
			}
			if(json != null && "Fail".equals(json.trim())) {
				json = null;
			}
		} catch (Exception e) {
			json = null;
			Log.e(tag, msg + "getCollectTypeIdByName", e);
		}
		return json;
	}
	
	/**
	 * Same response rules as getCollectTypeIdByName, but the request creates the folder on the
	 * server and returns the new id.
	 */
	private String addCollectType(String userId, String collectTpyeName) {
		String json;
		try {
			json = ConnectUtil.getDataFromServerByPost("User_Collect_Add_CollectType", 
					new String[]{"userId", "collectTpyeName"}, 
					new String[]{userId, collectTpyeName});
			if(json == null 
						|| "".equals(json.trim())
						|| json.trim().indexOf("<!DOCTYPE") >= 0) {
				json = null;
			}
			if(json != null && "Fail".equals(json.trim())) {
				json = null;
			}
		} catch (Exception e) {
			json = null;
			Log.e(tag, msg + "addCollectType", e);
		}
		return json;
	}

	/**
	 * Returns true only when the response body equals "Success"; an HTML error page, any other
	 * text or an exception gives false, and exceptions are logged.
	 */
	private boolean addCollect(String collectTpyeId, String companyId) {
		try {
			String json = ConnectUtil.getDataFromServerByPost("User_Collect_Add_Collect", 
					new String[]{"collectTpyeId", "companyId"}, 
					new String[]{collectTpyeId, companyId});
			if(json != null 
						&& !"".equals(json.trim())
						&& json.trim().indexOf("<!DOCTYPE") >= 0) {
				json = null;
			}
			if(json != null && "Success".equals(json)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "addCollect", e);
		}
		return false;
	}
	
	/**
	 * Removes the user's collected entry on the server by company name; true only when the trimmed
	 * body is "Success".
	 */
	private boolean deleteCollectByUserId(String userId, String companyName) {
		try {
			String json = ConnectUtil.getDataFromServerByPost("Delete_Collect_By_UserId", 
					new String[]{"userId", "companyName"}, 
					new String[]{userId, companyName});
			if(json != null 
						&& !"".equals(json.trim())
						&& json.trim().indexOf("<!DOCTYPE") >= 0) {
				json = null;
			}
			if(json != null && "Success".equals(json.trim())) {
				return true;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "deleteCollectByUserId", e);
		}
		return false;
	}

	/**
	 * Checks the local store only, by company name, and releases the service connection after each
	 * query.
	 */
	private boolean judgeCollect(String companyName) {
		boolean isCollected = collectionService.isCollected(companyName);
		Log.i(TAG, "isCollected:" + isCollected);
		collectionService.releaseConnection();
		return isCollected;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Managed dialogs for showDialog: id 0 lists folders and id 1 names a new one; both save only
	 * to the local store. Android caches each managed dialog after it is first created, so the
	 * folder list is the one read the first time it was shown.
	 */
	protected Dialog onCreateDialog(int id) {
		final List<HashMap<String, String>> category;
		String[] names;
		// Stays null for any id other than 0 or 1.
		AlertDialog dialog = null;
		switch (id) {
		case 0:
			category = collectionService.getCategoryList();
			names = new String[category.size()];
			for (int i = 0; i < category.size(); i++) {
				names[i] = category.get(i).get("name");
			}

			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("收藏到")
					.setSingleChoiceItems(names, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									itemId = which;
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(context, "收藏成功",
											Toast.LENGTH_SHORT).show();
									if (judgeCollect(companyRealName)) {
										Toast.makeText(context, "您已经收藏了这个企业...", Toast.LENGTH_SHORT).show();
									} else {
										// Uses the local folder's id and name at the selected
										// index; nothing is sent to the server from this dialog.
										saveCollect(Integer
												.parseInt(category.get(
														itemId).get("id")),
												category.get(itemId).get("name"));
										collectionService
												.saveCollectDetail(details);
										collectionService.releaseConnection();
										//抛送消息去更新关注收藏按钮状态
										handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);
									}
								}
							})
					.setNeutralButton("新建文件夹",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Opens managed dialog id 1, the new-folder form.
									showDialog(1);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		case 1:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.comp_create_coll_category_alert, null);
			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("新建文件夹")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(context, "收藏成功",
											Toast.LENGTH_SHORT).show();
									if (judgeCollect(companyRealName)) {
										Toast.makeText(context, "您已经收藏了这个企业...", Toast.LENGTH_SHORT).show();
									} else {
										String name = ((EditText) textEntryView
												.findViewById(R.id.category_name_edit))
												.getText().toString();
										// Saves the typed name as a new local folder, then reads
										// it back to get its local id for the collect row.
										collectionService.saveCategory(name);
										saveCollect(Integer
												.parseInt(collectionService
														.getCategoryByName(name)
														.get("id").toString()),
												name);
										collectionService
												.saveCollectDetail(details);
										collectionService.releaseConnection();
										/*
										 * 传递空消息通知更新Activity的UI 数据
										 */
										handler.sendEmptyMessage(CustomHandler.INIT_COLLECT_BTN);
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Builds the local collect row from the parsed company name and companyId; a companyId that is
	 * not a valid long makes parseLong throw NumberFormatException.
	 */
	private void saveCollect(Integer categoryId, String categoryName) {
		Collect c = new Collect();
		c.setName(details.get("company_name").toString());
		c.setRealId(Long.parseLong(companyId));
		c.setCategoryId(categoryId);
		c.setCategoryName(categoryName);
		collectionService.saveCollect(c, 0);
		collectionService.releaseConnection();
	}

	/**
	 * fill the data into the activity attribute details
	 * 
	 * @param prePath
	 * @param params
	 * @param paramValues
	 * @param initLayout
	 * @throws Exception
	 */
	private void getData(String prePath, String[] params,
			String[] paramValues, boolean initLayout) throws Exception {
		// 设置结果，连接服务器失败时从本地文件读取
		String result = "";
		InputStream inStream;
		try {
			// Builds the GET URL from prePath and the parameter pairs. A non-200 reply leaves
			// result as "", and new JSONObject("") then throws, which the calling thread turns
			// into the failure toast.
			String path = ConnectUtil.getRemotePath(prePath);
			path = ConnectUtil.appendParams(params, paramValues, path);

			Log.i(TAG, "path:" + path);
			HttpURLConnection conn = ConnectUtil.openGETConnection(path);

			Log.i(TAG,
					"getResponseCode:" + conn.getResponseCode());
			if (conn.getResponseCode() == 200) {
				inStream = conn.getInputStream();
				result = IOUtil.readAsString(inStream, "utf-8");
				Log.i(TAG, "result:" + result);
			} 
		} catch (Exception e) {
			// Any failure while connecting or reading falls back to a locally stored detail file
			// for this companyId.
			result = ActivityUtil.readCompanyDetailFileData(this, companyId);
		}

		JSONObject jo = new JSONObject(result);
		if (jo != null && jo.length() > 0) {
			details.put("company_id", jo.getString("id"));
			// Set here on the fetch thread; onResume and initCollectBtn test it to see whether
			// data has loaded.
			companyRealName = cleanStr(jo.getString("name"));

			Log.i(TAG, "companyRealName getData:"
					+ companyRealName);

			details.put("company_name", companyRealName);
			details.put("company_detailaddress",
					cleanStr(jo.getString("detailAddress")));
			details.put("company_detail_mainproduct",
					cleanStr(jo.getString("mainProduct")));
			details.put("company_detail_fax", cleanStr(jo.getString("fax")));
			details.put("company_detail_intro",
					cleanStr(jo.getString("intro")));
			details.put("company_detail_mob", cleanStr(jo.getString("mob")));
			details.put("company_detail_tel", cleanStr(jo.getString("tel")));
			details.put("company_detail_website",
					cleanStr(jo.getString("website")));

			// Unlike the fields above, these four are stored without cleanStr.
			details.put("company_division", jo.getString("division"));
			details.put("company_latitude", jo.getString("la"));
			details.put("company_longitude", jo.getString("lo"));
			details.put("linkman", jo.getString("linkman"));

			// parse the distance between current address and the company
			if (!("0".equals(jo.getString("la")) || "0".equals(jo
					.getString("lo")))) {
				// No current location means no distance, shown as an empty string.
				if (currGeo != null) {
					String distanceStr = geoUtil
							.parseDistanceBetweenCurrAndPoint(
									jo.getDouble("la") * 1E6,
									jo.getDouble("lo") * 1E6, currGeo);

					details.put("company_distance", distanceStr);
				} else {
					details.put("company_distance", "");
				}
			} else {// 如果公司的经纬度没找到，尝试从地址获取，如果地址也没有，则设置为""

				// Without stored coordinates, the detail address is geocoded; an empty address, no
				// match or any geocoding error all give an empty distance.
				if (StringUtil.hasText(details.get("company_detailaddress")
						.toString()) == true) {
					try {
						Point p = MyGeoPointUtils
								.addressToPoint(details
										.get("company_detailaddress")
										.toString());
						if (p != null) {
							String distanceStr = geoUtil
									.parseDistanceBetweenCurrAndPoint(
											p.getX() * 1E6, p.getY() * 1E6,
											currGeo);

							details.put("company_distance", distanceStr);
						} else {
							details.put("company_distance", "");
						}
					} catch (Exception e) {
						details.put("company_distance", "");
					}
				} else {
					details.put("company_distance", "");
				}
			}

			// The approval flags are optional; puts stop at the first missing key, and
			// fillTitleAndAddr treats absent flags as "".
			try {
				details.put("approve1", jo.getString("approve1"));
				details.put("approve2", jo.getString("approve2"));
				details.put("approve3", jo.getString("approve3"));
			} catch (Exception e) {
			}
		}
	}

	private String cleanStr(String s) {
		return StringUtil.cleanStr(s);
	}

	/**
	 * Must run on the UI thread after getData, because it reads company_name and
	 * company_detailaddress from details.
	 */
	public void fillTitleAndAddr() {
		TextView addrTV = (TextView) findViewById(R.id.comp_detail_addr);
		TextView titleTV = (TextView) findViewById(R.id.comp_detail_title);

		titleTV.setText(details.get("company_name").toString());
		addrTV.setText(details.get("company_detailaddress").toString());
		
		ImageView approve1 = (ImageView)findViewById(R.id.main_comp_rz_shiming);
		ImageView approve2 = (ImageView)findViewById(R.id.main_comp_rz_chengxin);
		ImageView approve3 = (ImageView)findViewById(R.id.main_comp_rz_gongshanglian);
		
		String approve1Str = "";
		String approve2Str = "";
		String approve3Str = "";
		// If a flag is absent, get returns null and toString throws; the exception is swallowed,
		// and that flag and any later ones keep "".
		try {
			approve1Str = details.get("approve1").toString();//是否认证过
			approve2Str = details.get("approve2").toString();
			approve3Str = details.get("approve3").toString();
		} catch (Exception e) {
		}
		// An icon changes only for the value "1"; any other value leaves the layout's default
		// image.
		if(approve1Str.equals("1")) {
			approve1.setImageResource(R.drawable.rz_shiming);
		}
		if(approve2Str.equals("1")) {
			approve2.setImageResource(R.drawable.rz_chengxin);
		}
		if(approve3Str.equals("1")) {
			approve3.setImageResource(R.drawable.rz_gongshanglian);
		}
	}

	/**
	 * Eight row containers pair with the nine text views; distance has no row, so it gets null and
	 * tvs[8] (linkman) uses trs[7].
	 */
	public void initLayout() {
		int[] id = new int[] { R.id.main_prod_0, R.id.tel_0, R.id.mob_0,
				R.id.fax_0, R.id.website_0, R.id.intro_0, R.id.addr_0,
				R.id.linkman_0 };
		LinearLayout[] trs = new LinearLayout[ids.length];
		for (int i = 0; i < id.length; i++) {
			trs[i] = (LinearLayout) findViewById(id[i]);
		}

		String mainproduct = details.get("company_detail_mainproduct")
				.toString();
		String tel = details.get("company_detail_tel").toString();
		String mob = details.get("company_detail_mob").toString();
		String fax = details.get("company_detail_fax").toString();
		String website = details.get("company_detail_website").toString();
		String intro = details.get("company_detail_intro").toString();
		String division = details.get("company_division").toString();
		String distance = details.get("company_distance").toString();
		String linkman = details.get("linkman").toString();

		judgeStr(mainproduct, tvs[0], trs[0]);
		judgeStr(tel, tvs[1], trs[1]);
		judgeStr(mob, tvs[2], trs[2]);
		judgeStr(fax, tvs[3], trs[3]);
		judgeStr(website, tvs[4], trs[4]);
		judgeStr(intro, tvs[5], trs[5]);
		judgeStr(division, tvs[6], trs[6]);
		judgeStr(distance, tvs[7], null);
		judgeStr(linkman, tvs[8], trs[7]);
	}

	/**
	 * A value of "" or "-" hides the row, when one is given, and leaves the text untouched;
	 * otherwise only the text is set. For example, fax "-" hides the fax_0 row.
	 */
	private void judgeStr(String str, TextView tv, View tr) {
		if ("".equals(str) || "-".equals(str)) {
			if (tr != null) {
				tr.setVisibility(tr.GONE);
			}
		} else {
			tv.setText(str);
		}
	}

	/**
	 * 
	 * @param prePath
	 * @param params
	 * @param paramValues
	 * @param what
	 */
	private void sendMessage(String prePath, String[] params,
			String[] paramValues, int what) {
		// Maps the activity's request code to the handler's code: a FILL_DATA_AND_INITLAYOUT
		// request is sent with what = CustomHandler.FILL_DATA_AND_INIT_LAYOUT, which starts the
		// fetch.
		switch (what) {
		case FILL_DATA_AND_INITLAYOUT:
			Message messege = new Message();
			messege.what = CustomHandler.FILL_DATA_AND_INIT_LAYOUT;
			send(prePath, params, paramValues, messege);
			break;
		// Posts handler code 5 without data; the fall-through into default only breaks.
		case FILL_TITLE_AND_ADDR:
			handler.sendEmptyMessage(CustomHandler.FILL_TITLE_AND_ADDR);
		default:
			break;
		}
	}

	/**
	 * Bundle entries are named to match what CustomHandler reads; a null params or paramValues
	 * array is simply not stored, so the handler reads null for it.
	 */
	private void send(String prePath, String[] params, String[] paramValues,
			Message messege) {
		messege.getData().putString("prePath", prePath);
		if (params != null)
			messege.getData().putStringArray("params", params);
		if (paramValues != null)
			messege.getData().putStringArray("paramValues", paramValues);
		handler.sendMessage(messege);
	}

	public void sendMessege(View view) {
	}

	/**
	 * Shares plain text built from the launch extra "companyName", not from the fetched details,
	 * through a chooser.
	 */
	public void share(View view) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra("sms_body", "sms_body");
		shareIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"我在邻商软件上找到\""
								+ mainIntent.getExtras().getString("companyName")
								+ "\",对你可能很有用,更多商机服务，请下载邻商软件http://www.download-site.example");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "我要分享的内容");
		Intent chooserIntent = Intent.createChooser(shareIntent, "请选择操作种类");
		startActivity(chooserIntent);
	}

	public void viewPic(View view) {
	}

	/**
	 * Opens a map query in three ways: stored coordinates, coordinates geocoded from the address,
	 * or the address text itself, each followed by the company name in parentheses.
	 */
	public void viewMap(View view) {
			// Nothing to show when the detail did not load.
			if (details.isEmpty()) {
				return;
			}
			String la = details.get("company_latitude").toString();
			String lo = details.get("company_longitude").toString();

			Intent intent = null;
			if (!("0".equals(la) || "0".equals(lo))) {//for google map
				// Latitude "00" leaves the coordinate part empty; otherwise la "31.2" and lo
				// "121.5" give q=31.2,121.5(name).
				String s = "00".equals(la) ? "" : la+","+lo;
				intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+s+"("+details.get("company_name")+")"));

			} else {//from geo format address
				Point p = MyGeoPointUtils.addressToPoint(details.get(
						"company_detailaddress").toString());
				if(p != null) {
					String latitudeAndLongtitude = p.getX()+","+p.getY();
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+latitudeAndLongtitude+"("+details.get("company_name")+")"));
				} else {
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+details.get("company_detailaddress")+"("+details.get("company_name")+")"));
				}
			}

			startActivity(intent); // 需加入判断
	}

	/**
	 * Scans all installed packages for the maps package name and needs a non-null versionName to
	 * count it as installed.
	 */
	protected boolean checkGoogleMapInstalled() {
		boolean isInstallGMap = false;
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p.versionName != null
					&& ("com.google.android.apps.maps").equals(p.packageName)) {
				isInstallGMap = true;
				break;
			}
		}

		return isInstallGMap;

	}

	private class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Nothing to offer when the detail did not load.
			if (details.isEmpty()) {
				return;
			}
			switch (v.getId()) {
			case R.id.comp_detail_store:
				showDialog(0);
				break;
			case R.id.comp_tel:
				// Removes every "86-" prefix, then splits on "、", so "86-111、86-222" lists "111"
				// and "222"; ACTION_DIAL opens the dialer without placing a call.
				final String[] tels = details.get("company_detail_tel")
						.toString().replace("86-", "").split("、");
				new AlertDialog.Builder(context)
						.setTitle("请选择要拨打的电话号码")
						.setItems(tels,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Intent.ACTION_DIAL,
												Uri.parse("tel:"
														+ tels[which]));
										startActivity(intent);
									}
								}).create().show();

				break;
			case R.id.comp_mob:
				final String[] mobs = details.get("company_detail_mob")
						.toString().replace("86-", "").split("、");
				new AlertDialog.Builder(context)
						.setTitle("请选择要拨打的手机号码")
						.setItems(mobs,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Intent.ACTION_DIAL,
												Uri.parse("tel:"
														+ mobs[which]));
										startActivity(intent);
									}
								}).create().show();
				break;
			case R.id.comp_website:
				// Addresses are split on "、" and each one is opened as a URI exactly as stored.
				final String[] str = details.get("company_detail_website")
						.toString().split("、");
				new AlertDialog.Builder(context)
				.setTitle("请选择要访问的网址")
				.setItems(str, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(str[which]));
						// The stock browser is tried first; if it cannot be resolved, the explicit
						// component is cleared so the system picks a browser.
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
	
	/**
	 * Lists eight correction fields; the chosen label is passed to CompanyRectifyActivity along
	 * with the parsed company id and name.
	 */
	public void toRectify(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请选择纠错项");
        final String[] rectifys = new String[] {
        		"主营", "联系人", "电话", "手机", "传真", "网址", "地址", "简介", 
        	};
        
        builder.setItems(rectifys, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface arg0, int arg1) {
        		Intent intent = new Intent();
				intent.setClass(CompanyDetailActivity.this, CompanyRectifyActivity.class);
				intent.putExtra("rectifyName", rectifys[arg1]);
				intent.putExtra("company_id", details.get("company_id"));
				intent.putExtra("company_name", details.get("company_name"));
				startActivity(intent);
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Shows a login prompt; confirming opens UserLoginActivity on tab 0, and onResume re-reads the
	 * user map when the user comes back.
	 */
	private void alertNoLogin() {
		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("mCurrentTab", 0);
				startActivity(intent);
			}
		};
		OnClickListener cancelListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(customAlertDialog != null) {
					customAlertDialog.cancel();
				}
			}
		};
		showCustomAlertDialog("您尚未登录，是否登录微商？", okListener, cancelListener);
	}
	
	private void showCustomAlertDialog(String content, OnClickListener okListener, OnClickListener cancelListener) {
		// show() runs before the content is replaced, so the dialog's own layout is installed
		// first and then overwritten by the custom view whose buttons are wired below.
		customAlertDialog = new AlertDialog.Builder(this).create();
        customAlertDialog.show();
        Window window = customAlertDialog.getWindow();
        
        window.setContentView(R.drawable.liaison_cancel);
        
        // 为确认按钮添加事件
        Button ok = (Button) window.findViewById(R.id.enter); 
        ok.setOnClickListener(okListener);
        
        Button cancel = (Button)(window.findViewById(R.id.cancel));
        cancel.setOnClickListener(cancelListener);
        
        TextView textView = (TextView)window.findViewById(R.id.textView);
        textView.setText(content);
	}
	
}
