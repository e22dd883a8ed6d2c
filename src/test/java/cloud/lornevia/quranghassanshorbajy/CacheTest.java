/*
 * Drives the audio download cache end to end under Robolectric, against a local HTTP server that
 * serves a fixed random track, an HTML page, a 404 and a download that stalls halfway. Each test
 * binds AudioCacheService, then sends it intents or calls it directly. It then loops through
 * waitFor, whose pump step plays the system's part: it starts queued services, destroys those that
 * have stopped themselves, and runs the main looper so broadcasts reach the receiver that records
 * them in received. Assertions read that list through got and states, and also check the cache's
 * own answers and the files on disk.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * The download cache driven as the screens drive it: AudioCacheService bound through its START
 * intent and sent DOWNLOAD / DELETE intents, its broadcasts received. The services it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run the way the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix for every action and extra name built below; for example C + "extra.FROM_URI"
     * gives the full key the service reads.
     */
    private static final String C = "cloud.lornevia.quranghassanshorbajy.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bytes every audio request returns. At 20000 bytes, the slow path can send 8192 first and
     * the remaining 11808 later. setUp fills it from a fixed seed, so every run serves the same
     * content.
     */
    private final byte[] track = new byte[20000];
    /**
     * The /slow handler waits on this after its first chunk. cancelStopsTheDownload counts it
     * down, and so does tearDown in every case, so no server thread stays blocked after a test.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Every matching broadcast, in arrival order; the save-before-load check depends on that
     * order. Entries are only added while pump idles the main looper.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Services started through pump and still alive, each mapped to the start id of the last
     * intent delivered to it; pump compares that id with the stopSelf id to decide when to
     * destroy.
     */
    private final Map<ServiceController<? extends Service>, Integer> running = new HashMap<>();
    /**
     * One counter shared by the bound service and all pumped services, so each startCommand gets a
     * new, larger id.
     */
    private int startId;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted, or the cache refuses to start downloads, as
        // failuresEndInError shows by unmounting it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new java.util.Random(7).nextBytes(track);
        // Port 0 lets the OS pick a free port; base is then built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path chooses the response: /missing gives a 404, /page gives HTML, and anything
            // else gives the track as audio/mpeg, which /slow also splits in two.
            if (path.startsWith("/missing")) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                byte[] page = "<html>not audio</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared before any bytes are sent, so TOTAL_BYTES equals
                // track.length even for the stalled transfer.
                exchange.sendResponseHeaders(200, track.length);
                OutputStream body = exchange.getResponseBody();
                if (path.startsWith("/slow")) {
                    // Half the track, then a stall until the test lets the rest go.
                    body.write(track, 0, 8192);
                    // Flushing pushes the first 8192 bytes to the client, so progress can be
                    // reported while the handler waits.
                    body.flush();
                    try {
                        releaseSlow.await(60, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    body.write(track, 8192, track.length - 8192);
                } else {
                    body.write(track);
                }
            }
            exchange.close();
        });
        // A pooled executor lets a stalled /slow exchange hold one thread while other requests are
        // still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

        // The filter covers the cache's seven broadcasts plus the downloader's PROGRESS and
        // CANCELLED. The default category is included, so intents that carry it still match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(C + "AudioCache.broadcast." + action);
        filter.addAction(C + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(C + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // onReceive only runs when the main looper is idled, which pump does; received therefore
        // grows only inside pump.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        cache = bindCache();
    }

    @After
    public void tearDown() {
        releaseSlow.countDown();
        server.stop(0);
    }

    /** Creates the service and binds to it with the START intent, as the screens do. */
    private AudioCacheService bindCache() {
        Intent start = new Intent(C + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create();
        // onBind returns a ServiceBinder whose serviceReference yields the live instance, so tests
        // can call its methods alongside sending it intents.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(C + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Every command carries the URI and AUTOPLAY set to true; the download test checks that
        // DOWNLOADED passes AUTOPLAY back.
        intent.putExtra(C + "extra.FROM_URI", uri);
        intent.putExtra(C + "extra.AUTOPLAY", true);
        // The intent is delivered straight to the bound instance, not through the started-service
        // queue, with a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * What the system does: delivers each startService intent to the running instance of its
     * service (creating one if needed), destroys a service once it has stopped itself for its
     * last start, and delivers broadcasts on the main thread.
     */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent intent;
        // Drains every intent the code under test passed to startService, including those queued
        // by services started earlier in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = null;
            // A running controller of the same class is reused, so a second intent for a service
            // reaches the existing instance rather than a new one.
            for (ServiceController<? extends Service> c : running.keySet())
                if (c.get().getClass() == type)
                    service = c;
            if (service == null)
                service = Robolectric.buildService(type, intent).create();
            // Only the latest id per service is kept; a later stopSelf with an older id must not
            // destroy the service.
            running.put(service, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        for (Iterator<Map.Entry<ServiceController<? extends Service>, Integer>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ServiceController<? extends Service>, Integer> e = it.next();
            ShadowService shadow = shadowOf(e.getKey().get());
            // A stop id of 0 is taken as a plain stopSelf(). Otherwise the id must equal the last
            // start id: with last start 5, stopSelf(4) keeps the service alive because start 5 is
            // still pending.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == e.getValue())) {
                e.getKey().destroy();
                it.remove();
            }
        }
        // Runs posted work and delivers queued broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Downloads run on other threads and their broadcasts only appear once the looper is idled, so
     * each round pumps first, then checks, then sleeps 10 ms. On timeout it fails and lists
     * everything received.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Bounded, and generous: the machine may be busy.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            pump();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out; received " + received);
    }

    /** The broadcasts of that action about uri (a cache file name for LOADED and SAVED). */
    private List<Intent> got(String action, String uri) {
        // Picks the extra that names the subject: STATUS_CHANGE uses FILE, LOADED and SAVED use
        // FILENAME, and every other action uses FROM_URI.
        String extra = action.endsWith("STATUS_CHANGE") ? "FILE" : action.endsWith(".LOADED") || action.endsWith(".SAVED") ? "FILENAME" : "FROM_URI";
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().equals(C + action) && uri.equals(intent.getStringExtra(C + "extra." + extra)))
                found.add(intent);
        return found;
    }

    /**
     * The STATUS extras the cache broadcast for uri, in the order they arrived.
     */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : got("AudioCache.broadcast.STATUS_CHANGE", uri))
            states.add(intent.getStringExtra(C + "extra.STATUS"));
        return states;
    }

    private void download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        // Returns once the first DOWNLOADED for uri has arrived; later ones are left for the
        // caller to wait on.
        waitFor(() -> !got("AudioCache.broadcast.DOWNLOADED", uri).isEmpty());
    }

    @Test
    public void downloadStoresTheTrackInTheCache() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);

        // An exact list, so a skipped or repeated status fails the test.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        List<Intent> progress = got("FileDownloader.broadcast.PROGRESS", uri);
        // The last progress report must cover the whole track, with both done and total bytes
        // equal to 20000.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(track.length, last.getLongExtra(C + "extra.PROGRESS_BYTES", 0));
        assertEquals(track.length, last.getLongExtra(C + "extra.TOTAL_BYTES", 0));
        Intent done = got("AudioCache.broadcast.DOWNLOADED", uri).get(0);
        String path = cache.getFilePath(uri);
        assertEquals(path, done.getStringExtra(C + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(C + "extra.AUTOPLAY", false));
        assertTrue(path.startsWith(cache.getDirectory() + File.separator));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(uri));
        // Another URI gets its own file.
        assertFalse(path.equals(cache.makePath(base + "/other/track.mp3")));

        // A second request for a complete file is answered with ALREADY_IN_CACHE and the same
        // path, without a new download.
        send("DOWNLOAD", uri);
        waitFor(() -> !got("AudioCache.broadcast.ALREADY_IN_CACHE", uri).isEmpty());
        assertEquals(path, got("AudioCache.broadcast.ALREADY_IN_CACHE", uri).get(0).getStringExtra(C + "extra.TO_PATH"));

        // Asked to overwrite, the cache fetches the track again.
        track[0]++;
        // track[0] was changed just above, so the byte comparison below only passes if the file
        // was fetched again; the wait requires a second DOWNLOADED.
        cache.startDownload(uri, true, false);
        waitFor(() -> got("AudioCache.broadcast.DOWNLOADED", uri).size() == 2);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failuresEndInError() throws Exception {
        // Each failure kind, an HTML response and a 404, must give an ERROR broadcast with a
        // non-empty message, leave the item in ERROR, and not mark it downloaded.
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = base + name;
            send("DOWNLOAD", uri);
            waitFor(() -> !got("AudioCache.broadcast.ERROR", uri).isEmpty());
            String message = got("AudioCache.broadcast.ERROR", uri).get(0).getStringExtra(C + "extra.ERROR_MESSAGE");
            assertTrue(name, message != null && message.length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isDownloaded(uri));
        }

        // A file that cannot be deleted (here a directory that is not empty).
        String uri = base + "/stuck.mp3";
        File stuck = new File(cache.makePath(uri));
        new File(stuck, "inside").mkdirs();
        // Marking the item complete at that path makes DELETE treat the directory as the
        // downloaded file, so removing it fails.
        cache.setFilePath(uri, stuck.getPath());
        cache.setComplete(uri, true);
        send("DELETE", uri);
        waitFor(() -> !got("AudioCache.broadcast.ERROR", uri).isEmpty());
        assertTrue(got("AudioCache.broadcast.ERROR", uri).get(0).getStringExtra(C + "extra.ERROR_MESSAGE").contains(stuck.getPath()));

        // Without external storage no download starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.startDownload(base + "/track.mp3", false, false));
        // No service intent was queued by the refused download.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // With /slow, bytes have arrived and the item is DOWNLOADING only while the server is
        // stalled mid-track, so the cancel lands during the transfer.
        waitFor(() -> !got("FileDownloader.broadcast.PROGRESS", uri).isEmpty()
                && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // pump delivers whatever cancelDownload queued before the server is let go.
        pump();
        releaseSlow.countDown();
        // The downloader reports CANCELLED when asked and again when its transfer has stopped.
        waitFor(() -> got("FileDownloader.broadcast.CANCELLED", uri).size() == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertTrue(got("AudioCache.broadcast.DOWNLOADED", uri).isEmpty());
        assertFalse(cache.isDownloaded(uri));
        // The partly written file is gone as well.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", uri);
        waitFor(() -> !got("AudioCache.broadcast.DELETED", uri).isEmpty());

        assertFalse(file.exists());
        assertEquals(file.getPath(), got("AudioCache.broadcast.DELETED", uri).get(0).getStringExtra(C + "extra.TO_PATH"));
        // After a delete the item stays known, back in READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));

        // A deletion that ends after the service is gone is still reported.
        send("DOWNLOAD", uri);
        waitFor(() -> got("AudioCache.broadcast.DOWNLOADED", uri).size() == 2);
        // Called directly, and the bound service is destroyed before any pump runs, so the second
        // DELETED must come from work that outlives the service.
        cache.deleteCachedFile(uri);
        controller.destroy();
        waitFor(() -> got("AudioCache.broadcast.DELETED", uri).size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void cacheMapIsSavedAndLoaded() throws Exception {
        // Two cache map file names; the map for first is given a progress, a path and a complete
        // flag before switching away.
        String first = "Podcast24228_cache.dat", second = "Podcast24237_cache.dat";
        String uri = base + "/track.mp3";
        cache.requestFile(first);
        waitFor(() -> !got("AudioCache.broadcast.LOADED", first).isEmpty());
        cache.setProgress(uri, 1234);
        cache.setFilePath(uri, cache.makePath(uri));
        cache.setComplete(uri, true);

        // Switching podcasts saves the current map before the other one is loaded.
        cache.requestFile(second);
        waitFor(() -> !got("AudioCache.broadcast.LOADED", second).isEmpty());
        // Exactly one SAVED for first, and it arrived before LOADED for second.
        assertEquals(1, got("AudioCache.broadcast.SAVED", first).size());
        assertTrue(received.indexOf(got("AudioCache.broadcast.SAVED", first).get(0))
                < received.indexOf(got("AudioCache.broadcast.LOADED", second).get(0)));
        // The map for second has no entry for this uri.
        assertFalse(cache.contains(uri));

        // A new service instance has to read first's map back from storage; the second LOADED
        // proves it did, and the values set above must come back.
        controller.destroy();
        cache = bindCache();
        cache.requestFile(first);
        waitFor(() -> got("AudioCache.broadcast.LOADED", first).size() == 2);
        assertEquals(1234, cache.getProgress(uri));
        assertEquals(cache.makePath(uri), cache.getFilePath(uri));
        assertTrue(cache.isDownloaded(uri));
    }
}
