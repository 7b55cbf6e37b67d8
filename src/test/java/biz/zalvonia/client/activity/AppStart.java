package biz.zalvonia.client.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=AppStart` starts the stand-in server, launches WelcomeActivity,
 * waits for MainActivity, prints what its screen shows and saves a picture as target/start.png, then
 * does the same for the shown tab's screen (target/start-tab.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// A one-element array, since the lambda cannot assign a local; getNextStartedActivity also
		// removes the intent it returns.
		TestSupport.waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		// The intent the welcome screen started, so MainActivity gets its extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible().get();
		TestSupport.waitFor(() -> true);
		// The sleep between the two waits gives background loads a second before the screen is
		// read.
		Thread.sleep(1000);
		TestSupport.waitFor(() -> true);
		show(main, "target/start.png");
		// Robolectric's TabHost does not start a tab's activity: start the shown tab's one here.
		Intent tab = shadowOf(main.getTabHost()).getCurrentTabSpec() == null ? null
				: shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		if (tab != null) {
			// The tab's activity class is taken from the intent's component name.
			Activity content = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab)
					.setup().visible().get();
			Thread.sleep(1000);
			TestSupport.waitFor(() -> true);
			show(content, "target/start-tab.png");
		}
	}

	/** Prints the texts the activity shows and saves a picture of its screen. */
	private static void show(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(root);
		// A fixed 480x800 exact size keeps pictures comparable between runs; draw needs a measured
		// and laid-out tree.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file);
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so none of its texts are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
