/*
 * Lets a logged-in user write a short text post, attach at most one picture from the gallery or
 * camera, and submit it to the server. Picking a picture writes a 400x400 PNG to a fixed per-user
 * file on external storage and records that file in uploadPath. On submit, a worker thread posts
 * SEND_WEIBO to CustomHandler, whose handleMessage calls sendWeibo. sendWeibo uploads the file as
 * multipart form data, uses the server's reply as the image path, and posts the text with it. If
 * no user id is in memory, a saved login is replayed in the background first.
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
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LiaisonTwitterWriteActivity extends Activity {

	/**
	 * Alias for this, passed to dialogs, toasts and the handler. It must stay declared above
	 * handler: field initializers run in order, so handler would otherwise receive null.
	 */
	private Activity activity = this;
	private EditText contentEditText;
	private ImageView forwardImageView;
	private ImageButton backButton;
	/**
	 * Path of the scaled local picture to attach. It is set only after scaling and saving succeed,
	 * and a non-blank value makes sendWeibo upload the file first.
	 */
	private String uploadPath;
	/**
	 * First line of the upload reply, sent as the imagePath form field. It is reset to an empty
	 * string when there is no picture or the upload fails.
	 */
	private String imagePath;
	/**
	 * Camera output target, kept across recreation through onSaveInstanceState under the key
	 * photoFile.
	 */
	private File photoFile;
	/**
	 * Replaced in onCreate by the application's map and in judgeLogin by the saved copy. The login
	 * thread later writes nickname, jsessionid and name into it.
	 */
	private Map<String, String> userInfo = new HashMap<String, String>();
	private CustomApplication application;
	private CustomHandler handler = new CustomHandler(activity);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liaison_twitter_write);
		// 拍照时界面可能被重建，恢复照片文件
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		// judgeLogin reads userInfo, so this assignment must come before that call.
		application = (CustomApplication) activity.getApplication();
		userInfo = application.getUserMap();
		judgeLogin();
		initView();
		ExitApplication.getInstance().addActivity(activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getPath());
		}
	}

	/**
	 * Binds the text field, preview image and back button, and hides the check layout.
	 */
	private void initView() {
		contentEditText = (EditText) findViewById(R.id.liaison_twitter_write_content);
		backButton = (ImageButton) findViewById(R.id.liaison_twitter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		forwardImageView = (ImageView) findViewById(R.id.liaison_twitter_forwardImg);
		LinearLayout checkLayout = (LinearLayout) findViewById(R.id.liaison_twitter_check_layout);
		checkLayout.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when a user id is already known. Otherwise, if a previous login was saved, a
	 * new thread sends the stored username, password and session id to user_center_login. Only
	 * when the reply's id equals the stored id are nickname, session id and name copied in and
	 * saved again. Any exception, including a non-JSON reply or a missing stored id, ends in a
	 * network toast.
	 */
	private void judgeLogin() {
		if (userInfo == null || userInfo.get("id") == null) {
			// 如果保留有上次的用户,那么自动登录
			boolean isLoginPast = SharedPreferencesUtil.judgeLoginPast(this);
			if (isLoginPast) {
				userInfo = SharedPreferencesUtil.getUserInfo(this);
				new Thread(new Runnable() {
					
					private boolean loginSuccess = false;
					@Override
					public void run() {
						try {
							String result = ConnectUtil.getDataFromServerByPost(
									"user_center_login", new String[] {
											"username", "password", "isMobile",
											"loginJsessionid" }, new String[] {
											userInfo.get("username"),
											userInfo.get("password"), "true",
											userInfo.get("jsessionid") });
							JSONObject jo = new JSONObject(result);
							if (jo != null && jo.length() > 0) {
								for (int i = 0; i < jo.length(); i++) {
									if(userInfo.get("id").equals(jo.getString("id"))) {
										loginSuccess = true;
									}
								}
							}
							if(loginSuccess) {
								userInfo.put("nickname", jo.getString("nickname"));
								userInfo.put("jsessionid", jo.getString("jsessionid"));
								userInfo.put("name", jo.getString("name"));
								SharedPreferencesUtil.saveUserInfo(userInfo, LiaisonTwitterWriteActivity.this);
							}
						} catch (Exception e) {
							handler.sendToastMessage("自动登录异常,请检查您的网络");
						}
					}
				}).start();
			} else {
				// Without a saved login only a toast is shown, and the user id stays unknown, so
				// sendWeibo will refuse to post.
				handler.sendToastMessage("您还未登录,请先登录");
			}
		}
	}

	/**
	 * Click handler taking the View. It checks connectivity and shows a progress dialog, then a
	 * worker thread waits one second before posting SEND_WEIBO. sendWeibo also closes the dialog
	 * on every path.
	 */
	public void submit(View view) {
		boolean netSataus = ConnectUtil.getNetWorkState(activity);
		if (netSataus) {
			handler.showProgressDialog("正在提交信息...", true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(1000);
					handler.sendEmptyMessage(CustomHandler.SEND_WEIBO);
					handler.closeProgressDialog();
				}
			}).start();
		} else {
			handler.sendToastMessage("网络异常，请检查您的网络");
		}
	}

	/**
	 * Blank text or a missing user id stops with a toast. A picture is uploaded only when
	 * uploadPath is non-blank, and a null, empty or Fail reply drops the image so the text is
	 * still posted. Only an exact Success reply clears the text, returns RESULT_OK and finishes.
	 * An exception leaves result empty, which counts as failure.
	 */
	private void sendWeibo() {
		String content = contentEditText.getText().toString();
		if (content != null && !"".equals(content.trim())) {
			String userId = "";
			if (userInfo.get("id") != null) {
				userId = userInfo.get("id");
			}
			if (userId != null && !"".equals(userId)) {
				String result = "";
				try {
					if(uploadPath != null && !"".equals(uploadPath.trim())) {
						imagePath = uploadFileByServer(uploadPath);
						if(imagePath == null || "".equals(imagePath) || "Fail".equals(imagePath)) {
							imagePath = "";
						}
					} else {
						imagePath = "";
					}
					result = ConnectUtil.getDataFromServerByPost("weibo_save",
							new String[] { "userId", "message", "imagePath" }, new String[] { userId, content, imagePath });
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ("Success".equals(result)) {
					contentEditText.setText("");
					handler.sendToastMessage("发布微博成功");
					setResult(RESULT_OK);
					activity.finish();
				} else {
					handler.sendToastMessage("发布微博失败");
				}
				handler.closeProgressDialog();
			} else {
				handler.sendToastMessage("您还未登录,请先登录");
				handler.closeProgressDialog();
			}
		} else {
			handler.sendToastMessage("请输入正确的信息内容");
			handler.closeProgressDialog();
		}
	}

	/**
	 * Item 0 opens a gallery picker with request code 0 and item 1 opens the camera with code 1.
	 * onActivityResult dispatches on these same codes.
	 */
	public void insert(View view) {
		// 创建一个Builder对象
        AlertDialog aDialog =  new AlertDialog.Builder(activity).setTitle("选择图片")
        .setItems(new String[]{"相册","拍照"},//加入一个列表
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case 0:
                                // 本地相册
                            	Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                            	getImage.setType("image/*");
                            	startActivityForResult(getImage, 0);
                                break;
                            case 1:
                                // 照相
                            	goTakePhoto();
                                break;
                        }
                    }//end onclick
        }).create();//create对话框
        aDialog.show();//显示出来
	}
	
	/**
	 * Without mounted external storage only a toast is shown. Otherwise the target is
	 * .linshang/weibo/<id>_lsweiboimg.png under external storage, e.g. 42_lsweiboimg.png for id
	 * 42. The gallery path writes the same file, so each new picture replaces the last.
	 * EXTRA_OUTPUT makes the camera write its full image there.
	 */
	private void goTakePhoto() {
		 try {   
			 if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				 Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
			 } else {
				 String userId = "";
				 if (userInfo.get("id") != null) {
						userId = userInfo.get("id");
				 }
				 // 微博图片存放文件夹   
                 String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();   
                 sdcardPicPath += "/.linshang/weibo/" + userId + "_lsweiboimg.png";
                 photoFile = new File(sdcardPicPath);     
                 if (!photoFile.getParentFile().exists()) {      
                     photoFile.getParentFile().mkdirs();                 
                 }   
                 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);    
                 intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));      
                 startActivityForResult(intent, 1);               
			 }
         } catch (Exception e) { 
		 }
	}

	/**
	 * Cancelled results are ignored. For both sources the picture is shown in the preview, resized
	 * by ImageUtil.zoomBitmap and rewritten as PNG into the per-user file. uploadPath is set last,
	 * so a failure part way keeps the earlier path and only shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	    	if(requestCode == 0) {
	    		// 本地相册返回图片
		        try { 
		        	ContentResolver resolver = this.getContentResolver();   
	                Uri uri = data.getData();   
	                // The content stream is opened twice: here to decode the preview, and again
	                // below to copy the original bytes to the file.
	                Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));   
	                forwardImageView.setImageBitmap(bitmap);
	                String userId = "";
					 if (userInfo.get("id") != null) {
							userId = userInfo.get("id");
					 }
					 // 微博图片存放文件夹   
	                 String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();   
	                 sdcardPicPath += "/.linshang/weibo/" + userId + "_lsweiboimg.png";
	                 File picFile = new File(sdcardPicPath);     
	                 if (!picFile.getParentFile().exists()) {      
	                     picFile.getParentFile().mkdirs();                 
	                 }   
	                 InputStream iStream = resolver.openInputStream(uri);   
	                 OutputStream oStream = new FileOutputStream(picFile);   
	                 byte[] b = new byte[8192]; 
	                 int len;
	                 while ((len = iStream.read(b)) != -1) {
	                     oStream.write(b, 0, len);
	                 }
	                 oStream.flush(); 
	                 oStream.close();
	                 iStream.close();   
	                 
	                 // 转换本地图片为resolution:400*400,png格式
	                 Bitmap nBitmap = ImageUtil.zoomBitmap(BitmapFactory.decodeFile(sdcardPicPath), 400, 400);
	                 OutputStream nStream = new FileOutputStream(picFile);
	                 // PNG is lossless, so the quality argument of 100 does not change the output.
	                 nBitmap.compress(Bitmap.CompressFormat.PNG, 100, nStream);
	                 nStream.flush(); 
	                 nStream.close();
	                 uploadPath = sdcardPicPath;
		        } catch (Exception e) {
		        	handler.sendToastMessage("图片加载失败");
		        }
	    	}
	    	
	    	if(requestCode == 1) {
	    		// 获取拍照图片
	    		Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
        		forwardImageView.setImageBitmap(bitmap);
        		// 转换本地图片为resolution:400*400,png格式
	    	    try {
					Bitmap nBitmap = ImageUtil.zoomBitmap(bitmap, 400, 400);
					OutputStream nStream = new FileOutputStream(photoFile);
				    nBitmap.compress(Bitmap.CompressFormat.PNG, 100, nStream);
				    nStream.flush();  
				    nStream.close();
					uploadPath = photoFile.getPath();
				} catch (Exception e) {
					handler.sendToastMessage("图片加载失败");
				} 
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
    }
	
    /** 
     * HttpURLConnection请求Servlet方式上传文件
     * 
     * @param srcPath 
     *            待发送的文件的文件路径
     * @return 服务器返回的结果,失败时返回Fail
     */ 
	private String uploadFileByServer(String srcPath) {
		// Posts to lsmobile/WeiboServlet under the configured base url.
		String uploadUrl = ConfigUtil.getString("url") + "lsmobile/WeiboServlet";
		String end = "\r\n"; 
	    String twoHyphens = "--"; 
	    String boundary = "******"; 
		try {  
	        URL url = new URL(uploadUrl); 
	        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(); 
	        httpURLConnection.setDoInput(true);
	        httpURLConnection.setDoOutput(true); 
	        httpURLConnection.setUseCaches(false); 
	        httpURLConnection.setRequestMethod("POST"); 
	        httpURLConnection.setRequestProperty("Connection", "Keep-Alive"); 
	        httpURLConnection.setRequestProperty("Charset", "UTF-8"); 
	        httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);

	        DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream()); 
	        // Body layout is a dash-prefixed boundary line, a part header naming the file after
	        // its last slash, a blank line, the raw bytes, CRLF, then the closing boundary with
	        // trailing dashes. For .../weibo/42_lsweiboimg.png the fileName is 42_lsweiboimg.png.
	        dos.writeBytes(twoHyphens + boundary + end); 
	        dos.writeBytes("Content-Disposition: form-data; name=\"file\"; fileName=\"" 
	                                + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end); 
	        dos.writeBytes(end); 
	         
	        FileInputStream fis = new FileInputStream(srcPath); 
	        byte[] buffer = new byte[8192]; // 8k 
	        int count = 0; 
	        
	        while ((count = fis.read(buffer)) != -1) { 
	            dos.write(buffer, 0, count); 
	        } 
	        
	        fis.close(); 
	        dos.writeBytes(end); 
	        dos.writeBytes(twoHyphens + boundary + twoHyphens + end); 

	        // 读取返回值流
	        InputStream is = httpURLConnection.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is, "utf-8");
	        BufferedReader br = new BufferedReader(isr);
	        // Only the first reply line is read, and it counts as success only if it contains
	        // uploadWeibo. A missing line throws and is caught, so every failure returns Fail.
	        String result = br.readLine();
	        
	        dos.close(); 
	        is.close();
	        
	        if(result.indexOf("uploadWeibo") >= 0) {
	        	return result;
	        } else {
	        	return "Fail";
	        }
	    } catch (Exception e) { 
	    	return "Fail";
	    }
	}
	
	/**
	 * 自定义handler类
	 */
	private class CustomHandler extends BaseHandler {
		
		/**
		 * Message code posted by submit. handleMessage passes every message to BaseHandler first
		 * and acts only on this code, by calling sendWeibo.
		 */
		public static final int SEND_WEIBO = 0x002;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEND_WEIBO:
				sendWeibo();
				break;
			default:
				break;
			}
		}

	}
}
