/*
 * Robolectric tests that drive the news screens against the stub server started before each test,
 * covering channel buttons, article rows, paging, pull-to-refresh, the article detail screen, a
 * dragged channel order saved to the local database, and fallbacks when loading fails. Each test
 * opens the list through openNews, then reads what is on screen through small helpers: channels
 * reads the radio group's labels, rows reads article titles from the list adapter, and touch feeds
 * synthetic motion events to a view. Tests edit the shared Store tables to shape what the server
 * returns, and they poll with TestSupport.waitFor because loading finishes off the test thread.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import biz.zalvonia.client.service.NewsDBHelper;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Before
	public void setUp() throws Exception {
		// Called before every test, so each screen built below has a server to load channels and
		// articles from.
		TestSupport.startServer();
	}

	/** Opens 新闻资讯 from the more grid of the main screen and waits for its channels and articles. */
	private NewsListActivity openNews() throws Exception {
		// The extra mCurrentTab of 2 opens the main screen on its third tab, whose grid holds the
		// news entry.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mCurrentTab", 2)).setup().get();
		GridView grid = (GridView) main.getTabHost().getCurrentView().findViewById(R.id.gridview);
		// Tapping grid position 2 only records the launch intent; the test reads it back, checks
		// its target and builds the list activity from it by hand.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), intent.getComponent().getClassName());
		return waitForList(Robolectric.buildActivity(NewsListActivity.class, intent).setup().get());
	}

	private NewsListActivity waitForList(final NewsListActivity news) throws Exception {
		// Waits until both the radio group and the article list are non-empty, so callers can read
		// either at once.
		TestSupport.waitFor(() -> rows(news).size() > 0 && channels(news).size() > 0);
		return news;
	}

	private static List<String> channels(Activity news) {
		RadioGroup group = (RadioGroup) news.findViewById(R.id.news_radioGroup);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			names.add(((RadioButton) group.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** Titles of the article rows (between the pull-to-refresh header and the 更多 footer). */
	@SuppressWarnings("unchecked")
	private static List<String> rows(Activity news) {
		ListAdapter adapter = ((ListView) news.findViewById(R.id.news_listView)).getAdapter();
		List<String> titles = new ArrayList<String>();
		// Item 0 is the pull-to-refresh header and the last item is the more footer, so i runs
		// from 1 to count minus 2; for example, a count of 7 yields items 1 to 5, five titles. The
		// null check returns an empty list before an adapter is set, so waitFor can poll early
		// without throwing.
		for (int i = 1; adapter != null && i < adapter.getCount() - 1; i++) {
			titles.add(((Map<String, String>) adapter.getItem(i)).get("title"));
		}
		return titles;
	}

	private static RadioButton channel(Activity news, int index) {
		return (RadioButton) ((RadioGroup) news.findViewById(R.id.news_radioGroup)).getChildAt(index);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0; dispatch is
		// synchronous, so the event can go back to the pool right after.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void newsListShowsChannelsPagesAndReloads() throws Exception {
		final NewsListActivity news = openNews();
		assertEquals(java.util.Arrays.asList("商城要闻", "行业动态", "物流资讯", "自定义导航栏"), channels(news));
		assertTrue(channel(news, 0).isChecked());
		assertEquals(5, rows(news).size());
		assertEquals("临沂商城春季交易会开幕", rows(news).get(0));
		ListView list = (ListView) news.findViewById(R.id.news_listView);
		// Child 1 is the first article because child 0 is the header row.
		View first = list.getChildAt(1);
		assertEquals("春季交易会今日开幕", ((TextView) first.findViewById(R.id.news_list_item_description)).getText().toString());
		assertEquals("王记者", ((TextView) first.findViewById(R.id.news_detail_author)).getText().toString());
		// The row shows only month, day and time of the pubdate, which the detail screen shows in
		// full as 2012-05-12 09:30.
		assertEquals("05-12 09:30", ((TextView) first.findViewById(R.id.new_howlong)).getText().toString());

		// a second channel tapped while the first still loads shows only its own rows
		channel(news, 2).performClick();
		channel(news, 1).performClick();
		TestSupport.waitFor(() -> rows(news).contains("建材价格小幅回落"));
		// The pause gives the load of the channel tapped first time to land late, so the exact
		// check below would catch any of its rows mixed in.
		Thread.sleep(300);
		TestSupport.waitFor(() -> true);
		assertEquals(java.util.Arrays.asList("建材价格小幅回落", "五金行业协会换届"), rows(news));
		assertTrue(channel(news, 1).isChecked());

		channel(news, 0).performClick();
		TestSupport.waitFor(() -> rows(news).size() == 5);
		// The footer is fetched from the adapter at the last position; clicking it shows the
		// loading text until the next page arrives.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		assertEquals("加载中...", ((TextView) footer.findViewById(R.id.loadMoreTextView)).getText().toString());
		// Advancing the main looper clock by two seconds lets delayed paging work run; page two
		// adds two rows, taking the count from 5 to 7, with the new last title at index 6.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(7, rows(news).size());
		assertEquals("五一假期商城客流创新高", rows(news).get(6));
		assertEquals("更多", ((TextView) footer.findViewById(R.id.loadMoreTextView)).getText().toString());
		// A second click past the last page only shows a toast and leaves the count at 7.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("这是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(7, rows(news).size());

		// pulling the list down past its header and letting go reloads the channel's first page
		Store.first("news", "id", "7").put("pubdate", "2012-05-13 08:00");
		// Scrolls back to the top so the header is the first row, where a downward drag can pull
		// it.
		list.setSelection(0);
		TestSupport.waitFor(() -> true);
		final TextView header = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		touch(list, MotionEvent.ACTION_DOWN, 10, 5);
		// Sends 20 move events at y 5, 25, and so on up to 385, instead of one jump, before the
		// release at 400.
		for (int y = 5; y <= 400; y += 20) {
			touch(list, MotionEvent.ACTION_MOVE, 10, y);
		}
		// Once dragged far enough the header asks to release; on release it shows loading, then
		// returns to its tap-to-refresh text when done.
		assertEquals("松开即可刷新", header.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 10, 400);
		assertEquals("加载中…", header.getText().toString());
		TestSupport.waitFor(() -> "点击刷新".equals(header.getText().toString()));
		assertEquals(5, rows(news).size());
		assertEquals("五一假期商城客流创新高", rows(news).get(0));
	}

	@Test
	public void tappingAnArticleShowsItWithImagesAndThePoster() throws Exception {
		NewsListActivity news = openNews();
		ListView list = (ListView) news.findViewById(R.id.news_listView);
		// Position 1 is the first article, since the header takes position 0.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsListDetailActivity.class.getName(), intent.getComponent().getClassName());
		final NewsListDetailActivity detail = Robolectric.buildActivity(NewsListDetailActivity.class, intent).setup().get();
		final LinearLayout images = (LinearLayout) detail.findViewById(R.id.news_detail_image_linearLayout);
		final ImageView poster = (ImageView) detail.findViewById(R.id.news_detail_floor_image);
		// Widths 120 and 100 for the two inline images confirm each landed in its own slot in
		// order; the poster must also have a drawable.
		TestSupport.waitFor(() -> images.getChildCount() == 2 && poster.getDrawable() != null
				&& width(images.getChildAt(0)) == 120 && width(images.getChildAt(1)) == 100);
		assertEquals("商城要闻", text(detail, R.id.news_detail_top_title));
		assertEquals("临沂商城春季交易会开幕", text(detail, R.id.news_detail_title));
		assertEquals("王记者", text(detail, R.id.news_detail_author));
		assertEquals("[来源：临沂日报]", text(detail, R.id.news_detail_source));
		assertEquals("2012-05-12 09:30", text(detail, R.id.news_detail_pubdate));
		assertEquals("春季交易会今日在临沂商城开幕，参展商户逾千家。", text(detail, R.id.news_detail_description).trim());
		assertEquals(200, width(poster));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.news_detail_floor_textView).getVisibility());

		detail.findViewById(R.id.liaison_letter_back).performClick();
		assertTrue(detail.isFinishing());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int width(View view) {
		ImageView image = (ImageView) view;
		// Returns -1 while no drawable is set, so polling conditions stay false instead of
		// throwing.
		return image.getDrawable() == null ? -1 : image.getDrawable().getIntrinsicWidth();
	}

	private static List<String> savedOrder() {
		Cursor cursor = new NewsDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select name from ls_news_navigator order by navigatorOrder", null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}

	@Test
	public void movedChannelOrderIsSavedAndKeptAfterRestart() throws Exception {
		final NewsListActivity news = openNews();
		// The fourth button opens the drag screen for a result, which the test later passes back
		// with receiveResult.
		channel(news, 3).performClick();
		Intent toDrag = shadowOf(news).getNextStartedActivityForResult().intent;
		NewsDragActivity drag = Robolectric.buildActivity(NewsDragActivity.class, toDrag).setup().get();
		ListView dragList = (ListView) drag.findViewById(R.id.custom_drag_listView);
		TestSupport.waitFor(() -> true);
		// Only the first three channels are listed for dragging; the fourth entry is not among
		// them.
		assertEquals(3, dragList.getChildCount());

		// drag 商城要闻 by its handle below 物流资讯
		View row = dragList.getChildAt(0);
		View handle = row.findViewById(R.id.icon);
		// The handle's centre in list coordinates is the row's offset plus the handle's offset
		// plus half its size; the halving is integer division before conversion to float.
		float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2;
		float y = row.getTop() + handle.getTop() + handle.getHeight() / 2;
		// The drop point is the vertical middle of the third row.
		float to = dragList.getChildAt(2).getTop() + dragList.getChildAt(2).getHeight() / 2;
		touch(dragList, MotionEvent.ACTION_DOWN, x, y);
		touch(dragList, MotionEvent.ACTION_MOVE, x, to);
		touch(dragList, MotionEvent.ACTION_UP, x, to);
		TestSupport.waitFor(() -> true);
		// With the first row dropped on the third, the order is 行业动态, 物流资讯, 商城要闻, so row 1 holds
		// 物流资讯.
		assertEquals("物流资讯", ((TextView) dragList.getChildAt(1).findViewById(R.id.label)).getText().toString());

		TestSupport.click(drag, "提交");
		assertTrue(drag.isFinishing());
		// the reload runs on a worker thread, which must not touch the views (that kills the app)
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Records any uncaught exception from a background thread in crash, so it can be asserted
		// null; the earlier handler comes back in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		List<String> moved = java.util.Arrays.asList("行业动态", "物流资讯", "商城要闻", "自定义导航栏");
		try {
			shadowOf(news).receiveResult(toDrag, Activity.RESULT_OK, shadowOf(drag).getResultIntent());
			// Waits for the reordered labels and the two rows of the new first channel.
			TestSupport.waitFor(() -> moved.equals(channels(news)) && rows(news).size() == 2);
			// Gives a late failure on the worker thread time to reach the handler before it is
			// replaced.
			Thread.sleep(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
		assertEquals("建材价格小幅回落", rows(news).get(0));
		assertTrue(channel(news, 0).isChecked());
		// Only the three movable channels are stored, hence the comparison with the first three of
		// moved.
		assertEquals(moved.subList(0, 3), savedOrder());

		news.finish();
		// A list built with no intent must read the order back from the database, showing that the
		// order outlives the activity.
		NewsListActivity again = waitForList(Robolectric.buildActivity(NewsListActivity.class).setup().get());
		assertEquals(moved, channels(again));
		assertEquals("建材价格小幅回落", rows(again).get(0));
	}

	@Test
	public void failuresFallBackOrSayWhy() throws Exception {
		// no channels from the server: the list says so
		List<Map<String, Object>> channels = new ArrayList<Map<String, Object>>(Store.table("newsCategory"));
		Store.table("newsCategory").clear();
		Robolectric.buildActivity(NewsListActivity.class).setup();
		TestSupport.waitFor(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the loading dialog must be gone, not left on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// an article whose content cannot be fetched shows the list's summary
		Store.table("newsCategory").addAll(channels);
		// Article 999 has no fetchable content, so the screen falls back to the description extra;
		// the check below expects the italic tags stripped, leaving 摘要. The empty images list
		// leaves the poster view present but without a drawable.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsListDetailActivity.class)
				.putExtra("id", "999").putExtra("title", "无内容").putExtra("description", "<i>摘要</i>")
				.putExtra("images", "[]").putExtra("categoryId", "103").putExtra("categoryName", "物流资讯");
		final NewsListDetailActivity detail = Robolectric.buildActivity(NewsListDetailActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> "无内容".equals(text(detail, R.id.news_detail_title)));
		assertEquals("摘要", text(detail, R.id.news_detail_description));
		assertNotNull(detail.findViewById(R.id.news_detail_floor_image));
		assertNull(((ImageView) detail.findViewById(R.id.news_detail_floor_image)).getDrawable());
	}
}
