package cloud.lornevia.quranghassanshorbajy;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which is not part of this build: every call is accepted
 * and nothing is recorded or sent.
 */
public class Analytics {

    public static void init(Activity activity) {
    }

    public static void initFragment(android.support.v4.app.Fragment fragment) {
    }

    public static void startScreen(Activity activity, String name) {
    }

    public static void stopScreen(Activity activity) {
    }

    public static void logEvent(String category, String action, String label) {
    }

    public static void trackCategory(String category) {
    }

    public static void dispatch() {
    }

    public static void start() {
    }
}
