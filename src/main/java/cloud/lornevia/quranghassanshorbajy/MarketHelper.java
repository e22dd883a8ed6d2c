package cloud.lornevia.quranghassanshorbajy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, the app id a sublink names, and opening a link.
 */
public class MarketHelper {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package id of an app page sublink such as "details?id=com.example.app"; "" for any
     * other sublink.
     */
    public static String getAmazonAppId(String sublink) {
        String appId = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return (appId == null) ? "" : appId;
    }

    /**
     * The Samsung Apps link for the sublink's package; null when the sublink names no package.
     */
    public static String expandSamsungLink(Context context, String sublink) {
        String appId = getAmazonAppId(sublink);
        return (appId.length() > 0) ? "samsungapps://ProductDetail/" + appId : null;
    }

    /**
     * Opens the market link, or the web link when no app handles it.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
