package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.content.Intent;

/**
 * An activity start held back until an interstitial, if any, is done.
 */
public class DeferredIntent implements Runnable {
    private final Context context;
    private final Intent intent;

    public DeferredIntent(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
