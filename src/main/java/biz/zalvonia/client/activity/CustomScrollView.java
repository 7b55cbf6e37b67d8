/*
 * A ScrollView that passes every touch event to an optional GestureDetector before its normal
 * dispatch, so gesture callbacks see each event even when children consume it. The detector's
 * result is ignored, so it never stops scrolling.
 */
package biz.zalvonia.client.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可同时把触摸事件交给手势识别器的ScrollView（用于名片左右滑动切换）
 *  
 */
public class CustomScrollView extends ScrollView {
	private GestureDetector gestureDetector;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 先交给手势识别器，再按ScrollView的方式处理（上下滚动）
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
