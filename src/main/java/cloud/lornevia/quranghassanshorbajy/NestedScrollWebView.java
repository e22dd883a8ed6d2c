package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * <p>Implementation of a {@link WebView} that supports nested scrolling.  It does this
 * in the simplest possible manner--it uses {@link NestedScrollingChildHelper} to delegate
 * nested scrolling tasks to.  This is the method to use if your existing view object
 * has to extend a base UI object other than {@link android.view.View}.</p>
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private int lastMotionY, nestedOffsetY;
	private NestedScrollingChildHelper scrollHelper;
	/**
	 * Reused on every move event rather than allocated each time; index 1 holds the vertical
	 * value.
	 */
	private final int[] scrollOffset = new int[2], scrollConsumed = new int[2];

	public NestedScrollWebView(Context context) {
		super(context);
		initScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrolling();
	}

	private void initScrolling() {
		scrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}
	
	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return scrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Only the MOVE branch passes this copy to the WebView; other actions pass the original
		// event. The copy is recycled after every action.
		MotionEvent copy = MotionEvent.obtain(event);
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) { 
			// Each gesture starts with no accumulated offset from nested parents.
			nestedOffsetY = 0; 
		}
		int y = (int) event.getY();
		// y is read before this shift, so lastMotionY tracks raw finger positions.
		event.offsetLocation(0, nestedOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN: // May want to consume this, too.
			case MotionEvent.ACTION_POINTER_UP: // May want to consume this, too.
				stopNestedScroll();
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up. Example: lastMotionY 300 and y 280 give
				// deltaY 20.
				int deltaY = lastMotionY - y;
				// Let the nested scroll parent scroll first, and offset the delta that it
				// told us it consumed.
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					copy.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				// Find out how much this scroll view itself was able to scroll.
				int oldY = getScrollY();
				lastMotionY = y - scrollOffset[1];
				// Clamped at 0 so the view never scrolls above its top, and the rest goes to
				// dyUnconsumed. Example: oldY 10 and deltaY -25 give newScrollY 0, dyConsumed -10
				// and dyUnconsumed -15.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				// Dispatch whatever unused scroll delta is left to any parent nested scroll views.
				int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					copy.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				// The WebView scrolls itself from the adjusted copy, not from the original event.
				result = super.onTouchEvent(copy);
				break;
		}
		copy.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return (scrollHelper.startNestedScroll(axes));
	}

	@Override
	public void stopNestedScroll() {
		scrollHelper.stopNestedScroll();
	}

}
