/*
 * Shows one news item. onCreate starts a worker thread that fetches the article body and the
 * category's floor poster path from the server and writes both into the intent's extras bundle.
 * The worker also turns the bundle's "images" JSON into a list of path maps, then posts SET_VIEW
 * so setView fills the text views and appends one ImageView per image when the handler processes
 * it. Each image comes from the application-wide bitmap map, keyed by full URL, or from
 * ImageUtil's asynchronous loader. The loader's callback sets the view, caches the bitmap and
 * saves a PNG copy to external storage when it is mounted. onDestroy recycles every bitmap in that
 * shared map and then empties it.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListDetailActivity extends Activity {
	private String tag = "NewsListDetailActivityXML";
	private String msg = "-------------";

	/**
	 * Alias of this Activity, so anonymous listeners, callbacks and the handler can pass or use it
	 * directly.
	 */
	private Activity activity = this;

	private Bundle bundle;

	/**
	 * Created at field initialization with this activity. It shows and closes the progress dialog,
	 * posts toasts, and routes SET_VIEW to setView.
	 */
	private CustomHandler handler = new CustomHandler(activity);

	/**
	 * One map per article image, each holding only the key "image" with the relative path taken
	 * from the "images" JSON. initData fills it and setView reads it; it stays null if the intent
	 * has no extras.
	 */
	private List<Map<String, String>> data;

	private TextView topTitleTextView;
	private TextView titleTextView;
	private TextView authorTextView;
	private TextView sourceTextView;
	private TextView pubdateTextView;
	private TextView descriptionTextView;
	private TextView floorTextView;

	private ImageView floorImageView;

	private CustomApplication application;

	/**
	 * A single loader instance shared by the floor image, the article images and the adapter.
	 */
	private ImageUtil imageUtil = new ImageUtil();

	/**
	 * Maps a full image URL to the ImageView waiting for it, so an asynchronous callback, which
	 * only knows the URL, can find its target. A later view with the same URL replaces the earlier
	 * entry.
	 */
	private Map<String, ImageView> imageViewMap = new HashMap<String, ImageView>();
	
	private LinearLayout imageLinearLayout;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
	
		setContentView(R.layout.news_detail);

		application = (CustomApplication) activity.getApplication();


		// Shown before the worker starts; the worker closes it once SET_VIEW has been queued.
		handler.showProgressDialog("正在获取信息...", true);

		// The order matters: initData and initView must finish before SET_VIEW is sent, because
		// setView reads the bundle, the data list and the view fields that these two calls assign.
		new Thread(new Runnable() {
			public void run() {
				initData();
				initView();
				// Only queues the message; setView runs later, when the handler processes it.
				handler.sendEmptyMessage(CustomHandler.SET_VIEW);
				handler.closeProgressDialog();
			}
		}).start();

		// Registers with ExitApplication so this screen can be finished along with the others it
		// tracks.
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * 获取新闻内容
	 * 
	 * @param newsId
	 * @return
	 */
	private String getContent(String newsId) {
		// Returns the "content" field of the server's JSON reply for this id, or null. A null,
		// blank or HTML reply gives null, and so does a reply that is not JSON or lacks the key,
		// because getString throws and the catch sets null.
		String result = null;

		try {
			result = ConnectUtil.getDataFromServerByPost(
					"Find_News_Of_Id",
					new String[] { "news.id" },
					new String[] { newsId });

			// A reply starting with <!DOCTYPE is treated as an error page, not as data.
			if (result != null && !"".equals(result.trim())
					&& !result.trim().startsWith("<!DOCTYPE")) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getString("content") != null) {
					return jsonObject.getString("content");
				}
			}
			// Reached when the checks fail, so the raw reply text is never returned as content.
			result = null;
		} catch (Exception e) {
			Log.e(tag, msg + "getContent", e);
			result = null;
		}

		return result;
	}

	/**
	 * 获取新闻类别的楼层图片路径
	 * 
	 * @param id
	 * @return
	 */
	private String getNewsCategoryFloor(String id) {
		// Same pattern as getContent, but posts the category id and returns the relative
		// "floorPoster" path, or null.
		String result = null;
		try {
			result = ConnectUtil.getDataFromServerByPost(
					"Find_Cateory_Of_Id",
					new String[] { "categoryId" },
					new String[] { id });

			if (result != null && !"".equals(result.trim())
					&& !result.trim().startsWith("<!DOCTYPE")) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getString("floorPoster") != null) {
					return jsonObject.getString("floorPoster");
				}
			}
			result = null;
		} catch (Exception e) {
			Log.e(tag, msg + "getNewsCategoryFloor", e);
			result = null;
		}

		return result;
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		// Only looks up views and sets the back listener; no view content changes here, that is
		// left to setView.
		titleTextView = ((TextView) findViewById(R.id.news_detail_title));
		authorTextView = ((TextView) findViewById(R.id.news_detail_author));
		sourceTextView = ((TextView) findViewById(R.id.news_detail_source));
		pubdateTextView = ((TextView) findViewById(R.id.news_detail_pubdate));
		descriptionTextView = ((TextView) findViewById(R.id.news_detail_description));
		floorImageView = ((ImageView) findViewById(R.id.news_detail_floor_image));
		topTitleTextView = ((TextView) findViewById(R.id.news_detail_top_title));
		floorTextView = ((TextView) findViewById(R.id.news_detail_floor_textView));

		ImageButton back = (ImageButton) findViewById(R.id.liaison_letter_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		imageLinearLayout = (LinearLayout) findViewById(R.id.news_detail_image_linearLayout);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Reads the extras "id", "description", "categoryId" and "images", and writes back
		// "content" and "categoryFloor" for setView.
		bundle = getIntent().getExtras();

		if (bundle != null) {
			String content = getContent(bundle.getString("id"));
			if (content != null) {
				// Strips every trailing "<br/>" (5 chars); for example "text<br/><br/>" becomes
				// "text".
				while (content.endsWith("<br/>")) {
					content = content.substring(0, content.length() - 5);
				}
			} else {
				// If the fetch fails, the description passed in by the launching screen is shown
				// instead.
				content = bundle.getString("description");
			}
			bundle.putString("content", content);


			String floor = getNewsCategoryFloor(bundle.getString("categoryId"));
			if (floor != null && !"".equals(floor.trim())) {
				floor = ConfigUtil.getString("url") + floor;
			} else {
				floor = "";
			}
			bundle.putString("categoryFloor", floor);
		} else {
			// With no extras it toasts, finishes and returns before data is built. The worker
			// still posts SET_VIEW, and setView then takes its own null-bundle branch.
			handler.sendToastMessage("获取数据失败");
			finish();
			return;
		}

		data = new ArrayList<Map<String, String>>();

		// Expects a JSON array of objects, each with "path". On a parse error the exception is
		// logged and maps added before the bad element are kept.
		if (bundle.getString("images") != null) {
			try {
				JSONArray jsonArray = new JSONArray(
						bundle.getString("images"));

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("image", jsonObject.getString("path"));
					data.add(map);
				}

			} catch (Exception e) {
				Log.e(tag, msg + "initData", e);
			}
		}
	}

	/**
	 * 设置页面
	 */
	@SuppressWarnings("deprecation")
	private void setView() {
		// Runs when the handler processes SET_VIEW, after initData has filled the bundle and data.
		if (bundle != null) {
			titleTextView.setText(bundle.getString("title"));
			authorTextView.setText(bundle.getString("author"));
			sourceTextView.setText("[来源：" + bundle.getString("source")
					+ "]");
			pubdateTextView.setText(bundle.getString("pubdate"));
			// The content may contain HTML such as <br/>, which Html.fromHtml turns into styled
			// text.
			descriptionTextView.setText(Html.fromHtml(bundle.getString("content")));
			
			topTitleTextView.setText(bundle.getString("categoryName"));

			// When the bundle exists, initData always stores a non-null value here; an empty
			// string means no floor image.
			if (bundle.getString("categoryFloor") != null) {
				initCategoryFloorImageView(bundle.getString("categoryFloor"));
			}
			floorTextView.setVisibility(View.VISIBLE);

			// Entries whose path is null or blank are skipped and get no ImageView.
			if (data != null && data.size() > 0) {
				for (int i = 0; i < data.size(); i ++) {
					Map<String, String> map = data.get(i);
					if (map.get("image") != null
							&& !"".equals(map.get("image").trim())) {

						String imagePath = map.get("image");

						ImageView imageView = new ImageView(activity);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Each view fills the width with a 10 px top gap. adjustViewBounds with
						// both maxima at 800 keeps the aspect ratio within 800x800.
						lp.topMargin = 10;
						imageView.setMaxWidth(800);
						imageView.setMaxHeight(800);
						imageView.setAdjustViewBounds(true);
						imageView.setLayoutParams(lp);
						// The bitmap, or the placeholder, is assigned before the view is added to
						// the layout.
						initNewsImageView(imagePath, imageView);
						
						imageLinearLayout.addView(imageView);
					}
				}
			}

		} else {
			Toast.makeText(NewsListDetailActivity.this, "获取数据失败",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * 加载类别楼层图片
	 * 
	 * @param floorImagePath
	 */
	private void initCategoryFloorImageView(String floorImagePath) {
		// Loads the floor image into floorImageView. A new load starts only when the application
		// map has no bitmap under this full URL.
		if (floorImagePath == null || "".equals(floorImagePath.trim())) {
			return;
		}

		Bitmap mBitmap = null;

		if (application != null) {
			mBitmap = application.getNewsListDetailBitmapMap().get(floorImagePath);
		}

		if (mBitmap == null) {
			// Final copy of the URL for use inside the callback, which also uses it as the cache
			// key.
			final String url = floorImagePath;

			// 载入网络图片
			Drawable drawable = imageUtil.loadAsynchronizationImage(
				activity, floorImagePath,
				new ImageUtil.DrawableCallback() {
					// 加载图片
					public void loadDrawableByFirst(
							Drawable drawable) {
						// Callback path: converts the drawable, shows it, caches it under the URL,
						// then saves a PNG copy if external storage is mounted.
						Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
						if (floorImageView != null
								&& bitmap != null) {
							floorImageView.setImageBitmap(bitmap);
							if (application != null) {
								application.getNewsListDetailBitmapMap().put(url, bitmap);
							}
						}

						// 如果SD卡已挂载，则将网络图片保存在本地
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							File imageFile = new File(url);
							String localPath = Environment
									.getExternalStorageDirectory()
									.getPath()
									+ "/.linshang/data/"
									+ imageFile.getName();
							if (bitmap != null) {
								try {
									OutputStream stream = new FileOutputStream(
											new File(localPath));
									bitmap.compress(
											Bitmap.CompressFormat.PNG,
											100, stream);
									stream.flush();
									stream.close();
								} catch (Exception e) {
								}
							}
						}
					}
				});

			// If the loader returns a drawable directly, it is shown and cached at once; otherwise
			// the view waits for the callback.
			if (drawable != null) {
				mBitmap = ImageUtil.drawableToBitmap(drawable);
			}

			if (mBitmap != null) {
				floorImageView.setImageBitmap(mBitmap);
				if (application != null) {
					application.getNewsListDetailBitmapMap().put(url, mBitmap);
				}
			}
		}
		
	}
	
	/**
	 * 加载news图片
	 * 
	 * @param picturePath
	 * @param imageView
	 */
	private void initNewsImageView(String picturePath, ImageView imageView) {
		// Registers imageView under its full URL and gives it the cached bitmap, a newly loaded
		// one, or the placeholder.
		if (picturePath == null || "".equals(picturePath.trim())) {
			return;
		}

		String url = ConfigUtil.getString("url") + picturePath;

		imageViewMap.put(url, imageView);

		Bitmap defaultBitmap = null;
		Bitmap mBitmap = null;

		if (application != null) {
			// The same application map holds the placeholder under the key "defaultImage". It is
			// built once from R.drawable.preview and then reused.
			defaultBitmap = application.getNewsListDetailBitmapMap().get("defaultImage");
			mBitmap = application.getNewsListDetailBitmapMap().get(url);
		}

		if (defaultBitmap == null) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.preview);
			defaultBitmap = ImageUtil.drawableToBitmap(drawable);
			if (application != null) {
				application.getNewsListDetailBitmapMap().put("defaultImage", defaultBitmap);
			}
		}

		if (mBitmap == null) {
			if (url != null && !"".equals(url.trim())){
				final String imagePath = url;

				// 载入网络图片
				Drawable drawable = imageUtil.loadAsynchronizationImage(
						activity, url, new ImageUtil.DrawableCallback() {
							// 加载图片
							public void loadDrawableByFirst(
									Drawable drawable) {
								Bitmap bitmap = ImageUtil
										.drawableToBitmap(drawable);
								// The view is looked up by URL when the callback fires, so it
								// lands on the view registered last for that URL.
								ImageView view = imageViewMap
										.get(imagePath);
								if (view != null
										&& bitmap != null) {
									view.setImageBitmap(bitmap);
									if (application != null) {
										application.getNewsListDetailBitmapMap().put(imagePath, bitmap);
									}
								}

								// 如果SD卡已挂载，则将网络图片保存在本地
								if (Environment
										.getExternalStorageState()
										.equals(
												Environment.MEDIA_MOUNTED)) {
									// The local file name is the last path segment of the URL, as
									// in the floor image callback.
									File imageFile = new File(
											imagePath);
									String localPath = Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/.linshang/data/"
											+ imageFile.getName();
									if (bitmap != null) {
										try {
											OutputStream stream = new FileOutputStream(
													new File(localPath));
											bitmap
													.compress(
															Bitmap.CompressFormat.PNG,
															100,
															stream);
											stream.flush();
											stream.close();
										} catch (Exception e) {
										}
									}
								}
							}
						});

				if (drawable != null) {
					mBitmap = ImageUtil.drawableToBitmap(drawable);
				}
			}
		}

		// If no bitmap is available yet, the placeholder stays until the callback replaces it.
		if (mBitmap != null && url != null && !"".equals(url.trim())) {
			imageView.setImageBitmap(mBitmap);
			if (application != null) {
				application.getNewsListDetailBitmapMap().put(url, mBitmap);
			}
		} else {
			imageView.setImageBitmap(defaultBitmap);
		}
	}
	
	/**
	 * SimpleAdapter variant whose setViewImage treats the bound string as a relative image path.
	 * It resolves it just as initNewsImageView does, including the placeholder, caching and PNG
	 * saving.
	 */
	private class CustomAdapter extends SimpleAdapter {
		public CustomAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/**
		 * 重写简单适配器的setViewImage方法
		 */
		@Override
		public void setViewImage(ImageView v, String picturePath) {
			// The adapter passes the value bound to the image column, which gets the same base-URL
			// prefix.
			String url = ConfigUtil.getString("url") + picturePath;

			imageViewMap.put(url, v);

			Bitmap defaultBitmap = null;
			Bitmap mBitmap = null;

			if (application != null) {
				defaultBitmap = application.getNewsListDetailBitmapMap().get("defaultImage");
				mBitmap = application.getNewsListDetailBitmapMap().get(url);
			}

			if (defaultBitmap == null) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.preview);
				defaultBitmap = ImageUtil.drawableToBitmap(drawable);
				if (application != null) {
					application.getNewsListDetailBitmapMap().put("defaultImage", defaultBitmap);
				}
			}

			if (mBitmap == null) {
				if (url != null && !"".equals(url.trim())){
					final String imagePath = url;

					// 载入网络图片
					Drawable drawable = imageUtil.loadAsynchronizationImage(
							activity, url, new ImageUtil.DrawableCallback() {
								// 加载图片
								public void loadDrawableByFirst(
										Drawable drawable) {
									Bitmap bitmap = ImageUtil
											.drawableToBitmap(drawable);
									ImageView imageView = imageViewMap
											.get(imagePath);
									if (imageView != null
											&& bitmap != null) {
										imageView.setImageBitmap(bitmap);
										if (application != null) {
											application.getNewsListDetailBitmapMap().put(imagePath, bitmap);
										}
									}

									// 如果SD卡已挂载，则将网络图片保存在本地
									if (Environment
											.getExternalStorageState()
											.equals(
													Environment.MEDIA_MOUNTED)) {
										File imageFile = new File(
												imagePath);
										String localPath = Environment
												.getExternalStorageDirectory()
												.getPath()
												+ "/.linshang/data/"
												+ imageFile.getName();
										if (bitmap != null) {
											try {
												OutputStream stream = new FileOutputStream(
														new File(localPath));
												bitmap
														.compress(
																Bitmap.CompressFormat.PNG,
																100,
																stream);
												stream.flush();
												stream.close();
											} catch (Exception e) {
											}
										}
									}
								}
							});

					if (drawable != null) {
						mBitmap = ImageUtil.drawableToBitmap(drawable);
					}
				}
			}

			if (mBitmap != null && url != null && !"".equals(url.trim())) {
				v.setImageBitmap(mBitmap);
				if (application != null) {
					application.getNewsListDetailBitmapMap().put(url, mBitmap);
				}
			} else {
				v.setImageBitmap(defaultBitmap);
			}
		}
	}

	/**
	 * 新闻详情处理器
	 */
	private class CustomHandler extends BaseHandler {
		// 设置页面
		public static final int SET_VIEW = 1;

		// 构造函数
		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only SET_VIEW (1) is acted on here; every message first goes to
			// BaseHandler.handleMessage.
			switch (msg.what) {
			case SET_VIEW:
				setView();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 显示图片查看
	 * 
	 * @param dialog
	 */
	private void showImageDialog(Dialog dialog) {
		dialog.show();
	}

	/**
	 * 建立图片Dialog
	 * 
	 * @param bitmap
	 *            图片
	 */
	private Dialog createImageDialog(Bitmap bitmap) {
		// Builds an untitled dialog showing the bitmap; tapping the image dismisses it (see
		// initImageDialogImageView).
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.liaison_twitter_image_dialog);

		initImageDialogImageView(dialog, bitmap);

		return dialog;
	}

	/**
	 * 初始化图片Dialog中的图片
	 * 
	 * @param dialog
	 *            Dialog对象
	 * @param bitmap
	 *            Bitmap对象
	 */
	private void initImageDialogImageView(final Dialog dialog, Bitmap bitmap) {
		// The layout must contain an ImageView with id "image".
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageBitmap(bitmap);

		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 释放资源
	 */
	protected void onDestroy() {
		// Recycles every bitmap in the application-wide map that is not yet recycled, including
		// the "defaultImage" placeholder, then clears the map. The next detail screen therefore
		// starts with an empty cache and reloads everything.
		if (application != null && application.getNewsListDetailBitmapMap() != null) {
			Log.e(tag, "开始释放Bitmap");
			for (Map.Entry<String, Bitmap> entry : application.getNewsListDetailBitmapMap()
					.entrySet()) {
				if (entry.getValue() != null
						&& !entry.getValue().isRecycled()) {
					entry.getValue().recycle();
					Log.e(tag, msg);
				}
			}

			application.getNewsListDetailBitmapMap().clear();

			Log.e(tag, "成功释放Bitmap");
		}

		// Called only after the bitmaps are released.
		super.onDestroy();
	}
}
