/*
 * Shows the detail screen of one post, built from the extras Bundle of the launching Intent and
 * from the current user's map held by the application object. initView fills every view from keys
 * in that bundle. The refresh button fetches fresh forward and comment counts from the server on a
 * worker thread, merges them into the bundle, and then posts INIT_VIEW so the handler runs
 * initView again. The forward, comment and write buttons first check for a logged-in user; if
 * there is none, they show a dialog that leads to the login screen. onActivityResult picks up the
 * new user after login and reloads the counts after a forward or comment.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;

import org.json.JSONObject;

public class LiaisonTwitterDetailActivity extends BaseActivity {
	/**
	 * Kept as a field so the anonymous listeners and the handler can refer to the activity without
	 * writing LiaisonTwitterDetailActivity.this.
	 */
	private Activity activity = this;
	private Bundle bundle;
	/**
	 * Created in the field initializer, before onCreate runs, so toasts, the progress dialog and
	 * INIT_VIEW messages can go through it from any thread.
	 */
	private CustomHandler handler = new CustomHandler(activity); //自定义Handler
	
	private ImageUtil imageUtil = new ImageUtil();
	private ImageView headImageView;
	/**
	 * Corner radius shared by the placeholder head image and the loaded head image, so both look
	 * the same.
	 */
	private float roundPx = CommonUtil.ROUND_PX;
	private CustomApplication application;
	
	/**
	 * Holds the most recently shown alert so that its own ok and cancel listeners can cancel it;
	 * each call to showCustomAlertDialog replaces it.
	 */
	private AlertDialog customAlertDialog;
	private ImageView imageView;
	private ImageView forwardImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.liaison_twitter_item_detail);
		application = (CustomApplication) activity.getApplication();
		// The login checks in the bottom buttons read this cached map, which is read again only
		// after a successful login result.
		userInfo = application.getUserMap();
		
		// Must run before initView, which reads bundle without a null check, so the launching
		// Intent is expected to carry extras.
		initData();
		initView();
		ExitApplication.getInstance().addActivity(activity);
	}
	
	/**
	 * Sends the whole bundle to the forward screen with request code 0, so a RESULT_OK return
	 * reloads the counts in onActivityResult; unlike the bottom forward button, it makes no login
	 * check.
	 */
	public void forwardTwitter(View view) {
		Intent intent = new Intent();
		intent.setClass(activity, LiaisonTwitterForwardActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Started without a request code, so returning from this screen never triggers a reload.
	 */
	public void commentTwitter(View view) {
		Intent intent = new Intent();
		intent.setClass(activity, LiaisonTwitterCommentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Any exception from the POST is swallowed and "" is returned, which initData(String) treats
	 * as a failure and answers with a toast.
	 */
	private String getDataString(String id) {
		String result = "";
		
		try {
			result = ConnectUtil.getDataFromServerByPost("weibo_find_weibo_id", new String[] {"id"}, new String[] {id});
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Runs on whichever thread calls it and reports failures only through handler toasts. A result
	 * is accepted only if it is non-blank and not "fail". The bundle is then read again from the
	 * Intent extras, and forwardCount and commentCount are overwritten from the JSON; a missing
	 * key throws and is reported with the same toast.
	 */
	private void initData(String result) {
		try {
			if(result != null && !"".equals(result.trim()) && !"fail".equals(result.trim())) {
				bundle = getIntent().getExtras();
				if(bundle == null) bundle = new Bundle();
				JSONObject jObject = new JSONObject(result);
				bundle.putString("forwardCount", jObject.getString("forwardCount"));
				bundle.putString("commentCount", jObject.getString("commentCount"));
			} else {
				handler.sendToastMessage("更新数据失败");
			}
		} catch (Exception e) {
			handler.sendToastMessage("更新数据失败");
		}
	}
	
	private void initData() {
		bundle = getIntent().getExtras();
	}
	
	private void initView() {
		String userHeadPath = bundle.getString("userHeadPath");
		initImage(userHeadPath);
		
		String imagePath = bundle.getString("imagePath");
		initWeiboImage(imagePath);
		
		String forwardImagePath = bundle.getString("parentImagePath");
		initForwardImage(forwardImagePath);
		
		TextView nameTextView = (TextView) findViewById(R.id.liaison_twitter_name);
		nameTextView.setText(bundle.getString("name"));
		
		TextView createDateTextView = (TextView) findViewById(R.id.liaison_twitter_createDate);
		createDateTextView.setText(bundle.getString("createDate"));
		
		TextView messageTextView = (TextView) findViewById(R.id.liaison_twitter_message);
		messageTextView.setText(bundle.getString("message"));
		
		TextView forwardMessageTextView = (TextView) findViewById(R.id.liaison_twitter_forwardMessage);
		String forwardMessage = bundle.getString("forwardMessage");
		
		if(forwardMessage != null && !"".equals(forwardMessage.trim())) {
			// The stored forwardMessage starts with a number followed by '@'-separated text. For
			// "3@abc@def", values is ["3","abc","def"], content becomes "@abc@def", and the span
			// covers indexes 0 to 4, which colours "@abc" blue.
			String[] values = forwardMessage.split("[@]");
			String content = "";
			for(int j=1;j<values.length;j++) {
				content += "@" + values[j];
			}
			
			SpannableString span = new SpannableString(content);
			span.setSpan(new ForegroundColorSpan(Color.BLUE), 0, Integer.parseInt(values[0]) + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			forwardMessageTextView.setText(span);
			forwardMessageTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The user id is read from the Intent extras rather than from bundle, and a
					// blank id or the text "null" in any letter case counts as missing.
					String userId = getIntent().getExtras().getString("parentUserId");
					if(userId != null && !"".equals(userId.trim()) && !"null".equals(userId.trim().toLowerCase())) {
						Intent intent = new Intent();
						intent.setClass(activity, LiaisonCardDetailActivity.class);
						intent.putExtra("userId", userId);
						startActivity(intent);
					} else {
						handler.sendToastMessage("获取用户数据失败");
					}
				}
			});
		}
		
		
		LinearLayout forwardLayout = (LinearLayout) findViewById(R.id.liaison_twitter_forwardLayout);
		String forwardFlag = bundle.getString("forwardLayout");
		// The forward layout is hidden when the flag is absent or exactly "false"; any other value
		// shows it.
		if(forwardFlag == null || "false".equals(forwardFlag)) {
			forwardLayout.setVisibility(View.GONE);
		} else {
			forwardLayout.setVisibility(View.VISIBLE);
		}
		
		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		
		Button forwardButton = (Button) findViewById(R.id.liaison_twitter_forward_button);
		// The counts shown here come from the bundle, so after a refresh they change only once
		// initView runs again.
		forwardButton.setText(bundle.getString("forwardCount"));
		
		Button commentButton = (Button) findViewById(R.id.liaison_twitter_comment_button);
		commentButton.setText(bundle.getString("commentCount"));
		
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.liaison_twitter_title_layout);
		titleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String userId = getIntent().getExtras().getString("userId");
				if(userId != null && !"".equals(userId.trim()) && !"null".equals(userId.trim().toLowerCase())) {
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonCardDetailActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				} else {
					handler.sendToastMessage("获取用户数据失败");
				}
			}
		});
		
		Button bottomForward = (Button) findViewById(R.id.liaison_twitter_forward_button_bottom);
		bottomForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A user counts as logged in only when the map is non-empty and its "id" is
				// neither null nor blank; the comment and write buttons below repeat the same
				// check.
				if (userInfo != null && userInfo.size() > 0 && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim())) {
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonTwitterForwardActivity.class);
					intent.putExtras(bundle);
					// Request code 0 makes a RESULT_OK return reload the counts and rebuild the
					// view.
					startActivityForResult(intent, 0);
				} else {
					alertNoLogin();
				}
			}
		});   
		
		Button bottomComment = (Button) findViewById(R.id.liaison_twitter_comment_button_bottom);
		bottomComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userInfo != null && userInfo.size() > 0 && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim())) {
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonTwitterCommentDetailActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				} else {
					alertNoLogin();
				}
			}
		});
		
		Button saysomethingComment = (Button) findViewById(R.id.liaison_twitter_saysomething_button_bottom);
		saysomethingComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (userInfo != null && userInfo.size() > 0 && userInfo.get("id") != null && !"".equals(userInfo.get("id").trim())) {
					Intent intent = new Intent();
					intent.setClass(activity, LiaisonTwitterWriteActivity.class);
					// Opened with no bundle and no request code, so returning from it never
					// triggers a reload.
					startActivity(intent);
				} else {
					alertNoLogin();
				}
			}
		});
		
		Button refreshComment = (Button) findViewById(R.id.liaison_twitter_refresh_button_bottom);
		refreshComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The progress dialog is opened on the click thread, while the network call runs
				// on a new thread so the click handler returns at once.
				handler.showProgressDialog("正在获取数据...", true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String id = bundle.getString("id");
						String result = getDataString(id);
						initData(result);
						
						// initView touches views, so it is requested through the handler instead
						// of being called from this worker thread; the dialog is closed after the
						// message is sent.
						handler.sendEmptyMessage(CustomHandler.INIT_VIEW);
						handler.closeProgressDialog();
					}
				}).start();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 (forward or comment) triggers a reload; request code 1 from the login
		// screen takes the new user, who is then the bundle's nowUserId.
		if (resultCode == RESULT_OK && requestCode == LiaisonActivity.LIAISON_REQUEST_CODE) {
			// After login the user map is read again so later button checks see the new user, and
			// nowUserId is set for the screens that receive bundle.
			userInfo = application.getUserMap();
			if (userInfo != null) bundle.putString("nowUserId", userInfo.get("id"));
		}
		if (resultCode == RESULT_OK && requestCode == 0) {
			handler.showProgressDialog("正在获取数据...", true);
			
			// Unlike the refresh button, this reload fetches and rebuilds the view directly in the
			// result callback, and only the dialog close is handed to a new thread.
			String id = bundle.getString("id");
			String result = getDataString(id);
			initData(result);
			initView();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.closeProgressDialog();
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both paths do the same work: a drawable returned at once is shown immediately, and one
	 * delivered later through the callback is handled there. Each displayed bitmap gets its own
	 * full-size dialog that opens on tap. A null or empty path leaves the image view untouched and
	 * the imageView field unset.
	 */
	private void initWeiboImage(String imagePath) {
		if (imagePath != null && !"".equals(imagePath)) {
			imageView = (ImageView) findViewById(R.id.liaison_twitter_img);
			imageView.setPadding(5, 5, 5, 5);
			
			Drawable drawable = imageUtil.loadDrawable(imagePath, new ImageUtil.DrawableCallback() {
				@Override
				public void loadDrawableByFirst(Drawable drawable) {
					if (drawable != null) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
						imageView.setImageBitmap(bitmap);
						
						final Dialog imageDialog = createImageDialog(bitmap);
						imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								showImageDialog(imageDialog);
							}
						});
					}
				}
			});
			
			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				imageView.setImageBitmap(bitmap);
				
				final Dialog imageDialog = createImageDialog(bitmap);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showImageDialog(imageDialog);
					}
				});
			}
		}
	}
	
	/**
	 * Same two-path loading as initWeiboImage, applied to the image of the forwarded post and
	 * stored in forwardImageView.
	 */
	private void initForwardImage(String forwardImagePath) {
		if (forwardImagePath != null && !"".equals(forwardImagePath)) {
			forwardImageView = (ImageView) findViewById(R.id.liaison_twitter_forward_img);
			forwardImageView.setPadding(5, 5, 5, 5);
			
			Drawable drawable = imageUtil.loadDrawable(forwardImagePath, new ImageUtil.DrawableCallback() {
				@Override
				public void loadDrawableByFirst(Drawable drawable) {
					if (drawable != null) {
						Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
						forwardImageView.setImageBitmap(bitmap);
						
						final Dialog imageDialog = createImageDialog(bitmap);
						forwardImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								showImageDialog(imageDialog);
							}
						});
					}
				}
			});
			
			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				forwardImageView.setImageBitmap(bitmap);
				
				final Dialog imageDialog = createImageDialog(bitmap);
				forwardImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showImageDialog(imageDialog);
					}
				});
			}
		}
	}
	
	/**
	 * Callback for a head picture that arrives later; it rounds the corners the same way as the
	 * immediate path in initImage.
	 */
	private class DrawableCallbackImpl implements ImageUtil.DrawableCallback {
		@Override
		public void loadDrawableByFirst(Drawable drawable) {
			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
				headImageView.setImageBitmap(bitmap);
			}
		}
	}
	
	private void initImage(String picturePath) {
		headImageView = (ImageView) findViewById(R.id.liaison_twitter_head);
		
		// A rounded placeholder from resources is shown first, so the head view is never empty
		// while the real picture is missing or still loading.
		Drawable drawableOld = getResources().getDrawable(R.drawable.head);
		Bitmap bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
		bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, roundPx);
		headImageView.setImageBitmap(bitmapOld);
		
		if (picturePath != null && !"".equals(picturePath)) {
			Drawable drawable = imageUtil.loadDrawable(picturePath, new DrawableCallbackImpl());
			if (drawable != null) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
				bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
				headImageView.setImageBitmap(bitmap);
			}
		}
	}
	
	private void showImageDialog(Dialog imageDialog) {
		imageDialog.show();
	}
	
	/**
	 * The dialog is built with its bitmap already in place, so showing it later needs no loading.
	 */
	private Dialog createImageDialog(Bitmap bitmap) {
		Dialog imageDialog = new Dialog(this);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.liaison_twitter_image_dialog);
		
		initImageDialogImageView(imageDialog, bitmap);
		
		return imageDialog;
	}
	
	private void initImageDialogImageView(final Dialog imageDialog, Bitmap bitmap) {
		ImageView image = (ImageView) imageDialog.findViewById(R.id.image);
		image.setImageBitmap(bitmap);
		// Tapping the enlarged image closes the dialog.
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				imageDialog.dismiss();
			}
		});
	}
	
	private void alertNoLogin() {
		 // Cancels the alert and opens the login screen with LIAISON_REQUEST_CODE, so a successful
		 // login returns through onActivityResult and refreshes userInfo.
		 OnClickListener okListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (customAlertDialog != null) {
					customAlertDialog.cancel();
				}
				
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("type", LiaisonActivity.LIAISON_LOGIN_TYPE);
				startActivityForResult(intent, LiaisonActivity.LIAISON_REQUEST_CODE);
			}
		};
		
		OnClickListener cancelListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (customAlertDialog != null) {
					customAlertDialog.cancel();
				}
			}
		};
		
		showCustomAlertDialog("您尚未登录，是否登录微商？", okListener, cancelListener);
	}
	
	private void showCustomAlertDialog(String content, OnClickListener okListener, OnClickListener cancelListener) {
		// The dialog is shown before its window content is replaced, because an AlertDialog
		// installs its own layout when first shown, which would overwrite content set earlier. The
		// buttons and text are then looked up in the replaced layout.
		customAlertDialog = new AlertDialog.Builder(activity).create();
		customAlertDialog.show();
		// Touching outside the dialog cancels it, the same as pressing the cancel button.
		customAlertDialog.setCanceledOnTouchOutside(true);
		
		Window window = customAlertDialog.getWindow();
		window.setContentView(R.drawable.liaison_cancel);
		
		Button ok = (Button) window.findViewById(R.id.enter);
		ok.setOnClickListener(okListener);
		
		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(cancelListener);
		
		TextView textView = (TextView) window.findViewById(R.id.textView);
		textView.setText(content);
	}
	
	/**
	 * Handles INIT_VIEW by running initView again on the handler's thread. Every message,
	 * INIT_VIEW included, goes to BaseHandler.handleMessage first, so any other message code is
	 * handled only there.
	 */
	private class CustomHandler extends BaseHandler {
		public static final int INIT_VIEW = 1; //初始化界面
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case INIT_VIEW:
					initView();
					break;
			}
		}
	}
}
