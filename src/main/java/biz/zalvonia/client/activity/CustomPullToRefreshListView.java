/*
 * A ListView with a pull-to-refresh header at position 0 and a fixed footer, both added in init
 * before any adapter. A small state machine drives the header: TAP_TO_REFRESH at rest,
 * PULL_TO_REFRESH while it is dragged less than its height, RELEASE_TO_REFRESH beyond that, and
 * REFRESHING from refresh until the owner calls onRefreshComplete. onTouchEvent turns downward
 * drags at the top of the list into extra header padding, and tapping the header also starts a
 * refresh.
 */
package biz.zalvonia.client.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新ListView<br>
 * 列表第0项为刷新头部（点击或下拉超过头部高度后松开即刷新），最后一项为“更多”（pull_to_refresh_footer，
 * 其根布局在XML中声明android:onClick="loadMore"，由Activity的loadMore(View)处理）
 *  
 */
public class CustomPullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;// 点击刷新
	private static final int PULL_TO_REFRESH = 2;// 下拉刷新
	private static final int RELEASE_TO_REFRESH = 3;// 松开刷新
	private static final int REFRESHING = 4;// 刷新中

	private OnRefreshListener onRefreshListener;
	private View headerView;
	private ProgressBar headerProgress;
	private ImageView headerImage;
	private TextView headerText;
	private int headerPaddingTop;// 头部原始的上边距
	private int headerHeight;// 开始下拉时头部的高度
	/**
	 * Minimum finger travel before a drag counts as a pull.
	 */
	private int touchSlop;
	private int state = TAP_TO_REFRESH;
	private boolean pulling = false;// 是否正在下拉头部
	/**
	 * -1 means no start point; one is recorded only while the list is at its top.
	 */
	private float pullStartY = -1;// 下拉的起点

	/**
	 * 刷新监听
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public CustomPullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public CustomPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerPaddingTop = headerView.getPaddingTop();
		// 点击头部刷新（头部自己处理点击，不会传到OnItemClickListener）
		headerView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while a refresh is running.
				if (state != REFRESHING) {
					refresh();
				}
			}
		});
		// Added as non-selectable, so the header produces no item click; its own click listener
		// handles taps.
		addHeaderView(headerView, null, false);

		// “更多”，必须在setAdapter之前添加
		View footerView = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
		addFooterView(footerView, null, false);

		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * 刷新完成，头部恢复为“点击刷新”，列表按适配器的新数据重绘（须在UI线程调用）
	 */
	public void onRefreshComplete() {
		resetHeader();
		((BaseAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			if (!pulling) {
				if (state == REFRESHING || !isAtTop()) {
					pullStartY = -1;
				} else if (pullStartY < 0 || y < pullStartY) {
					pullStartY = y;
				} else if (y - pullStartY > touchSlop) {
					// 开始下拉：ListView放弃本次触摸（不滚动、不点击、不长按）
					pulling = true;
					headerHeight = headerView.getHeight();
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// The cancel copy makes the ListView drop its pressed and scroll state for
					// this gesture. The copy is recycled because obtain allocated it.
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (pulling) {
				// The header moves at half the finger speed. With a 60 px header, 150 px of travel
				// gives a distance of 75, which exceeds 60 and switches to RELEASE_TO_REFRESH.
				pullHeader((int) ((y - pullStartY) / 2));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			if (pulling) {
				pulling = false;
				// Only a real ACTION_UP past the threshold refreshes; a cancel or a short pull
				// snaps the header back.
				if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
					refresh();
				} else {
					resetHeader();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 列表是否在最顶端（头部完全可见）
	 */
	private boolean isAtTop() {
		// True when the header row is the first visible child and its top is not above the list's
		// top padding.
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0).getTop() >= getPaddingTop();
	}

	/**
	 * 头部随手指下移distance，超过头部高度时提示松开刷新
	 */
	private void pullHeader(int distance) {
		// Dragging above the start point keeps the header at its original padding.
		if (distance < 0) {
			distance = 0;
		}
		setHeaderPaddingTop(headerPaddingTop + distance);
		if (distance > headerHeight) {
			if (state != RELEASE_TO_REFRESH) {
				state = RELEASE_TO_REFRESH;
				headerText.setText(R.string.pull_to_refresh_release_label);
				headerImage.setVisibility(View.VISIBLE);
				headerImage.startAnimation(createRotateAnimation(0, -180));
			}
		} else if (state != PULL_TO_REFRESH) {
			// The arrow is turned back only if it had been flipped for release.
			if (state == RELEASE_TO_REFRESH) {
				headerImage.startAnimation(createRotateAnimation(-180, 0));
			}
			state = PULL_TO_REFRESH;
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerProgress.setVisibility(View.GONE);
			headerImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 开始刷新
	 */
	private void refresh() {
		state = REFRESHING;
		setHeaderPaddingTop(headerPaddingTop);
		headerImage.clearAnimation();
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		} else {
			// With no listener nothing would end the refresh, so the header returns to rest at
			// once.
			resetHeader();
		}
	}

	/**
	 * 头部恢复为“点击刷新”
	 */
	private void resetHeader() {
		state = TAP_TO_REFRESH;
		setHeaderPaddingTop(headerPaddingTop);
		headerImage.clearAnimation();
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.GONE);
		headerText.setText(R.string.pull_to_refresh_tap_label);
	}

	private void setHeaderPaddingTop(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top,
				headerView.getPaddingRight(), headerView.getPaddingBottom());
	}

	private Animation createRotateAnimation(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(200);
		// Keeps the end angle after the 200 ms rotation, so the arrow stays flipped.
		animation.setFillAfter(true);
		return animation;
	}
}
