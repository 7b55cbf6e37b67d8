/*
 * Fetches images over HTTP and reshapes bitmaps. Each instance keeps its own cache of drawables,
 * keyed by URL and held through soft references. loadDrawable(String) reads that cache, fetches
 * through outputStreamImage on a miss and stores the result. The two-argument loadDrawable runs
 * the same lookup on a new thread and posts the result to a callback on the main thread. The
 * static methods turn a drawable into a bitmap, round a bitmap's corners and scale it, returning
 * null for null input.
 */
package biz.zalvonia.client.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片工具类：异步加载网络图片（带内存缓存）及Bitmap处理
 *  
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	// 内存缓存（每个实例一份）
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	// 回调在UI线程执行
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 图片加载完成的回调，在UI线程执行，加载失败时参数为null
	 */
	public static interface DrawableCallback {
		public void loadDrawableByFirst(Drawable drawable);
	}

	public ImageUtil() {
	}

	/**
	 * 异步加载图片：已缓存时直接返回（不再回调），否则返回null，
	 * 在后台线程加载完成后于UI线程回调callback
	 * @param activity
	 * @param imageUrl
	 * @param callback
	 * @return Drawable
	 */
	public Drawable loadAsynchronizationImage(Activity activity, String imageUrl, DrawableCallback callback) {
		// Delegates to loadDrawable with the same cache and callback behaviour; the activity
		// argument is not passed on.
		return loadDrawable(imageUrl, callback);
	}

	/**
	 * 异步加载图片：已缓存时直接返回（不再回调），否则返回null，
	 * 在后台线程加载完成后于UI线程回调callback
	 * @param imageUrl
	 * @param callback
	 * @return Drawable
	 */
	public Drawable loadDrawable(final String imageUrl, final DrawableCallback callback) {
		// On a hit the drawable comes back at once and the callback is never invoked, so a caller
		// must use a non-null return itself and wait for the callback only when null comes back.
		Drawable cached = getFromCache(imageUrl);
		if (cached != null) {
			return cached;
		}
		// Each miss starts its own thread, so two calls for the same uncached URL both fetch it,
		// and the one that finishes later overwrites the cache entry.
		new Thread() {
			public void run() {
				// The synchronous overload checks the cache again, so an image that another thread
				// loaded in the meantime is reused; a failed load passes null to the callback.
				final Drawable drawable = loadDrawable(imageUrl);
				// With a null callback the image is still fetched and cached, which fills the
				// cache ahead of a later call.
				if (callback != null) {
					// The handler was built with the main looper explicitly, so the callback
					// reaches the main thread even when this ImageUtil was created on a background
					// thread.
					handler.post(new Runnable() {
						public void run() {
							callback.loadDrawableByFirst(drawable);
						}
					});
				}
			}
		}.start();
		return null;
	}

	/**
	 * 同步加载图片（先查缓存），失败返回null
	 * @param imageUrl
	 * @return Drawable
	 */
	public Drawable loadDrawable(String imageUrl) {
		// A null URL skips the cache and goes to outputStreamImage, which also returns null for
		// it.
		Drawable drawable = getFromCache(imageUrl);
		if (drawable == null) {
			Bitmap bitmap = outputStreamImage(imageUrl, null);
			if (bitmap != null) {
				// Resources.getSystem() supplies the density for the drawable, because the class
				// holds no context of its own.
				drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
				// Only successful loads are cached; a failure returns null, so the next request
				// for that URL tries again.
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
			}
		}
		return drawable;
	}

	/**
	 * Soft references let the system reclaim cached drawables under memory pressure, and a cleared
	 * reference reads here as a miss. Reads and writes of the map are synchronized on it because
	 * loading threads write to it.
	 */
	private Drawable getFromCache(String imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		synchronized (imageCache) {
			SoftReference<Drawable> reference = imageCache.get(imageUrl);
			return reference == null ? null : reference.get();
		}
	}

	/**
	 * 立即通过HTTP获取图片，返回新的Bitmap，失败返回null
	 * @param imageUrl
	 * @param activity 未使用
	 * @return Bitmap
	 */
	public static Bitmap outputStreamImage(String imageUrl, Activity activity) {
		// Null, empty and all-whitespace URLs return null before any connection is opened.
		if (imageUrl == null || "".equals(imageUrl.trim())) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = ConnectUtil.openGETConnection(imageUrl);
			conn.setReadTimeout(CommonUtil.TIME_OUT_NUMBER);
			// Any status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			byte[] data = IOUtil.inputStreamToByte(conn.getInputStream());
			// decodeByteArray returns null when the bytes are not a decodable image, and that null
			// reaches the caller as a failure.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.w(TAG, "outputStreamImage " + imageUrl, e);
			return null;
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "outputStreamImage " + imageUrl, e);
			return null;
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Drawable转为新的Bitmap（调用者可回收），null返回null
	 * @param drawable
	 * @return Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// Drawables without a size, such as a plain colour, report -1, and createBitmap rejects
		// sizes below 1, so both dimensions are raised to at least 1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		// Opaque drawables get RGB_565 at two bytes per pixel; any other opacity needs ARGB_8888
		// to keep alpha.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		// setBounds changes the passed drawable's own bounds, and they stay set after this method
		// returns.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 得到圆角Bitmap（新的Bitmap）
	 * @param bitmap
	 * @param roundPx 圆角半径
	 * @return Bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 is needed so that the cut-away corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// The rounded rectangle drawn first marks the area to keep. With SRC_IN the bitmap is
		// painted only where that shape has alpha, so the shape's colour never shows and
		// everything outside the curves stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 缩放Bitmap到指定宽高，null返回null
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return Bitmap
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Each axis is scaled by target over source. A 200x100 bitmap zoomed to 100x100 gives 0.5
		// across and 1.0 down, so the aspect ratio is not kept.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// The final true enables filtering, for smoother scaled pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
