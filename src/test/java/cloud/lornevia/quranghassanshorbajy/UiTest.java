/*
 * Checks the app's UI building blocks: time and progress formatting, the base screen's toolbar and
 * Up navigation, list rows built by PodcastAdapter, and nested scrolling in NestedScrollWebView.
 * The nested Screen class is a minimal AndromoActivity that records what the base class calls on
 * it, the toolbar color in swatch and listener events in calls, so the tests can assert on them.
 * Each test builds its own activity or views, so the tests share no state.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /** A screen on the base class, with the list layout and the start screen as parent. */
    public static class Screen extends AndromoActivity
            implements PodcastAdapter.EpisodeClickListener, PodcastAdapter.ContextMenuListener {
        /**
         * Stays 0 until the base class reports a toolbar color.
         */
        int swatch;
        /**
         * Log of listener callbacks in arrival order, compared as a whole string in the row test.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent screen for Up comes from this resource array; the Up test expects it to
            // resolve to MainActivity.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatch = color;
        }

        @Override
        public void onEpisodeSelected(int position) {
            calls.add("select " + position);
        }

        @Override
        public void buildContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
        }
    }

    @Test
    public void timeFormatRules() {
        // Milliseconds are truncated to whole seconds: 999 ms gives 0 s.
        assertEquals("0:00", TimeFormat.formatTime(999));
        // 65,000 ms is 65 s, which is 1 minute and 5 seconds.
        assertEquals("1:05", TimeFormat.formatTime(65_000));
        // 4,503,000 ms is 4,503 s, which is 75 min 3 s; minutes are not carried into hours.
        assertEquals("75:03", TimeFormat.formatTime(4_503_000));
        // Unlike formatTime, formatDuration takes seconds: 95 s gives 1:35.
        assertEquals("1:35", TimeFormat.formatDuration(95));
        // Sizes above 2 GB still fit the int scale of the progress bar.
        assertEquals(3_000_000, TimeFormat.toProgress(3_072_000_000L));
        String text = TimeFormat.formatProgress(RuntimeEnvironment.getApplication(), 1000, 2000,
                RuntimeEnvironment.getApplication().getString(R.string.downloading_x_of_y_bytesize));
        // The pattern accepts locale variants such as "1 kB", "1.0 kB" or "1,00kB".
        assertTrue(text, text.matches("Downloading 1([.,]0+)? ?kB of 2([.,]0+)? ?kB"));
    }

    @Test
    public void toolbarAndUpLeadToTheParent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.getSupportActionBar() != null);
        // The expected value is a fully opaque ARGB color.
        assertEquals(0xFF1B5E20, screen.swatch);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Up both starts the parent with CLEAR_TOP and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowStateAndAnswerTapAndLongPress() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The second track has an empty title, so its row must fall back to the no-title string.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast24228/list", "List")
                .addTracks(new String[] { "http://h/a.mp3", "http://h/b.mp3" }, new String[] { "A", "" },
                        new String[] { "", "" }, new String[] { "audio", "audio" })
                .build();
        // Index 1 marks the second row as now playing, which rows 222 and 223 check.
        playlist.setCurrentIndex(1);
        AudioCacheMap cache = new AudioCacheMap();
        // The stored progress of 65,000 ms is what the row shows as 1:05.
        cache.setStatusWithProgress("http://h/b.mp3", 65_000, CacheItem.CacheState.DOWNLOADED);

        RecyclerView list = ScreenHarness.recycler(screen);
        // Without a layout manager the RecyclerView lays out no rows, so the row lookups below
        // would find nothing.
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new PodcastAdapter(screen, screen, screen, playlist, cache, R.layout.podcast_list_row_podcast24228));

        View row = ScreenHarness.row(screen, 1);
        assertEquals(screen.getString(R.string.track_has_no_title), text(row, R.id.row_title));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(screen), text(row, R.id.row_status));
        assertEquals("1:05", text(row, R.id.row_position));
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_now_playing).getVisibility());
        // assertNotEquals accepts both GONE and INVISIBLE for the row that is not playing.
        assertNotEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_now_playing).getVisibility());

        row.performClick();
        row.performLongClick();
        // Tap and long press both report position 1, in that order.
        assertEquals("[select 1, menu 1]", screen.calls.toString());
    }

    @Test
    public void theWebViewTellsItsParentWhatItScrolled() {
        final int[] scrolled = new int[2];
        // The parent accepts every nested scroll and records the last vertical consumed and
        // unconsumed distances.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolled[0] = dyConsumed;
                scrolled[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(parent.getContext());
        parent.addView(web);
        // At the top a pull down scrolls nothing of the page and leaves all of it to the parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 280, 0));
        // The finger moves from y 280 to 300; a downward drag gives dy = 280 − 300 = −20, and
        // since the page is at its top it consumes 0 of it.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 300, 0));
        assertEquals("[0, -20]", Arrays.toString(scrolled));
    }

    /**
     * Assumes the id exists in the row and names a TextView; otherwise the cast or the call fails
     * and the test errors.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
