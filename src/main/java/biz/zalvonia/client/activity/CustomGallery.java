/*
 * A Gallery that adds only the three standard constructors, so it can be named in layouts and
 * behaves exactly like Gallery.
 */
package biz.zalvonia.client.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 名片浏览用的Gallery
 *  
 */
public class CustomGallery extends Gallery {

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
