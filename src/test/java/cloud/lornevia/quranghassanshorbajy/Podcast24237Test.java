/*
 * Exercises the third podcast section, reached from the start screen, against a three-item feed in
 * which only the first item has a date and duration and the last has no description. The tests
 * open the list through the start screen and let pump() run fetches and started services. They
 * then drive buttons, menus and the episode screen while reading the bound audio and cache
 * services. Beyond the scenarios taken from ScreenHarness, the tests here add skipping across all
 * three tracks, the form of the share text and a rewind from the episode's context menu.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Podcast24237 list and episode screens, reached from the start screen's third section. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24237Test extends ScreenHarness<Podcast24237, Podcast24237_Episode> {
    /** The podcast is the start screen's third section; its first episode lasts 2:05. */
    public Podcast24237Test() {
        // Section 2. The server answers each audio path with 48000 zero bytes, and the shadow
        // player reports 125,000 ms, which matches the first item's 2:05.
        super(2, Podcast24237.class, Podcast24237_Episode.class, Podcast24237_PlaylistManager.class, R.array.Podcast24237_track_files,
                48000, 125_000);
    }

    @Override
    String feed() {
        // Fatiha alone has a date and a duration, Baqara has neither, and Imran has no
        // description. The enclosures a, b and c sit under base.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>R</title>"
                + "<item><title>Fatiha</title><description>Opening</description><enclosure url=\"" + base + "/a.mp3\" type=\"audio/mpeg\"/>"
                + "<pubDate>Tue, 03 Mar 2020 08:00:00 +0000</pubDate><itunes:duration>2:05</itunes:duration></item>"
                + "<item><title>Baqara</title><description>The cow</description><enclosure url=\"" + base + "/b.mp3\" type=\"audio/mpeg\"/>"
                + "</item><item><title>Imran</title><enclosure url=\"" + base + "/c.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    }

    @Override
    IntentService manager(Resources resources) {
        // Gives the harness a manager whose resources it can replace with ones that point the
        // track-file array at the test server's feed.
        return new Podcast24237_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static RecyclerView.Adapter<?> rows(Podcast24237 list) {
        return recycler(list).getAdapter();
    }

    @Test
    public void theListFillsFromTheFeedAndTheNextStartReloadsItsSavedFile() throws Exception {
        ActivityController<Podcast24237> first = open();
        // Three items give three rows, in feed order.
        assertEquals(3, rows(first.get()).getItemCount());
        assertEquals("Baqara", ((AudioItem) ((PodcastAdapter) rows(first.get())).getItem(1)).title);
        assertEquals(1, feedHits.get());
        // The first fetch is saved under the app's files directory.
        assertTrue(new File(app.getFilesDir(), "Podcast24237_playlist.json").exists());
        first.pause().stop().destroy();
        pump();

        ActivityController<Podcast24237> second = open();
        assertEquals(3, rows(second.get()).getItemCount());
        // The second open keeps the three rows with no new feed hit, so it read the saved file.
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshFetchesTheFeedAgainBehindASpinner() throws Exception {
        // Expects a second feed hit and the same three rows.
        refreshBehindASpinner(open().get(), 3);
    }

    @Test
    public void aTappedEpisodeShowsItselfAndUpReturnsToTheStart() throws Exception {
        Podcast24237_Episode episode = tap(open().get(), 0).get();
        assertEquals("Fatiha", text(episode, R.id.title_text));
        // Row 0 is track 1 of 3.
        assertEquals(episode.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Opening", text(episode, R.id.description_text));
        // The total time comes from the item's 2:05.
        assertEquals("2:05", text(episode, R.id.time_total));

        upReturnsToTheStart(episode);
    }

    @Test
    public void theListButtonsPlaySkipPauseAndStop() throws Exception {
        Podcast24237 list = open().get();
        AudioService player = audio.get();
        // The first next press starts track 0 streaming.
        press(list, R.id.next);
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isStreaming());
        press(list, R.id.next);
        // Two more presses reach index 2, Imran; prev then goes back to index 1.
        press(list, R.id.next);
        assertEquals("Imran", player.getCurrentItem().title);
        press(list, R.id.prev);
        assertEquals(1, player.currentTrackIndex);
        press(list, R.id.pause);
        assertTrue(player.isPaused());
        press(list, R.id.play);
        assertTrue(player.isPlaying());
        press(list, R.id.stop);
        assertTrue(player.isStopped());
        pressRepeatRound(list);
    }

    @Test
    public void theListMenusOpenThePlayingEpisodeSetRepeatStopAndShare() throws Exception {
        Podcast24237 list = open().get();
        AudioService player = audio.get();
        // Streaming row 2 from its context menu makes index 2 the current track.
        select(list, contextMenu(row(list, 2)), R.string.audio_context_menu_stream);
        assertEquals(2, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // Going to the current track opens an episode screen for Imran, the track that is playing.
        menu(list, R.id.goto_current_track);
        assertEquals("Imran", text(episodeStartedBy(list).get(), R.id.title_text));
        // The playing row's menu offers pause, stop, rewind and share.
        assertEquals(titles(list, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind,
                R.string.audio_context_menu_share),
                titles(contextMenu(row(list, 2))));
        menu(list, R.id.stop);
        assertTrue(player.isStopped());
        select(list, contextMenu(row(list, 0)), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the title followed by an opening parenthesis, and ends with a
        // closing parenthesis, a space and the enclosure URL.
        assertTrue(shared, shared.contains("Fatiha (") && shared.endsWith(") " + base + "/a.mp3"));

        // Up on the list starts the start screen.
        assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodeStreamsSeeksPausesAndRewinds() throws Exception {
        // Row 1 is Baqara, which has no duration in the feed; the 45,000 ms seek stays within the
        // player's 125,000 ms.
        Podcast24237_Episode episode = tap(open().get(), 1).get();
        AudioService player = audio.get();
        streamSeekAndPause(episode, 45_000);
        assertEquals(1, player.currentTrackIndex);
        select(episode, contextMenu(episode.findViewById(R.id.play)), R.string.audio_context_menu_rewind);
        // After the rewind, the position is below the seek point and the current time reads zero.
        assertTrue(player.getCurrentPosition() < 45_000);
        assertEquals("0:00", text(episode, R.id.time_current));
        menu(episode, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void theDownloadModeDownloadsThenPlaysTheCachedFileThatTheListDeletes() throws Exception {
        // The first row's enclosure is served at this path.
        downloadPlayTheCachedFileAndDeleteIt("/a.mp3");
    }

    @Test
    public void theEpisodeScreensFollowOnlyThePodcastsPlayer() throws Exception {
        episodesFollowOnlyTheirPlaylist();
    }
}
