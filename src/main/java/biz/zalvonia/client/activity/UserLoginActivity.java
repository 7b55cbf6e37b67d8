/*
 * Drives the login, registration and account-menu screens by swapping layouts inside this one
 * activity. On start, autoLogin reuses the user map held by the application, or logs in again with
 * saved credentials on a worker thread. Worker threads never change the layout directly; they post
 * INIT_VIEW or INIT_LOGIN_LIST to CustomHandler, which fills the menu or shows the login form.
 * After a successful login, initCollection rebuilds the local collection categories and entries
 * from the server through CollectionService. When the starting intent carries type "liaison", a
 * successful login returns RESULT_OK with "result"="success" and finishes instead of showing the
 * menu.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.domain.Collect;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;
import biz.zalvonia.client.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity {

	/**
	 * Log tag, used with msg as a prefix when the collection requests fail.
	 */
	private String tag = "UserLoginActivity";

	private String msg = "------------------";

	/**
	 * Alias for this activity so the anonymous listeners and runnables can reach it without
	 * qualifying the outer class.
	 */
	private Activity activity = this;

	/**
	 * Created during field initialisation and bound to this activity; worker threads send it
	 * INIT_VIEW and INIT_LOGIN_LIST instead of touching views themselves.
	 */
	private CustomHandler handler = new CustomHandler(activity);

	/**
	 * Assigned in onCreate; holds the user map shared with other screens, which is set after login
	 * and cleared on logout.
	 */
	private CustomApplication application;

	/**
	 * Local store for collection categories and entries, filled by initCollection and saveCollect.
	 */
	private CollectionService collectionService = new CollectionService(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any setContentView call, so this comes before
		// goLoginPage.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The login form is shown first so the screen has content while autoLogin decides whether
		// to replace it with the menu.
		goLoginPage(null);

		application = (CustomApplication)activity.getApplication();
		// userInfo is inherited and may be null here when no one has logged in during this
		// process.
		userInfo = application.getUserMap();

		// autoLogin closes this dialog on each of its paths, either directly or at the end of its
		// worker thread.
		handler.showProgressDialog("正在获取信息...", true);
		autoLogin();

		ExitApplication.getInstance().addActivity(activity);
	}


	/**
	 * 跳转到注册页面
	 */
	public void goRegisterPage(View view) {
		// The View parameter matches the signature Android requires for XML onClick handlers; the
		// new layout's fields are read later by reg.
		setContentView(R.layout.user_reg);
	}


	/**
	 * 跳转到登录页面
	 */
	public void goLoginPage(View view) {
		setContentView(R.layout.user_login);

		// Back on the login page finishes the activity rather than returning to an earlier layout.
		ImageButton backButton = (ImageButton)findViewById(R.id.liaison_letter_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				UserLoginActivity.this.activity.finish();
			}
		});
	}


	/**
	 * 跳转信息列表页面
	 */
	private void goMainUser() {
		// Shows the menu layout with an empty list; its rows and greeting are filled only when
		// INIT_VIEW reaches initView.
		setContentView(R.layout.liaison_list);

		ImageButton backButton = (ImageButton)findViewById(R.id.liaison_letter_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				UserLoginActivity.this.activity.finish();
			}
		});

	}

	/**
	 * Posts the form to prePath and, on a JSON reply, copies six fields into a new userInfo, adds
	 * the given password and saves the map to shared preferences. The password comes from the
	 * caller because the reply is not read for it. An empty JSON object returns true without
	 * saving anything. A reply that is not JSON or lacks a field toasts the raw reply and returns
	 * false; a request exception toasts a connection failure and returns false.
	 */
	private boolean regServer(String prePath, String[] params, String[] paramValues, String password) {
		String result = null;

		// The field is replaced before the request, so a failed registration leaves an empty map
		// in userInfo.
		userInfo = new HashMap<String, String>();

		try {
			result = ConnectUtil.getDataFromServerByPost(prePath, params, paramValues);

			try {
				JSONObject jo = new JSONObject(result);
				if (jo != null && jo.length() > 0) {
					userInfo.put("id", jo.getString("id"));
					userInfo.put("username", jo.getString("username"));
					userInfo.put("nickname", jo.getString("nickname"));
					userInfo.put("gender", jo.getString("gender"));
					userInfo.put("jsessionid", jo.getString("jsessionid"));
					userInfo.put("name", jo.getString("name"));
					userInfo.put("password", password);

					SharedPreferencesUtil.saveUserInfo(userInfo, activity);
				}
				return true;
			} catch (Exception e) {
				handler.sendToastMessage(result);
				return false;
			}
		} catch (Exception e) {

			handler.sendToastMessage("连接服务器失败");
			return false;
		}
	}


	public void reg(View view) {
		handler.showProgressDialog("正在注册中...", true);
		// Validation and the server call both run on this worker thread, and every message to the
		// user goes through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String username = ((EditText) findViewById(R.id.username)).getText().toString();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				String repeatPassword = ((EditText) findViewById(R.id.repeat_password)).getText()
						.toString();
				String name = ((EditText) findViewById(R.id.user_name)).getText().toString();

				RadioButton maleRadio = (RadioButton) findViewById(R.id.male);
				RadioButton femaleRadio = (RadioButton) findViewById(R.id.female);

				// Defaults to "0" when neither radio button is checked.
				String gender = "0";

				if (maleRadio.isChecked()) {
					gender = "0";
				} else if (femaleRadio.isChecked()) {
					gender = "1";
				}


				// Checks run in a fixed order and only the first failure is reported: blank
				// fields, username format, password mismatch, then a blank real name.
				if (!StringUtil.hasText(username) || !StringUtil.hasText(password) || !StringUtil.hasText(repeatPassword)) {
					handler.sendToastMessage("用户名或密码不能为空");
				} else if (!matches(username)) {
					handler.sendToastMessage("邮箱格式或手机号码格式不正确");
				} else if (!password.equals(repeatPassword)) {
					handler.sendToastMessage("两次输入的密码不一致");
				} else if (!StringUtil.hasText(name)) {
					handler.sendToastMessage("用户姓名不能为空");
				} else {
					try {
						username = new String(username.getBytes("UTF-8"));
					} catch (Exception e) {
					}
					boolean regSeccess = regServer("user_add", new String[]{
							"username", "password", "confirmPassword", "gender", "isMobile", "name"}, new String[]{username,
							password, repeatPassword, gender, "true", name}, password);

					// On success a fresh instance of this activity is started and this one
					// finishes, so the new instance goes through onCreate and autoLogin again.
					if (regSeccess) {
						handler.sendToastMessage("恭喜你注册成功");
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivity(intent);
						activity.finish();
					}

				}
				// Reached on every outcome, including validation failures, so the dialog never
				// stays open.
				handler.closeProgressDialog();
			}
		}).start();
	}


	public void userLogin(View view) {
		handler.showProgressDialog("正在登录中...", true);

		final EditText usernameEditText = (EditText) findViewById(R.id.liaison_login_username);
		final EditText passwordEditText = (EditText) findViewById(R.id.liaison_login_password);

		// Both fields are validated on the UI thread before any background work; each failure
		// closes the dialog that was just opened.
		if (usernameEditText.getText() == null
				|| !StringUtil.hasText(usernameEditText.getText().toString())) {
			handler.sendToastMessage("用户名邮箱不能为空");
			handler.closeProgressDialog();
		} else if (passwordEditText.getText() == null
				|| !StringUtil.hasText(passwordEditText.getText().toString())) {
			handler.sendToastMessage("用户密码不能为空");
			handler.closeProgressDialog();
		} else {
			// Credentials are trimmed, and jsessionid starts empty for the inherited login call to
			// fill.
			userInfo = new HashMap<String, String>();
			userInfo.put("username", usernameEditText.getText()
					.toString().trim());
			userInfo.put("password",
					passwordEditText.getText().toString().trim());
			userInfo.put("jsessionid", "");
			// The menu layout is shown before the server answers; on failure INIT_LOGIN_LIST swaps
			// the login form back in.
			goMainUser();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// login is inherited and returns null on failure, which replaces userInfo with
					// null as well.
					userInfo = login(userInfo);
					if (userInfo == null) {
						handler.sendToastMessage("用户登录失败");
						handler.sendEmptyMessage(CustomHandler.INIT_LOGIN_LIST);
					} else {
						// A caller that passed type "liaison" receives the success result instead
						// of the menu; any other type value does nothing here.
						if (getIntent().getExtras() != null
								&& getIntent().getExtras()
								.getString("type") != null) {
							String type = getIntent().getExtras()
									.getString("type");
							if ("liaison".equals(type)) {
								Intent intent = new Intent();
								intent.putExtra("result", "success");
								setResult(RESULT_OK, intent);
								activity.finish();
							}
						} else {
							handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
						}
						// initView reads the userInfo field rather than this application map, so
						// posting INIT_VIEW before this line still shows the right name.
						application.setUserMap(userInfo);
						// Runs the collection sync on a separate thread so the progress dialog
						// closes without waiting for it.
						new Thread(new Runnable() {
							@Override
							public void run() {
								initCollection();
							}
						}).start();
					}
					handler.closeProgressDialog();
				}
			}).start();
		}
	}


	// 验证用户名是否为邮箱或手机号码
	private boolean matches(String username) {
		Pattern regex = Pattern
				.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
		Matcher regexMatcher = regex.matcher(username);

		// Accepts exactly 11 digits starting with 1 because matches() must consume the whole
		// string: "13812345678" passes, but a 12-digit number fails.
		Pattern mobileRegex = Pattern.compile("^1\\d{10}");
		Matcher mobileMatcher = mobileRegex.matcher(username);

		if (regexMatcher.matches() || mobileMatcher.matches()) {
			return true;
		}
		return false;
	}


	/**
	 * 新增收藏类型
	 */
	private String addCollectType(String userId, String collectTpyeName) {
		// Posts the user id and the new type name. Returns null when the reply is missing or
		// blank, contains an HTML "<!DOCTYPE", equals "Fail", or when the request throws;
		// otherwise it returns the raw reply.
		String result = null;
		try {
			result = ConnectUtil.getDataFromServerByPost("User_Collect_Add_CollectType", new String[]{"userId", "collectTpyeName"}, new String[]{userId, collectTpyeName});
			if (result == null || "".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
			if (result == null || "Fail".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "addCollectType", e);
			result = null;
		}
		return result;
	}


	/**
	 * 根据用户ID查询收藏类型数量
	 */
	private String getCollectTypeCountByUserId(String userId) {
		// Returns the raw count text from the server, or null under the same rules as
		// addCollectType; initCollection parses it as an int.
		String result = null;
		try {
			result = ConnectUtil.getDataFromServerByPost("Find_Collect_Type_Count_By_UserId", new String[]{"userId"}, new String[]{userId});
			if (result == null || "".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
			if (result == null || "Fail".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "addCollectType", e);
			result = null;
		}
		return result;
	}


	/**
	 * 根据用户ID查询收藏类型
	 */
	private String getCollectType(String userId) {
		// Returns the raw JSON array of categories with their collects, or null under the same
		// rules as addCollectType.
		String result = null;
		try {
			result = ConnectUtil.getDataFromServerByPost("Find_Collect_Type_By_UserId", new String[]{"userId"}, new String[]{userId});
			if (result == null || "".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
			if (result == null || "Fail".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE") >= 0) {
				result = null;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "addCollectType", e);
			result = null;
		}
		return result;
	}


	/**
	 * 保存收藏
	 */
	private void saveCollect(Integer categoryId, String categoryName, Map<String,String> details) {
		// Needs company_name and a numeric company_id in details; a missing or non-numeric id
		// throws, which ends initCollection's loop inside its catch.
		Collect c = new Collect();
		c.setName(details.get("company_name").toString());
		Long realId = Long.parseLong(details.get("company_id"));
		c.setRealId(realId);
		c.setCategoryId(categoryId);
		c.setCategoryName(categoryName);
		collectionService.saveCollect(c, 0);
		// The connection is released after each saved entry, and initCollection releases it again
		// when it finishes.
		collectionService.releaseConnection();
	}


	/**
	 * 初始化收藏数据
	 */
	private Map<String,String> initCollectData(JSONObject jo) {
		// Copies the listed keys in order; the first missing key throws and is swallowed, so the
		// map keeps only the keys read before it. For example, if "company_detail_fax" is absent,
		// only the first four entries are present.
		Map<String,String> details = new HashMap<String,String>();
		try {
			details.put("company_id", jo.getString("company_id"));
			details.put("company_name", jo.getString("company_name"));
			details.put("company_detailaddress", jo.getString("company_detailaddress"));
			details.put("company_detail_mainproduct", jo.getString("company_detail_mainproduct"));
			details.put("company_detail_fax", jo.getString("company_detail_fax"));
			details.put("company_detail_intro", jo.getString("company_detail_intro"));
			details.put("company_detail_mob", jo.getString("company_detail_mob"));
			details.put("company_detail_tel", jo.getString("company_detail_tel"));
			details.put("company_detail_website", jo.getString("company_detail_website"));
			details.put("company_division", jo.getString("company_division"));
			details.put("company_latitude", jo.getString("company_latitude"));
			details.put("company_longitude", jo.getString("company_longitude"));
			details.put("linkman", jo.getString("linkman"));
			details.put("company_distance", jo.getString("company_distance"));
			details.put("approve1", jo.getString("approve1"));
			details.put("approve2", jo.getString("approve2"));
			details.put("approve3", jo.getString("approve3"));
		} catch (Exception e) {
		}
		return details;
	}


	/**
	 * Runs only for a user map with an id, and always wipes the local collections first. A
	 * positive server count downloads every category and its collects into the local store. A
	 * count of 0 creates one default category on the server and adds it locally only if the server
	 * accepted it.
	 */
	private void initCollection() {
		if (userInfo != null && userInfo.get("id") != null) {
			collectionService.deleteAllCollect();
			String userId = userInfo.get("id");
			String countStr = getCollectTypeCountByUserId(userId);
			if (countStr != null && !"".equals(countStr.trim())) {
				int count = Integer.parseInt(countStr);
				if (count > 0) {
					try {
						//分类JSON
						String result = getCollectType(userId);
						if (result != null) {
							JSONArray jsonArray = new JSONArray(result);
							for (int i=0;i<jsonArray.length();i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String name = jsonObject.getString("name");
								collectionService.saveCategory(name);
								String collects = jsonObject.getString("collects");
								JSONArray collectJsonArray = new JSONArray(collects);
								for (int j=0;j<collectJsonArray.length();j++) {
									JSONObject jo = collectJsonArray.getJSONObject(j);
									Map<String,String> details = initCollectData(jo);
									// The category is looked up by name right after saveCategory
									// so each entry links to the local row's id.
									saveCollect(Integer.parseInt(collectionService.getCategoryByName(name).get("id").toString()), name, details);
									collectionService.saveCollectDetail(details);
								}
							}
						}
					} catch(Exception e) {
					}
				} else {
					String result = addCollectType(userId, "公司");
					if (result != null) {
						collectionService.saveCategory("公司");
					}
				}
			}
			collectionService.releaseConnection();
		}
	}


	private void autoLogin() {
		// Path one: the application already holds a logged-in user, so either the liaison result
		// is returned or the menu is shown at once without a server call.
		if (userInfo != null && (userInfo.get("id") != null && !"".equals(userInfo.get("id").toString().trim()))) {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getString("type") != null) {
				String type = getIntent().getExtras().getString("type");
				if ("liaison".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("result", "success");
					setResult(RESULT_OK, intent);
					activity.finish();
				}
			} else {
				goMainUser();
				handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
			}
			handler.closeProgressDialog();
		} else {
			// Path two: with a saved past login, the stored credentials are sent to the server
			// again on a worker thread. If neither a live user nor saved credentials exist, the
			// dialog just closes and the login form stays.
			boolean isLoginPast = isLoginPast();
			if (isLoginPast) {
				userInfo = getUserInfoBySharedPreferences();
				if (userInfo != null) {
					// The menu is shown optimistically; INIT_LOGIN_LIST restores the login form if
					// the server rejects the saved credentials.
					goMainUser();
					new Thread(new Runnable() {

						@Override
						public void run() {

							boolean isLogin = false;
							userInfo = login(userInfo);
							if (userInfo != null) {
								application.setUserMap(userInfo);
								new Thread(new Runnable() {
									@Override
									public void run() {
										initCollection();
									}
								}).start();
								isLogin = true;
							}


							if (isLogin) {
								if (getIntent().getExtras() != null
										&& getIntent().getExtras().getString("type") != null) {
									String type = getIntent().getExtras().getString("type");
									if ("liaison".equals(type)) {
										Intent intent = new Intent();
										intent.putExtra("result", "success");
										setResult(RESULT_OK, intent);
										activity.finish();
									}
								} else {
									handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
								}
							} else {
								handler.sendEmptyMessage(CustomHandler.INIT_LOGIN_LIST);
							}

							handler.closeProgressDialog();
						}
					}).start();
				} else {
					handler.closeProgressDialog();
				}
			} else {
				handler.closeProgressDialog();
			}
		}
	}


	/**
	 * Fills the menu layout that goMainUser set; it must run after that layout is showing, or
	 * these lookups find no views. A missing name shows only the greeting suffix.
	 */
	private void initView() {
		TextView textView = (TextView)findViewById(R.id.liaison_list_text_view);
		String name = "";
		if (userInfo.get("name") == null) {
			name = "";
		} else {
			name = userInfo.get("name");
		}
		textView.setText(name + "，欢迎回来！");

		ListView liaisonListView = (ListView)findViewById(R.id.liaison_list);


		// The order of these labels defines the positions handled in the click switch below.
		Object[] onjects = {
				"基本资料", "公司信息", "联系方式", "密码设置", "注销登录"
		};

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < onjects.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("liaisonName", String.valueOf(onjects[i]));
			data.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.liaison_list_item,
				new String[]{
						"liaisonName"
				}, new int[]{
				R.id.liaison_name
		});

		liaisonListView.setAdapter(adapter);

		liaisonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent;
				// Positions 0 to 2 open profile screens with the user id, 3 passes the whole user
				// map as a bundle to the password screen, and 4 asks to confirm logout.
				switch (arg2) {
					case 0:
						intent = new Intent(activity, UserCenterBaseActivity.class);
						intent.putExtra("userId", userInfo.get("id"));
						startActivity(intent);
						break;
					case 1:
						intent = new Intent(activity, UserCenterCompanyActivity.class);
						intent.putExtra("userId", userInfo.get("id"));
						startActivity(intent);
						break;
					case 2:
						intent = new Intent(activity, UserCenterCardActivity.class);
						intent.putExtra("userId", userInfo.get("id"));
						startActivity(intent);
						break;
					case 3:
						intent = new Intent();
						intent.setClass(activity, UserUpdatePasswordActivity.class);
						Bundle bundle = ActivityUtil.userInfoToBundle(userInfo);
						if (bundle != null) {
							intent.putExtras(bundle);
						}
						UserLoginActivity.this.startActivity(intent);
						break;
					case 4:
						alertLogout();
						break;
					default:
						break;
				}
			}
		});
	}


	/**
	 * 弹出注销层
	 */
	private void alertLogout(){
		// The custom layout is set after show() because the dialog installs its own layout when it
		// is first shown, which would replace content set earlier.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.drawable.liaison_cancel);
		// 为按钮绑定点击事件监听器
		Button ok = (Button) window.findViewById(R.id.enter);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				logout();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.cancel();
			}
		});
	}


	/**
	 * 注销
	 */
	private void logout() {
		// A failed logout request is only printed; local logout proceeds anyway.
		try {
			ConnectUtil.getDataFromServerByPost("user_center_logout", new String[]{"isMobile"}, new String[]{"true"}, activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clears the "user" preferences file and the application map, then opens MainActivity on
		// tab 0.
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		sp.edit().clear().commit();

		((CustomApplication)activity.getApplication()).setUserMap(null);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("mCurrentTab", 0);

		startActivity(intent);
	}

	/**
	 * Inner class, so it can call the activity's view methods. The two codes below route to
	 * initView or the login form; every message first goes through BaseHandler's own handling via
	 * super.
	 */
	private class CustomHandler extends BaseHandler {

		public  static final int INIT_VIEW = 0x0001;
		public  static final int INIT_LOGIN_LIST = 0x0002;


		public CustomHandler(Activity activity) {
			super(activity);
		}


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case INIT_VIEW :
					initView();
					break;
				case INIT_LOGIN_LIST :
					goLoginPage(null);
					break;
			}
		}

	}
}
