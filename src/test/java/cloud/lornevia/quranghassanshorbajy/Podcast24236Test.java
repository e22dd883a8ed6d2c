package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The third podcast's jobs, through its list and episode screens as the start screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24236Test {
    private static final String C = "cloud.lornevia.quranghassanshorbajy.";

    private Application app;
    private HttpServer server;
    private String base;
    private volatile String[] episodes = { "Al-Imran", "An-Nisa" };
    private final AtomicInteger feedHits = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;

    /** The feed: one item a title, each with its own audio file on this server. */
    private String feed() {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i++) {
            items.append("<item><title>").append(episodes[i]).append("</title><description>Surah ").append(i + 3)
                    .append(".</description><enclosure url=\"").append(base).append('/').append(i + 3).append(".wav\" type=\"audio/wav\"/>")
                    .append("<pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Recitations</title>" + items + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isFeed = exchange.getRequestURI().getPath().equals("/feed.xml");
            if (isFeed) feedHits.incrementAndGet();
            byte[] body = isFeed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[8044];
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The screens bind the services by their own intents; these answer with real instances.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        for (Intent bind : new Intent[] { new Intent(app, AudioCacheService.class),
                new Intent(C + "AudioCache.action.START", null, app, AudioCacheService.class) }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cacheName, cache.get().onBind(bind));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs what the app queued: main-thread work, then each service it started, until none is left. */
    private void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, round);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists binds here too; the player's bind to the cache has no action.
                if (next.getAction() != null) cache.withIntent(next).startCommand(0, round);
            } else {
                IntentService service = name.equals(Podcast24236_PlaylistManager.class.getName()) ? manager()
                        : (IntentService) Class.forName(name).getConstructor().newInstance();
                ServiceController.of(service, next).create();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** The playlist manager, with the podcast's feed address pointed at this test's server. */
    private IntentService manager() {
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Podcast24236_track_files ? new String[] { base + "/feed.xml" } : real.getStringArray(id);
            }
        };
        return new Podcast24236_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Opens the podcast from the start screen, where it is the second section. */
    private ActivityController<Podcast24236> open() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(null, 1, 1);
        ActivityController<Podcast24236> list = Robolectric.buildActivity(Podcast24236.class, shadowOf(start).getNextStartedActivity()).setup();
        pump();
        return list;
    }

    private static RecyclerView rows(Podcast24236 list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private static String[] titles(Podcast24236 list) {
        PodcastAdapter adapter = (PodcastAdapter) rows(list).getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((AudioItem) adapter.getItem(i)).title;
        return titles;
    }

    /** Taps a row of the list and opens the episode screen that the tap starts. */
    private Podcast24236_Episode tap(Podcast24236 list, int row) throws Exception {
        rows(list).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24236_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast24236_Episode episode = Robolectric.buildActivity(Podcast24236_Episode.class, intent).setup().get();
        pump();
        return episode;
    }

    private void press(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Long-presses a view, then picks the entry of the context menu that shows the given text. */
    private void pickFromContextMenu(View view, int text) throws Exception {
        assertTrue(view.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        int index = titles.indexOf(view.getContext().getString(text));
        assertTrue(titles.toString(), index >= 0);
        shadowOf(menu).clickOnItem(index);
        pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListFillsFromTheFeedAndTheNextStartReloadsItsSavedFile() throws Exception {
        ActivityController<Podcast24236> first = open();
        assertEquals("[Al-Imran, An-Nisa]", Arrays.toString(titles(first.get())));
        assertEquals(1, feedHits.get());
        assertTrue(app.getFileStreamPath("Podcast24236_playlist.json").isFile());
        first.pause().stop().destroy();
        pump();

        episodes = new String[] { "changed" };
        ActivityController<Podcast24236> second = open();
        assertEquals("[Al-Imran, An-Nisa]", Arrays.toString(titles(second.get())));
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast24236 list = open().get();
        episodes = new String[] { "Al-Imran", "An-Nisa", "Al-Maidah" };
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        pump();
        assertEquals(2, feedHits.get());
        assertEquals("[Al-Imran, An-Nisa, Al-Maidah]", Arrays.toString(titles(list)));
    }

    @Test
    public void anEpisodeOpensWithItsFieldsAndUpReturnsToTheStartScreen() throws Exception {
        Podcast24236_Episode episode = tap(open().get(), 1);
        assertEquals("An-Nisa", text(episode, R.id.title_text));
        assertEquals("Surah 4.", text(episode, R.id.description_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), text(episode, R.id.track_text));
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theEpisodePlaysSeeksAndPauses() throws Exception {
        Podcast24236_Episode episode = tap(open().get(), 1);
        AudioService player = audio.get();
        press(episode, R.id.play);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(base + "/4.wav", player.getCurrentItem().url);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(30_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        pump();
        assertEquals(30_000, player.getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        press(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void inTheDownloadPlayModePlayDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24236_Episode episode = tap(open().get(), 0);
        press(episode, R.id.play);
        String url = base + "/3.wav";
        AudioCacheService files = cache.get();
        assertTrue(files.isDownloaded(url));
        assertEquals(8044, new File(files.getFilePath(url)).length());
        AudioService player = audio.get();
        assertTrue(player.isPlaying() && player.isPlayingLocal());
        assertEquals(url, player.getCurrentItem().url);
    }

    @Test
    public void theContextMenusStreamFromTheListAndPauseFromTheEpisode() throws Exception {
        Podcast24236 list = open().get();
        AudioService player = audio.get();
        pickFromContextMenu(rows(list).getChildAt(1), R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertEquals(1, player.currentTrackIndex);

        Podcast24236_Episode episode = tap(list, 1);
        pickFromContextMenu(episode.findViewById(R.id.pause), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
    }

    @Test
    public void theOptionsMenusGoToTheCurrentTrackAndStopIt() throws Exception {
        Podcast24236 list = open().get();
        press(tap(list, 1), R.id.play);
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        Podcast24236_Episode episode = Robolectric.buildActivity(Podcast24236_Episode.class, current).setup().get();
        pump();
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        pump();
        assertFalse(audio.get().isPlaying());
        assertTrue(audio.get().isStopped());
    }
}
