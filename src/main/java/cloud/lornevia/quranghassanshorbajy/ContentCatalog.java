package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;

/**
 * The app's sections, as the start screen lists them: names in R.array.catalog_names, the
 * classes that open them in R.array.catalog_classes, at the same index.
 */
public class ContentCatalog {

    public static String[] getNames(Context context) {
        return context.getResources().getStringArray(R.array.catalog_names);
    }

    public static String getClassName(Context context, int index) {
        return context.getResources().getStringArray(R.array.catalog_classes)[index];
    }

    /**
     * The index of the section that the class opens; -1 when none does.
     */
    public static int findPlaylistIndex(Context context, String activityClassName) {
        String[] classes = context.getResources().getStringArray(R.array.catalog_classes);
        for (int index = 0; index < classes.length; index++) {
            if (classes[index].equals(activityClassName)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The section's name; "" for an index that names none.
     */
    public static String getName(Context context, int index) {
        String[] names = getNames(context);
        return (index >= 0 && index < names.length) ? names[index] : "";
    }

    /**
     * The index of the section that the given screen shows; -1 when it shows none.
     */
    public static int getSectionIndex(Context context) {
        return findPlaylistIndex(context, context.getClass().getName());
    }
}
