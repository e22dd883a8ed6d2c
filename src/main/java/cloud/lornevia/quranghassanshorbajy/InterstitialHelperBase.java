/*
 * Base for interstitial ad helpers that run a caller's action at a point chosen by the subclass's
 * getState: before the ad, after showing it, on dismissal, or when it finishes. show stores the
 * action and calls showAd, and subclasses call onAdDismissed or finishAd as the ad ends. These
 * methods report the end to AdManager.onInterstitialFinished. The static fields and the static
 * receiver are shared by all helpers, and the receiver captures the current audio item from a
 * pause broadcast while awaitingItem is set.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean adsEnabled = true;
    static Context appContext;
    static boolean awaitingItem;
    static AudioItem pendingItem;
    static boolean sessionActive;
    private static AudioServiceReceiver receiver;

    protected abstract boolean isAvailable();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean showAd(Activity activity);

    /**
     * The action runs at most once, because runPendingAction clears it after running. If showAd
     * returns false, the action runs immediately whatever the state, unless RUN_BEFORE_SHOW
     * already ran it.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean shown = showAd(activity);
        if (!shown || (getState() == AdState.RUN_AFTER_SHOW)) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }

    private Runnable pendingAction;

    protected abstract int getState();

    protected void onAttached(Activity activity) {
    }

    protected final void onAdDismissed() {
        if (getState() == AdState.RUN_ON_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Under RUN_ON_DISMISS both finishAd and onAdDismissed run the action, and whichever comes
     * first runs it.
     */
    protected final void finishAd() {
        if ((getState() == AdState.RUN_ON_FINISH) || (getState() == AdState.RUN_ON_DISMISS)) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Registers one shared receiver. Later calls do nothing until unregisterReceiver clears the
     * field.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATE");
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Paused:
                        // Only the first pause after awaitingItem is set stores the item. Other
                        // states and later pauses leave pendingItem unchanged.
                        if (awaitingItem) {
                            pendingItem = intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
