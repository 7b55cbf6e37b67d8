/*
 * Holds process-wide state on the Application object, so every activity that reaches it sees the
 * same values: eight Bitmap maps keyed by String and a user-information map. The bitmap maps start
 * empty and non-null, while userMap stays null until setUserMap is called. Getters hand out the
 * live map, so callers that put or remove entries change the shared state, and a setter swaps in
 * the caller's map object itself.
 */
package biz.zalvonia.client.activity;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 申明一个全局的变量，随application一起生死的的变量
 */

public class CustomApplication extends Application {

	/**
	 * Each map is created once with the application and lasts until the process ends unless a
	 * setter replaces it. Nothing in this class removes entries, so clearing is left to callers.
	 */
	private Map<String, Bitmap> liaisonLetterBoxBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonLetterSendBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonTwitterBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonAttentionBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> newsListDetailBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonCardFlipperBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonMyCardBitmapMap = new HashMap<String, Bitmap>();

	private Map<String, Bitmap> liaisonBitmapMap = new HashMap<String, Bitmap>();

	/**
	 * 记录用户信息。
	 */
	private Map<String, String> userMap;

	public Map<String, Bitmap> getLiaisonBitmapMap() {
		return liaisonBitmapMap;
	}

	/**
	 * Replaces the reference rather than copying entries, so from then on the map passed in is
	 * shared with the caller.
	 */
	public void setLiaisonBitmapMap(Map<String, Bitmap> liaisonBitmapMap) {
		this.liaisonBitmapMap = liaisonBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonMyCardBitmapMap() {
		return liaisonMyCardBitmapMap;
	}

	public void setLiaisonMyCardBitmapMap(Map<String, Bitmap> liaisonMyCardBitmapMap) {
		this.liaisonMyCardBitmapMap = liaisonMyCardBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonCardFlipperBitmapMap() {
		return liaisonCardFlipperBitmapMap;
	}

	public void setLiaisonCardFlipperBitmapMap(Map<String, Bitmap> liaisonCardFlipperBitmapMap) {
		this.liaisonCardFlipperBitmapMap = liaisonCardFlipperBitmapMap;
	}

	public Map<String, Bitmap> getNewsListDetailBitmapMap() {
		return newsListDetailBitmapMap;
	}

	public void setNewsListDetailBitmapMap(Map<String, Bitmap> newsListDetailBitmapMap) {
		this.newsListDetailBitmapMap = newsListDetailBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonAttentionBitmapMap() {
		return liaisonAttentionBitmapMap;
	}

	public void setLiaisonAttentionBitmapMap(Map<String, Bitmap> liaisonAttentionBitmapMap) {
		this.liaisonAttentionBitmapMap = liaisonAttentionBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonTwitterBitmapMap() {
		return liaisonTwitterBitmapMap;
	}

	public void setLiaisonTwitterBitmapMap(Map<String, Bitmap> liaisonTwitterBitmapMap) {
		this.liaisonTwitterBitmapMap = liaisonTwitterBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterSendBitmapMap() {
		return liaisonLetterSendBitmapMap;
	}

	public void setLiaisonLetterSendBitmapMap(Map<String, Bitmap> liaisonLetterSendBitmapMap) {
		this.liaisonLetterSendBitmapMap = liaisonLetterSendBitmapMap;
	}

	public Map<String, Bitmap> getLiaisonLetterBoxBitmapMap() {
		return liaisonLetterBoxBitmapMap;
	}

	public void setLiaisonLetterBoxBitmapMap(Map<String, Bitmap> liaisonLetterBoxBitmapMap) {
		this.liaisonLetterBoxBitmapMap = liaisonLetterBoxBitmapMap;
	}

	/**
	 * Returns null until setUserMap has run, so callers must check before reading user fields.
	 */
	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}

}
