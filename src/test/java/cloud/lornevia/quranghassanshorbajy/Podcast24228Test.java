/*
 * Drives the first podcast section of the start screen through Robolectric, with ScreenHarness
 * serving a two-item RSS feed and silent audio from a local HTTP server and binding real audio and
 * cache services. Each test opens the list through the start screen, so the feed fetch, the saved
 * playlist, the episode screen and the player state all come from the app's own code paths.
 * Between steps, pump() runs the queued main-thread work and the services the app started.
 * Refresh, seeking, download mode and playlist following come from the harness; the tests here add
 * checks on this feed's two episodes, the list's buttons and both screens' menus.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The Podcast24228 list and episode screens, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24228Test extends ScreenHarness<Podcast24228, Podcast24228_Episode> {
    /** The podcast is the start screen's first section. */
    public Podcast24228Test() {
        // Section 0 of the start screen. Every non-feed path of the server answers with 65536 zero
        // bytes, and the shadow player reports each source as 90,000 ms long, which leaves room
        // for the 30,000 ms seek below.
        super(0, Podcast24228.class, Podcast24228_Episode.class, Podcast24228_PlaylistManager.class, R.array.Podcast24228_track_files,
                65536, 90_000);
    }

    @Override
    String feed() {
        // The first item carries a date and a duration of 1:30, which the episode screen shows;
        // the second has no date and a duration without a colon. Enclosures point at base, so
        // streams and downloads reach this test's server.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Q</title>"
                + "<item><title>One</title><description>First talk</description><enclosure url=\"" + base + "/1.mp3\" type=\"audio/mpeg\"/>"
                + "<pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration></item>"
                + "<item><title>Two</title><description>Second talk</description><enclosure url=\"" + base + "/2.mp3\" type=\"audio/mpeg\"/>"
                + "<itunes:duration>75</itunes:duration></item></channel></rss>";
    }

    @Override
    IntentService manager(Resources resources) {
        // When the app starts this manager, the harness builds it itself. Overriding getResources
        // lets the harness pass resources whose track-file array holds only the server's feed
        // address.
        return new Podcast24228_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void openingThePodcastExpandsTheFeedSavesItAndTheNextStartLoadsIt() throws Exception {
        // Opening runs the list's startup through pump(), and that startup fetches the feed once.
        ActivityController<Podcast24228> first = open();
        RecyclerView rows = recycler(first.get());
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 1 holds the second item, in feed order.
        assertEquals("Two", ((AudioItem) ((PodcastAdapter) rows.getAdapter()).getItem(1)).title);
        assertEquals(1, feedHits.get());
        // Destroying the first screen and then pumping lets any work queued on the way out finish
        // before the next start.
        first.pause().stop().destroy();
        pump();

        ActivityController<Podcast24228> second = open();
        assertEquals(2, recycler(second.get()).getAdapter().getItemCount());
        // The hit count stays at 1, so the second list got its two rows without asking the server
        // again.
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        // The harness's refresh check expects a second feed hit and the same two rows, since this
        // feed does not change.
        refreshBehindASpinner(open().get(), 2);
    }

    @Test
    public void tappingAnEpisodeShowsItAndUpReturns() throws Exception {
        Podcast24228_Episode episode = tap(open().get(), 0).get();
        assertEquals("One", text(episode, R.id.title_text));
        // Row 0 is shown as track 1 of the 2 in the playlist.
        assertEquals(episode.getString(R.string.x_of_y, 1, 2), text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("First talk", text(episode, R.id.description_text));
        assertEquals("1:30", text(episode, R.id.time_total));
        // Nothing plays yet, so the status line is empty.
        assertEquals("", text(episode, R.id.status_text));

        upReturnsToTheStart(episode);
    }

    @Test
    public void theListButtonsDriveThePlayer() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
        // With nothing playing, the first next press starts streaming track 0 rather than skipping
        // to track 1.
        press(list, R.id.next);
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isStreaming());
        press(list, R.id.next);
        assertEquals(1, player.currentTrackIndex);
        press(list, R.id.prev);
        assertEquals(0, player.currentTrackIndex);
        press(list, R.id.pause);
        assertTrue(player.isPaused());
        press(list, R.id.play);
        assertTrue(player.isPlaying());
        // Play after a pause resumes the same item, the first one.
        assertEquals("One", player.getCurrentItem().title);
        press(list, R.id.stop);
        assertTrue(player.isStopped());
        // Ends with the repeat-button cycle, which the harness checks reaches all tracks after two
        // presses and off after a third.
        pressRepeatRound(list);
    }

    @Test
    public void theEpisodeStreamsPausesAndSeeks() throws Exception {
        // Row 1 is tapped, so the stream, the 30,000 ms seek and the pause all act on index 1.
        streamSeekAndPause(tap(open().get(), 1).get(), 30_000);
        assertEquals(1, audio.get().currentTrackIndex);
    }

    @Test
    public void theListMenusOfferAndDoTheirActions() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
        // While nothing plays, the row's long-press menu offers only stream and share.
        assertEquals(titles(list, R.string.audio_context_menu_stream, R.string.audio_context_menu_share), titles(contextMenu(row(list, 1))));
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_stream);
        assertTrue(player.currentTrackIndex == 1 && player.isStreaming());
        // Advancing the shadow clock lets the playing track's position move ahead, so the rewind
        // below has ground to cover before the check under 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Once the row is the playing track, its menu swaps stream for pause, stop and rewind and
        // keeps share last.
        assertEquals(titles(list, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind,
                R.string.audio_context_menu_share), titles(contextMenu(row(list, 1))));
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_rewind);
        assertTrue(player.getCurrentPosition() < 1000);
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the row's episode.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Two"));

        // Share is left out of the options menu; the other items act on the player and the screens.
        assertNull(menuItem(list, R.id.share));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        // Starts playback again so that the stop item has something to stop.
        press(list, R.id.play);
        menu(list, R.id.stop);
        assertTrue(player.isStopped());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24228_Episode.class.getName(), current.getComponent().getClassName());
        // After the stop, the current track is still index 1, the one streamed from the context
        // menu, and the intent carries that index.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodeMenusOfferAndDoTheirActions() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
        // The first next press plays track 0, so the episode opened for row 1 is not the playing
        // one.
        press(list, R.id.next);
        Podcast24228_Episode episode = tap(list, 1).get();
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        assertNull(menuItem(episode, R.id.share));
        // This test leaves the play mode unset, and the download, cancel and delete items all stay
        // hidden.
        for (int hidden : new int[] { R.id.download, R.id.cancel_download, R.id.delete }) {
            assertFalse(menuItem(episode, hidden).isVisible());
        }
        View play = episode.findViewById(R.id.play);
        // For an episode that is not playing, the play button's long-press menu offers only
        // stream.
        assertEquals(titles(episode, R.string.audio_context_menu_stream), titles(contextMenu(play)));
        select(episode, contextMenu(play), R.string.audio_context_menu_stream);
        assertTrue(player.currentTrackIndex == 1 && player.isStreaming());
        // Streaming makes this episode the current track, and the same view's menu now offers
        // pause, stop and rewind.
        assertEquals(titles(episode, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind),
                titles(contextMenu(play)));
        select(episode, contextMenu(play), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());

        // Moves the paused player ahead by hand so that the rewind has a position to reset.
        player.seekTo(20_000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        // Only the main looper is idled here, unlike pump(), so no started service runs before the
        // position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
        menu(episode, R.id.stop);
        assertTrue(player.isStopped());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDownloadModeDownloadsThenPlaysTheCachedFileThatTheListDeletes() throws Exception {
        // The first row's enclosure is served at this path.
        downloadPlayTheCachedFileAndDeleteIt("/1.mp3");
    }

    @Test
    public void theEpisodeScreensFollowOnlyThePodcastsPlayer() throws Exception {
        episodesFollowOnlyTheirPlaylist();
    }
}
