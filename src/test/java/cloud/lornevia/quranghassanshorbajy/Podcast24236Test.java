/*
 * Runs the second podcast section through the start screen with ScreenHarness. The server builds
 * its feed from the episodes field on each request, so a test can change what it returns between
 * fetches. The list tests check that the first open saves the playlist to a file, that a later
 * open reads that file instead of the changed feed, and that refresh picks up the change. Besides
 * the harness's context-menu helpers, context entries are also picked through a real long press
 * and the dialog that press opens; the download play mode, the options menus and the episode
 * screen's fields are covered too.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The third podcast's jobs, through its list and episode screens as the start screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24236Test extends ScreenHarness<Podcast24236, Podcast24236_Episode> {
    /**
     * The server's handler thread calls feed() on every request and reads this array there, so it
     * is volatile to let that thread see the arrays the test thread assigns.
     */
    private volatile String[] episodes = { "Al-Imran", "An-Nisa" };

    /** The podcast is the start screen's second section; its audio files are small WAVs. */
    public Podcast24236Test() {
        // Section 1. Each audio path is answered with 8044 zero bytes, the size the download test
        // expects on disk, and the shadow player gives every source 90,000 ms.
        super(1, Podcast24236.class, Podcast24236_Episode.class, Podcast24236_PlaylistManager.class, R.array.Podcast24236_track_files,
                8044, 90_000);
    }

    /** The feed: one item a title, each with its own audio file on this server. */
    @Override
    String feed() {
        // Item i gets the description "Surah " plus i + 3 and an enclosure named i + 3 under base.
        // For example, index 1, "An-Nisa", gets "Surah 4." and base + "/4.wav", which the server
        // tags as audio/wav.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i++) {
            items.append("<item><title>").append(episodes[i]).append("</title><description>Surah ").append(i + 3)
                    .append(".</description><enclosure url=\"").append(base).append('/').append(i + 3).append(".wav\" type=\"audio/wav\"/>")
                    .append("<pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Recitations</title>" + items + "</channel></rss>";
    }

    @Override
    IntentService manager(Resources resources) {
        // Lets the harness hand the manager resources whose track-file array holds only the test
        // server's feed address.
        return new Podcast24236_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static String[] titles(Podcast24236 list) {
        // Reads the adapter's items rather than laid-out rows, so every episode is listed whether
        // or not it has a view.
        PodcastAdapter adapter = (PodcastAdapter) recycler(list).getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((AudioItem) adapter.getItem(i)).title;
        return titles;
    }

    /** Long-presses a view, then picks the entry of the context menu that shows the given text. */
    private void pickFromContextMenu(View view, int text) throws Exception {
        // The long click must be handled, and the menu it opens is then read from the latest alert
        // dialog.
        assertTrue(view.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        // If the wanted entry is absent, the failure message lists the titles that were found.
        int index = titles.indexOf(view.getContext().getString(text));
        assertTrue(titles.toString(), index >= 0);
        shadowOf(menu).clickOnItem(index);
        // Runs the services the chosen action started.
        pump();
    }

    @Test
    public void theListFillsFromTheFeedAndTheNextStartReloadsItsSavedFile() throws Exception {
        ActivityController<Podcast24236> first = open();
        assertEquals("[Al-Imran, An-Nisa]", Arrays.toString(titles(first.get())));
        assertEquals(1, feedHits.get());
        // The first open writes the playlist file in the app's files directory.
        assertTrue(app.getFileStreamPath("Podcast24236_playlist.json").isFile());
        first.pause().stop().destroy();
        pump();

        // Changes what the server would serve. The second open still shows the first two titles
        // and the hit count stays 1, so the list came from the saved file.
        episodes = new String[] { "changed" };
        ActivityController<Podcast24236> second = open();
        assertEquals("[Al-Imran, An-Nisa]", Arrays.toString(titles(second.get())));
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast24236 list = open().get();
        // The refresh must fetch this three-item feed, so the third title appears once the spinner
        // is gone.
        episodes = new String[] { "Al-Imran", "An-Nisa", "Al-Maidah" };
        refreshBehindASpinner(list, 3);
        assertEquals("[Al-Imran, An-Nisa, Al-Maidah]", Arrays.toString(titles(list)));
    }

    @Test
    public void anEpisodeOpensWithItsFieldsAndUpReturnsToTheStartScreen() throws Exception {
        Podcast24236_Episode episode = tap(open().get(), 1).get();
        assertEquals("An-Nisa", text(episode, R.id.title_text));
        // Index 1 maps to surah 4 in the generated description.
        assertEquals("Surah 4.", text(episode, R.id.description_text));
        // Track 2 of the 2 episodes.
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), text(episode, R.id.track_text));
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        upReturnsToTheStart(episode);
    }

    @Test
    public void theEpisodePlaysSeeksAndPauses() throws Exception {
        streamSeekAndPause(tap(open().get(), 1).get(), 30_000);
        // The tapped row is index 1, whose enclosure is base + "/4.wav".
        assertEquals(base + "/4.wav", audio.get().getCurrentItem().url);
    }

    @Test
    public void inTheDownloadPlayModePlayDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        // With the play mode set to DOWNLOAD, play fetches the file before playing it; index 0's
        // file is base + "/3.wav".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24236_Episode episode = tap(open().get(), 0).get();
        press(episode, R.id.play);
        String url = base + "/3.wav";
        AudioCacheService files = cache.get();
        assertTrue(files.isDownloaded(url));
        // The cached file has the same length as the 8044-byte body the server sent.
        assertEquals(8044, new File(files.getFilePath(url)).length());
        AudioService player = audio.get();
        assertTrue(player.isPlaying() && player.isPlayingLocal());
        assertEquals(url, player.getCurrentItem().url);
    }

    @Test
    public void theContextMenusStreamFromTheListAndPauseFromTheEpisode() throws Exception {
        Podcast24236 list = open().get();
        AudioService player = audio.get();
        pickFromContextMenu(row(list, 1), R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertEquals(1, player.currentTrackIndex);
        // The repeat cycle runs while track 1 is streaming.
        pressRepeatRound(list);

        Podcast24236_Episode episode = tap(list, 1).get();
        // On the episode of the playing track, the pause button's long-press menu offers pause.
        pickFromContextMenu(episode.findViewById(R.id.pause), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
    }

    @Test
    public void theOptionsMenusGoToTheCurrentTrackAndStopIt() throws Exception {
        Podcast24236 list = open().get();
        // Tapping row 1 consumes the list's first started intent, so the next one comes from the
        // goto item.
        press(tap(list, 1).get(), R.id.play);
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        // Peeking leaves the intent in place for episodeStartedBy to open below.
        assertEquals(1, shadowOf(list).peekNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        Podcast24236_Episode episode = episodeStartedBy(list).get();
        menu(episode, R.id.stop);
        // After the stop the player is not playing and reports its stopped state.
        assertFalse(audio.get().isPlaying());
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void theEpisodeScreensFollowOnlyThePodcastsPlayer() throws Exception {
        episodesFollowOnlyTheirPlaylist();
    }
}
