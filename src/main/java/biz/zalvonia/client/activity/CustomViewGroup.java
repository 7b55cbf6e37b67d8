/*
 * A ViewGroup with two constructors and an empty onLayout, so it positions none of its children.
 */
package biz.zalvonia.client.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 自定义ViewGroup（未使用）
 *  
 */
public class CustomViewGroup extends ViewGroup {

	public CustomViewGroup(Context context) {
		super(context);
	}

	public CustomViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
