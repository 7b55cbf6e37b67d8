/*
 * An Android screen for forwarding an existing post, with the user's own text, an optional picture
 * and an optional copy of the text as a comment. Tapping send shows a progress dialog and starts a
 * thread that waits one second, then posts SEND_WEIBO to the handler, whose handleMessage calls
 * sendWeibo. A picture picked from the gallery or taken with the camera is scaled and saved to a
 * per-user PNG file, and its path is kept in uploadPath. sendWeibo uploads that file first, then
 * calls the forward action and, if the box is ticked, the comment action. The launching Intent
 * must carry extras: nowUserId, and optionally userId and id.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 转发联络界面
 * 
 */
public class LiaisonTwitterForwardActivity extends Activity {

	/**
	 * 上文本框
	 */
	private TextView contentEditText;
	/**
	 * 复选框
	 */
	private CheckBox checkBox;
	/**
	 * 转发图
	 */
	private ImageView forwardImageView;
	/**
	 * 上传后服务器返回的图片路径
	 */
	private String imagePath;
	/**
	 * 拍照的图片的文件指针
	 */
	private File photoFile;
	/**
	 * 记录上传图片路径
	 */
	private String uploadPath;

	/**
	 * 本类的实例,给内部类提供上下文
	 */
	private Activity activity = this;

	/** 自定义Handler */
	private CustomHandler handler = new CustomHandler(activity);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除系统的标题栏
		setContentView(R.layout.liaison_twitter_write);
		// 拍照时界面可能被重建，恢复照片文件
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			// The camera app can cause this screen to be rebuilt, and the camera branch of
			// onActivityResult reads photoFile, so the path is restored here.
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}

		initView();

		ExitApplication.getInstance().addActivity(activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			// Stored under the same "photoFile" key that onCreate reads back.
			outState.putString("photoFile", photoFile.getPath());
		}
	}

	/**
	 * 初始化界面数据.
	 */
	private void initView() {
		contentEditText = (EditText) findViewById(R.id.liaison_twitter_write_content);
		TextView title = (TextView) findViewById(R.id.liaison_twitter_title);
		title.setText("转发微博");
		Button send = (Button) findViewById(R.id.liaison_twitter_write_submit);
		send.setText("转发");
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog is closed again on each exit path of sendWeibo.
				handler.showProgressDialog("正在提交信息...", true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(1000);
						// sendWeibo is not called on this worker thread; it runs when the handler
						// handles SEND_WEIBO.
						handler.sendEmptyMessage(CustomHandler.SEND_WEIBO);
						handler.closeProgressDialog();
					}

				}).start();

			}
		});
		ImageButton back = (ImageButton) findViewById(R.id.liaison_twitter_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() without setResult, so the caller gets the default RESULT_CANCELED.
				activity.finish();

			}
		});
		forwardImageView = (ImageView) findViewById(R.id.liaison_twitter_forwardImg);

		checkBox = (CheckBox) findViewById(R.id.liaison_twitter_check);
		TextView checkTv = (TextView) findViewById(R.id.liaison_twitter_check_text);
		checkTv.setText("同时作为评论发布");
	}

	/**
	 * 处理发送微博消息的Handler
	 * 
	 */
	private class CustomHandler extends BaseHandler {

		/**
		 * 发送微博
		 */
		public static final int SEND_WEIBO = 2;

		/**
		 * 构造方法.
		 * 
		 * @param hostActivity
		 *            Handler所在Activity
		 */
		public CustomHandler(Activity hostActivity) {
			super(hostActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only SEND_WEIBO has an action here; any other code gets only the base class
			// handling.
			switch (msg.what) {

			case SEND_WEIBO:
				sendWeibo();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 转发微博，可选同时作为评论发布
	 */
	private void sendWeibo() {

		// When the checkbox is missing, isSend stays false and no comment is posted.
		boolean isSend = false;
		if (null != checkBox) {
			isSend = checkBox.isChecked();
		}
		String content = contentEditText.getText().toString();
		// Text that is only whitespace, such as "   ", counts as empty and stops the send.
		if (null == content || "".equals(content.trim())) {
			handler.sendToastMessage("请输入正确的信息内容");
			handler.closeProgressDialog();
			return;
		}

		// getExtras() must not be null, so the launching Intent has to carry extras.
		String nowUserId = getIntent().getExtras().getString("nowUserId");
		if (null == nowUserId || "".equals(nowUserId.trim())) {
			handler.sendToastMessage("您还未登录,请先登录");
			handler.closeProgressDialog();
			return;
		}
		// 比较微博作者是否是当前登录人自己

		String userId = getIntent().getExtras().getString("userId");
		// If the author's userId is absent, the forward is allowed.
		if (null != userId && nowUserId.equals(userId)) {
			handler.sendToastMessage("不能转发您自己的微博");
			handler.closeProgressDialog();
			return;
		}
		String id = getIntent().getExtras().getString("id");
		String result = "";
		try {
			// When no picture was attached, the forward is sent with an empty imagePath.
			if (null == uploadPath || "".equals(uploadPath.trim())) {

				imagePath = "";
			} else {

				imagePath = uploadFileByServer(uploadPath);
				// The upload returns "Fail" on error. A failed upload does not stop the forward;
				// it goes out as text only.
				if (null == imagePath || "".equals(imagePath)
						|| "Fail".equals(imagePath)) {
					imagePath = "";
				}

			}
			// Keys and values are matched by position, so both arrays must stay in the same order.
			result = ConnectUtil.getDataFromServerByPost("weibo_forward",
					new String[] { "userId", "message", "parentId", "imagePath" },
					new String[] { nowUserId, content, id, imagePath });
			// The comment call's result is not checked; only the forward result decides success or
			// failure.
			if (isSend) {
				ConnectUtil.getDataFromServerByPost("weibo_save_comment",
						new String[] { "userId", "message", "parentId" }, new String[] {
								nowUserId, content, id });
			}

		} catch (Exception e) {
			// If the exception has no message, "" is logged instead. result stays "", so the
			// failure toast follows.
			Log.e("sendWeibo", null == e.getMessage() ? "" : e.getMessage());
		}// 向服务器请求，得到返回给它的值。
		// Only the exact reply "Success" counts as success.
		if ("Success".equals(result)) {
			contentEditText.setText("");
			handler.sendToastMessage("转发微博成功");
			// Reports RESULT_OK to an activity that started this screen for a result.
			setResult(RESULT_OK);
			activity.finish();

		} else {
			handler.sendToastMessage("转发微博失败");
		}
		handler.closeProgressDialog();

	}

	/**
	 * 插入图片
	 * 
	 * @param v
	 *            视图对象
	 */
	public void insert(View v) {

		AlertDialog aDialog = new AlertDialog.Builder(activity).setTitle("选择图片")
				.setItems(new String[] { "相册", "拍照" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index in the items array: 0 is the gallery and 1 is the
						// camera.
						switch (which) {
						case 0:
							// 相册

							Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
							getImage.setType("image/*");
							// Request code 0 is handled by the gallery branch of onActivityResult.
							startActivityForResult(getImage, 0);

							break;
						case 1:
							// 拍照
							goTakePhoto();
							break;

						default:
							break;
						}
					}
				}).create();
		aDialog.show();

	}

	/**
	 * 打开照相机进行拍照.
	 */
	private void goTakePhoto() {
		try {
			// 判断是否挂载了SD卡
			String savePath = "";
			String storageState = Environment.getExternalStorageState();
			// Without mounted external storage there is nowhere to save the photo, so only a toast
			// is shown.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				// 获取用户id
				String nowUserId = getIntent().getExtras().getString("nowUserId");
				savePath = Environment.getExternalStorageDirectory().getPath();
				// The file name is fixed per user, so for nowUserId "42" it ends in
				// "42_lsweiboimg.png". Each new photo or gallery copy overwrites the same file.
				savePath = savePath + "/.linshang/weibo/" + nowUserId
						+ "_lsweiboimg.png";
				photoFile = new File(savePath);
				if (!photoFile.getParentFile().exists()) {
					// 创建文件夹
					photoFile.getParentFile().mkdirs();
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
				// With EXTRA_OUTPUT the camera writes the image to this file, which is why request
				// 1 reads photoFile and not the returned Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 返回处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick leaves any earlier uploadPath and preview unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {

				try {
					ContentResolver cr = getContentResolver();
					Uri uri = data.getData();// 拿到uri
					// 自定义缩略图的图片或者bitmap形式
					Bitmap bit = BitmapFactory.decodeStream(cr.openInputStream(uri));
					forwardImageView.setImageBitmap(bit);

					// 把流复制进文件中
					// 获取用户id
					String nowUserId = getIntent().getExtras().getString("nowUserId");
					String savePath = Environment.getExternalStorageDirectory()
							.getPath();
					savePath = savePath + "/.linshang/weibo/" + nowUserId
							+ "_lsweiboimg.png";

					File file = new File(savePath);

					if (!file.getParentFile().exists()) {
						// 创建文件夹,当然可以访问SD卡的话请注意添加权限
						file.getParentFile().mkdirs();
					}

					InputStream in = cr.openInputStream(uri);

					// 创建文件输出流对象,已经存在了文件就不用创建了
					OutputStream out = new FileOutputStream(file);
					// The picked content is copied to the per-user file in 8 KB chunks.
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);// 写到out文件输出流里面去
					}

					out.flush();
					out.close();
					in.close(); // 关闭流
					// 判断图片的大小，压缩
					Bitmap b = BitmapFactory.decodeFile(savePath);
					Bitmap nBitmap = ImageUtil.zoomBitmap(b, 400, 400);
					OutputStream out2 = new FileOutputStream(file);
					nBitmap.compress(Bitmap.CompressFormat.PNG, 100, out2);
					out2.flush();
					out2.close();
					// uploadPath is set only after the rewrite succeeds. If an exception is
					// thrown, the earlier path is kept.
					uploadPath = savePath;

				} catch (Exception e) {
					handler.sendToastMessage("图片加载失败");
				}
			}
			if (requestCode == 1) {

				// 拍照返回

				Bitmap bit = BitmapFactory.decodeFile(photoFile.getPath());
				// The preview shows the full photo, while the file is replaced by the scaled
				// version.
				forwardImageView.setImageBitmap(bit);
				try {
					// 判断图片的大小，压缩
					Bitmap nBitmap = ImageUtil.zoomBitmap(bit, 400, 400);
					OutputStream out2 = new FileOutputStream(photoFile);
					nBitmap.compress(Bitmap.CompressFormat.PNG, 100, out2);
					out2.flush();
					out2.close();
					uploadPath = photoFile.getPath();
				} catch (Exception e) {
					handler.sendToastMessage("图片加载失败");
				}

			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 上传文件.
	 * 
	 * @param srcPath
	 *            上传路径(注:路径必须是本地全路径)
	 * @return 上传到服务器返回的信息
	 */
	private String uploadFileByServer(String srcPath) {
		// 请求的路径
		String urlPath = ConfigUtil.getString("url") + "lsmobile/WeiboServlet";

		// 发送失败时
		String failMessage = "Fail";
		// Stays "Fail" unless a reply is accepted below, so any exception returns "Fail".
		String result = failMessage;
		try {
			String LINE_END = "\r\n";
			String PREFIX = "--";
			String BOUNDARY = "******";

			// url必须从web工程的名称开始
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// The boundary named in this header must match the delimiters written into the body.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
					+ BOUNDARY);
			// 构造dos对象对服务器传值
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// The multipart body is "--******", the part header, a blank line, the file bytes, a
			// CRLF, then "--******--". LINE_END here holds the line break and BOUNDARY holds the
			// boundary text.
			dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
			// Only the text after the last "/" is sent as the file name, so "/x/42_lsweiboimg.png"
			// becomes "42_lsweiboimg.png".
			dos.writeBytes("Content-Disposition: form-data; name=\"file\""
					+ "; fileName=\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1)
					+ "\"" + LINE_END);
			// The blank line ends the part headers, and the file bytes follow it.
			dos.writeBytes(LINE_END);
			// 写文件
			FileInputStream fis = new FileInputStream(srcPath);
			int len = 0;
			byte[] bytes = new byte[1024 * 8];
			while ((len = fis.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			fis.close();
			dos.writeBytes(LINE_END);
			// The closing delimiter adds a trailing "--" after the boundary.
			dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
			// 获取返回值
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the server reply is read.
			String response = br.readLine();
			// 关闭数据流
			dos.close();
			is.close();

			// The reply is accepted only if it contains "uploadWeibo". A missing line throws, is
			// caught, and "Fail" is returned.
			if (response.indexOf("uploadWeibo") >= 0) {
				result = response;
			}

		} catch (Exception e) {
			// 异常情况
		}

		return result;
	}

	/**
	 * 点击复选框，控制复选框的选择和取消
	 * 
	 * @param v
	 *            视图
	 */
	public void clickCheckBox(View v) {
		// Flips the checkbox, so a tap on another view bound to this method toggles the box.
		if (null != checkBox) {
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}

		}

	}
}
