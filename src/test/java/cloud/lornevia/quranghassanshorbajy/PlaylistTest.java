/*
 * Exercises the three podcast playlist managers and the Playlist class under Robolectric. A local
 * HTTP server serves one RSS feed, a 404, an HTML page and a feed that waits on a latch; each
 * manager's track files array is pointed at one of them through ScreenHarness.withFeed. The
 * manager tests seed the current playlist as the list screen does and hand an intent to the
 * service's work method. They then check the broadcast actions, the stored status, the saved file
 * and the resulting playlist. The last two tests build playlists straight from arrays and walk
 * them under the repeat and shuffle modes.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist managers' jobs (expand, save, load, cancel) and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of every extra key the managers read and write.
	 */
	private static final String EXTRA = "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.";
	/**
	 * Three items, where the middle one has no enclosure and must be dropped, so an expansion
	 * yields two tracks. Item one takes its artist and album from the channel, and its duration
	 * 1:02:03 becomes 3723 seconds (3600 + 120 + 3). Item two has its own author and a plain 75.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
		+ "<channel><title>Recitations</title><itunes:author>Reader</itunes:author>"
		+ "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/>"
		+ "<pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration></item>"
		+ "<item><title>No audio</title></item>"
		+ "<item><title>Two</title><itunes:summary>Second</itunes:summary><enclosure url=\"http://h/2.mp3\"/><author>Guest</author>"
		+ "<itunes:duration>75</itunes:duration></item></channel></rss>";

	/** One manager: its action prefix, and its own static hand-over and status calls. */
	private abstract static class Manager {
		/**
		 * The number shared by this manager's action prefix, file name, resource names and class
		 * names.
		 */
		final String number;

		Manager(final String number) {
			this.number = number;
		}

		abstract IntentService create(Resources res);
		abstract Playlist get();
		abstract void set(Playlist playlist);
		/**
		 * The managers' static status calls are named differently (getStatus or readStatus), so
		 * each entry below maps its own.
		 */
		abstract PlaylistStatus status(ContextWrapper context);

		String action(final String name) {
			// For number "24228" and name "action.EXPAND" this gives
			// cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.EXPAND.
			return "cloud.lornevia.quranghassanshorbajy.Podcast" + number + ".PlaylistManager." + name;
		}

		String filename() {
			return "Podcast" + number + "_playlist.json";
		}
	}

	/**
	 * One entry per manager class, and every manager test loops over all three. Each subclass
	 * overrides getResources so the service reads the feed-bearing resources passed to create.
	 */
	private final Manager[] managers = {
		new Manager("24228") {
			IntentService create(final Resources res) {
				return start(new Podcast24228_PlaylistManager() {
					@Override
					public Resources getResources() {
						return res;
					}
				});
			}
			Playlist get() { return Podcast24228_PlaylistManager.getCurrentPlaylist(); }
			void set(final Playlist playlist) { Podcast24228_PlaylistManager.setCurrentPlaylist(playlist); }
			PlaylistStatus status(final ContextWrapper context) { return Podcast24228_PlaylistManager.getStatus(context); }
		},
		new Manager("24236") {
			IntentService create(final Resources res) {
				return start(new Podcast24236_PlaylistManager() {
					@Override
					public Resources getResources() {
						return res;
					}
				});
			}
			Playlist get() { return Podcast24236_PlaylistManager.getCurrentPlaylist(); }
			void set(final Playlist playlist) { Podcast24236_PlaylistManager.setCurrentPlaylist(playlist); }
			PlaylistStatus status(final ContextWrapper context) { return Podcast24236_PlaylistManager.readStatus(context); }
		},
		new Manager("24237") {
			IntentService create(final Resources res) {
				return start(new Podcast24237_PlaylistManager() {
					@Override
					public Resources getResources() {
						return res;
					}
				});
			}
			// This manager's accessors are getPlaylist and setPlaylist, not getCurrentPlaylist and
			// setCurrentPlaylist.
			Playlist get() { return Podcast24237_PlaylistManager.getPlaylist(); }
			void set(final Playlist playlist) { Podcast24237_PlaylistManager.setPlaylist(playlist); }
			PlaylistStatus status(final ContextWrapper context) { return Podcast24237_PlaylistManager.getStatus(context); }
		},
	};

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Volatile because server threads read both latches while the test thread replaces them;
	 * cancelStopsAnExpansion makes new ones for each manager, since a latch cannot be reset once
	 * counted down.
	 */
	private volatile CountDownLatch slowRequested = new CountDownLatch(1);
	private volatile CountDownLatch slowRelease = new CountDownLatch(1);

	private static IntentService start(final IntentService service) {
		// Wraps an instance that is already constructed, with no intent, and runs onCreate before
		// returning it for direct calls.
		return ServiceController.of(service, null).create().get();
	}

	@Before
	public void startFeedServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Signals that /slow.xml was requested, then holds the answer up to 10 seconds before
			// sending the feed.
			if (path.equals("/slow.xml")) {
				slowRequested.countDown();
				try {
					slowRelease.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Every path except /bad.xml gets the feed as its body; /missing.xml sends it with
			// status 404.
			final byte[] body = (path.equals("/bad.xml") ? "<html><body>moved</body></html>" : FEED).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/missing.xml") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopFeedServer() {
		slowRelease.countDown();
		server.stop(0);
	}

	private int array(final Manager manager, final String kind) {
		// Looks a resource up by name, for example the array Podcast24228_track_files;
		// getIdentifier gives 0 when no such resource exists.
		return app.getResources().getIdentifier("Podcast" + manager.number + "_track_" + kind, "array", app.getPackageName());
	}

	/** The app's resources, except that the manager's track files array names the given feed. */
	private Resources withFeed(final Manager manager, final String feedPath) {
		return ScreenHarness.withFeed(app.getResources(), array(manager, "files"), base + feedPath);
	}

	/** Seeds the manager as the list screen's expandPlaylist does and builds its EXPAND intent. */
	private Intent expandIntent(final Manager manager) {
		final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		// The playlist id that PLAYLIST_EXPANDED is later expected to carry.
		seed.playlistPath = "Podcast" + manager.number + "/podcast_playlist_647573_409637_" + manager.number;
		seed.itemClassName = "cloud.lornevia.quranghassanshorbajy.Podcast" + manager.number + "_Episode";
		manager.set(seed.build());
		final Intent intent = new Intent(manager.action("action.EXPAND"));
		intent.putExtra(EXTRA + "FILES_RES_ID", array(manager, "files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array(manager, "titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager, "descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager, "types"));
		intent.putExtra(EXTRA + "FILENAME", manager.filename());
		// Saving after expanding makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED and writes the
		// manager's JSON file.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void handle(final IntentService service, final Intent intent) {
		// Recorded broadcasts are cleared first, so broadcasts() and broadcast() see only those
		// from this intent.
		shadowOf(app).clearBroadcastIntents();
		ScreenHarness.onHandleIntent(service, intent);
	}

	private List<String> broadcasts(final Manager manager) {
		final List<String> names = new ArrayList<String>();
		for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Strips this manager's broadcast prefix; an action from another prefix would stay
			// whole and fail the list comparisons.
			names.add(intent.getAction().replace(manager.action("broadcast."), ""));
		}
		return names;
	}

	private Intent broadcast(final String action) {
		for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Returns the first recorded broadcast whose action ends with the given name, or fails
			// if there is none.
			if (intent.getAction().endsWith(action)) {
				return intent;
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	@Test
	public void expandMakesTheFeedsEpisodesTheCurrentPlaylistAndSavesIt() {
		for (final Manager manager : managers) {
			// Removes any file left by an earlier run, so the isFile check below proves this
			// expansion wrote it.
			app.deleteFile(manager.filename());
			handle(manager.create(withFeed(manager, "/feed.xml")), expandIntent(manager));

			assertEquals(manager.number, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(manager));
			final String id = "Podcast" + manager.number + "/podcast_playlist_647573_409637_" + manager.number;
			assertEquals(id, broadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.SAVED, manager.status(app));
			assertTrue(app.getFileStreamPath(manager.filename()).isFile());

			final Playlist playlist = manager.get();
			assertEquals(2, playlist.size());
			assertEquals("Podcast" + manager.number, playlist.classSuffix);
			final AudioItem one = playlist.getItem(0), two = playlist.getItem(1);
			assertEquals("One|First|http://h/1.mp3|Reader|Recitations|3723", one.title + "|" + one.description + "|" + one.url + "|"
				+ one.artist + "|" + one.album + "|" + one.duration);
			// The stored date string must parse back to the instant given in item one's pubDate.
			assertEquals(1583143200000L, DateParser.parse(one.date).getTime());
			// Item two's description comes from itunes:summary, and its author overrides the
			// channel's.
			assertEquals("Two|Second|http://h/2.mp3|Guest|75", two.title + "|" + two.description + "|" + two.url + "|" + two.artist + "|" + two.duration);
		}
	}

	@Test
	public void loadGivesAFreshFileBackAndReportsStaleOrMissingOnes() {
		for (final Manager manager : managers) {
			final IntentService service = manager.create(withFeed(manager, "/feed.xml"));
			handle(service, expandIntent(manager));
			final Playlist expanded = manager.get();
			// With the current playlist cleared, whatever LOAD produces must come from the file.
			manager.set(null);
			final Intent load = new Intent(manager.action("action.LOAD"));
			load.putExtra(EXTRA + "FILENAME", manager.filename());
			// A maximum age of one day (86400000 ms): the file just written loads as FRESH,
			// backdated two days it is STALE, and once deleted it is NOT_FOUND.
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

			handle(service, load);
			assertEquals(List.of("PLAYLIST_LOADED"), broadcasts(manager));
			assertEquals(PlaylistStatus.FRESH, manager.status(app));
			final Playlist loaded = manager.get();
			// The loaded playlist must match the expanded one in identity, class suffix, size and
			// every item's fields.
			assertTrue(loaded.isSameAs(expanded));
			assertEquals(expanded.classSuffix, loaded.classSuffix);
			assertEquals(expanded.size(), loaded.size());
			for (int i = 0; i < loaded.size(); i++) {
				final AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
				assertEquals(a.url + a.title + a.description + a.date + a.artist + a.duration, b.url + b.title + b.description + b.date + b.artist + b.duration);
			}

			final File file = app.getFileStreamPath(manager.filename());
			assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
			handle(service, load);
			assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts(manager));
			assertEquals("STALE", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.STALE, manager.status(app));

			assertTrue(file.delete());
			handle(service, load);
			assertEquals("NOT_FOUND", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.NOT_FOUND, manager.status(app));
		}
	}

	@Test
	public void aFeedThatCannotBeFetchedOrReadIsAnExpandingError() {
		for (final Manager manager : managers) {
			for (final String feed : new String[] { "/missing.xml", "/bad.xml" }) {
				handle(manager.create(withFeed(manager, feed)), expandIntent(manager));
				assertEquals(feed, List.of("ERROR"), broadcasts(manager));
				assertEquals("ERROR_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
				assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status(app));
				// A failed expansion still leaves a current playlist, but with no items.
				assertEquals(0, manager.get().size());
			}
		}
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		for (final Manager manager : managers) {
			slowRequested = new CountDownLatch(1);
			slowRelease = new CountDownLatch(1);
			final IntentService service = manager.create(withFeed(manager, "/slow.xml"));
			final Intent expand = expandIntent(manager);
			shadowOf(app).clearBroadcastIntents();
			// The expansion blocks on the slow feed, so it runs on its own thread while the test
			// thread sends CANCEL through onStartCommand.
			final Thread worker = new Thread(() -> ScreenHarness.onHandleIntent(service, expand));
			worker.start();
			// Waiting until the server has received the request makes the cancel arrive mid-fetch.
			assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
			service.onStartCommand(new Intent(manager.action("action.CANCEL")), 0, 2);
			slowRelease.countDown();
			// The join is bounded, and isAlive then confirms the worker finished rather than timed
			// out.
			worker.join(10000);

			assertFalse(worker.isAlive());
			assertEquals(List.of("ERROR"), broadcasts(manager));
			assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status(app));
			assertEquals(0, manager.get().size());
		}
	}

	@Test
	public void aListWithoutFeedsBuildsFromItsArraysAsItStands() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistPath = "Podcast24228/local";
		// Three sources: a bare name taken as an asset, an http URL of type stream taken as a live
		// remote track, and an absolute path taken as a local file.
		final Playlist playlist = expander.addTracks(new String[] { "a.mp3", "http://127.0.0.1:9/live", "/sdcard/b.mp3" },
			new String[] { "A", "Live", "B" }, new String[] { "", "", "" }, new String[] { "file", "stream", "file" }).build();

		assertEquals(3, playlist.size());
		assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).streamType.isLive());
		assertTrue(playlist.getItem(1).isRemoteFile() && playlist.getItem(1).streamType.isLive());
		assertTrue(playlist.getItem(2).isLocalFile() && !playlist.getItem(2).isAsset());
		assertEquals("Live", playlist.getItem(1).title);
		// The arrays of manager 24237 count as expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Podcast24237_track_types, R.array.Podcast24237_track_files));
	}

	@Test
	public void advanceFollowsTheRepeatAndShuffleModes() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("P/x", "P");
		// Titles, descriptions and types may be null; only the three file names are given.
		final Playlist playlist = expander.addTracks(new String[] { "a", "b", "c" }, null, null, null).build();
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		// Starting from index 2 of 3: with repeat off, completing the last track ends at -1, a
		// manual next wraps to 0, and previous on the first track stays at 0.
		assertEquals("repeat off ends after the last track", -1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("next goes round", 0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals("previous stays on the first", 0, playlist.getCurrentIndex());

		// With ONE_TRACK, completing replays index 0, while a manual advance still moves on to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, previous from 1 goes to 0 and then wraps round to 2.
		playlist.previous();
		playlist.previous();
		assertEquals("previous goes round when repeating all", 2, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffle with repeat off, starting at 2: previous must return to the track played before.
		// Three completions from the start must visit all three indexes, and a fourth ends at -1
		// with no current item.
		final List<Integer> visited = new ArrayList<Integer>(List.of(playlist.getCurrentIndex()));
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		visited.add(playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(visited.get(0), Integer.valueOf(playlist.getCurrentIndex()));
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		visited.add(playlist.getCurrentIndex());
		assertTrue("every track once: " + visited, visited.containsAll(List.of(0, 1, 2)));
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
	}
}
