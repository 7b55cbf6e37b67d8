/*
 * Drives the collection screens end to end under Robolectric against a test server, checking both
 * the server's Store rows and what a phone-side CollectionService records. Helpers open a company
 * detail screen and wait until it can be tapped, walk the 收藏到 and 新建收藏夹 dialogs, and read folder
 * and company names back out of the expandable list on MainCollActivity. Tests collect, cancel,
 * recollect, delete and rename, then assert that server rows, local records, toasts and the
 * collect button's text all agree. Several tests pause and resume a screen around a login or an
 * edit, so what the screen reads on resume is checked as well.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import biz.zalvonia.client.service.CollectionService;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	/**
	 * Name of company "1" in the Store; the local service is queried by company name, so this is
	 * the key that isCollected uses for that company.
	 */
	private static final String FIRST = "临沂商城物流有限公司";
	/**
	 * A second service on the same application, used only to read what the app stored locally (by
	 * company name, folder name or company id).
	 */
	private CollectionService local;

	@Before
	public void setUp() throws Exception {
		// The tests change Store rows and then expect the screens to see the change, so the server
		// answers from those tables.
		TestSupport.startServer();
		local = new CollectionService(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper, its clock included (delayed posts), until the condition holds. */
	private static void waitFor(final Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper's clock by 100 ms before checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> type, String companyId) throws Exception {
		// The name is looked up in the Store so the screen gets the same name the server holds; a
		// row without companyName gives the string "null".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("company_id", companyId)
				.putExtra("companyName", String.valueOf(Store.first("company", "id", companyId).get("companyName")));
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Returns only once the title has text and the collect button has a listener, so callers
		// can tap 关注收藏 straight away.
		waitFor(() -> text(controller.get(), R.id.comp_detail_title).length() > 0
				&& ((TextView) controller.get().findViewById(R.id.comp_detail_store)).hasOnClickListeners());
		return controller;
	}

	private static CompanyDetailActivity detail(String companyId) throws Exception {
		return open(CompanyDetailActivity.class, companyId).get();
	}

	private static AlertDialog latest() {
		// Each dialog step reads the latest dialog afresh, because a button such as 新建收藏夹 opens a
		// new one.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** 关注收藏 → 收藏到: the folder when the list offers it, else 新建收藏夹 with that name. */
	private static void collect(Activity detail, String folder) throws Exception {
		TestSupport.click(detail, "关注收藏");
		AlertDialog to = latest();
		assertEquals("收藏到", String.valueOf(shadowOf(to).getTitle()));
		// indexOf gives -1 when the folder is not offered, which takes the new-folder branch; for
		// example, the first collect into 常用 by a user with no folders presses the neutral button.
		int item = Arrays.asList(shadowOf(to).getItems()).indexOf(folder);
		if (item >= 0) {
			shadowOf(to).clickOnItem(item);
			// Picking an item only selects it; the positive button is what collects.
			press(to, DialogInterface.BUTTON_POSITIVE);
		} else {
			press(to, DialogInterface.BUTTON_NEUTRAL);
			AlertDialog create = latest();
			assertEquals("新建收藏夹", String.valueOf(shadowOf(create).getTitle()));
			((EditText) create.findViewById(R.id.category_name_edit)).setText(folder);
			// Confirming the new name both creates the folder and collects the company into it.
			press(create, DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static void collected(Activity detail) throws Exception {
		// The button switching to 取消收藏 is the sign that the collect has finished.
		waitFor(() -> "取消收藏".equals(text(detail, R.id.comp_detail_store)));
	}

	/** Clicks OK in the custom prompt (liaison_cancel) after checking its text. */
	private static void confirmLoginPrompt(Activity activity) throws Exception {
		TestSupport.click(activity, "关注收藏");
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt uses a custom layout, so its text is read from R.id.textView rather than from
		// a dialog message.
		assertEquals("您尚未登录，是否登录微商？", ((TextView) prompt.findViewById(R.id.textView)).getText().toString());
		// R.id.enter is a view inside that layout, not a dialog button, so it is clicked directly.
		prompt.findViewById(R.id.enter).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Each group is a Map with a "name" key; a missing name shows as "null" in the
			// compared list.
			names.add(String.valueOf(((Map<?, ?>) adapter.getGroup(i)).get("name")));
		}
		return names;
	}

	private static List<String> children(ExpandableListView list, int group) {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			names.add(String.valueOf(((Map<?, ?>) adapter.getChild(group, i)).get("name")));
		}
		return names;
	}

	/** 修改/删除 on a folder, then 修改类别 (0) or 删除类别 (1). */
	private static void editFolder(ExpandableListView list, int group, int item) throws Exception {
		// The edit icon is clicked on a freshly built group view, which works only because the
		// adapter attaches its listener while building the view.
		list.getExpandableListAdapter().getGroupView(group, true, null, list).findViewById(R.id.user_coll_parent_delete).performClick();
		shadowOf(latest()).clickOnItem(item);
		TestSupport.waitFor(() -> true);
	}

	private boolean folderKnown(String name) {
		// getCategoryByName returns a map even for an unknown name (the assertFalse cases rely on
		// this); only a known folder carries an "id".
		return local.getCategoryByName(name).get("id") != null;
	}

	@Test
	public void collectIntoANewFolderCancelAndCollectIntoThatFolder() throws Exception {
		// While logged out, 关注收藏 only offers the login prompt.
		confirmLoginPrompt(detail("1"));

		TestSupport.login("zhang@zalvonia.biz", "123456");
		// A fresh screen is opened after logging in.
		CompanyDetailActivity detail = detail("1");
		collect(detail, "常用");
		collected(detail);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> folder = Store.first("collectType", "name", "常用");
		// The new folder belongs to user "1", the account just logged in.
		assertEquals("1", folder.get("userId"));
		Map<String, Object> saved = Store.first("collect", "companyId", "1");
		assertEquals(folder.get("id"), saved.get("collectTypeId"));
		// The collect row keeps its own copy of the company's name, address and division.
		assertEquals(FIRST, saved.get("company_name"));
		assertEquals("临沂市兰山区通达路18号", saved.get("company_detailaddress"));
		assertEquals("山东省临沂市兰山区", saved.get("company_division"));
		assertTrue(folderKnown("常用"));
		assertTrue(local.isCollected(FIRST));
		// getCollectDetail is keyed by company id and returns the locally stored detail.
		assertEquals("张三", local.getCollectDetail("1").get("linkman"));

		// Cancelling removes the server row and the local record together.
		TestSupport.click(detail, "取消收藏");
		waitFor(() -> "关注收藏".equals(text(detail, R.id.comp_detail_store)));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertNull(Store.first("collect", "companyId", "1"));
		assertFalse(local.isCollected(FIRST));

		// 常用 is now offered in the list, so this collect picks it instead of creating a folder;
		// the count of 1 below shows no second folder was made.
		collect(detail, "常用");
		collected(detail);
		assertEquals(folder.get("id"), Store.first("collect", "companyId", "1").get("collectTypeId"));
		assertEquals(1, Store.where("collectType", "userId", "1").size());
		assertTrue(local.isCollected(FIRST));
	}

	@Test
	public void myCollectionsListOpenOfflineAndDelete() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		// 公司 is created by the first collect and picked by the second.
		collect(detail("1"), "公司");
		collect(detail("2"), "公司");
		collect(detail("3"), "货运");
		MainCollActivity coll = Robolectric.buildActivity(MainCollActivity.class).setup().get();
		TestSupport.waitFor(() -> true);
		ExpandableListView list = (ExpandableListView) coll.findViewById(R.id.user_friend);
		assertEquals("[公司, 货运]", groups(list).toString());
		assertEquals("[临沂商城物流有限公司, 兰山快运物流站]", children(list, 0).toString());
		assertEquals("[罗庄货运物流中心]", children(list, 1).toString());
		// the fixed folder's own row shows whether it is open
		for (boolean open : new boolean[] { true, false }) {
			View row = list.getExpandableListAdapter().getGroupView(0, open, null, list);
			assertEquals(open ? R.drawable.namecard_clickable_down : R.drawable.namecard_clickable_up,
					shadowOf(row.findViewById(R.id.img_exp).getBackground()).getCreatedFromResId());
		}

		// the server no longer knows the company: the detail comes from the local copy
		Store.table("company").remove(Store.first("company", "id", "1"));
		// Packed position (group 0, child 0) is turned into the flat list position of the first
		// company in 公司.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Intent toDetail = shadowOf(coll).getNextStartedActivity();
		assertEquals(CollectDetailActivity.class.getName(), toDetail.getComponent().getClassName());
		assertEquals("1", toDetail.getStringExtra("company_id"));
		// The offline screen is built from the intent the list started.
		CollectDetailActivity offline = Robolectric.buildActivity(CollectDetailActivity.class, toDetail).setup().get();
		collected(offline);
		assertEquals(FIRST, text(offline, R.id.comp_detail_title));
		assertEquals("张三", text(offline, R.id.comp_detail_linkman));
		assertEquals("临沂市兰山区通达路18号", text(offline, R.id.comp_detail_addr));

		// Child 1 of group 0 is company "2"; its delete icon asks for confirmation by name.
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.coll_delete).performClick();
		assertEquals("确定删除[兰山快运物流站]吗?", String.valueOf(shadowOf(latest()).getMessage()));
		// Confirming removes the company from the list, the local store and the server.
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[临沂商城物流有限公司]", children(list, 0).toString());
		assertFalse(local.isCollected("兰山快运物流站"));
		assertNull(Store.first("collect", "companyId", "2"));

		// Group 1 is 货运; item 1 is 删除类别, which asks for confirmation.
		editFolder(list, 1, 1);
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[公司]", groups(list).toString());
		assertFalse(folderKnown("货运"));
		assertFalse(local.isCollected("罗庄货运物流中心"));
		assertNull(Store.first("collectType", "name", "货运"));
		// Deleting a folder also removes its collects, while company "1" in 公司 stays collected.
		assertNull(Store.first("collect", "companyId", "3"));
		assertNotNull(Store.first("collect", "companyId", "1"));
	}

	@Test
	public void renameFolder() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		collect(detail("1"), "常用");
		// The controller is kept so the list screen can be paused and resumed around the rename
		// screen.
		ActivityController<MainCollActivity> controller = Robolectric.buildActivity(MainCollActivity.class).setup();
		ExpandableListView list = (ExpandableListView) controller.get().findViewById(R.id.user_friend);
		editFolder(list, 0, 0);
		Intent toUpdate = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(UpdateCategoryActivity.class.getName(), toUpdate.getComponent().getClassName());
		// Paused as it would be while the rename screen covers it.
		controller.pause();
		UpdateCategoryActivity update = Robolectric.buildActivity(UpdateCategoryActivity.class, toUpdate).setup().get();
		EditText name = (EditText) update.findViewById(R.id.coll_category_name);
		assertEquals("常用", name.getText().toString());
		name.setText("供应商");
		update.findViewById(R.id.edit_ok).performClick();
		TestSupport.waitFor(() -> true);
		assertTrue(update.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("供应商", Store.first("collectType", "userId", "1").get("name"));
		assertTrue(folderKnown("供应商"));
		assertFalse(folderKnown("常用"));

		// After resume the list shows the new folder name, so the list reloads when it resumes.
		controller.resume();
		TestSupport.waitFor(() -> true);
		list = (ExpandableListView) controller.get().findViewById(R.id.user_friend);
		assertEquals("[供应商]", groups(list).toString());
		assertEquals("[" + FIRST + "]", children(list, 0).toString());
	}

	/** Fault: both detail screens read the user only in onCreate, so after a login 关注收藏 still prompted. */
	@Test
	public void afterLoggingInFromThePromptBothDetailScreensCollect() throws Exception {
		// Opened through a controller so it can be paused and resumed around the login.
		ActivityController<CompanyDetailActivity> company = open(CompanyDetailActivity.class, "1");
		confirmLoginPrompt(company.get());
		company.pause();
		TestSupport.login("zhang@zalvonia.biz", "123456");
		// The screen must pick up the new user on resume; the following collect would prompt again
		// otherwise.
		company.resume();
		collect(company.get(), "常用");
		collected(company.get());
		assertNotNull(Store.first("collect", "companyId", "1"));

		((CustomApplication) RuntimeEnvironment.getApplication()).setUserMap(null);
		// With the user map cleared the app counts as logged out, so the button reads 关注收藏 though
		// company "1" is collected.
		ActivityController<CollectDetailActivity> offline = open(CollectDetailActivity.class, "1");
		assertEquals("关注收藏", text(offline.get(), R.id.comp_detail_store));
		confirmLoginPrompt(offline.get());
		offline.pause();
		TestSupport.login("zhang@zalvonia.biz", "123456");
		offline.resume();
		// After login and resume the button shows 取消收藏 without a tap, since company "1" was
		// collected earlier in this test.
		assertEquals("取消收藏", text(offline.get(), R.id.comp_detail_store));
	}

	/** What the server or the local store refuses changes neither side. */
	@Test
	public void refusedNamesLeaveServerAndPhoneAsTheyWere() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		CompanyDetailActivity first = detail("1");
		collect(first, "常用");
		collected(first);
		CompanyDetailActivity second = detail("2");
		TestSupport.click(second, "关注收藏");
		// A new folder named like the existing 常用 is refused: a toast, no second folder and no
		// collect row.
		press(latest(), DialogInterface.BUTTON_NEUTRAL);
		((EditText) latest().findViewById(R.id.category_name_edit)).setText("常用");
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("收藏失败", ShadowToast.getTextOfLatestToast());
		assertEquals("关注收藏", text(second, R.id.comp_detail_store));
		assertEquals(1, Store.where("collectType", "userId", "1").size());
		assertNull(Store.first("collect", "companyId", "2"));
		// The same screen can still collect into a new name afterwards.
		collect(second, "货运");
		collected(second);

		ExpandableListView list = (ExpandableListView) Robolectric.buildActivity(MainCollActivity.class).setup().get()
				.findViewById(R.id.user_friend);
		// Group 1 is 货运, the second folder; item 0 opens the rename screen.
		editFolder(list, 1, 0);
		// The list's context is MainCollActivity, whose next started intent is the rename screen.
		UpdateCategoryActivity update = Robolectric.buildActivity(UpdateCategoryActivity.class,
				shadowOf((Activity) list.getContext()).getNextStartedActivity()).setup().get();
		((EditText) update.findViewById(R.id.coll_category_name)).setText("常用");
		update.findViewById(R.id.edit_ok).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
		// On a refused rename the screen stays open and the folder keeps its name on both sides.
		assertFalse(update.isFinishing());
		assertNotNull(Store.first("collectType", "name", "货运"));
		assertTrue(folderKnown("货运"));
	}

	/** 关注收藏: picks the second folder and cancels, then confirms the folder the dialog shows picked (the first). */
	private static void pickCancelAndConfirmTheShownFolder(Activity detail) throws Exception {
		TestSupport.click(detail, "关注收藏");
		shadowOf(latest()).clickOnItem(1);
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		TestSupport.click(detail, "关注收藏");
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		collected(detail);
	}

	/**
	 * Faults: a folder picked and cancelled stayed chosen although the reopened dialog showed the first folder
	 * picked (both detail screens); 确定 with no folder yet crashed.
	 */
	@Test
	public void confirmingTheShownFolderCollectsIntoIt() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		CompanyDetailActivity first = detail("1");
		TestSupport.click(first, "关注收藏");
		// With no folder yet, confirming collects nothing and reports 收藏失败.
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("收藏失败", ShadowToast.getTextOfLatestToast());
		assertEquals("关注收藏", text(first, R.id.comp_detail_store));
		collect(first, "常用");
		collect(detail("2"), "货运");
		Object common = Store.first("collectType", "name", "常用").get("id");

		// Company "3" is offered 常用 and 货运; 货运 is picked and cancelled, and the confirm must go to
		// 常用.
		pickCancelAndConfirmTheShownFolder(detail("3"));
		assertEquals(common, Store.first("collect", "companyId", "3").get("collectTypeId"));

		CollectDetailActivity offline = open(CollectDetailActivity.class, "2").get();
		// Company "2" sits in 货运; it is cancelled first so the offline screen can collect it
		// again.
		TestSupport.click(offline, "取消收藏");
		waitFor(() -> "关注收藏".equals(text(offline, R.id.comp_detail_store)));
		pickCancelAndConfirmTheShownFolder(offline);
		assertEquals(common, Store.first("collect", "companyId", "2").get("collectTypeId"));
	}

	/** Fault: a website went only to the stock browser's class, so a phone without it crashed. */
	@Test
	public void collectedWebsiteOpensInAnotherBrowserWhereTheStockOneIsMissing() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		collect(detail("1"), "常用");
		CollectDetailActivity offline = open(CollectDetailActivity.class, "1").get();
		// From here on, starting an intent that no installed activity answers throws.
		CompanyTest.onlyAnotherBrowser();
		offline.findViewById(R.id.comp_website).performClick();
		// Item 1 is the second address in the website dialog; the started intent carries it as
		// data.
		shadowOf(latest()).clickOnItem(1);
		assertEquals("http://m.lywl.example", shadowOf(offline).getNextStartedActivity().getDataString());
	}
}
