/*
 * Drives the weibo screens against the server in Store: the square and friends feeds, writing,
 * detail, comments, forwarding and a user's own posts. Rows are read through the list's adapter,
 * unwrapping HeaderViewListAdapter, where adapter position 0 is the pull-to-refresh header and the
 * last position is the 更多 footer, so data row i sits at adapter position i + 1. Logins are made
 * through TestSupport.login, and a login prompt is answered by handing RESULT_OK back with
 * receiveResult. Several tests use a 320×480 dp screen so the list shows only a few rows and
 * reuses its row views, and tearDown waits for image-loading threads before the next test starts.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import biz.zalvonia.client.util.ImageUtil;

import stub.Store;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** Image loads a test started end, and reach their screens, inside that test. */
	@After
	public void tearDown() throws Exception {
		// Matches threads by class-name prefix, which also catches ImageUtil's nested and
		// anonymous Thread subclasses; while one is alive a load is pending.
		TestSupport.waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(ImageUtil.class.getName())) {
					return false;
				}
			}
			return true;
		});
		// One more idle delivers to the main thread whatever the last threads posted before they
		// ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- helpers ----

	private static void post(String userId, String content) {
		// A fixed createDate lets row dates be asserted; the tests expect the posts inserted last
		// to come first in the feed.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("userId", userId);
		row.put("content", content);
		row.put("createDate", "2012-04-05 12:00:00");
		row.put("image", "");
		row.put("parentId", "");
		Store.insert("weibo", row);
	}

	/**
	 * Comments are always made by user 10, under the post whose id is parentId.
	 */
	private static void comment(String parentId, String content) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("userId", "10");
		row.put("content", content);
		row.put("parentId", parentId);
		row.put("createDate", "2012-04-05 12:00:00");
		Store.insert("weibo_comment", row);
	}

	private static LiaisonActivity feed() throws Exception {
		final LiaisonActivity activity = Robolectric.buildActivity(LiaisonActivity.class).setup().get();
		// Waits until the first page has arrived, so callers start from a filled list.
		TestSupport.waitFor(() -> rows(list(activity)).size() > 0);
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.liaison_twitter_listview);
	}

	/** The post maps the list shows (header and footer left out). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ListView list) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// The null check covers a list whose adapter is not set yet; an empty list is returned
		// then.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((Map<String, Object>) adapter.getItem(i));
		}
		return rows;
	}

	private static List<String> messages(ListView list) {
		List<String> messages = new ArrayList<String>();
		for (Map<String, Object> row : rows(list)) {
			messages.add(String.valueOf(row.get("message")));
		}
		return messages;
	}

	/** The bound row view of data index i. */
	private static View rowView(ListView list, int i) {
		// Adds one to skip the header; passing a null convertView builds and binds a new row,
		// independent of what the list has laid out.
		return list.getAdapter().getView(i + 1, null, list);
	}

	/** Taps the list's pull-to-refresh header. */
	private static void refresh(ListView list) {
		list.getAdapter().getView(0, null, list).performClick();
	}

	/** Taps the list's "更多" footer and lets its 2 s delay pass. */
	private static void more(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		// idleFor advances the main looper's clock past the footer's 2 s delay, so the next page
		// is requested within this call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Intent nextStarted(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ShadowActivity.IntentForResult nextForResult(Activity activity, Class<?> type, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("nothing started for result", started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** Clicks OK in the custom prompt (liaison_cancel) after checking its text. */
	private static void confirmPrompt(String text) throws Exception {
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt is the latest AlertDialog; its message is in R.id.textView and its OK button
		// is R.id.enter.
		assertEquals(text, ((TextView) prompt.findViewById(R.id.textView)).getText().toString());
		prompt.findViewById(R.id.enter).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** Logs in as UserLoginActivity does and hands its result back. */
	private static void loginFromPrompt(Activity activity, ShadowActivity.IntentForResult login) throws Exception {
		// Checks that the prompt opened the login screen with type liaison before the login is
		// faked.
		assertEquals("liaison", login.intent.getStringExtra("type"));
		TestSupport.login("zhang@zalvonia.biz", "123456");
		// The result carries result=success, the reply these tests give as a login screen's
		// success.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("result", "success"));
		TestSupport.waitFor(() -> true);
	}

	private static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.liaison_twitter_write_content)).setText(text);
	}

	private static void waitForImage(final ImageView image) throws Exception {
		// The tests take an attached click listener as the sign that the image finished loading.
		TestSupport.waitFor(() -> image.hasOnClickListeners());
	}

	// ---- jobs ----

	@Test
	public void feedShowsTheSquarePagesRefreshesAndFriendsAfterLogin() throws Exception {
		// Eight extra posts by user 11; with the seed rows the first page holds 10, newest first.
		for (int i = 0; i < 8; i++) {
			post("11", "旧货" + i);
		}
		final LiaisonActivity activity = feed();
		final ListView list = list(activity);
		assertEquals("广场动态", ((Button) activity.findViewById(R.id.liaison_button_plaza)).getText().toString());
		assertEquals(10, rows(list).size());
		assertEquals("旧货7", messages(list).get(0));
		View row = rowView(list, 0);
		assertEquals("王五", text(row, R.id.liaison_twitter_name));
		assertEquals("2012-04-05 12:00:00", text(row, R.id.liaison_twitter_createDate));

		// 更多 appends page 2 (8 new, the cards section's 2 and the 4 seeded), then says it was the last
		more(list);
		assertEquals(14, rows(list).size());
		assertEquals("临沂商城春季展会开幕了", messages(list).get(13));
		more(list);
		assertEquals("这是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(14, rows(list).size());

		// pull-down reloads page 0
		post("10", "刚刚发布");
		refresh(list);
		TestSupport.waitFor(() -> "刚刚发布".equals(messages(list).get(0)));
		assertEquals(10, rows(list).size());

		// 好友动态 without login asks to log in; the login brings the friends feed
		activity.findViewById(R.id.liaison_button_plaza).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Button friends = (Button) popup.getContentView().findViewById(R.id.popup_user);
		assertEquals("好友动态", friends.getText().toString());
		friends.performClick();
		TestSupport.waitFor(() -> true);
		confirmPrompt("您尚未登录，是否登录微商？");
		// The friends choice starts the login screen for a result with request code 1.
		loginFromPrompt(activity, nextForResult(activity, UserLoginActivity.class, 1));
		TestSupport.waitFor(() -> !messages(list).contains("旧货7") && rows(list).size() > 0);
		assertEquals("好友动态", ((Button) activity.findViewById(R.id.liaison_button_plaza)).getText().toString());
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> post : rows(list)) {
			ids.add(String.valueOf(post.get("userId")));
		}
		// The friends feed of user 1 holds posts by users 1 and 10 and none by 11.
		assertTrue(ids.contains("1") && ids.contains("10") && !ids.contains("11"));
	}

	/** The messages of the rows the list shows on screen, after a layout pass. */
	private static List<String> shown(ListView list) {
		// requestLayout plus a short idle makes the list lay out its children again; header and
		// footer rows have no message view and are skipped.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView message = (TextView) list.getChildAt(i).findViewById(R.id.liaison_twitter_message);
			if (message != null) {
				shown.add(message.getText().toString());
			}
		}
		return shown;
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void pullDownShowsTheNewRowsOnScreen() throws Exception {
		final LiaisonActivity activity = feed();
		final ListView list = list(activity);
		String top = messages(list).get(0);
		assertEquals(top, shown(list).get(0));
		post("10", "刚刚发布");
		refresh(list);
		TestSupport.waitFor(() -> "刚刚发布".equals(messages(list).get(0)));
		// After the pull-down the new post is on screen at the top, with the previous top row
		// right below it.
		assertEquals(java.util.Arrays.asList("刚刚发布", top), shown(list).subList(0, 2));
	}

	@Test
	public void friendsFeedAfterALoginElsewhere() throws Exception {
		final LiaisonActivity activity = feed();
		// The login happens after the feed opened, so the switch must read the current login
		// instead of what the screen saw at start.
		TestSupport.login("zhang@zalvonia.biz", "123456");
		activity.findViewById(R.id.liaison_button_plaza).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popup_user).performClick();
		// the friends feed of user 1: own posts and those of 10 and 21
		TestSupport.waitFor(() -> "[物流专线今日发车, 临沂商城春季展会开幕了]".equals(messages(list(activity)).toString()));
		assertEquals("好友动态", ((Button) activity.findViewById(R.id.liaison_button_plaza)).getText().toString());
	}

	@Test
	public void writeUploadsThePictureAndTheFeedShowsThePost() throws Exception {
		// External storage must be mounted for the picture to be staged before upload.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.login("zhang@zalvonia.biz", "123456");
		LiaisonActivity liaison = feed();
		liaison.findViewById(R.id.liaison_button_write).performClick();
		Intent toWrite = nextStarted(liaison, LiaisonTwitterWriteActivity.class);
		final LiaisonTwitterWriteActivity write = Robolectric.buildActivity(LiaisonTwitterWriteActivity.class, toWrite).setup().get();

		type(write, "新仓库启用");
		TestSupport.click(write, "插入图片");
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertEquals(0, pick.requestCode);
		final byte[] png = Files.readAllBytes(new File("stubs/server/files/weibo/spring.png").toPath());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Robolectric's content resolver returns the PNG bytes for the picked Uri, so the screen
		// can read the picture.
		shadowOf(write.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		shadowOf(write).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertNotNull(((ImageView) write.findViewById(R.id.liaison_twitter_forwardImg)).getDrawable());

		TestSupport.click(write, "发布");
		TestSupport.waitFor(() -> write.isFinishing());
		assertEquals("发布微博成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> saved = Store.table("weibo").get(Store.table("weibo").size() - 1);
		assertEquals("1", saved.get("userId"));
		assertEquals("新仓库启用", saved.get("content"));
		String image = String.valueOf(saved.get("image"));
		assertTrue(image, image.contains("uploadWeibo"));
		File staged = new File(Environment.getExternalStorageDirectory(), ".linshang/weibo/1_lsweiboimg.png");
		// The staged file must equal the uploaded bytes, which Store.files keeps under the saved
		// image path.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(staged.toPath()), Store.files.get(image)));

		final ListView list = list(liaison);
		refresh(list);
		TestSupport.waitFor(() -> "新仓库启用".equals(messages(list).get(0)));
		View row = rowView(list, 0);
		ImageView picture = (ImageView) row.findViewById(R.id.liaison_twitter_img);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// After a refresh the new post's row shows both the picture and the picture marker.
		assertEquals(View.VISIBLE, row.findViewById(R.id.liaison_twitter_is_image).getVisibility());
		waitForImage(picture);
	}

	/** Opens the detail of the feed's data row i as the logged-in user 1. */
	private LiaisonTwitterDetailActivity detailOf(int i) throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		LiaisonActivity liaison = feed();
		ListView list = list(liaison);
		// Position i + 1 skips the header; the detail gets nowUserId 1 because user 1 is logged
		// in.
		list.performItemClick(null, i + 1, i + 1);
		Intent toDetail = nextStarted(liaison, LiaisonTwitterDetailActivity.class);
		assertEquals("1", toDetail.getStringExtra("nowUserId"));
		return Robolectric.buildActivity(LiaisonTwitterDetailActivity.class, toDetail).setup().get();
	}

	private static String button(Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsThePostRefreshesCountsAndEnlargesThePicture() throws Exception {
		// newest first: rows 0-1 are the cards section's posts; row 2 is post 4, 王五's forward of 李四's post 1 with its picture
		final LiaisonTwitterDetailActivity detail = detailOf(2);
		View root = detail.getWindow().getDecorView();
		assertEquals("王五", text(root, R.id.liaison_twitter_name));
		assertEquals("同去看看", text(root, R.id.liaison_twitter_message));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.liaison_twitter_forwardLayout).getVisibility());
		assertEquals("@李四:临沂商城春季展会开幕了", text(root, R.id.liaison_twitter_forwardMessage));
		assertEquals("0", button(detail, R.id.liaison_twitter_forward_button));
		assertEquals("0", button(detail, R.id.liaison_twitter_comment_button));

		comment("4", "在三号馆");
		// The 刷新 button reloads the counts, so the comment added on the server shows as 1.
		TestSupport.click(detail, "刷新");
		TestSupport.waitFor(() -> "1".equals(button(detail, R.id.liaison_twitter_comment_button)));

		ImageView picture = (ImageView) detail.findViewById(R.id.liaison_twitter_forward_img);
		waitForImage(picture);
		// Tapping the loaded picture opens a dialog with the large image, and tapping that image
		// closes the dialog.
		picture.performClick();
		Dialog enlarged = ShadowDialog.getLatestDialog();
		assertTrue(enlarged.isShowing());
		ImageView big = (ImageView) enlarged.findViewById(R.id.image);
		assertNotNull(big.getDrawable());
		big.performClick();
		assertFalse(enlarged.isShowing());
	}

	@Test
	public void commentIsSavedWithItsForwardAndTheCommentListPages() throws Exception {
		// Ten earlier comments plus the seeded one give 11, so the new comment makes 12.
		for (int i = 0; i < 10; i++) {
			comment("1", "早先的评论" + i);
		}
		// row 5 is 李四's post 1 (one seeded comment, one forward)
		final LiaisonTwitterDetailActivity detail = detailOf(5);
		TestSupport.click(detail, "评论");
		ShadowActivity.IntentForResult toComment = nextForResult(detail, LiaisonTwitterCommentDetailActivity.class, 0);
		final LiaisonTwitterCommentDetailActivity write = Robolectric.buildActivity(LiaisonTwitterCommentDetailActivity.class, toComment.intent).setup().get();
		assertEquals("评论微博", text(write.getWindow().getDecorView(), R.id.liaison_twitter_title));
		type(write, "我也去");
		// With this box ticked the comment also posts a forward whose parentId is the commented
		// post.
		TestSupport.click(write, "同时发一条微博");
		TestSupport.click(write, "评论");
		TestSupport.waitFor(() -> write.isFinishing());
		assertEquals("评论微博成功", ShadowToast.getTextOfLatestToast());
		assertEquals(12, Store.where("weibo_comment", "parentId", "1").size());
		Map<String, Object> forward = Store.table("weibo").get(Store.table("weibo").size() - 1);
		assertEquals("1", forward.get("parentId"));
		assertEquals("我也去", forward.get("content"));

		// Handing the result back makes the detail reload its counts: 12 comments and 2 forwards,
		// the seeded one plus the new one.
		shadowOf(detail).receiveResult(toComment.intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> "12".equals(button(detail, R.id.liaison_twitter_comment_button)));
		assertEquals("2", button(detail, R.id.liaison_twitter_forward_button));

		detail.findViewById(R.id.liaison_twitter_comment_button).performClick();
		Intent toList = nextStarted(detail, LiaisonTwitterCommentActivity.class);
		LiaisonTwitterCommentActivity comments = Robolectric.buildActivity(LiaisonTwitterCommentActivity.class, toList).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.liaison_twitter_comment_list);
		// The comment list shows 10 rows per page, newest first.
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("我也去", text(first, R.id.liaison_twitter_message));
		assertEquals("张三", text(first, R.id.liaison_twitter_name));

		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reports the first 10 rows as visible out of 10, and then a touch scroll, which makes the
		// list load the next page: 10 + 2 = 12 rows.
		scroll.onScroll(list, 0, 10, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("展会在哪个馆？", ((Map<?, ?>) list.getAdapter().getItem(11)).get("message"));
	}

	@Test
	public void forwardShowsInTheFeedWithTheOriginalAndOwnPostsAreRefused() throws Exception {
		TestSupport.login("zhang@zalvonia.biz", "123456");
		LiaisonActivity liaison = feed();
		final ListView list = list(liaison);
		// row 4 is 王五's post 2 (rows 0-1 are the cards section's posts)
		list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("微博功能", shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		final LiaisonTwitterForwardActivity forward = Robolectric.buildActivity(LiaisonTwitterForwardActivity.class,
				nextStarted(liaison, LiaisonTwitterForwardActivity.class)).setup().get();
		assertEquals("转发微博", text(forward.getWindow().getDecorView(), R.id.liaison_twitter_title));
		type(forward, "好货推荐");
		TestSupport.click(forward, "转发");
		TestSupport.waitFor(() -> forward.isFinishing());
		assertEquals("转发微博成功", ShadowToast.getTextOfLatestToast());

		refresh(list);
		TestSupport.waitFor(() -> "好货推荐".equals(messages(list).get(0)));
		View row = rowView(list, 0);
		assertEquals("张三", text(row, R.id.liaison_twitter_name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.liaison_twitter_forwardLayout).getVisibility());
		assertEquals("@王五:新到一批五金配件，欢迎选购", text(row, R.id.liaison_twitter_forwardMessage));
		// The new post now comes first, so the forwarded post moved from data row 4 to 5 and its
		// forward count shows 1.
		assertEquals("1", text(rowView(list, 5), R.id.liaison_twitter_forward_smile_text));

		// row 4 is now the user's own post 3
		int posts = Store.table("weibo").size();
		// After the forward, data row 4 is user 1's own post 3, which the forward screen refuses.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final LiaisonTwitterForwardActivity own = Robolectric.buildActivity(LiaisonTwitterForwardActivity.class,
				nextStarted(liaison, LiaisonTwitterForwardActivity.class)).setup().get();
		assertEquals("物流专线今日发车", own.getIntent().getStringExtra("message"));
		type(own, "再发一次");
		TestSupport.click(own, "转发");
		TestSupport.waitFor(() -> "不能转发您自己的微博".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(own.isFinishing());
		// The refusal adds no row to the weibo table.
		assertEquals(posts, Store.table("weibo").size());
	}

	@Test
	public void aUsersPostsAreListedWithTheirPage() throws Exception {
		for (int i = 0; i < 10; i++) {
			post("10", "展会日记" + i);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiaisonTwitterActivity.class)
				.putExtra("type", "weiboByUser").putExtra("nowUserId", "10").putExtra("userId", "");
		LiaisonTwitterActivity activity = Robolectric.buildActivity(LiaisonTwitterActivity.class, intent).setup().get();
		final ListView list = list(activity);
		TestSupport.waitFor(() -> rows(list).size() > 0);
		assertEquals("1/2页", ShadowToast.getTextOfLatestToast());
		assertEquals("微博", text(activity.getWindow().getDecorView(), R.id.liaison_twitter_title));
		assertEquals(10, rows(list).size());
		for (Map<String, Object> row : rows(list)) {
			assertEquals("10", row.get("userId"));
		}
		assertEquals("展会日记9", text(rowView(list, 0), R.id.liaison_twitter_message));
		// Newest first: the last added post tops the list, and its author shows as 李四.
		assertEquals("李四", text(rowView(list, 0), R.id.liaison_twitter_name));
	}

	@Test
	public void logoutEndsTheSessionAndGoesToTheMoreTab() throws Exception {
		Map<String, String> user = TestSupport.login("zhang@zalvonia.biz", "123456");
		LiaisonActivity liaison = feed();
		TestSupport.click(liaison, "注销");
		confirmPrompt("是否要注销本次登录？");
		Intent main = nextStarted(liaison, MainActivity.class);
		// Logging out from the feed opens MainActivity on tab 2.
		assertEquals(2, main.getIntExtra("mCurrentTab", 0));
		assertFalse(Store.sessions.containsKey(user.get("jsessionid")));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getAll().isEmpty());
		assertNull(((CustomApplication) liaison.getApplication()).getUserMap());
	}

	// ---- faults ----

	@Test
	public void detailLoginFromItsPromptLetsTheUserForward() throws Exception {
		// as LiaisonTwitterActivity opens it for a visitor: no nowUserId
		Bundle post = new Bundle();
		// nowUserId is empty here, which is how the visitor case is set up; every other key is
		// given a value.
		for (String key : new String[] { "userHeadPath", "imagePath", "parentImagePath", "forwardMessage", "parentId", "parentUserId", "nowUserId" }) {
			post.putString(key, "");
		}
		post.putString("id", "2");
		post.putString("userId", "11");
		post.putString("name", "王五");
		post.putString("message", "新到一批五金配件，欢迎选购");
		post.putString("createDate", "2012-04-02 10:00:00");
		post.putString("forwardLayout", "false");
		post.putString("forwardCount", "0");
		post.putString("commentCount", "0");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiaisonTwitterDetailActivity.class).putExtras(post);
		LiaisonTwitterDetailActivity detail = Robolectric.buildActivity(LiaisonTwitterDetailActivity.class, intent).setup().get();

		TestSupport.click(detail, "转发");
		confirmPrompt("您尚未登录，是否登录微商？");
		loginFromPrompt(detail, nextForResult(detail, UserLoginActivity.class, 1));

		TestSupport.click(detail, "转发");
		ShadowActivity.IntentForResult toForward = nextForResult(detail, LiaisonTwitterForwardActivity.class, 0);
		// After the prompt's login, the forward screen must receive the new user id 1 and not the
		// empty one.
		assertEquals("1", toForward.intent.getStringExtra("nowUserId"));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void switchingTheFeedLeavesTheShownListAloneUntilTheRowsArrive() throws Exception {
		final LiaisonActivity activity = feed();
		final ListView list = list(activity);
		TestSupport.login("zhang@zalvonia.biz", "123456");
		activity.findViewById(R.id.liaison_button_plaza).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popup_user).performClick();
		// the user scrolls the shown rows while the friends feed loads
		long end = System.currentTimeMillis() + 1000;
		// Waits, for 1 s at most, while the old ten square rows are still in the list, then
		// scrolls them by a full list height before the friends rows arrive.
		while (rows(list).size() == 10 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		list.scrollListBy(list.getHeight());
		TestSupport.waitFor(() -> "[物流专线今日发车, 临沂商城春季展会开幕了]".equals(messages(list).toString()));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void aRecycledFeedRowKeepsItsOwnPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The .linshang/data directory must exist, because the image files are saved there.
		new File(Environment.getExternalStorageDirectory(), ".linshang/data").mkdirs();
		for (int i = 0; i < 10; i++) {
			post("11", "新货" + i);
		}
		LiaisonActivity activity = feed();
		ListView list = list(activity);
		more(list);
		// page 2: post 2002 (picture head20.png, 60 px wide) comes first, post 1 (spring.png, 120 px) last
		waitForImage((ImageView) rowView(list, 10).findViewById(R.id.liaison_twitter_img));
		final File spring = new File(Environment.getExternalStorageDirectory(), ".linshang/data/spring.png");
		// Deleting the saved spring.png makes post 1's picture load again, later than the other
		// one.
		spring.delete();
		View row = rowView(list, 15);
		// Binds the row view made for data row 15 to adapter position 11, which is data row 10,
		// while spring.png is still loading for that view.
		list.getAdapter().getView(11, row, list);
		// spring.png is saved once its late load is done
		TestSupport.waitFor(() -> spring.exists());
		ImageView picture = (ImageView) row.findViewById(R.id.liaison_twitter_img);
		// Once the late spring.png load is done, the reused view must still show head20.png, 60 px
		// wide.
		assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void aRecycledRowOfAUsersPostsKeepsItsOwnHead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), ".linshang/data").mkdirs();
		for (int i = 0; i < 10; i++) {
			post("21", "板材" + i);
		}
		// user 21 (no head) follows user 20, whose head is cards/head20.png
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiaisonTwitterActivity.class)
				.putExtra("type", "weiboByShow").putExtra("nowUserId", "").putExtra("userId", "21");
		LiaisonTwitterActivity activity = Robolectric.buildActivity(LiaisonTwitterActivity.class, intent).setup().get();
		final ListView list = list(activity);
		TestSupport.waitFor(() -> rows(list).size() > 0);
		more(list);
		// Paging in this view brings in posts of the followed user 20; data row 11 is one of them.
		assertEquals("20", rows(list).get(11).get("userId"));
		final File head20 = new File(Environment.getExternalStorageDirectory(), ".linshang/data/head20.png");
		head20.delete();
		View row = rowView(list, 11);
		// Binds the view made for user 20's row to adapter position 1, which is data row 0, a post
		// by user 21.
		list.getAdapter().getView(1, row, list);
		TestSupport.waitFor(() -> head20.exists());
		ImageView head = (ImageView) row.findViewById(R.id.liaison_twitter_head);
		// After head20.png's late load is done, the head must still be the application's shared
		// default head bitmap, the same object.
		assertSame(((CustomApplication) activity.getApplication()).getLiaisonTwitterBitmapMap().get("defaultHead"),
				((BitmapDrawable) head.getDrawable()).getBitmap());
	}

	/** Takes a photo from the write layout's 插入图片 while the screen is recreated (e.g. turned). */
	private static <T extends Activity> T takePhotoAcrossRecreation(ActivityController<T> controller, byte[] png) throws Exception {
		TestSupport.click(controller.get(), "插入图片");
		// Item 1 of the picture dialog takes a photo with the camera.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the PNG to the file given in EXTRA_OUTPUT, where a camera app would save the
		// photo.
		Files.write(new File(output.getPath()).toPath(), png);
		// recreate destroys the activity and builds a new one, so the photo result reaches an
		// instance that did not start the capture.
		controller.recreate();
		// Request code 1 is the camera's; the null data means the screen has to use the output
		// file it asked for.
		shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		return controller.get();
	}

	@Test
	public void aPhotoTakenWhileTheScreenIsRecreatedIsPostedAndForwarded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.login("zhang@zalvonia.biz", "123456");
		byte[] png = Files.readAllBytes(new File("stubs/server/files/weibo/spring.png").toPath());
		final LiaisonTwitterWriteActivity write = takePhotoAcrossRecreation(Robolectric.buildActivity(LiaisonTwitterWriteActivity.class).setup(), png);
		type(write, "拍了一张");
		TestSupport.click(write, "发布");
		TestSupport.waitFor(() -> write.isFinishing());
		Map<String, Object> saved = Store.table("weibo").get(Store.table("weibo").size() - 1);
		assertEquals("拍了一张", saved.get("content"));
		assertTrue(String.valueOf(saved.get("image")).contains("uploadWeibo"));

		Intent toForward = new Intent(RuntimeEnvironment.getApplication(), LiaisonTwitterForwardActivity.class)
				.putExtra("id", "2").putExtra("userId", "11").putExtra("nowUserId", "1");
		final LiaisonTwitterForwardActivity forward = takePhotoAcrossRecreation(Robolectric.buildActivity(LiaisonTwitterForwardActivity.class, toForward).setup(), png);
		type(forward, "现场照片");
		TestSupport.click(forward, "转发");
		TestSupport.waitFor(() -> forward.isFinishing());
		saved = Store.table("weibo").get(Store.table("weibo").size() - 1);
		assertEquals("2", saved.get("parentId"));
		// The forward also uploads the photo and is stored with parentId 2.
		assertTrue(String.valueOf(saved.get("image")).contains("uploadWeibo"));
	}
}
