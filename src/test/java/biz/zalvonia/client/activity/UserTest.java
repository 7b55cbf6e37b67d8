/*
 * Drives the user-centre screens under Robolectric against the server that TestSupport.startServer
 * starts, whose rows live in Store: login, automatic login from the saved preferences,
 * registration, profile editing, password change, logout and feedback. Robolectric only records
 * the intents a screen starts, so each test builds the next activity itself from that intent and
 * hands results back with receiveResult. Server calls run on the app's worker threads, so the
 * tests poll with TestSupport.waitFor, which idles the main looper between checks, instead of
 * asserting straight after a click. setUp restarts the server and resets Store before every test,
 * so each test begins from the same seed rows.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import biz.zalvonia.client.domain.Collect;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ConnectUtil;

import stub.Store;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	/**
	 * The application as CustomApplication; its user map is where a login leaves the user, and
	 * tests set it to null to make the app look logged out.
	 */
	private CustomApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = (CustomApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Lets edit take a lambda that fills the popup's fields; unlike Runnable it may throw, which
	 * select and TestSupport.waitFor need.
	 */
	private interface PopupAction {
		void run(UserPopupActivity popup) throws Exception;
	}

	/** Opens a more-grid entry of MainActivity and returns the started screen's intent. */
	private Intent fromMoreGrid(int position) {
		// The extra selects tab 2 before setup, because the grid is looked up in the tab host's
		// current view and only that tab holds it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mCurrentTab", 2)).setup().get();
		GridView grid = (GridView) main.getTabHost().getCurrentView().findViewById(R.id.gridview);
		// The view argument is null and only the position counts: in these tests 0 opens the user
		// centre and 3 the feedback screen.
		grid.performItemClick(null, position, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	private UserLoginActivity userCentre() {
		return Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	private void waitForToast(final String text) throws Exception {
		// Polled rather than checked once, because the toast is shown only after the server reply
		// reaches the main thread.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void waitForWelcome(final Activity activity, final String name) throws Exception {
		// The null check covers the time before the logged-in layout replaces the login form; the
		// text is the name followed by the fixed welcome suffix.
		TestSupport.waitFor(() -> activity.findViewById(R.id.liaison_list_text_view) != null
				&& (name + "，欢迎回来！").equals(((TextView) activity.findViewById(R.id.liaison_list_text_view)).getText().toString()));
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private Map<String, Object> user(String id) {
		return Store.findUser(id);
	}

	/**
	 * The same preferences file that TestSupport.login writes, so tests can check what a login,
	 * password change or logout saved.
	 */
	private SharedPreferences saved() {
		return app.getSharedPreferences("user", 0);
	}

	/** Opens the user-centre list entry and returns the started screen's intent. */
	private Intent openEntry(UserLoginActivity centre, int position) {
		// Positions in the centre's five-entry list, as the tests use them: 0 base info, 1
		// company, 2 card, 3 password, 4 logout.
		ListView list = (ListView) centre.findViewById(R.id.liaison_list);
		list.performItemClick(null, position, 0);
		return shadowOf(centre).getNextStartedActivity();
	}

	/** Taps a profile field, goes through UserMaskActivity and UserPopupActivity, and saves. */
	private void edit(Activity screen, int viewId, PopupAction action, final String field, final String expected) throws Exception {
		// Tapping the field starts UserMaskActivity for a result; the mask in turn starts
		// UserPopupActivity with the same request code, as asserted below.
		screen.findViewById(viewId).performClick();
		ShadowActivity.IntentForResult toMask = shadowOf(screen).getNextStartedActivityForResult();
		final UserMaskActivity mask = Robolectric.buildActivity(UserMaskActivity.class, toMask.intent).setup().get();
		final ShadowActivity.IntentForResult[] toPopup = new ShadowActivity.IntentForResult[1];
		// A one-slot array because the lambda can only capture effectively final locals; polling
		// is needed because the mask starts the popup after a posted step, not during setup.
		TestSupport.waitFor(() -> (toPopup[0] = shadowOf(mask).getNextStartedActivityForResult()) != null);
		assertEquals(toMask.requestCode, toPopup[0].requestCode);
		UserPopupActivity popup = Robolectric.buildActivity(UserPopupActivity.class, toPopup[0].intent).setup().get();
		action.run(popup);
		// A condition that is already true idles the main looper once, so work posted by the
		// action, such as a spinner's selection callback, runs before 保存 is tapped.
		TestSupport.waitFor(() -> true);
		TestSupport.click(popup, "保存");
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		// Results are passed upward in order, popup to mask and then mask to screen, since each
		// screen answers its caller only from the result of the one it started.
		shadowOf(mask).receiveResult(toPopup[0].intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		shadowOf(screen).receiveResult(toMask.intent, shadowOf(mask).getResultCode(), shadowOf(mask).getResultIntent());
		// Waits until the Store row for user 1 holds the new value, which shows the save reached
		// the server.
		TestSupport.waitFor(() -> expected.equals(user("1").get(field)));
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void select(Activity activity, int spinnerId, String item) throws Exception {
		// Items are matched by toString, and the method throws an AssertionError when no item
		// matches.
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				// Idles after setSelection so the selection listener runs; for the card popup that
				// listener refills the job spinner, which must happen before the job is selected.
				TestSupport.waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	@Test
	public void loginOpensTheUserCentreAndCopiesTheCollectFolders() throws Exception {
		// Seeds a collect folder named 常用 for user 1 holding one collect for company 5;
		// folder.get("id") is read after Store.insert, which gives the row its id.
		Map<String, Object> folder = new LinkedHashMap<String, Object>();
		folder.put("userId", "1");
		folder.put("name", "常用");
		Store.insert("collectType", folder);
		Map<String, Object> collect = new LinkedHashMap<String, Object>();
		collect.put("collectTypeId", folder.get("id"));
		collect.put("companyId", "5");
		collect.put("company_name", "临沂商城物流有限公司");
		Store.insert("collect", collect);

		Intent toLogin = fromMoreGrid(0);
		assertEquals(UserLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
		TestSupport.click(login, "登录");
		// The empty-field check runs before any server call, so the toast is there at once without
		// waiting.
		assertEquals("用户名邮箱不能为空", ShadowToast.getTextOfLatestToast());

		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "wrong");
		TestSupport.click(login, "登录");
		waitForToast("用户登录失败");
		// After a failed login the form is back, with the password field present again, and the
		// activity keeps running with no user set.
		TestSupport.waitFor(() -> login.findViewById(R.id.liaison_login_password) != null);
		assertFalse(login.isFinishing());
		assertNull(app.getUserMap());

		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "123456");
		TestSupport.click(login, "登录");
		waitForWelcome(login, "张三");
		assertEquals(5, ((ListView) login.findViewById(R.id.liaison_list)).getAdapter().getCount());
		// Store.sessions maps session ids to user ids, so this checks that the saved session is
		// one the server holds for user 1.
		assertEquals("1", Store.sessions.get(saved().getString("jsessionid", null)));
		final CollectionService collections = new CollectionService(app);
		// The folders are copied into the local CollectionService after the welcome appears, so
		// the test polls until 常用 exists with its one collect.
		TestSupport.waitFor(() -> {
			Map<String, Object> category = collections.getCategoryByName("常用");
			return category != null && category.get("id") != null
					&& collections.getCollectByCategoryId((Integer) category.get("id")).size() == 1;
		});
		Collect saved = collections.getCollectByCategoryId((Integer) collections.getCategoryByName("常用").get("id")).get(0);
		assertEquals("临沂商城物流有限公司", saved.getName());
		// The local collect keeps the server's company id 5 as its real id, read as a long.
		assertEquals(5L, saved.getRealId());
	}

	@Test
	public void aFirstLoginGivesTheUserTheDefaultFolder() throws Exception {
		final StubServer.Api server = StubServer.api("user_center_login");
		final List<String> bodies = new ArrayList<String>();
		// Wraps the registered login handler to record each raw request body, then passes the
		// request on to the original handler unchanged.
		StubServer.register("user_center_login", request -> {
			bodies.add(new String(request.body, "UTF-8"));
			return server.handle(request);
		});
		UserLoginActivity login = userCentre();
		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "123456");
		try {
			TestSupport.click(login, "登录");
			waitForWelcome(login, "张三");
		} finally {
			// Restores the original handler in a finally block, so it is back even when the
			// welcome never shows and the wait fails.
			StubServer.register("user_center_login", server);
		}
		// the password goes in the request body, not the URL
		assertTrue(bodies.get(0), bodies.get(0).contains("password=123456"));
		final CollectionService collections = new CollectionService(app);
		TestSupport.waitFor(() -> {
			Map<String, Object> folder = collections.getCategoryByName("公司");
			return folder != null && folder.get("id") != null;
		});
		// The login left user 1 with exactly one folder, and that folder is 公司.
		assertEquals(1, Store.where("collectType", "userId", "1").size());
		assertEquals("公司", Store.where("collectType", "userId", "1").get(0).get("name"));
	}

	@Test
	public void aNewStartLogsInFromTheSavedLogin() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		// Clearing the server sessions and the user map leaves only the saved preferences, so a
		// user map can reappear only through a new login from them.
		Store.sessions.clear();
		app.setUserMap(null);

		Robolectric.buildActivity(WelcomeActivity.class).setup();
		TestSupport.waitFor(() -> app.getUserMap() != null);
		String session = saved().getString("jsessionid", null);
		assertEquals("1", Store.sessions.get(session));
		// The new session id must be both saved and in the user map; the test then repeats the
		// check for the user centre screen.
		assertEquals(session, app.getUserMap().get("jsessionid"));

		Store.sessions.clear();
		app.setUserMap(null);
		UserLoginActivity centre = userCentre();
		waitForWelcome(centre, "张三");
		assertEquals("1", Store.sessions.get(saved().getString("jsessionid", null)));
	}

	@Test
	public void failedLoginsShowTheFormAgain() throws Exception {
		// a wrong password on the login screen that the liaison tab's prompt opened
		Intent fromPrompt = new Intent(app, UserLoginActivity.class).putExtra("type", "liaison");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, fromPrompt).setup().get();
		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "wrong");
		TestSupport.click(login, "登录");
		waitForToast("用户登录失败");
		TestSupport.waitFor(() -> login.findViewById(R.id.liaison_login_password) != null);
		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "123456");
		TestSupport.click(login, "登录");
		// When opened from the liaison prompt, a successful login finishes the screen with
		// RESULT_OK instead of showing the user centre.
		TestSupport.waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1", app.getUserMap().get("id"));

		// a saved login that the server no longer accepts
		user("1").put("password", "changed");
		// The server row's password no longer matches the saved one, so the automatic login fails
		// and the centre must show the form.
		app.setUserMap(null);
		UserLoginActivity centre = userCentre();
		TestSupport.waitFor(() -> centre.findViewById(R.id.liaison_login_password) != null);
	}

	@Test
	public void registerCreatesTheUserAndLogsIn() throws Exception {
		UserLoginActivity login = userCentre();
		TestSupport.click(login, "注册");
		type(login, R.id.username, "qian@zalvonia.biz");
		type(login, R.id.password, "abcdef");
		type(login, R.id.repeat_password, "abcdeg");
		type(login, R.id.user_name, "李四");
		((RadioButton) login.findViewById(R.id.female)).setChecked(true);
		TestSupport.click(login, "注册");
		// The mismatch is caught before any request is sent, which is why no row exists for the
		// new username.
		waitForToast("两次输入的密码不一致");
		assertNull(Store.first("user", "username", "qian@zalvonia.biz"));

		type(login, R.id.username, "zhang@zalvonia.biz");
		type(login, R.id.repeat_password, "abcdef");
		TestSupport.click(login, "注册");
		waitForToast("该用户名已被注册");

		type(login, R.id.username, "qian@zalvonia.biz");
		TestSupport.click(login, "注册");
		waitForToast("恭喜你注册成功");
		Map<String, Object> user = Store.first("user", "username", "qian@zalvonia.biz");
		assertEquals("abcdef", user.get("password"));
		// The female radio button is saved as gender "1".
		assertEquals("1", user.get("gender"));
		TestSupport.waitFor(() -> login.isFinishing());
		// Finishing after registration starts a fresh user centre, which logs in as the new user
		// with the new session.
		UserLoginActivity centre = Robolectric.buildActivity(UserLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		waitForWelcome(centre, "李四");
		assertEquals(String.valueOf(user.get("id")), Store.sessions.get(saved().getString("jsessionid", null)));
	}

	@Test
	public void profileScreensShowAndSaveEachKindOfField() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		UserLoginActivity centre = userCentre();
		waitForWelcome(centre, "张三");

		final Activity base = Robolectric.buildActivity(UserCenterBaseActivity.class, openEntry(centre, 0)).setup().get();
		TestSupport.waitFor(() -> "张三".equals(text(base, R.id.user_base_name)));
		assertEquals("zhang@zalvonia.biz", text(base, R.id.user_base_username));
		assertEquals("1980-06-15", text(base, R.id.user_base_birth));
		// The category field shows the job level and the job title joined by a space.
		assertEquals("销售 销售经理", text(base, R.id.user_card_category));
		assertTrue(((RadioButton) base.findViewById(R.id.user_base_male)).isChecked());
		edit(base, R.id.user_base_name, p -> type(p, R.id.liaison_edit_text, "张三丰"), "name", "张三丰");
		assertEquals("张三丰", text(base, R.id.user_base_name));
		edit(base, R.id.user_base_birth, p -> {
			assertEquals(1980, ((DatePicker) p.findViewById(R.id.liaison_user_datePicker)).getYear());
			((DatePicker) p.findViewById(R.id.liaison_user_datePicker)).updateDate(1985, 0, 2);
		}, "birth", "1985-01-02");
		edit(base, R.id.user_card_category, p -> {
			assertEquals("销售经理", ((Spinner) p.findViewById(R.id.user_card_job)).getSelectedItem().toString());
			// The category spinner sets jobLevel and the job spinner sets jobCategory, so two
			// fields change in one save.
			select(p, R.id.user_card_category, "技术");
			select(p, R.id.user_card_job, "技术总监");
		}, "jobCategory", "技术总监");
		assertEquals("技术", user("1").get("jobLevel"));
		assertEquals("技术 技术总监", text(base, R.id.user_card_category));

		final Activity company = Robolectric.buildActivity(UserCenterCompanyActivity.class, openEntry(centre, 1)).setup().get();
		// The address field shows province, city and street joined by spaces.
		TestSupport.waitFor(() -> "山东省 临沂市 兰山区通达路18号".equals(text(company, R.id.user_company_address)));
		assertEquals("物流配送", text(company, R.id.user_company_mainProduct));
		edit(company, R.id.user_company_address, p -> {
			// The city spinner is filled after a server reply, so the test waits for its two
			// entries before selecting one.
			TestSupport.waitFor(() -> ((Spinner) p.findViewById(R.id.user_company_city)).getCount() == 2);
			select(p, R.id.user_company_city, "济南市");
			type(p, R.id.user_company_address, "经十路1号");
		}, "userCompanyAddress", "经十路1号");
		// Saving the address also stores the chosen city and the province.
		assertEquals("济南市", user("1").get("city"));
		assertEquals("山东省", user("1").get("province"));
		edit(company, R.id.user_card_hangye, p -> select(p, R.id.liaison_spinner, "计算机软件"), "hangye", "计算机软件");

		final Activity card = Robolectric.buildActivity(UserCenterCardActivity.class, openEntry(centre, 2)).setup().get();
		TestSupport.waitFor(() -> "0539-8123456".equals(text(card, R.id.user_card_tel)));
		edit(card, R.id.user_card_tel, p -> type(p, R.id.liaison_edit_text, "0539-7777777"), "tel", "0539-7777777");
		// Reads the card straight from the server to show that the name and job saved on the base
		// screen reached the card record too.
		JSONObject myCard = new JSONObject(ConnectUtil.getDataFromServerByPost("find_user_my_card", new String[] { "userId" }, new String[] { "1" }));
		assertEquals("0539-7777777", myCard.getString("tel"));
		assertEquals("张三丰", myCard.getString("name"));
		assertEquals("技术总监", myCard.getString("jobCategory"));
	}

	@Test
	public void passwordChangeChecksTheOldOneAndTheNewOneLogsIn() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		UserLoginActivity centre = userCentre();
		waitForWelcome(centre, "张三");
		UserUpdatePasswordActivity change = Robolectric.buildActivity(UserUpdatePasswordActivity.class, openEntry(centre, 3)).setup().get();
		// The old-password field starts filled with the saved password.
		assertEquals("123456", text(change, R.id.user_old_pwd));
		type(change, R.id.user_old_pwd, "000000");
		type(change, R.id.user_new_pwd, "654321");
		type(change, R.id.user_repeat_new_pwd, "654321");
		// a double tap: both progress dialogs close
		View ok = TestSupport.findByText(change.getWindow().getDecorView(), "确定");
		int toasts = ShadowToast.shownToastCount();
		// Two taps send two requests; the test expects two toasts and no progress dialog left
		// showing.
		ok.performClick();
		ok.performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("修改密码失败", ShadowToast.getTextOfLatestToast());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("123456", user("1").get("password"));

		type(change, R.id.user_old_pwd, "123456");
		TestSupport.click(change, "确定");
		waitForToast("恭喜你，修改密码成功！");
		assertEquals("654321", user("1").get("password"));
		assertEquals("654321", saved().getString("password", null));
		Intent main = shadowOf(change).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// A successful change opens MainActivity on tab 1.
		assertEquals(1, main.getIntExtra("mCurrentTab", -1));

		// Clearing the saved login forces the form, so the login below must succeed with the new
		// password alone.
		saved().edit().clear().commit();
		app.setUserMap(null);
		UserLoginActivity login = userCentre();
		type(login, R.id.liaison_login_username, "zhang@zalvonia.biz");
		type(login, R.id.liaison_login_password, "654321");
		TestSupport.click(login, "登录");
		waitForWelcome(login, "张三");
	}

	@Test
	public void logoutEndsTheServerSessionAndForgetsTheLogin() throws Exception {
		String session = TestSupport.login("zhang@zalvonia.biz", "123456").get("jsessionid");
		UserLoginActivity centre = userCentre();
		waitForWelcome(centre, "张三");
		((ListView) centre.findViewById(R.id.liaison_list)).performItemClick(null, 4, 0);
		TestSupport.waitFor(() -> true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Position 4 opens a confirm dialog, and its enter button performs the logout.
		dialog.getWindow().findViewById(R.id.enter).performClick();
		TestSupport.waitFor(() -> true);

		assertFalse(Store.sessions.containsKey(session));
		assertNull(saved().getString("username", null));
		assertNull(app.getUserMap());
		Intent toMain = shadowOf(centre).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// After logout MainActivity opens on its first tab.
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		Intent toFeedback = fromMoreGrid(3);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
		TestSupport.click(feedback, "提交");
		// Empty content is refused on the screen before any request, so the toast is checked at
		// once.
		assertEquals("意见内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_content, "希望增加地图导航");
		type(feedback, R.id.feedback_linkman, "王五 13800000000");
		// the server fails: the screen says so and stays
		Store.tables.put("feedback", Collections.<Map<String, Object>>emptyList());
		TestSupport.click(feedback, "提交");
		waitForToast("提交失败!");
		assertFalse(feedback.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A mutable list lets the next insert succeed; the contact text is stored in the row's
		// username field.
		Store.tables.put("feedback", new ArrayList<Map<String, Object>>());
		TestSupport.click(feedback, "提交");
		waitForToast("提交成功!");
		List<Map<String, Object>> rows = Store.table("feedback");
		assertEquals("希望增加地图导航", rows.get(0).get("content"));
		assertEquals("王五 13800000000", rows.get(0).get("username"));
		assertTrue(feedback.isFinishing());
	}
}
