package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for tinting the player controls like the toolbar.
 */
public class ThemeUtils {

    /** The resource id the theme attribute points at, 0 when the theme leaves it unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style (e.g. a toolbar theme overlay) applied over it. */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text color, which is also the tint of its icons. */
    public static int getColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }
}
