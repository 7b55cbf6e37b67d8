/*
 * Exercises the company browsing screens against the test server: categories, the company list per
 * category with paging, pull-to-refresh and region filters, the search and filter result lists,
 * the detail screen's call, browse, share, map and correction actions, and the correction screen.
 * Helpers read the list adapters directly, leaving out header and footer, and drive the 更多 footer
 * and the refresh header by building their views from the adapter and clicking them. Dialogs are
 * found by their title through ShadowAlertDialog, so a chain such as province, city and district
 * is stepped one dialog at a time. Several tests change Store rows mid-test so the server returns
 * nothing or fails, then check toasts and the list state.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import biz.zalvonia.client.util.LocationUtils;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// LocationUtils keeps the LocationManager of the first context in statics.
		for (String field : new String[] { "manager", "provider", "location" }) {
			java.lang.reflect.Field f = LocationUtils.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, its clock included (delayed posts), until the condition holds. */
	private static void waitFor(final Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper's clock by 100 ms before checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent next(Activity activity, Class<?> type) {
		// Takes the intent off the started-activity queue; the asserts make a missing or wrong
		// start fail here rather than later.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The company rows a list shows (the header and the "更多" footer left out). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, ?>> rows(ListView list) {
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		if (list != null && list.getAdapter() != null) {
			// Counts positions between the header and the footer; with one header, five companies
			// and the footer the adapter holds 7, so positions 1 to 5 are read.
			for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
				// getItemAtPosition goes through the adapter that includes the header, so
				// positions here are list positions, not data indexes.
				rows.add((Map<String, ?>) list.getItemAtPosition(i));
			}
		}
		return rows;
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, ?> row : rows(list)) {
			ids.add(String.valueOf(row.get("company_id")));
		}
		return ids;
	}

	private static ListView waitForRows(Activity activity, int listId, int count) throws Exception {
		waitFor(() -> rows((ListView) activity.findViewById(listId)).size() == count);
		// The list is looked up again after the wait, so callers get the view in place at that
		// time.
		return (ListView) activity.findViewById(listId);
	}

	/** Taps the list's "更多" footer and lets its 2 s delay pass. */
	private static void more(ListView list) throws Exception {
		// The footer is the adapter's last position.
		int last = list.getAdapter().getCount() - 1;
		View footer = list.getAdapter().getView(last, null, list);
		assertEquals("更多", ((TextView) footer.findViewById(R.id.loadMoreTextView)).getText().toString());
		footer.performClick();
		// 2100 ms of looper time passes just beyond the 2 s delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	/** Taps the pull-to-refresh header (it refreshes as a pull-down does). */
	private static void pullDown(ListView list) {
		// Position 0 is the header.
		list.getAdapter().getView(0, null, list).performClick();
	}

	private static AlertDialog dialog(String title) throws Exception {
		// Waits for the title too, because each pick opens the next dialog and the previous one
		// may still be the latest.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(String title, int item) throws Exception {
		shadowOf(dialog(title)).clickOnItem(item);
		TestSupport.waitFor(() -> true);
	}

	private static Intent companies(String categoryId, String name) {
		// floorPoster is the path the category screen loads as its background.
		return new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class)
				.putExtra("company_category_id", categoryId).putExtra("company_category_name", name)
				.putExtra("floorPoster", "upload/poster/wuliu.png");
	}

	private static Intent list(Intent extras) {
		// Retargets the given intent in place and returns it, keeping its extras.
		return extras.setClass(RuntimeEnvironment.getApplication(), CompanyListActivity.class);
	}

	private static void search(Activity activity, String keyWord) {
		((TextView) activity.findViewById(R.id.main_searchTv)).setText(keyWord);
		activity.findViewById(R.id.main_searchBtn).performClick();
		// Runs queued main-looper work without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseCategoriesCompaniesPagesAndReload() throws Exception {
		CompanyCategoryActivity categories = start(CompanyCategoryActivity.class, new Intent());
		ListView categoryList = (ListView) categories.findViewById(R.id.main_comp_category_list);
		waitFor(() -> categoryList.getAdapter() != null && categoryList.getAdapter().getCount() == 3);
		View row = categoryList.getAdapter().getView(0, null, categoryList);
		assertEquals("物流配送", ((TextView) row.findViewById(R.id.main_item_comp_category_name)).getText().toString());
		// Row 0 is 物流配送, category 301.
		categoryList.performItemClick(row, 0, 0);
		Intent open = next(categories, CompanyActivity.class);
		assertEquals("301", open.getStringExtra("company_category_id"));
		assertEquals("upload/poster/wuliu.png", open.getStringExtra("floorPoster"));

		CompanyActivity activity = start(CompanyActivity.class, open);
		ListView list = waitForRows(activity, R.id.main_comp_list, 5);
		assertEquals("物流配送", ((TextView) activity.findViewById(R.id.comp_category_name)).getText().toString());
		waitFor(() -> activity.findViewById(R.id.company_category_Layout).getBackground() instanceof BitmapDrawable);
		// The toast reads current page over total pages.
		assertEquals("1/2页", ShadowToast.getTextOfLatestToast());
		// Position 1 is the first company, since position 0 is the header.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("临沂商城物流有限公司", ((TextView) first.findViewById(R.id.main_item_comp_title)).getText().toString());
		assertEquals("零担货运、整车配送", ((TextView) first.findViewById(R.id.main_comp_main_product)).getText().toString());
		assertEquals("山东省临沂市兰山区", ((TextView) first.findViewById(R.id.main_comp_detail_addr)).getText().toString());
		// Each certification icon shows only when the company holds it: the first row has one, the
		// second lacks 诚信.
		assertNotNull(((ImageView) first.findViewById(R.id.main_comp_rz_gongshanglian)).getDrawable());
		View second = list.getAdapter().getView(2, null, list);
		assertNull(((ImageView) second.findViewById(R.id.main_comp_rz_chengxin)).getDrawable());

		// Page 2 adds two rows, 5 + 2 = 7; a further 更多 on the last page only toasts and adds
		// nothing.
		more(list);
		waitFor(() -> rows(list).size() == 7);
		assertEquals("2/2页", ShadowToast.getTextOfLatestToast());
		more(list);
		assertEquals("这是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(7, rows(list).size());

		// Refreshing drops back to page 1, ids 1 to 5.
		pullDown(list);
		waitFor(() -> rows(list).size() == 5);
		assertEquals("[1, 2, 3, 4, 5]", ids(list).toString());
	}

	@Test
	public void regionChoicesNarrowTheList() throws Exception {
		CompanyActivity activity = start(CompanyActivity.class, companies("301", "物流配送"));
		waitForRows(activity, R.id.main_comp_list, 5);
		TextView filter = (TextView) activity.findViewById(R.id.comp_division_filter);
		filter.performClick();
		TestSupport.waitFor(() -> true);
		// The whole country comes first, then the provinces.
		assertEquals("[全国, 山东省, 江苏省]", java.util.Arrays.toString(shadowOf(dialog("请选择省")).getItems()));
		pick("请选择省", 1);
		pick("请选择市", 1);
		assertEquals("[全市, 兰山区, 罗庄区]", java.util.Arrays.toString(shadowOf(dialog("请选择区")).getItems()));
		// Province 1, city 1, district 2 narrow the list to ids 3 and 4, and the label joins the
		// three names.
		pick("请选择区", 2);
		ListView list = waitForRows(activity, R.id.main_comp_list, 2);
		assertEquals("[3, 4]", ids(list).toString());
		assertEquals("山东省-临沂市-罗庄区", filter.getText().toString());

		filter.performClick();
		pick("请选择省", 2);
		// City 0 is the whole province, labelled 全省.
		pick("请选择市", 0);
		waitFor(() -> "[6, 7]".equals(ids((ListView) activity.findViewById(R.id.main_comp_list)).toString()));
		assertEquals("江苏省-全省", filter.getText().toString());

		// a province fetch that brings none offers only the whole country, not the last dialog's provinces
		Store.table("division").removeAll(Store.where("division", "level", "1"));
		filter.performClick();
		assertEquals("[全国]", java.util.Arrays.toString(shadowOf(dialog("请选择省")).getItems()));
		// Choosing the whole country brings back all five first-page rows.
		pick("请选择省", 0);
		assertEquals("全国", filter.getText().toString());
		waitFor(() -> rows((ListView) activity.findViewById(R.id.main_comp_list)).size() == 5);
	}

	@Test
	public void searchBarsAndFilterListMatches() throws Exception {
		CompanyActivity companies = start(CompanyActivity.class, companies("301", "物流配送"));
		waitForRows(companies, R.id.main_comp_list, 5);
		search(companies, "");
		// An empty keyword only toasts; no screen is started.
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(companies).getNextStartedActivity());
		search(companies, "罗庄");
		Intent byName = next(companies, CompanySearchActivity.class);
		// search_who 1 is the by-name search.
		assertEquals(1, byName.getIntExtra("search_who", 0));
		CompanySearchActivity names = start(CompanySearchActivity.class, byName);
		assertEquals("[3, 4]", ids(waitForRows(names, R.id.comp_filter_list, 2)).toString());
		// The radio button switches the bar to product search; 货运 then matches by product, ids 1,
		// 3 and 7.
		companies.findViewById(R.id.main_search_radio_button).performClick();
		assertEquals("产品", ((TextView) companies.findViewById(R.id.main_search_radio_button)).getText().toString());
		search(companies, "货运");
		CompanySearchActivity products = start(CompanySearchActivity.class, next(companies, CompanySearchActivity.class));
		assertEquals("[1, 3, 7]", ids(waitForRows(products, R.id.comp_filter_list, 3)).toString());

		CompanyCategoryActivity categories = start(CompanyCategoryActivity.class, new Intent());
		search(categories, "");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		search(categories, "南京");
		// The category screen's bar opens CompanyListActivity with from = 1 rather than the search
		// screen.
		Intent fromTab = next(categories, CompanyListActivity.class);
		assertEquals(1, fromTab.getIntExtra("from", 0));
		assertEquals("[6, 7]", ids(waitForRows(start(CompanyListActivity.class, fromTab), R.id.comp_filter_list, 2)).toString());

		// from = 2 is the filter mode, with empty strings for unset fields; province 1 drops
		// company 7, leaving 1 and 3 of the product matches.
		Intent filtered = list(new Intent()).putExtra("from", 2).putExtra("companyName", "").putExtra("mainProductName", "货运")
				.putExtra("provinceIdStr", "1").putExtra("cityIdStr", "").putExtra("areaIdStr", "");
		assertEquals("[1, 3]", ids(waitForRows(start(CompanyListActivity.class, filtered), R.id.comp_filter_list, 2)).toString());
	}

	private CompanyDetailActivity openFirstCompany() throws Exception {
		CompanyActivity companies = start(CompanyActivity.class, companies("301", "物流配送"));
		ListView list = waitForRows(companies, R.id.main_comp_list, 5);
		// Position 1 is the first company after the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent open = next(companies, CompanyDetailActivity.class);
		assertEquals("1", open.getStringExtra("company_id"));
		CompanyDetailActivity detail = start(CompanyDetailActivity.class, open);
		waitFor(() -> "临沂商城物流有限公司".equals(((TextView) detail.findViewById(R.id.comp_detail_title)).getText().toString()));
		return detail;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent chooseAndStart(Activity activity, String title, int item) throws Exception {
		pick(title, item);
		// Returns the next started intent, which may be null when the pick starts nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void detailShowsFieldsAndOffersCallsBrowserShareAndMap() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.0653);
		here.setLongitude(118.3664);
		// Both providers give the same point, so whichever the app asks yields it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(locations).setProviderEnabled(provider, true);
			shadowOf(locations).setLastKnownLocation(provider, here);
		}
		CompanyDetailActivity detail = openFirstCompany();
		waitFor(() -> detail.findViewById(R.id.fax_0).getVisibility() == View.GONE);
		assertEquals("零担货运、整车配送", text(detail, R.id.comp_main_prod));
		assertEquals("张三", text(detail, R.id.comp_detail_linkman));
		assertEquals("临沂市兰山区通达路18号", text(detail, R.id.comp_detail_addr));
		assertEquals("临沂本地的物流配送企业。", text(detail, R.id.comp_intro));
		assertEquals("山东省临沂市兰山区", text(detail, R.id.comp_detail_area));
		// The company lies 0.01° of longitude east of the set point at latitude 35, roughly 910 m.
		assertEquals("910米", text(detail, R.id.comp_detail_distance));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tel_0).getVisibility());
		assertNotNull(((ImageView) detail.findViewById(R.id.main_comp_rz_shiming)).getDrawable());

		detail.findViewById(R.id.comp_tel).performClick();
		assertEquals("[0539-8123456, 0539-8123458]", java.util.Arrays.toString(shadowOf(dialog("请选择要拨打的电话号码")).getItems()));
		// Item 1 is the second number; the app opens the dialer with ACTION_DIAL rather than
		// calling.
		Intent dial = chooseAndStart(detail, "请选择要拨打的电话号码", 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0539-8123458", dial.getDataString());
		detail.findViewById(R.id.comp_mob).performClick();
		assertEquals("tel:13805391234", chooseAndStart(detail, "请选择要拨打的手机号码", 0).getDataString());
		detail.findViewById(R.id.comp_website).performClick();
		Intent browse = chooseAndStart(detail, "请选择要访问的网址", 1);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://m.lywl.example", browse.getDataString());

		TestSupport.click(detail, "分享");
		Intent share = shadowOf(detail).getNextStartedActivity();
		// Sharing wraps an ACTION_SEND in a chooser, carrying the company name in its text.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("临沂商城物流有限公司"));
		TestSupport.click(detail, "地图");
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map link uses the company's stored coordinates and name, not the device location.
		assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=35.0653,118.3564(临沂商城物流有限公司)", map.getDataString());
	}

	@Test
	public void correctionReachesTheServer() throws Exception {
		CompanyDetailActivity detail = openFirstCompany();
		TestSupport.click(detail, "纠错");
		// Item 2 is 电话, which names the corrected item in the stored message.
		Intent open = chooseAndStart(detail, "请选择纠错项", 2);
		assertEquals(CompanyRectifyActivity.class.getName(), open.getComponent().getClassName());
		CompanyRectifyActivity rectify = start(CompanyRectifyActivity.class, open);
		// Empty content is refused and nothing reaches the rectify table.
		TestSupport.click(rectify, "提交");
		assertEquals("纠正内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertTrue(Store.table("rectify").isEmpty());

		((EditText) rectify.findViewById(R.id.rectify_content)).setText("电话已改为0539-8999999");
		TestSupport.click(rectify, "提交");
		waitFor(() -> "纠正成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The message joins company id and name, the item name and the content, separated by
		// <br/>.
		assertEquals("纠正企业名称：1:临沂商城物流有限公司<br/>纠正项名称：电话<br/>纠正内容：电话已改为0539-8999999",
				Store.table("rectify").get(0).get("message"));
		assertTrue(rectify.isFinishing());
	}

	@Test
	public void aTappedRowOpensItsOwnCompanyInBothResultLists() throws Exception {
		Intent keyWord = new Intent().putExtra("from", 1).putExtra("key_word", "物流").putExtra("search_who", 1);
		CompanyListActivity byTab = start(CompanyListActivity.class, list(keyWord));
		CompanySearchActivity bySearch = start(CompanySearchActivity.class,
				new Intent(keyWord).setClass(RuntimeEnvironment.getApplication(), CompanySearchActivity.class));
		for (Activity activity : new Activity[] { byTab, bySearch }) {
			ListView list = waitForRows(activity, R.id.comp_filter_list, 5);
			// Position 1 must open company "1" and position 5 company "5" in both screens, so row
			// positions are taken past the header.
			list.performItemClick(null, 1, 0);
			assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("company_id"));
			list.performItemClick(null, 5, 0);
			assertEquals("5", shadowOf(activity).getNextStartedActivity().getStringExtra("company_id"));
		}
	}

	@Test
	public void searchResultsSayTheLastPageWithoutAskingAgain() throws Exception {
		Intent keyWord = new Intent(RuntimeEnvironment.getApplication(), CompanySearchActivity.class)
				.putExtra("key_word", "物流").putExtra("search_who", 1);
		ListView list = waitForRows(start(CompanySearchActivity.class, keyWord), R.id.comp_filter_list, 5);
		more(list);
		waitFor(() -> "2/2页".equals(ShadowToast.getTextOfLatestToast()));
		more(list);
		waitFor(() -> "这是最后一页".equals(ShadowToast.getTextOfLatestToast()));
		// Page 1 holds 5 rows and page 2 one more, 6; the second 更多 only reports the last page.
		assertEquals(6, rows(list).size());
	}

	@Test
	public void resultListsPageOnAndReloadInBothModes() throws Exception {
		Intent keyWord = list(new Intent()).putExtra("from", 1).putExtra("key_word", "物流").putExtra("search_who", 1);
		Intent filter = list(new Intent()).putExtra("from", 2).putExtra("companyName", "").putExtra("mainProductName", "")
				.putExtra("provinceIdStr", "1").putExtra("cityIdStr", "").putExtra("areaIdStr", "");
		// Expected ids after one 更多: keyword mode ends at 6 companies, filter mode at 7.
		String[] pages = { "[1, 2, 3, 4, 5, 6]", "[1, 2, 3, 4, 5, 8, 10]" };
		for (int i = 0; i < 2; i++) {
			CompanyListActivity activity = start(CompanyListActivity.class, i == 0 ? keyWord : filter);
			ListView list = waitForRows(activity, R.id.comp_filter_list, 5);
			pullDown(list);
			// Real time passes here as well as looper time, beyond the 2 s the refresh waits.
			Thread.sleep(2100);
			waitFor(() -> rows(list).size() == 5 && !"获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
			more(list);
			// A failure toast also ends the wait, so the assertion below reports the ids instead
			// of timing out.
			waitFor(() -> rows(list).size() > 5 || "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(pages[i], ids(list).toString());
		}
	}

	@Test
	public void aNewRegionRestartsThePaging() throws Exception {
		CompanyActivity activity = start(CompanyActivity.class, companies("301", "物流配送"));
		ListView list = waitForRows(activity, R.id.main_comp_list, 5);
		more(list);
		waitFor(() -> rows(list).size() == 7);
		activity.findViewById(R.id.comp_division_filter).performClick();
		// Item 0, the whole country, reloads from page 1.
		pick("请选择省", 0);
		ListView reloaded = waitForRows(activity, R.id.main_comp_list, 5);
		more(reloaded);
		waitFor(() -> rows(reloaded).size() == 7);
		// After the reload one 更多 reaches page 2 again, not a last-page toast, so paging
		// restarted.
		assertFalse("这是最后一页".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A phone whose only browser is not the stock one; starting what nothing answers throws there. */
	static void onlyAnotherBrowser() {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		// A browser activity that answers http VIEW intents in the default category.
		shadowOf(packages).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(packages).addIntentFilterForActivity(browser, filter);
		// With activity checks on, startActivity throws when nothing resolves the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/** Fault: a website went only to the stock browser's class, so a phone without it crashed. */
	@Test
	public void websiteOpensInAnotherBrowserWhereTheStockOneIsMissing() throws Exception {
		CompanyDetailActivity detail = openFirstCompany();
		onlyAnotherBrowser();
		detail.findViewById(R.id.comp_website).performClick();
		assertEquals("http://m.lywl.example", chooseAndStart(detail, "请选择要访问的网址", 1).getDataString());
	}

	/** Fault: with no detail loaded (the server no longer knows the company), 地图 and the phone row crashed. */
	@Test
	public void aDetailThatFailedToLoadIgnoresMapAndPhoneTaps() throws Exception {
		// With company "1" gone the detail fetch fails and no detail is loaded.
		Store.table("company").remove(Store.first("company", "id", "1"));
		CompanyDetailActivity detail = start(CompanyDetailActivity.class,
				new Intent().putExtra("company_id", "1").putExtra("companyName", "临沂商城物流有限公司"));
		waitFor(() -> "连接服务器失败...".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.click(detail, "地图");
		detail.findViewById(R.id.comp_tel).performClick();
		// Neither the map nor the phone tap starts any activity.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** Fault: a pull-to-refresh whose fetch failed left the header at 加载中… (and refusing a new pull). */
	@Test
	public void aFailedRefreshResetsThePullHeader() throws Exception {
		CompanyListActivity byTab = start(CompanyListActivity.class,
				list(new Intent()).putExtra("from", 1).putExtra("key_word", "物流").putExtra("search_who", 1));
		CompanyActivity byCategory = start(CompanyActivity.class, companies("301", "物流配送"));
		ListView[] lists = { waitForRows(byTab, R.id.comp_filter_list, 5), waitForRows(byCategory, R.id.main_comp_list, 5) };
		// the server fails on a page holding this row
		Store.first("company", "id", "1").put("approve1", "-");
		for (ListView list : lists) {
			pullDown(list);
			Thread.sleep(2100);
			// A failed refresh empties the rows.
			waitFor(() -> rows(list).isEmpty());
			View header = list.getAdapter().getView(0, null, list);
			// The header is back to 点击刷新, so a new pull is accepted.
			assertEquals("点击刷新", ((TextView) header.findViewById(R.id.pull_to_refresh_text)).getText().toString());
		}
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
	}
}
