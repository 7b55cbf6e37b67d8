/*
 * Lets the user reorder rows by dragging an icon inside each row. onInterceptTouchEvent starts a
 * drag when ACTION_DOWN lands on the icon whose id setIconId supplied. onTouchEvent then tracks
 * the finger, auto-scrolls and redraws, and dispatchDraw paints a translucent snapshot of the row
 * under the finger. On ACTION_UP the drag ends and the listener receives y; the listener then
 * calls onDrop(y) on this view to get the dragged item and the target position.
 */
package biz.zalvonia.client.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * 可拖动条目的ListView：按住条目中的拖动图标（setIconId）拖动，松开时回调DragListener.onDrop(y)，
 * 由调用者通过onDrop(y)得到被拖动的条目和目标位置
 *  
 */
public class CustomDragListView extends ListView {
	private static final int SCROLL_STEP = 10;// 拖到上下边缘时每次滚动的距离

	private DragListener dragListener;
	private int iconId;// 条目中拖动图标的id
	private boolean dragging = false;
	/**
	 * Reset to INVALID_POSITION by onDrop, so a second onDrop for the same drag returns an empty
	 * map.
	 */
	private int dragSrcPosition = INVALID_POSITION;// 被拖动条目的原位置
	private int dragPosition = INVALID_POSITION;// 拖动到的位置
	/**
	 * Offset of the finger from the row top at drag start. Example: row top 200 and finger at 230
	 * give 30, so the snapshot is drawn at dragY - 30 and stays under the same grab point.
	 */
	private int dragPoint;// 手指在条目中的纵向位置
	private int dragY;// 手指当前的纵向位置
	private Bitmap dragBitmap;// 被拖动条目的影像
	private Paint dragPaint = new Paint();

	/**
	 * 拖动结束的回调
	 */
	public interface DragListener {
		public void onDrop(int y);
	}

	public CustomDragListView(Context context) {
		super(context);
	}

	public CustomDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View item = getChildAt(position - getFirstVisiblePosition());
				if (item != null && isOnIcon(item, x, y)) {
					startDrag(item, position, y);
					// Returning true routes the rest of the gesture to onTouchEvent instead of the
					// child views.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			// Probes the horizontal centre. Between rows or past the ends pointToPosition gives
			// INVALID_POSITION, and the last valid target is kept.
			int position = pointToPosition(getWidth() / 2, y);
			if (position != INVALID_POSITION) {
				dragPosition = position;
			}
			scrollIfNeeded(y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			stopDrag();
			if (dragListener != null) {
				// stopDrag runs first, so the snapshot is already gone when the listener reacts.
				dragListener.onDrop(y);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// While dragging, every event is consumed, so the ListView neither scrolls nor clicks by
		// itself.
		return true;
	}

	/**
	 * 计算拖动结果：返回"dragItem"（被拖动的条目）和"dragPosition"（目标位置，Integer），无效时返回空Map
	 * @param y 松开时的纵向位置
	 * @return Map
	 */
	public Map<String, Object> onDrop(int y) {
		Map<String, Object> map = new HashMap<String, Object>();
		ListAdapter adapter = getAdapter();
		int srcPosition = dragSrcPosition;
		dragSrcPosition = INVALID_POSITION;
		if (adapter == null || srcPosition < 0 || srcPosition >= adapter.getCount()) {
			return map;
		}
		// A drop above the first visible row's top gives target 0, and one below the last visible
		// row's bottom gives the adapter's last index. A drop in a gap between rows keeps the
		// target from the last move.
		int position = pointToPosition(getWidth() / 2, y);
		if (position != INVALID_POSITION) {
			dragPosition = position;
		} else if (getChildCount() > 0) {
			if (y < getChildAt(0).getTop()) {
				dragPosition = 0;
			} else if (y > getChildAt(getChildCount() - 1).getBottom()) {
				dragPosition = adapter.getCount() - 1;
			}
		}
		if (dragPosition >= 0 && dragPosition < adapter.getCount()) {
			map.put("dragItem", adapter.getItem(srcPosition));
			map.put("dragPosition", Integer.valueOf(dragPosition));
		}
		return map;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 在手指位置画出被拖动条目的影像
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - dragPoint, dragPaint);
		}
	}

	/**
	 * 触摸点(x, y)（ListView坐标）是否在条目的拖动图标上
	 */
	private boolean isOnIcon(View item, int x, int y) {
		View icon = item.findViewById(iconId);
		if (icon == null) {
			return false;
		}
		int left = item.getLeft();
		int top = item.getTop();
		View view = icon;
		// Adds each ancestor's offset, from the icon up to the row, to the row's own offset to get
		// the icon's rectangle in ListView coordinates. Example: row top 120, container top 10 and
		// icon top 5 give 135.
		while (view != item) {
			left += view.getLeft();
			top += view.getTop();
			view = (View) view.getParent();
		}
		return x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight();
	}

	private void startDrag(View item, int position, int y) {
		dragging = true;
		dragSrcPosition = position;
		dragPosition = position;
		dragPoint = y - item.getTop();
		dragY = y;
		dragBitmap = null;
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			try {
				dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
				item.draw(new Canvas(dragBitmap));
			} catch (OutOfMemoryError e) {
				dragBitmap = null;
			}
		}
		// An alpha of 160 out of 255 draws the snapshot partly transparent.
		dragPaint.setAlpha(160);
		invalidate();
	}

	private void stopDrag() {
		dragging = false;
		if (dragBitmap != null) {
			// Frees the bitmap memory at once; dispatchDraw skips drawing while the field is null.
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();
	}

	/**
	 * 拖到列表上部或下部三分之一时滚动列表
	 */
	private void scrollIfNeeded(int y) {
		if (getChildCount() == 0) {
			return;
		}
		int step = 0;
		// With a height of 900, y below 300 shifts the rows 10 px toward the list start and y
		// above 600 shifts them the other way. This runs once per move event, so the scroll speed
		// follows the event rate.
		if (y < getHeight() / 3) {
			step = SCROLL_STEP;
		} else if (y > getHeight() * 2 / 3) {
			step = -SCROLL_STEP;
		}
		if (step != 0) {
			setSelectionFromTop(getFirstVisiblePosition(), getChildAt(0).getTop() + step);
		}
	}
}
