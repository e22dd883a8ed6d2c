package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * <p>
 * This is just a LinearLayout that captures the max size of a valid texture,
 * using Canvas.getMaximumBitmapWidth() and Canvas.getMaximumBitmapHeight().
 * </p>
 * 
 * <p>
 * The sizes are only captured on a hardware-accelerated canvas, on the first
 * draw; after that the layout stops drawing itself.
 * </p>
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	/**
	 * <p>Constructor that is called when inflating a view from XML.</p>
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default; without this the capture below would never run.
		setWillNotDraw(false);
	}

	/**
	 * <p>Perform inflation from XML and apply a class-specific base style from a theme
	 * attribute.</p>
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a
	 * reference to a style resource that supplies default values for
	 * the view. Can be 0 to not look for defaults.
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 *
	 * <p>Captures the maximum texture size, then disables further drawing.</p>
	 * 
	 * @param canvas the canvas on which the background will be drawn
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		// isHardwareAccelerated and the maximum bitmap getters need API 14. On older devices or a
		// software canvas, TextureLimits keeps its previous values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		
		// Runs whether or not anything was captured, so later draws skip this method.
		setWillNotDraw(true);
	}
}
