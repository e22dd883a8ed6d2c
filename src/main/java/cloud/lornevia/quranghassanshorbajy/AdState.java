package cloud.lornevia.quranghassanshorbajy;

/**
 * When InterstitialHelperBase runs the caller's action around an interstitial ad.
 */
public class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_FINISH = 3;
}
