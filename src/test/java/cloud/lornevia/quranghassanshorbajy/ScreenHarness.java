package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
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
import android.widget.SeekBar;
import android.widget.ProgressBar;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the podcast screen tests share: a server for the feed and the audio, the real audio and cache services
 * bound to the screens, and the start, list and episode screens driven as a user drives them.
 */
abstract class ScreenHarness<L extends Activity, E extends Activity> {
    private final int section;
    private final Class<L> listClass;
    private final Class<E> episodeClass;
    private final Class<? extends IntentService> managerClass;
    private final int trackFiles;
    private final int audioBytes;
    private final int duration;

    Application app;
    String base;
    final AtomicInteger feedHits = new AtomicInteger();
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;
    private HttpServer server;

    /**
     * The podcast at that position of the start screen, with its screens, its playlist manager and the string
     * array that names its feed; the server's audio files have that size and the player gives them that length.
     */
    ScreenHarness(int section, Class<L> listClass, Class<E> episodeClass, Class<? extends IntentService> managerClass,
            int trackFiles, int audioBytes, int duration) {
        this.section = section;
        this.listClass = listClass;
        this.episodeClass = episodeClass;
        this.managerClass = managerClass;
        this.trackFiles = trackFiles;
        this.audioBytes = audioBytes;
        this.duration = duration;
    }

    /** The feed the server gives; its enclosures are under base. */
    abstract String feed();

    /** A playlist manager of the podcast that takes its resources from these. */
    abstract IntentService manager(Resources resources);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean isFeed = path.equals("/feed.xml");
            if (isFeed) feedHits.incrementAndGet();
            byte[] body = isFeed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[audioBytes];
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : path.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The screens bind the services by their own intents; these answer with real instances.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        for (Intent bind : new Intent[] { new Intent(app, AudioCacheService.class),
                new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START", null, app, AudioCacheService.class) }) {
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
    void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            run(next);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Runs one intent the app started, in the service it names. */
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists binds here too; the player's bind to the cache has no action.
            if (intent.getAction() != null) cache.withIntent(intent).startCommand(0, 1);
        } else {
            IntentService service = name.equals(managerClass.getName()) ? manager()
                    : (IntentService) Class.forName(name).getConstructor().newInstance();
            ServiceController.of(service, intent).create();
            onHandleIntent(service, intent);
        }
    }

    /** Runs the intent in the service on the calling thread, as the service's worker thread does. */
    static void onHandleIntent(IntentService service, Intent intent) {
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The playlist manager, with the podcast's feed address pointed at this test's server. */
    private IntentService manager() {
        return manager(withFeed(app.getResources(), trackFiles, base + "/feed.xml"));
    }

    /** The resources, except that the string array with that id holds only that feed address. */
    static Resources withFeed(Resources real, int files, String feed) {
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == files ? new String[] { feed } : real.getStringArray(id);
            }
        };
    }

    /** Launches the manifest's LAUNCHER activity, as a launcher does. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launch).setup().get();
    }

    /** Chooses the section at the position on the start screen. */
    static Activity choose(int position) throws Exception {
        Activity activity = launch();
        ListView sections = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(null, position, position);
        return activity;
    }

    /** Chooses the podcast's section on the start screen and opens the list it starts. */
    ActivityController<L> open() throws Exception {
        Intent intent = shadowOf(choose(section)).getNextStartedActivity();
        assertEquals(listClass.getName(), intent.getComponent().getClassName());
        ActivityController<L> list = Robolectric.buildActivity(listClass, intent).setup();
        pump();
        return list;
    }

    /** Opens the episode screen that the activity started last. */
    ActivityController<E> episodeStartedBy(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        ActivityController<E> episode = Robolectric.buildActivity(episodeClass, intent).setup();
        pump();
        return episode;
    }

    /** Taps a row of the list and opens the episode screen that the tap starts. */
    ActivityController<E> tap(L list, int row) throws Exception {
        row(list, row).performClick();
        return episodeStartedBy(list);
    }

    /** Presses a button of the screen and runs what it started. */
    void press(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Chooses an item of the screen's options menu and runs what it started. */
    void menu(Activity screen, int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        pump();
    }

    /**
     * Refreshes the list from its menu: the refresh item turns into a spinner until the feed is fetched again, and
     * the list then has that many rows.
     */
    void refreshBehindASpinner(L list, int rows) throws Exception {
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertNotNull(menuItem(list, R.id.refresh).getActionView());
        pump();
        assertNull(menuItem(list, R.id.refresh).getActionView());
        assertEquals(2, feedHits.get());
        assertEquals(rows, recycler(list).getAdapter().getItemCount());
    }

    /** Presses the screen's up button, which starts the start screen and finishes this one. */
    static void upReturnsToTheStart(Activity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Presses the list's repeat button twice, which repeats all tracks, and once more, which repeats none. */
    void pressRepeatRound(Activity list) throws Exception {
        press(list, R.id.indicator_repeat);
        press(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        press(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
    }

    /** Streams the episode with its play button, seeks it with the seek bar to ms, and pauses it. */
    void streamSeekAndPause(Activity episode, int ms) throws Exception {
        AudioService player = audio.get();
        press(episode, R.id.play);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        pump();
        assertEquals(ms, player.getCurrentPosition());
        assertEquals(TimeFormat.formatTime(ms), text(episode, R.id.time_current));

        press(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /**
     * Presses play on the episode in the download mode, checks that a download starts and runs it, then runs the
     * main thread's tasks one by one until the episode shows the download's progress.
     */
    ProgressBar startDownload(Activity episode) throws Exception {
        episode.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        run(download);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        for (int task = 0; task < 20 && progress.getVisibility() != View.VISIBLE; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return progress;
    }

    /**
     * In the download mode, plays the list's first episode, which downloads the file at that path of the server
     * and then plays it; after a stop, the list's context menu plays the cached file again and deletes it.
     */
    void downloadPlayTheCachedFileAndDeleteIt(String path) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        L list = open().get();
        E episode = tap(list, 0).get();
        ProgressBar progress = startDownload(episode);
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        pump();
        AudioService player = audio.get();
        String url = base + path;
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

    /**
     * An episode screen opened with no track index shows none, then follows the list's player. The list plays its
     * second episode and pauses it; the first episode's screen rewinds it, its own bar is moved, and going to the
     * current track shows that track at 0. The player then plays another playlist, which the screen does not follow.
     */
    void episodesFollowOnlyTheirPlaylist() throws Exception {
        L list = open().get();
        E none = Robolectric.buildActivity(episodeClass, new Intent(app, episodeClass)).setup().get();
        pump();
        assertEquals("", text(none, R.id.title_text));
        AudioService player = audio.get();
        press(list, R.id.next);
        press(list, R.id.next);
        press(list, R.id.pause);
        String title = player.getCurrentItem().title;
        assertEquals(title, text(none, R.id.title_text));

        E episode = tap(list, 0).get();
        menu(episode, R.id.rewind);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        bar.setProgress(30_000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals(title, text(episode, R.id.title_text));
        assertEquals(0, bar.getProgress());

        player.setPlaylist(new Playlist.PlaylistExpander("Other/playlist.json", "Other")
                .addTracks(new String[] { base + "/x.mp3" }, new String[] { "X" }, new String[] { "" }, new String[] { "file" }).build());
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", 0));
        pump();
        assertEquals("X", player.getCurrentItem().title);
        assertEquals(title, text(episode, R.id.title_text));
    }

    static RecyclerView recycler(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** A row of the list, laid out. */
    static View row(Activity list, int row) {
        RecyclerView rows = recycler(list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(row);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** An item of the screen's toolbar menu. */
    static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The context menu a long press on the view opens, as the framework builds it. */
    static ContextMenu contextMenu(View view) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static List<String> titles(Context context, int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(context.getString(id));
        return titles;
    }

    /** Chooses the item with that title in the context menu, and runs what it started. */
    void select(Activity screen, Menu menu, int title) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no item " + screen.getString(title) + " in " + titles(menu));
    }
}
