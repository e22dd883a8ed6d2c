package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats play positions, durations and download sizes for the player screens.
 */
public class TimeFormat {

    /** Milliseconds as "m:ss"; the minutes are not wrapped into hours (75:03). */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "m:ss". */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** Fills the template's two %s with the sizes done and total (e.g. "1.2 MB", "3.4 MB"). */
    public static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** Fills the template's %s with the size. */
    public static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in KiB, an int scale for progress bars that holds files above 2 GB. */
    public static int toProgress(long bytes) {
        return (int) (bytes / 1024);
    }
}
