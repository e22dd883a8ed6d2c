/*
 * Launches the app's first screen and checks what it shows, which store page each store choice
 * opens, and the preferences screen. collectTexts walks the decor view and gathers every visible
 * text in drawing order, and the start test compares that list with the catalog names. The store
 * tests start an activity through ScreenHarness, then read the next intent the shadow recorded.
 * Test settings such as Build.MANUFACTURER and resolvable activities are set before the choice
 * that reads them.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a launcher does and prints what its first screen shows; the README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Depth-first walk that appends each visible TextView's text in child order; visibility is
     * checked only on the TextView itself, so a visible label inside a hidden ViewGroup is still
     * collected.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void startScreenShowsTheSections() throws Exception {
        Activity activity = ScreenHarness.launch();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println(text);
        }
        // The match is exact and ordered: the window must show the catalog names in the walk's
        // order and no other visible text at all.
        assertEquals(java.util.Arrays.asList(ContentCatalog.getNames(activity)), texts);
    }

    @Test
    public void storeLinkOpensGooglePlayOrItsWebPage() throws Exception {
        Activity activity = ScreenHarness.choose(3);
        // The first choice is read without checkActivities, so the market intent is recorded even
        // though nothing on the test device resolves it.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=cloud.lornevia.quranghassanshorbajy", opened.getDataString());

        // No store app answers: the web page opens instead.
        Application app = RuntimeEnvironment.getApplication();
        // From here an intent that no registered activity resolves is refused as on a device; only
        // the web intent below gets an activity.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Lornevia"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered for an intent equal to web, so the app must build the same
        // action and URI for it to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity = ScreenHarness.choose(4);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void storeLinkFollowsTheDevice() throws Exception {
        // The field keeps this value until it is set again, which is why the samsung case below
        // sets its own value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Activity activity = ScreenHarness.choose(3);
        assertEquals("amzn://apps/cloud.lornevia.quranghassanshorbajy", shadowOf(activity).getNextStartedActivity().getDataString());
        // A developer page names no app: Amazon has nothing to open.
        activity = ScreenHarness.choose(4);
        // Null means no intent was started at all for this choice.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        activity = ScreenHarness.choose(3);
        assertEquals("samsungapps://ProductDetail/cloud.lornevia.quranghassanshorbajy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void preferencesShowAndStoreThePlayMode() throws Exception {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertSame(activity.toolbar, activity.findViewById(R.id.toolbar));
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary());
        // Before any value is stored the mode reads as STREAM, which matches the summary shown
        // above.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        // setValue stores the choice, and both the summary and getPlayMode follow it without
        // reopening the screen.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }
}
