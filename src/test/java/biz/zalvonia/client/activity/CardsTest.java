/*
 * Robolectric tests of the card and private-letter screens, run against StubServer and its
 * in-memory Store. The checks assume the logged-in user has id 1. They cover paging through
 * recommended cards, following and unfollowing, card details, the user's own card, follow lists,
 * the letter box and conversations, and what screens do when a server interface fails. Tests start
 * each activity themselves from the intent the previous screen recorded. They then read what the
 * screens show and check the Store rows that the requests changed. An interface made to fail
 * during a test gets its handler back in tearDown.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowAlertDialog;

import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConnectUtil;

import stub.Store;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	@Before
	public void setUp() throws Exception {
		// Every test starts from the server and the login done here; the later checks treat the
		// logged-in user as id 1.
		TestSupport.startServer();
		TestSupport.login("zhang@zalvonia.biz", "123456");
		// set(null, ...) works only on a static field, so the letter box's adapter survives from
		// one test to the next in the same process; clearing it gives each test an empty box
		// state.
		java.lang.reflect.Field box = LiaisonLetterBoxActivity.class.getDeclaredField("adapter");
		box.setAccessible(true);
		box.set(null, null);
	}

	/** The server's own handlers of the interfaces a test made fail. */
	private final Map<String, StubServer.Api> down = new HashMap<String, StubServer.Api>();

	@After
	public void tearDown() {
		// Registers again each handler saved by down, so an interface made to fail in one test
		// works in the next.
		for (Map.Entry<String, StubServer.Api> api : down.entrySet()) {
			StubServer.register(api.getKey(), api.getValue());
		}
	}

	/** The server answers that interface with an error (HTTP 500) until the test ends. */
	private void down(String key) throws Exception {
		// putIfAbsent keeps the handler saved first, so calling down twice for one key still
		// restores the server's own handler.
		down.putIfAbsent(key, StubServer.api(key));
		StubServer.register(key, request -> {
			throw new IllegalStateException("down");
		});
	}

	private static Intent next(final Activity activity) throws Exception {
		// getNextStartedActivity removes the intent it returns, so successive calls hand out
		// successive starts and no intent is seen twice.
		final Intent[] started = new Intent[1];
		TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setClass binds the intent to the wanted activity, which also lets an intent recorded by
		// another screen be replayed; the passed intent is changed in place. setup takes the
		// activity through create, start and resume.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static Intent extras(String... pairs) {
		Intent intent = new Intent();
		// The arguments are key, value pairs; an odd count fails on the missing value.
		for (int i = 0; i < pairs.length; i += 2) {
			intent.putExtra(pairs[i], pairs[i + 1]);
		}
		return intent;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The recommended card pages as the server holds them: user names by id, five a page. */
	private static List<String> names() {
		// The table is copied before sorting, so the Store's own order is left alone.
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>(Store.table("user"));
		// Ids are compared as numbers: as strings, "10" would sort before "2", while numeric order
		// gives 2, 10, 20.
		Collections.sort(users, (a, b) -> Integer.valueOf((String) a.get("id")).compareTo(Integer.valueOf((String) b.get("id"))));
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> user : users) {
			names.add((String) user.get("name"));
		}
		return names;
	}

	/** 名片 → 浏览名片: the progress screen loads a page and hands it to the card flipper. */
	private static LiaisonCardFlipperActivity browse(String pageNow, int cards) throws Exception {
		// The progress screen starts the flipper through its intent. Waiting for the expected
		// number of cards keeps the assertions from running before the page is shown.
		CustomCommonProgressbarActivity progress = start(CustomCommonProgressbarActivity.class,
				extras("type", "card_get_data", "pageNow", pageNow));
		final LiaisonCardFlipperActivity flipper = start(LiaisonCardFlipperActivity.class, next(progress));
		TestSupport.waitFor(() -> flipper(flipper).getChildCount() == cards);
		return flipper;
	}

	private static ViewFlipper flipper(Activity activity) {
		return (ViewFlipper) activity.findViewById(R.id.liaison_card_view_flipper);
	}

	private static boolean fling(LiaisonCardFlipperActivity activity) {
		// A press at x 300 released at x 100, with a negative x velocity, is a leftward swipe that
		// moves to the next card.
		return activity.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 200, 0), -1000, 0);
	}

	private static boolean flingBack(LiaisonCardFlipperActivity activity) {
		// The mirror of fling: a rightward swipe that moves back one card.
		return activity.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300, 200, 0), 1000, 0);
	}

	private static void waitLetters(final LiaisonLetterSendActivity activity, final int rows) throws Exception {
		TestSupport.waitFor(() -> {
			ListView list = (ListView) activity.findViewById(R.id.liaison_letter_list_view);
			// The list has one header row, the load-more view, so a given number of letters means
			// that number plus one items.
			return list.getAdapter() != null && list.getAdapter().getCount() == rows + 1;
		});
	}

	private static String letter(ListView list, int row) {
		// Rows skip the header: row 0 is adapter item 1, the oldest letter shown.
		return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(row + 1)).get("letter"));
	}

	@Test
	public void browseCardsFlipsAndLoadsTheNextPage() throws Exception {
		// The expected names come from the Store, so the test follows whatever users it holds; the
		// first page shows the first five by id.
		List<String> names = names();
		LiaisonCardFlipperActivity activity = browse("0", 5);
		assertEquals(names.get(0), text(flipper(activity).getCurrentView(), R.id.liaison_card_name));
		for (int i = 1; i < 5; i++) {
			// Each of the four swipes within the page must be handled and must show the next user
			// in id order.
			assertTrue(fling(activity));
			assertEquals(names.get(i), text(flipper(activity).getCurrentView(), R.id.liaison_card_name));
		}
		// A swipe past the fifth card leaves the page and asks the progress screen for page index
		// 1.
		fling(activity);
		Intent more = next(activity);
		assertEquals(CustomCommonProgressbarActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("1", more.getStringExtra("pageNow"));
		CustomCommonProgressbarActivity progress = start(CustomCommonProgressbarActivity.class, more);
		final LiaisonCardFlipperActivity page2 = start(LiaisonCardFlipperActivity.class, next(progress));
		// The second page holds whatever is left after the first five users, up to five cards.
		TestSupport.waitFor(() -> flipper(page2).getChildCount() == Math.min(5, names.size() - 5));
		assertEquals(names.get(5), text(flipper(page2).getCurrentView(), R.id.liaison_card_name));
	}

	@Test
	public void pagingOnFinishesTheShownFlipper() throws Exception {
		LiaisonCardFlipperActivity forward = browse("0", 5);
		for (int i = 0; i < 5; i++) {
			// Four swipes move through the page, and the fifth starts the next one.
			fling(forward);
		}
		next(forward);
		assertTrue(forward.isFinishing());
	}

	@Test
	public void swipingBackBeforeTheFirstCardLoadsThePageBeforeAndFinishes() throws Exception {
		// Page index 1 starts at the sixth user. A back swipe on its first card asks for page
		// index 0 and closes this flipper.
		LiaisonCardFlipperActivity page2 = browse("1", Math.min(5, names().size() - 5));
		flingBack(page2);
		assertEquals("0", next(page2).getStringExtra("pageNow"));
		assertTrue(page2.isFinishing());
		LiaisonCardFlipperActivity page1 = browse("0", 5);
		// On the first page a back swipe still asks for index 0, so the page index never goes
		// below zero.
		flingBack(page1);
		assertEquals("0", next(page1).getStringExtra("pageNow"));
	}

	@Test
	public void followAndUnfollowOnCardDetailAndList() throws Exception {
		// On a card: 李四 (20) is the fourth card of page 1 (after 张三 and the weibo section's users 10 and 11).
		LiaisonCardFlipperActivity cards = browse("0", 5);
		// Three swipes from the first card reach the fourth, which starts with one follower.
		for (int i = 0; i < 3; i++) {
			fling(cards);
		}
		View card = flipper(cards).getCurrentView();
		assertEquals("李四", text(card, R.id.liaison_card_name));
		assertEquals("粉丝(1)", text(card, R.id.liaison_card_fans_count));
		// Following adds a Store row from user 1 to user 20, and the same card switches its button
		// and follower count without reloading.
		TestSupport.click(cards, "关注他");
		assertTrue(Store.where("attention", "fromId", "1").stream().anyMatch(r -> "20".equals(r.get("toId"))));
		assertEquals("取消关注", text(card, R.id.liaison_card_attention));
		assertEquals("粉丝(2)", text(card, R.id.liaison_card_fans_count));

		// On a card's detail: 王五 (21), whom user 1 follows.
		final LiaisonCardDetailActivity detail = start(LiaisonCardDetailActivity.class, extras("userId", "21"));
		TestSupport.waitFor(() -> "取消关注".equals(text(detail.getWindow().getDecorView(), R.id.liaison_card_attention)));
		assertEquals("粉丝(1)", text(detail.getWindow().getDecorView(), R.id.liaison_card_fans_count));
		// Unfollowing removes user 1's row for user 21 and drops the shown count to zero on the
		// same screen.
		TestSupport.click(detail, "取消关注");
		assertFalse(Store.where("attention", "fromId", "1").stream().anyMatch(r -> "21".equals(r.get("toId"))));
		assertEquals("关注他", text(detail.getWindow().getDecorView(), R.id.liaison_card_attention));
		assertEquals("粉丝(0)", text(detail.getWindow().getDecorView(), R.id.liaison_card_fans_count));

		// In a follow list: the users 1 follows, now the weibo section's 李四 (10) and 李四 (20), in that order.
		final LiaisonAttentionActivity list = start(LiaisonAttentionActivity.class,
				extras("fromId", "1", "toId", "1", "type", "attention", "title", "关注"));
		final ListView rows = (ListView) list.findViewById(R.id.liaison_contact_list);
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// getView with no recycled view builds the row again from the adapter, so it reflects the
		// adapter's current state rather than an earlier view.
		Button button = (Button) rows.getAdapter().getView(1, null, rows).findViewById(R.id.liaison_contact_attention_button);
		assertEquals("取消关注", button.getText().toString());
		button.performClick();
		// waitFor with an always-true condition is used for the pause it gives background work,
		// because the Store checks below need the click's request to have finished.
		TestSupport.waitFor(() -> true);
		assertFalse(Store.where("attention", "fromId", "1").stream().anyMatch(r -> "20".equals(r.get("toId"))));
		// Unfollowing from the list removes only that row, so one follow by user 1 remains.
		assertEquals(1, Store.where("attention", "fromId", "1").size());
		// The rebuilt row now shows the follow label, and following again brings the count back to
		// two.
		Button after = (Button) rows.getAdapter().getView(1, null, rows).findViewById(R.id.liaison_contact_attention_button);
		assertEquals("关注他", after.getText().toString());
		after.performClick();
		TestSupport.waitFor(() -> true);
		assertEquals(2, Store.where("attention", "fromId", "1").size());
	}

	@Test
	public void cardDetailShowsFieldsLatestPostAndCounts() throws Exception {
		// User 20's detail screen fills its fields, latest post and counts from the server, and
		// shows the post's image marker.
		final LiaisonCardDetailActivity detail = start(LiaisonCardDetailActivity.class, extras("userId", "20"));
		final View root = detail.getWindow().getDecorView();
		TestSupport.waitFor(() -> "李四".equals(text(root, R.id.liaison_card_name)));
		assertEquals("名片", text(root, R.id.liaison_card_title));
		assertEquals("临沂华丰五金有限公司", text(root, R.id.liaison_card_userCompanyName));
		assertEquals("0539-8220001", text(root, R.id.liaison_card_tel));
		assertEquals("周末仓库盘点", text(root, R.id.liaison_card_weibo_message));
		assertEquals(View.VISIBLE, root.findViewById(R.id.liaison_twitter_is_image).getVisibility());
		assertEquals("关注(1)", text(root, R.id.liaison_card_attention_count));
		assertEquals("粉丝(1)", text(root, R.id.liaison_card_fans_count));
		assertEquals("微博(2)", text(root, R.id.liaison_card_weibo_count));
		assertEquals("关注他", text(root, R.id.liaison_card_attention));

		// Tapping the post count opens user 20's posts in LiaisonTwitterActivity, selected by the
		// weiboByUser type.
		TestSupport.click(detail, "微博(2)");
		Intent posts = next(detail);
		assertEquals(LiaisonTwitterActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals("weiboByUser", posts.getStringExtra("type"));
		assertEquals("20", posts.getStringExtra("nowUserId"));

		// Empty fields hide their rows.
		final LiaisonCardDetailActivity other = start(LiaisonCardDetailActivity.class, extras("userId", "22"));
		TestSupport.waitFor(() -> "赵六".equals(text(other.getWindow().getDecorView(), R.id.liaison_card_name)));
		// User 22's landline row is hidden while the mobile row stays visible.
		assertEquals(View.GONE, other.findViewById(R.id.liaison_card_tel_linear).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.liaison_card_mobile_linear).getVisibility());
	}

	@Test
	public void myCardShowsOwnCardAndOpensTheProfileScreens() throws Exception {
		// Giving user 1 a head image path makes the screen load a real picture, so the head can be
		// told apart from the default bitmap.
		Store.findUser("1").put("userHeadPath", "cards/head20.png");
		final LiaisonMyCardActivity me = start(LiaisonMyCardActivity.class, new Intent());
		final View root = me.getWindow().getDecorView();
		TestSupport.waitFor(() -> "张三".equals(text(root, R.id.liaison_card_name)));
		final ImageView head = (ImageView) me.findViewById(R.id.liaison_user_head);
		final Bitmap none = ((CustomApplication) me.getApplication()).getLiaisonMyCardBitmapMap().get("defaultHead");
		// The bitmaps are compared by identity: the wait ends once the view shows any bitmap other
		// than the application's shared default.
		TestSupport.waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap() != none);
		assertEquals("临沂商城物流有限公司", text(root, R.id.liaison_card_userCompanyName));
		assertEquals("关注(2)", text(root, R.id.liaison_card_attention_count));
		assertEquals("粉丝(1)", text(root, R.id.liaison_card_fans_count));
		// The post count is checked against the Store's rows for user 1, not against a fixed
		// number.
		assertEquals("微博(" + Store.where("weibo", "userId", "1").size() + ")", text(root, R.id.liaison_card_weibo_count));
		ListView list = (ListView) me.findViewById(R.id.liaison_card_me_listView);
		Class<?>[] screens = { UserCenterBaseActivity.class, UserCenterCompanyActivity.class, UserCenterCardActivity.class };
		String[] labels = { "基本资料", "公司信息", "联系方式" };
		// Rows 0 to 2 each open a profile screen for a result and pass user 1's id;
		// getNextStartedActivityForResult takes each start off the queue before the next click.
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(labels[i], text(row, R.id.liaison_card_me_baseName));
			list.performItemClick(row, i, i);
			Intent intent = shadowOf(me).getNextStartedActivityForResult().intent;
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals("1", intent.getStringExtra("userId"));
		}
	}

	@Test
	public void myCardShowsWhatAProfileScreenSaved() throws Exception {
		final LiaisonMyCardActivity me = start(LiaisonMyCardActivity.class, new Intent());
		final View root = me.getWindow().getDecorView();
		TestSupport.waitFor(() -> "0539-8123456".equals(text(root, R.id.liaison_card_tel)));
		ListView list = (ListView) me.findViewById(R.id.liaison_card_me_listView);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent contact = shadowOf(me).getNextStartedActivityForResult().intent;
		// what 联系方式 saves on the server (UserTest.profileScreensShowAndSaveEachKindOfField)
		Store.findUser("1").put("tel", "0539-7777777");
		// The Store is changed directly and the screen returns RESULT_CANCELED, so the new number
		// can appear only if the card reloads from the server whatever the result.
		shadowOf(me).receiveResult(contact, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> "0539-7777777".equals(text(root, R.id.liaison_card_tel)));
	}

	@Test
	public void followListsShowUsersAndOpenTheirCards() throws Exception {
		final LiaisonCardDetailActivity detail = start(LiaisonCardDetailActivity.class, extras("userId", "20"));
		TestSupport.waitFor(() -> "李四".equals(text(detail.getWindow().getDecorView(), R.id.liaison_card_name)));
		// Each entry holds a count label to tap on user 20's card, the one user in that list, and
		// the button label user 1 should see for that user.
		String[][] expected = { { "关注(1)", "张三", "关注他" }, { "粉丝(1)", "王五", "取消关注" } };
		for (String[] list : expected) {
			TestSupport.click(detail, list[0]);
			LiaisonAttentionActivity users = start(LiaisonAttentionActivity.class, next(detail));
			final ListView rows = (ListView) users.findViewById(R.id.liaison_contact_list);
			TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
			// The list title is the tapped label without its count, that is, its first two
			// characters.
			assertEquals(list[0].substring(0, 2), text(users.getWindow().getDecorView(), R.id.liaison_contact_title));
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals(list[1], text(row, R.id.liaison_contact_name));
			assertEquals(list[2], text(row, R.id.liaison_contact_attention_button));
			// Tapping the row opens that user's card; the started intent's userId is looked up in
			// the Store to confirm it.
			rows.performItemClick(row, 0, 0);
			Intent card = next(users);
			assertEquals(LiaisonCardDetailActivity.class.getName(), card.getComponent().getClassName());
			assertEquals(list[1], Store.findUser(card.getStringExtra("userId")).get("name"));
		}
	}

	@Test
	public void lettersListConversationsAndSendLoadMoreAndDelete() throws Exception {
		LiaisonLetterBoxActivity box = start(LiaisonLetterBoxActivity.class, extras("userId", "1"));
		final ListView boxList = (ListView) box.findViewById(R.id.liaison_letter_box_list_view);
		TestSupport.waitFor(() -> boxList.getAdapter() != null && boxList.getAdapter().getCount() == 2);
		// User 1 has two conversations. Row 0 has no unread letters, so its badge is hidden. Row 1
		// shows its latest letter and an unread count of 2.
		View wang = boxList.getAdapter().getView(0, null, boxList);
		assertEquals("王五", text(wang, R.id.liaison_letter_box_name));
		assertEquals(View.GONE, wang.findViewById(R.id.liaison_letter_user_no_read_toast).getVisibility());
		View li = boxList.getAdapter().getView(1, null, boxList);
		assertEquals("李四", text(li, R.id.liaison_letter_box_name));
		assertEquals("另外有新货。", text(li, R.id.liaison_letter_box_letter));
		assertEquals("2", text(li, R.id.liaison_letter_user_no_read_toast));
		assertEquals(View.VISIBLE, li.findViewById(R.id.liaison_letter_user_no_read_toast).getVisibility());

		// Opening row 1 starts a conversation with user 20.
		boxList.performItemClick(li, 1, 1);
		Intent open = next(box);
		assertEquals("20", open.getStringExtra("toId"));
		final LiaisonLetterSendActivity chat = start(LiaisonLetterSendActivity.class, open);
		// Five letters are shown oldest first, and opening the conversation marks letter 6 read in
		// the Store.
		waitLetters(chat, 5);
		ListView list = (ListView) chat.findViewById(R.id.liaison_letter_list_view);
		assertEquals("到了，明天去提。", letter(list, 0));
		assertEquals("另外有新货。", letter(list, 4));
		assertEquals("1", Store.first("letter", "id", "6").get("readState"));
		// Adapter positions include the header. Position 3 is the third letter, sent by user 1,
		// and position 5 is the fifth, from user 20; each is drawn with its own bubble background.
		View own = list.getAdapter().getView(3, null, list);
		assertEquals("价格还是老样子？", text(own, R.id.liaison_letter_message_show));
		assertEquals(R.drawable.wo_select, shadowOf(own.findViewById(R.id.liaison_letter_item_select).getBackground()).getCreatedFromResId());
		View theirs = list.getAdapter().getView(5, null, list);
		assertEquals(R.drawable.from_select, shadowOf(theirs.findViewById(R.id.liaison_letter_item_select).getBackground()).getCreatedFromResId());

		((EditText) chat.findViewById(R.id.liaison_letter_message)).setText("明天见");
		// The sent letter must appear on screen and in the Store, going from user 1 to user 20.
		TestSupport.click(chat, "发送");
		TestSupport.waitFor(() -> "明天见".equals(letter((ListView) chat.findViewById(R.id.liaison_letter_list_view), 4)));
		Map<String, Object> sent = Store.first("letter", "letter", "明天见");
		assertEquals("1", sent.get("fromId"));
		assertEquals("20", sent.get("toId"));

		// Tapping the header loads earlier letters. Idling the main looper for three seconds lets
		// delayed posts run, after which the list grows to seven with an older letter first.
		View more = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		more.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitLetters(chat, 7);
		assertEquals("张经理，货到了吗？", letter(list, 0));

		// A long press on the first letter opens a menu. Item 1 deletes that letter for user 1
		// only, who received it, so the Store marks it deleted on the receiving side and the list
		// loses a row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(1);
		TestSupport.waitFor(() -> true);
		assertEquals("true", Store.first("letter", "id", "1").get("toDeleted"));
		waitLetters(chat, 6);

		// Item 2 deletes the whole conversation: the screen closes, user 1 sees none of its
		// letters, and user 20 still sees theirs.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestSupport.waitFor(() -> true);
		assertTrue(chat.isFinishing());
		assertTrue(conversation("1", "20").isEmpty());
		assertFalse(conversation("20", "1").isEmpty());
	}

	@Test
	public void theLetterBoxDropsAConversationDeletedInIt() throws Exception {
		// Kept as a controller so the box can be taken through stop and restart after the
		// conversation is deleted.
		ActivityController<LiaisonLetterBoxActivity> controller = Robolectric.buildActivity(LiaisonLetterBoxActivity.class,
				extras("userId", "1").setClass(RuntimeEnvironment.getApplication(), LiaisonLetterBoxActivity.class)).setup();
		final ListView boxList = (ListView) controller.get().findViewById(R.id.liaison_letter_box_list_view);
		TestSupport.waitFor(() -> boxList.getAdapter() != null && boxList.getAdapter().getCount() == 2);
		boxList.performItemClick(boxList.getAdapter().getView(1, null, boxList), 1, 1);
		LiaisonLetterSendActivity chat = start(LiaisonLetterSendActivity.class, next(controller.get()));
		waitLetters(chat, 5);
		ListView list = (ListView) chat.findViewById(R.id.liaison_letter_list_view);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestSupport.waitFor(() -> chat.isFinishing());
		// Coming back to the box reloads it, so the deleted conversation is gone and only the
		// other one remains.
		controller.pause().stop().restart().resume();
		TestSupport.waitFor(() -> boxList.getAdapter().getCount() == 1);
		assertEquals("王五", text(boxList.getAdapter().getView(0, null, boxList), R.id.liaison_letter_box_name));
	}

	/** Letters between the two users that user still sees. */
	private static List<Map<String, Object>> conversation(String user, String partner) {
		// A letter counts as seen when the user sent it and has not deleted it on the sending
		// side, or received it and has not deleted it on the receiving side. The flags hold the
		// string "true".
		List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> letter : Store.table("letter")) {
			boolean sent = user.equals(letter.get("fromId")) && partner.equals(letter.get("toId")) && !"true".equals(letter.get("fromDeleted"));
			boolean got = partner.equals(letter.get("fromId")) && user.equals(letter.get("toId")) && !"true".equals(letter.get("toDeleted"));
			if (sent || got) {
				seen.add(letter);
			}
		}
		return seen;
	}

	@Test
	public void browsingGalleryShowsRecommendedCards() throws Exception {
		// Built with no intent: the gallery fetches the first page of recommended cards itself.
		LiaisonBrowsingCardActivity activity = Robolectric.buildActivity(LiaisonBrowsingCardActivity.class).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.liaison_browsing_card_gallery);
		assertEquals(5, gallery.getAdapter().getCount());
		List<String> names = names();
		// the fourth card is 李四 (20)
		View card = gallery.getAdapter().getView(3, null, gallery);
		assertEquals(names.get(3), text(card, R.id.liaison_card_name));
		assertEquals("临沂华丰五金有限公司", text(card, R.id.liaison_card_userCompanyName));
		// counts, the follow label (user 1 follows 王五, the fifth) and a field that opens in full
		assertEquals("粉丝(1)", text(card, R.id.liaison_card_fans_count));
		// Position 4 shows the unfollow label because user 1 follows that user.
		assertEquals("取消关注", text(gallery.getAdapter().getView(4, null, gallery), R.id.liaison_card_attention));
		// Tapping a field on a card opens UserMaskActivity with the field's full text as its
		// content.
		card.findViewById(R.id.liaison_card_linear_userCompanyName).performClick();
		Intent field = next(activity);
		assertEquals(UserMaskActivity.class.getName(), field.getComponent().getClassName());
		assertEquals("临沂华丰五金有限公司", field.getStringExtra("content"));
	}

	@Test
	public void browsingGalleryFallsBackToTheOldCachedPageWhenTheServerFails() throws Exception {
		// The page is fetched while the interface still works. It is then saved, together with a
		// saved-time value, under the 0_-prefixed file names that the gallery reads, using private
		// mode 0.
		String page = ConnectUtil.getDataFromServerByPost("find_user_recommend_card", new String[] { "pageNow" }, new String[] { "0" });
		android.content.Context app = RuntimeEnvironment.getApplication();
		String[][] files = { { CommonUtil.OUTPUT_CARD_NAME, page }, { CommonUtil.OUTPUT_CARD_DATE_NAME, "20000101000000" } };
		for (String[] file : files) {
			java.io.OutputStream out = app.openFileOutput("0_" + file[0], 0);
			out.write(file[1].getBytes("UTF-8"));
			out.close();
		}
		// With the interface failing, the gallery must stay open and show the five saved cards.
		down("find_user_recommend_card");
		LiaisonBrowsingCardActivity activity = Robolectric.buildActivity(LiaisonBrowsingCardActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals(5, ((Gallery) activity.findViewById(R.id.liaison_browsing_card_gallery)).getAdapter().getCount());
	}

	@Test
	public void failedLoadMoreAndDeletesLeaveTheConversationAsItWas() throws Exception {
		// Opened directly between user 1 and user 20, showing five letters plus the header row.
		LiaisonLetterSendActivity chat = start(LiaisonLetterSendActivity.class, extras("userId", "1", "fromId", "1", "toId", "20"));
		waitLetters(chat, 5);
		ListView list = (ListView) chat.findViewById(R.id.liaison_letter_list_view);
		// Each failing interface must leave the screen as it was. Loading more keeps six items,
		// deleting one letter keeps six, and deleting the conversation leaves the screen open.
		down("Letter_Find_From_To_Letter");
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(6, list.getAdapter().getCount());

		down("Delete_Letter_Id");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.waitFor(() -> true);
		assertEquals(6, list.getAdapter().getCount());

		down("Delete_From_To_Letter_List");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestSupport.waitFor(() -> true);
		assertFalse(chat.isFinishing());
	}

	@Test
	public void letterBoxLongPressOnlyOpensTheMenuAndAFailedDeleteKeepsTheRow() throws Exception {
		LiaisonLetterBoxActivity box = start(LiaisonLetterBoxActivity.class, extras("userId", "1"));
		final ListView boxList = (ListView) box.findViewById(R.id.liaison_letter_box_list_view);
		TestSupport.waitFor(() -> boxList.getAdapter() != null && boxList.getAdapter().getCount() == 2);
		// The long press must report itself handled, which stops an item click from following it;
		// it only opens the menu.
		assertTrue(boxList.getOnItemLongClickListener().onItemLongClick(boxList, null, 0, 0));
		down("Delete_From_To_Letter_List");
		// Item 3 of the box menu deletes the conversation; with that interface failing, both rows
		// stay.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		TestSupport.waitFor(() -> true);
		assertEquals(2, boxList.getAdapter().getCount());
	}

	@Test
	public void followOnACardUpdatesTheShownCardAndBothHeads() throws Exception {
		final LiaisonCardFlipperActivity cards = browse("0", 5);
		for (int i = 0; i < 3; i++) {
			fling(cards);
		}
		final View card = flipper(cards).getCurrentView();
		// The fifth card's follower count is read before following, to check that only the shown
		// card changes.
		View last = flipper(cards).getChildAt(4);
		String lastFans = text(last, R.id.liaison_card_fans_count);
		TestSupport.click(cards, "关注他");
		assertEquals("粉丝(2)", text(card, R.id.liaison_card_fans_count));
		assertEquals(lastFans, text(last, R.id.liaison_card_fans_count));

		final ImageView large = (ImageView) card.findViewById(R.id.liaison_user_head);
		final ImageView small = (ImageView) card.findViewById(R.id.liaison_user_head1);
		// The default head is the application's shared bitmap. Once the large head differs from
		// it, the small head must show the very same bitmap object.
		final Bitmap head = ((CustomApplication) cards.getApplication()).getLiaisonCardFlipperBitmapMap().get("defaultHead");
		TestSupport.waitFor(() -> ((BitmapDrawable) large.getDrawable()).getBitmap() != head);
		assertSame(((BitmapDrawable) large.getDrawable()).getBitmap(), ((BitmapDrawable) small.getDrawable()).getBitmap());
	}

	@Test
	public void letterBoxProfileOpensThePartnerAndDeletesWorkWithoutTheBox() throws Exception {
		LiaisonLetterBoxActivity box = start(LiaisonLetterBoxActivity.class, extras("userId", "1"));
		final ListView boxList = (ListView) box.findViewById(R.id.liaison_letter_box_list_view);
		TestSupport.waitFor(() -> boxList.getAdapter() != null && boxList.getAdapter().getCount() == 2);
		for (int row = 0; row < 2; row++) {
			// Item 1 of the box menu opens the partner's card: row 0's partner is user 21 and row
			// 1's is user 20.
			boxList.getOnItemLongClickListener().onItemLongClick(boxList, null, row, row);
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			TestSupport.waitFor(() -> true);
			Intent card = next(box);
			assertEquals(LiaisonCardDetailActivity.class.getName(), card.getComponent().getClassName());
			assertEquals(row == 0 ? "21" : "20", card.getStringExtra("userId"));
		}

		// A conversation opened from a card (the box above set its adapter: clear it as in a fresh process): delete the last letter, then all.
		java.lang.reflect.Field adapter = LiaisonLetterBoxActivity.class.getDeclaredField("adapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		// User 1's conversation with user 21 holds one letter, letter 7, which user 1 sent.
		// Deleting it removes the last letter, so the screen closes and the letter is marked
		// deleted on the sending side.
		final LiaisonCardDetailActivity detail = start(LiaisonCardDetailActivity.class, extras("userId", "21"));
		TestSupport.waitFor(() -> "王五".equals(text(detail.getWindow().getDecorView(), R.id.liaison_card_name)));
		TestSupport.click(detail, "私信");
		LiaisonLetterSendActivity chat = start(LiaisonLetterSendActivity.class, next(detail));
		waitLetters(chat, 1);
		ListView list = (ListView) chat.findViewById(R.id.liaison_letter_list_view);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.waitFor(() -> true);
		assertTrue(chat.isFinishing());
		assertEquals("true", Store.first("letter", "id", "7").get("fromDeleted"));

		// Reopening shows an empty conversation. A new letter is sent and the whole conversation
		// deleted, after which user 1 sees nothing while user 21 still sees both letters.
		TestSupport.click(detail, "私信");
		LiaisonLetterSendActivity again = start(LiaisonLetterSendActivity.class, next(detail));
		waitLetters(again, 0);
		((EditText) again.findViewById(R.id.liaison_letter_message)).setText("在吗");
		TestSupport.click(again, "发送");
		waitLetters(again, 1);
		ListView list2 = (ListView) again.findViewById(R.id.liaison_letter_list_view);
		list2.getOnItemLongClickListener().onItemLongClick(list2, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestSupport.waitFor(() -> true);
		assertTrue(again.isFinishing());
		assertTrue(conversation("1", "21").isEmpty());
		assertEquals(2, conversation("21", "1").size());
	}
}
