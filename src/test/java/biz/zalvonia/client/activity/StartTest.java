/*
 * Robolectric tests of app start: the welcome screen checks the network and the version served by
 * the stub server, then opens the tabbed main screen, offers an update that leads to a download
 * screen, or offers the network settings. The last test checks that the back key on a tab root
 * opens an exit prompt whose buttons either close only the prompt or finish every screen. Tests
 * change the served version through Store before building the welcome screen, and waitForStart
 * polls until the splash has launched something and finished.
 */
package biz.zalvonia.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	private Intent waitForStart(final WelcomeActivity welcome) throws Exception {
		final Intent[] started = new Intent[1];
		// started[0] keeps the first intent found, because getNextStartedActivity consumes it; a
		// later poll while waiting for isFinishing would otherwise get null and lose it.
		TestSupport.waitFor(() -> (started[0] != null || (started[0] = shadowOf(welcome).getNextStartedActivity()) != null)
				&& welcome.isFinishing());
		return started[0];
	}

	@Test
	public void splashOpensMainScreenWithItsTabs() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent main = waitForStart(welcome);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// The splash layout must have its background set.
		assertNotNull(welcome.findViewById(R.id.linshang_welcome).getBackground());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals("企业", ((RadioButton) activity.findViewById(R.id.radio_company)).getText().toString());
		// With no extra, tab 0 is current and the company button is checked.
		assertEquals(0, activity.getTabHost().getCurrentTab());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_company)).isChecked());

		((RadioButton) activity.findViewById(R.id.radio_more)).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals(2, activity.getTabHost().getCurrentTab());
		GridView grid = (GridView) activity.getTabHost().getCurrentView().findViewById(R.id.gridview);
		// The more tab's grid offers four entries.
		assertEquals(4, grid.getAdapter().getCount());

		// The mCurrentTab extra of 2 opens straight on the more tab and checks its radio button.
		Intent toMore = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mCurrentTab", 2);
		MainActivity more = Robolectric.buildActivity(MainActivity.class, toMore).setup().get();
		assertEquals(2, more.getTabHost().getCurrentTab());
		assertTrue(((RadioButton) more.findViewById(R.id.radio_more)).isChecked());
	}

	@Test
	public void newerVersionAsksToUpdateAndDownloads() throws Exception {
		// Makes the server report a newer version, so the splash asks to update.
		Store.table("version").get(0).put("version", "20");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用更新", shadowOf(dialog).getTitle().toString());
		// The pause and drain show that the dialog stays up and the splash does not move on while
		// no answer is given.
		Thread.sleep(1500);
		TestSupport.waitFor(() -> true);
		assertTrue(dialog.isShowing());
		assertFalse(welcome.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		Intent download = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		// The download screen receives the package name in the apkName extra.
		assertEquals("linshang_yl_v2.0.apk", download.getStringExtra("apkName"));

		// Mounted external storage lets the download write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final DownloadActivity downloader = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
		final Intent[] install = new Intent[1];
		// Polls until the install intent appears, storing it in install[0] from inside the lambda.
		TestSupport.waitFor(() -> (install[0] = shadowOf(downloader).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("100%", ((TextView) downloader.findViewById(R.id.result)).getText().toString());
		ProgressBar bar = (ProgressBar) downloader.findViewById(R.id.downloadbar);
		// The bar's maximum is 200 * 1024 = 204800, and with 100% shown the progress reached it;
		// the byte comparison below confirms the whole file was written.
		assertEquals(200 * 1024, bar.getMax());
		java.io.File apk = new java.io.File(install[0].getData().getPath());
		assertTrue(java.util.Arrays.equals(Store.file("AppDownload/linshang_yl_v2.0.apk"),
				java.nio.file.Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void cancellingTheUpdateGoesOnToTheMainScreen() throws Exception {
		Store.table("version").get(0).put("version", "20");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals(MainActivity.class.getName(), waitForStart(welcome).getComponent().getClassName());
	}

	@Test
	public void withoutNetworkItOffersTheSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the splash see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		// The positive button opens the wireless settings screen for a result.
		assertEquals("com.android.settings.WirelessSettings", shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Waits for a new dialog, a different instance from the first one.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(() -> true);
		// The neutral button skips the settings, opens the main screen and finishes the splash.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void exitFinishesEveryScreenAndCancelOnlyThePrompt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (android.app.Activity tabRoot : new android.app.Activity[] { main,
				Robolectric.buildActivity(CompanyCategoryActivity.class).setup().get() }) {
			// Back on either tab root opens the exit prompt and leaves the root running.
			tabRoot.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(CustomCommonExitActivity.class.getName(),
					shadowOf(tabRoot).getNextStartedActivity().getComponent().getClassName());
			assertFalse(tabRoot.isFinishing());
		}
		CustomCommonExitActivity prompt = Robolectric.buildActivity(CustomCommonExitActivity.class).setup().get();
		// Cancel closes only the prompt; the main screen keeps running.
		TestSupport.click(prompt, "取消");
		assertTrue(prompt.isFinishing());
		assertFalse(main.isFinishing());

		CustomCommonExitActivity exit = Robolectric.buildActivity(CustomCommonExitActivity.class).setup().get();
		// Exit finishes the prompt and also the main screen created earlier in this test.
		TestSupport.click(exit, "退出");
		assertTrue(main.isFinishing());
		assertTrue(exit.isFinishing());
	}
}
