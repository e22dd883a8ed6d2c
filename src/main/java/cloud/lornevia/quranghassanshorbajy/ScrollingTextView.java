/*
 * A TextView that always reports itself as focused, which keeps TextView's marquee scrolling
 * running without real focus. Focus-loss events, for the view or its window, are dropped so the
 * text keeps behaving as focused.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isFocused() {
        return true;
    }

    /**
     * Only gaining focus reaches TextView; losing focus is ignored so its focused behaviour is not
     * turned off.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * A window losing focus is not passed on, so the scrolling keeps running while another window
     * has focus.
     */
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
