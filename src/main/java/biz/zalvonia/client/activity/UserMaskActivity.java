/*
 * Relays a request to UserPopupActivity and passes its answer back to whoever started this
 * activity. About 100 ms after creation, a background thread reads the "type" int from the extras.
 * If it is one of the request codes, it starts UserPopupActivity for a result, forwarding all
 * extras and using that value as the request code. With no extras or an unknown type, the activity
 * just finishes. When the popup returns, onActivityResult copies the outcome to this activity's
 * own result, pauses 500 ms and finishes.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import biz.zalvonia.client.common.ExitApplication;

/**
 * 用户信息入口类
 */
public class UserMaskActivity extends Activity {
	private Activity activity = this;
	/**
	 * Codes are grouped by tens (1x, 2x, 3x, 40). Each doubles as the accepted "type" value and as
	 * the request code handed to startActivityForResult.
	 */
	public static final int MASK_REQUEST_CODE_BASE_NAME = 10, 
					MASK_REQUEST_CODE_BASE_BIRTHDAY = 11, 
					MASK_REQUEST_CODE_BASE_JOB = 12,
					MASK_REQUEST_CODE_COMPANY_NAME = 20,
					MASK_REQUEST_CODE_COMPANY_MAIN = 21, 
					MASK_REQUEST_CODE_COMPANY_ADDRESS = 22,
					MASK_REQUEST_CODE_COMPANY_HANGYE = 23, 
					MASK_REQUEST_CODE_COMPANY_NATURE = 24,
					MASK_REQUEST_CODE_USER_TEL = 30, 
					MASK_REQUEST_CODE_USER_FAX = 31,
					MASK_REQUEST_CODE_USER_MOBILE = 32,
					MASK_REQUEST_CODE_USER_EMAIL = 33, 
					MASK_REQUEST_CODE_USER_QQ = 34,
					MASK_REQUEST_CODE_USER_MSN = 35,
					MASK_REQUEST_CODE_BROWSING = 40;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_mask);
		
		//开启新线程，加载数据，延迟100毫秒
		new Thread(new Runnable() {
			public void run() {
				// This runs on the worker thread, so the 100 ms pause does not block the main
				// thread before the extras are read.
				SystemClock.sleep(100);
				final Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					Intent intent = new Intent(activity, UserPopupActivity.class);
					intent.putExtras(bundle);
					// Bundle.getInt returns 0 when "type" is missing, which matches no case and
					// reaches the finish() default.
					int requestCode = bundle.getInt("type");
					// Every case passes the value it matched, so the switch only filters out
					// unknown types.
					switch (requestCode) {
					case MASK_REQUEST_CODE_BASE_NAME:
						startActivityForResult(intent, MASK_REQUEST_CODE_BASE_NAME);
						break;
					case MASK_REQUEST_CODE_BASE_BIRTHDAY:
						startActivityForResult(intent, MASK_REQUEST_CODE_BASE_BIRTHDAY);
						break;
					case MASK_REQUEST_CODE_BASE_JOB:
						startActivityForResult(intent, MASK_REQUEST_CODE_BASE_JOB);
						break;
					case MASK_REQUEST_CODE_COMPANY_NAME:
						startActivityForResult(intent, MASK_REQUEST_CODE_COMPANY_NAME);
						break;
					case MASK_REQUEST_CODE_COMPANY_MAIN:
						startActivityForResult(intent, MASK_REQUEST_CODE_COMPANY_MAIN);
						break;
					case MASK_REQUEST_CODE_COMPANY_ADDRESS:
						startActivityForResult(intent, MASK_REQUEST_CODE_COMPANY_ADDRESS);
						break;
					case MASK_REQUEST_CODE_COMPANY_HANGYE:
						startActivityForResult(intent, MASK_REQUEST_CODE_COMPANY_HANGYE);
						break;
					case MASK_REQUEST_CODE_COMPANY_NATURE:
						startActivityForResult(intent, MASK_REQUEST_CODE_COMPANY_NATURE);
						break;
					case MASK_REQUEST_CODE_USER_TEL:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_TEL);
						break;
					case MASK_REQUEST_CODE_USER_FAX:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_FAX);
						break;
					case MASK_REQUEST_CODE_USER_MOBILE:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_MOBILE);
						break;
					case MASK_REQUEST_CODE_USER_EMAIL:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_EMAIL);
						break;
					case MASK_REQUEST_CODE_USER_QQ:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_QQ);
						break;
					case MASK_REQUEST_CODE_USER_MSN:
						startActivityForResult(intent, MASK_REQUEST_CODE_USER_MSN);
						break;
					case MASK_REQUEST_CODE_BROWSING:
						startActivityForResult(intent, MASK_REQUEST_CODE_BROWSING);
						break;
					default:
						activity.finish();
						break;
					}
				} else {
					activity.finish();
				}
			}
		}).start();
		// Registration with ExitApplication happens at once, before the worker thread has done
		// anything.
		ExitApplication.getInstance().addActivity(activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The requestCode is ignored; only resultCode decides what goes back to the caller.
		switch (resultCode) {
		case RESULT_OK:
			// The popup's Intent is returned unchanged, so the caller receives the popup's data
			// directly.
			setResult(RESULT_OK, data);
			// Runs on the main thread, which is paused for half a second before finish().
			SystemClock.sleep(500);
			activity.finish();
			break;
		default:
			// Any result other than RESULT_OK, including a cancelled popup, is reported as 0
			// (RESULT_CANCELED) and the data is dropped.
			setResult(0);
			SystemClock.sleep(500);
			activity.finish();
			break;
		}
	}
}
