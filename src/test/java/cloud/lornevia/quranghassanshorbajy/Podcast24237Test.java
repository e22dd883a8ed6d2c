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

/** The Podcast24237 list and episode screens, reached from the start screen's third section. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24237Test {
    private static final String C = "cloud.lornevia.quranghassanshorbajy.";

    private Application app;
    private HttpServer server;
    private String base;
    private final AtomicInteger feedHits = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;

    private String feed() {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>R</title>"
                + "<item><title>Fatiha</title><description>Opening</description><enclosure url=\"" + base + "/a.mp3\" type=\"audio/mpeg\"/>"
                + "<pubDate>Tue, 03 Mar 2020 08:00:00 +0000</pubDate><itunes:duration>2:05</itunes:duration></item>"
                + "<item><title>Baqara</title><description>The cow</description><enclosure url=\"" + base + "/b.mp3\" type=\"audio/mpeg\"/>"
                + "</item><item><title>Imran</title><enclosure url=\"" + base + "/c.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isFeed = exchange.getRequestURI().getPath().equals("/rss.xml");
            if (isFeed) feedHits.incrementAndGet();
            byte[] body = isFeed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[48000];
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125_000, 0));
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

    /** Runs the main looper and every service intent the app starts, until nothing is left. */
    private void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            run(next);
        }
    }

    /** Delivers one started intent to the service it names. */
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) cache.withIntent(intent).startCommand(0, 1);
        } else {
            IntentService service = name.equals(Podcast24237_PlaylistManager.class.getName()) ? manager()
                    : (IntentService) Class.forName(name).getConstructor().newInstance();
            ServiceController.of(service, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }

    /** The podcast's playlist manager, its track file pointed at this test's feed. */
    private IntentService manager() {
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Podcast24237_track_files ? new String[] { base + "/rss.xml" } : real.getStringArray(id);
            }
        };
        return new Podcast24237_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Chooses the podcast on the start screen and opens the list it starts. */
    private ActivityController<Podcast24237> open() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(null, 2, 2);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Podcast24237.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast24237> list = Robolectric.buildActivity(Podcast24237.class, intent).setup();
        pump();
        return list;
    }

    private static View row(Podcast24237 list, int row) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(row);
    }

    private static RecyclerView.Adapter<?> rows(Podcast24237 list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /** Opens the episode screen that the activity started last. */
    private ActivityController<Podcast24237_Episode> episodeStartedBy(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast24237_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast24237_Episode> episode = Robolectric.buildActivity(Podcast24237_Episode.class, intent).setup();
        pump();
        return episode;
    }

    private ActivityController<Podcast24237_Episode> tap(Podcast24237 list, int row) throws Exception {
        row(list, row).performClick();
        return episodeStartedBy(list);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void press(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(Activity screen, int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        pump();
    }

    private static MenuItem toolbarItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The context menu a long press on the view opens, as the framework builds it. */
    private static ContextMenu contextMenu(View view) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static List<String> titles(Activity screen, int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(screen.getString(id));
        return titles;
    }

    /** Chooses the context menu item with that title and runs what it started. */
    private void select(Activity screen, Menu menu, int title) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " in " + titles(menu));
    }

    @Test
    public void theListFillsFromTheFeedAndTheNextStartReloadsItsSavedFile() throws Exception {
        ActivityController<Podcast24237> first = open();
        assertEquals(3, rows(first.get()).getItemCount());
        assertEquals("Baqara", ((AudioItem) ((PodcastAdapter) rows(first.get())).getItem(1)).title);
        assertEquals(1, feedHits.get());
        assertTrue(new File(app.getFilesDir(), "Podcast24237_playlist.json").exists());
        first.pause().stop().destroy();
        pump();

        ActivityController<Podcast24237> second = open();
        assertEquals(3, rows(second.get()).getItemCount());
        assertEquals(1, feedHits.get());
    }

    @Test
    public void refreshFetchesTheFeedAgainBehindASpinner() throws Exception {
        Podcast24237 list = open().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertNotNull(toolbarItem(list, R.id.refresh).getActionView());
        pump();
        assertNull(toolbarItem(list, R.id.refresh).getActionView());
        assertEquals(2, feedHits.get());
        assertEquals(3, rows(list).getItemCount());
    }

    @Test
    public void aTappedEpisodeShowsItselfAndUpReturnsToTheStart() throws Exception {
        Podcast24237_Episode episode = tap(open().get(), 0).get();
        assertEquals("Fatiha", text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Opening", text(episode, R.id.description_text));
        assertEquals("2:05", text(episode, R.id.time_total));

        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theListButtonsPlaySkipPauseAndStop() throws Exception {
        Podcast24237 list = open().get();
        AudioService player = audio.get();
        press(list, R.id.next);
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isStreaming());
        press(list, R.id.next);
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
    }

    @Test
    public void theListMenusOpenThePlayingEpisodeSetRepeatStopAndShare() throws Exception {
        Podcast24237 list = open().get();
        AudioService player = audio.get();
        select(list, contextMenu(row(list, 2)), R.string.audio_context_menu_stream);
        assertEquals(2, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        menu(list, R.id.goto_current_track);
        assertEquals("Imran", text(episodeStartedBy(list).get(), R.id.title_text));
        assertEquals(titles(list, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind,
                R.string.audio_context_menu_share),
                titles(contextMenu(row(list, 2))));
        menu(list, R.id.stop);
        assertTrue(player.isStopped());
        select(list, contextMenu(row(list, 0)), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Fatiha (") && shared.endsWith(") " + base + "/a.mp3"));

        assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodeStreamsSeeksPausesAndRewinds() throws Exception {
        Podcast24237_Episode episode = tap(open().get(), 1).get();
        AudioService player = audio.get();
        press(episode, R.id.play);
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45_000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 45_000);
        assertEquals("0:45", text(episode, R.id.time_current));

        press(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        select(episode, contextMenu(episode.findViewById(R.id.play)), R.string.audio_context_menu_rewind);
        assertTrue(player.getCurrentPosition() < 45_000);
        assertEquals("0:00", text(episode, R.id.time_current));
        menu(episode, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void theDownloadModeDownloadsThenPlaysTheCachedFileThatTheListDeletes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24237 list = open().get();
        Podcast24237_Episode episode = tap(list, 0).get();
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
        pump();
        AudioService player = audio.get();
        String url = base + "/a.mp3";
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
