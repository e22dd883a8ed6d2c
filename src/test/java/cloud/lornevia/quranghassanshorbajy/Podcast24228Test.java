package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/** The Podcast24228 list and episode screens, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24228Test {
    private static final String C = "cloud.lornevia.quranghassanshorbajy.";

    private Application app;
    private HttpServer server;
    private String base;
    private final AtomicInteger feedHits = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;

    private String feed() {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Q</title>"
                + "<item><title>One</title><description>First talk</description><enclosure url=\"" + base + "/1.mp3\" type=\"audio/mpeg\"/>"
                + "<pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration></item>"
                + "<item><title>Two</title><description>Second talk</description><enclosure url=\"" + base + "/2.mp3\" type=\"audio/mpeg\"/>"
                + "<itunes:duration>75</itunes:duration></item></channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isFeed = exchange.getRequestURI().getPath().equals("/feed.xml");
            if (isFeed) feedHits.incrementAndGet();
            byte[] body = isFeed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[65536];
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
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
        cache = Robolectric.buildService(AudioCacheService.class).create();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cacheName, cache.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(C + "AudioCache.action.START", null, app, AudioCacheService.class),
                cacheName, cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs what the app has queued: main-thread work and the services it started, until none is left. */
    private void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            run(next);
        }
    }

    /** Runs one intent the app started, in the service it names. */
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) cache.withIntent(intent).startCommand(0, 1);
        } else {
            IntentService service = name.equals(Podcast24228_PlaylistManager.class.getName()) ? manager()
                    : (IntentService) Class.forName(name).getConstructor().newInstance();
            ServiceController.of(service, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }

    /** The playlist manager, with the podcast's feed pointed at this test's server. */
    private IntentService manager() {
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Podcast24228_track_files ? new String[] { base + "/feed.xml" } : real.getStringArray(id);
            }
        };
        return new Podcast24228_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Opens the podcast as the start screen does, from its first section. */
    private ActivityController<Podcast24228> open() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(null, 0, 0);
        ActivityController<Podcast24228> list = Robolectric.buildActivity(Podcast24228.class, shadowOf(start).getNextStartedActivity()).setup();
        pump();
        return list;
    }

    private static RecyclerView recycler(Podcast24228 list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** An item of the screen's toolbar menu. */
    private static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a row of the list and opens the episode screen it starts. */
    private ActivityController<Podcast24228_Episode> tap(Podcast24228 list, int row) throws Exception {
        row(list, row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast24228_Episode> episode = Robolectric.buildActivity(Podcast24228_Episode.class, intent).setup();
        pump();
        return episode;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses a button of the screen and runs what it started. */
    private void press(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    /** A row of the list, laid out. */
    private static View row(Podcast24228 list, int row) {
        RecyclerView rows = recycler(list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(row);
    }

    /** The context menu a long press on the view opens, as the framework builds it. */
    private static ContextMenu contextMenu(View view) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static List<String> titles(Context context, int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(context.getString(id));
        return titles;
    }

    /** Chooses the item with that title in the menu, and runs what it started. */
    private void select(Activity screen, Menu menu, int title) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no item " + screen.getString(title) + " in " + titles(menu));
    }

    @Test
    public void openingThePodcastExpandsTheFeedSavesItAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Podcast24228> first = open();
        RecyclerView rows = recycler(first.get());
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Two", ((AudioItem) ((PodcastAdapter) rows.getAdapter()).getItem(1)).title);
        assertEquals(1, feedHits.get());
        first.pause().stop().destroy();
        pump();

        ActivityController<Podcast24228> second = open();
        assertEquals(2, recycler(second.get()).getAdapter().getItemCount());
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        Podcast24228 list = open().get();
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(menuItem(list, R.id.refresh).getActionView());
        pump();
        assertNull(menuItem(list, R.id.refresh).getActionView());
        assertEquals(2, feedHits.get());
        assertEquals(2, recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeShowsItAndUpReturns() throws Exception {
        Podcast24228_Episode episode = tap(open().get(), 0).get();
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 1, 2), text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("First talk", text(episode, R.id.description_text));
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals("", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theListButtonsDriveThePlayer() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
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
        assertEquals("One", player.getCurrentItem().title);
        press(list, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void theEpisodeStreamsPausesAndSeeks() throws Exception {
        Podcast24228_Episode episode = tap(open().get(), 1).get();
        AudioService player = audio.get();
        press(episode, R.id.play);
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 30_000);
        assertEquals("0:30", text(episode, R.id.time_current));

        press(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theListMenusOfferAndDoTheirActions() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
        assertEquals(titles(list, R.string.audio_context_menu_stream, R.string.audio_context_menu_share), titles(contextMenu(row(list, 1))));
        select(list, contextMenu(row(list, 1)), R.string.audio_context_menu_stream);
        assertTrue(player.currentTrackIndex == 1 && player.isStreaming());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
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
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Two"));

        // Share is left out of the options menu; the other items act on the player and the screens.
        assertNull(menuItem(list, R.id.share));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        press(list, R.id.play);
        shadowOf(list).clickMenuItem(R.id.stop);
        pump();
        assertTrue(player.isStopped());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24228_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodeMenusOfferAndDoTheirActions() throws Exception {
        Podcast24228 list = open().get();
        AudioService player = audio.get();
        press(list, R.id.next);
        Podcast24228_Episode episode = tap(list, 1).get();
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        assertNull(menuItem(episode, R.id.share));
        for (int hidden : new int[] { R.id.download, R.id.cancel_download, R.id.delete }) {
            assertFalse(menuItem(episode, hidden).isVisible());
        }
        View play = episode.findViewById(R.id.play);
        assertEquals(titles(episode, R.string.audio_context_menu_stream), titles(contextMenu(play)));
        select(episode, contextMenu(play), R.string.audio_context_menu_stream);
        assertTrue(player.currentTrackIndex == 1 && player.isStreaming());
        assertEquals(titles(episode, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind),
                titles(contextMenu(play)));
        select(episode, contextMenu(play), R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());

        player.seekTo(20_000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(player.isStopped());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDownloadModeDownloadsThenPlaysTheCachedFileThatTheListDeletes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24228 list = open().get();
        Podcast24228_Episode episode = tap(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        run(download);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        for (int task = 0; task < 20 && progress.getVisibility() != View.VISIBLE; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        pump();
        AudioService player = audio.get();
        String url = base + "/1.mp3";
        assertTrue(cache.get().isDownloaded(url));
        assertTrue(player.isPlaying() && player.isPlayingLocal());

        press(list, R.id.stop);
        File file = new File(cache.get().getFilePath(url));
        assertEquals(titles(list, R.string.audio_context_menu_play, R.string.audio_context_menu_delete, R.string.audio_context_menu_share),
                titles(contextMenu(row(list, 0))));
        select(list, contextMenu(row(list, 0)), R.string.audio_context_menu_play);
        assertTrue(player.isPlaying() && player.isPlayingLocal());
        select(list, contextMenu(row(list, 0)), R.string.audio_context_menu_delete);
        assertTrue(!file.exists() && !cache.get().isDownloaded(url));
    }
}
