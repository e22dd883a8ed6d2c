/*
 * Paints a drawable from the insetForeground attribute over the edges of this RelativeLayout that
 * system windows cover. fitSystemWindows saves the insets, turns drawing on only if a scrim
 * exists, and posts a redraw. draw, after the children are drawn, fills a top, a bottom, a left
 * and a right strip with the drawable. Window attach and detach bind and release this view as the
 * drawable's callback.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Holds each strip's bounds in turn; sharing one Rect avoids allocating during draw.
     */
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initAttributes(context, attributeSet, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray sidebarLayoutAttributes
                = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (sidebarLayoutAttributes != null) {
            scrim = sidebarLayoutAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            sidebarLayoutAttributes.recycle();
            // Until fitSystemWindows runs there is nothing to paint, so own-drawing starts
            // switched off.
            setWillNotDraw(true);
        }
    }

    /**
     * Example: for 1080 by 1920 with insets top 63 and bottom 126, the strips cover y 0–63 and y
     * 1794–1920 across the full width. The left and right strips cover only y 63–1794, so no area
     * is painted twice.
     */
    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is added so scrolled content does not move the strips off the
            // screen edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, w, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom
            bounds.set(0, h - insets.bottom, w, h);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right
            bounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    /**
     * A copy of the insets is stored. Returning true consumes them so the child views are not
     * fitted.
     */
    @Override protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable's invalidations reach this view only while it is attached; the callback
            // is removed on detach.
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface OnInsetsCallback {

    }
}
