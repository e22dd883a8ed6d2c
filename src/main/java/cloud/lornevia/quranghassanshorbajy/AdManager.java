package cloud.lornevia.quranghassanshorbajy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, leaves the
 * banner container empty and runs a deferred intent at once, as if no interstitial were due.
 */
public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void startDeferred(Activity activity, DeferredIntent deferredIntent) {
        deferredIntent.run();
    }

    public static void refresh() {
    }

    public static void stop(Activity activity) {
    }

    public static void onInterstitialFinished() {
    }
}
