/*
 * Tests AudioService playback end to end. setUp creates AudioCacheService and AudioService and
 * registers their binders with the shadow application, so bindService connects to these instances.
 * It then binds AudioService and records every matching broadcast. Each test starts playback with
 * send or play, moves the main looper clock with idle, and then checks the service, the Playlist,
 * the cache service and the recorded broadcasts, which states() and last() read. The last test
 * runs SetRingtoneService directly on a file placed at a downloaded track's cache path.
 */
package cloud.lornevia.quranghassanshorbajy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import cloud.lornevia.quranghassanshorbajy.AudioService.PlayerState;
import cloud.lornevia.quranghassanshorbajy.CacheItem.CacheState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the screens do: bound through its ServiceBinder, given a playlist, sent
 * commands with startService and followed through its broadcasts. MediaPlayer is Robolectric's,
 * playing 10 s tracks as the main looper's clock advances.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the services' action and extra names, e.g. C + "extra.TRACK_INDEX".
     */
    static final String C = "cloud.lornevia.quranghassanshorbajy.";
    /**
     * Three remote URLs. setUp gives each of them media info, so the shadow player can open them.
     */
    static final String[] URLS = {"https://media.example/1.mp3", "https://media.example/2.mp3", "https://media.example/3.mp3"};

    Application app;
    AudioCacheService cache;
    AudioService audio;
    Playlist playlist;
    /**
     * Every broadcast the receiver in setUp caught, in order. states() empties it.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to AudioCacheService now gets this instance's binder. The tests read
        // cache status and progress from this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        IntentFilter filter = new IntentFilter();
        // Five AudioService broadcasts plus the ringtone result. The category is needed because
        // SetRingtoneService adds CATEGORY_DEFAULT to its broadcast, and an intent matches a
        // filter only if the filter lists every category the intent carries.
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(C + "broadcast." + name);
        filter.addAction(C + "SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        app.bindService(new Intent(C + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Takes the service from the weak reference inside ServiceBinder.
                audio = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main looper so the connection callback fires and audio is set before setUp uses
        // it.
        idle(0);
        // Drops the start requests recorded while binding, so getNextStartedService in send
        // returns the test's own command.
        shadowOf(app).clearStartedServices();

        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(10000, 0));
        playlist = new Playlist.PlaylistExpander("Podcast24228/test", "Test")
                .addTracks(URLS, new String[] {"One", "Two", "Three"}, null, null).build();
        audio.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that send puts on commands that carry a track index.
        audio.playerType = 2;
    }

    void idle(long ms) {
        // idleFor moves the clock forward by ms and runs tasks as they come due. idle then runs
        // whatever is due now, so idle(0) only drains the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a command as the screens do, and runs it in the service. */
    void send(String action, int trackIndex, int seekTo) {
        // A trackIndex or seekTo below 0 leaves its extra out. startService only records the
        // intent here, so the intent is fetched back and handed to onStartCommand directly.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(C + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(C + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo >= 0)
            intent.putExtra(C + "extra.SEEK_TO", seekTo);
        app.startService(intent);
        audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(0);
    }

    void play(int trackIndex) {
        send(audio.getPlayAction(), trackIndex, -1);
    }

    /** The STATE extras of the STATE_CHANGED broadcasts received since the last call. */
    List<String> states() {
        // For example, ["Preparing", "Playing"]. Clearing the list also drops the other broadcast
        // kinds, so the next call sees only what came afterwards.
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
            if ((C + "broadcast.STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(C + "extra.STATE"));
        received.clear();
        return states;
    }

    Intent last(String name) {
        // Returns the latest broadcast of that kind, or null if there is none. Unlike states(), it
        // does not clear the list.
        Intent found = null;
        for (Intent intent : received)
            if ((C + "broadcast." + name).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void playsATrackOfThePlaylistSetThroughTheBinder() {
        play(1);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, playlist.playerState);
        assertEquals(CacheState.STREAMING, cache.getStatus(URLS[1]));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(C + "extra.TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(C + "extra.PLAYER_TYPE", 0));
        assertEquals(URLS[1], ((AudioItem) state.getParcelableExtra(C + "extra.CURRENT_ITEM")).url);
        assertEquals(List.of("Preparing", "Playing"), states());

        // Two seconds of clock time produce a POSITION_CHANGED at 2000 ms for the streamed URL.
        idle(2000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(2000, position.getIntExtra(C + "extra.SEEK_POSITION", -1));
        assertEquals(URLS[1], position.getStringExtra(C + "extra.FILE"));
    }

    @Test
    public void playsTheDownloadedCopy() throws IOException {
        String url = "https://media.example/downloaded.mp3";
        File file = new File(app.getCacheDir(), "downloaded.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(10000, 0));
        // Marks the URL as fully downloaded to the file. Playback then opens the local file, so
        // the status is PLAYING instead of STREAMING.
        cache.setFilePath(url, file.getPath());
        cache.setComplete(url, true);
        playlist = new Playlist.PlaylistExpander("Podcast24228/test", "Test").addTracks(new String[] {url}, null, null, null).build();
        audio.setPlaylist(playlist);

        play(0);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
        assertFalse(audio.isStreaming());
        assertEquals(CacheState.PLAYING, cache.getStatus(url));
    }

    @Test
    public void pausesAndResumesAtTheSamePosition() {
        play(0);
        idle(3000);
        send(audio.getPauseAction(), -1, -1);
        assertTrue(audio.isPaused());
        assertEquals(List.of("Preparing", "Playing", "Paused"), states());
        assertEquals(CacheState.PAUSED, cache.getStatus(URLS[0]));
        // Pausing after 3000 ms stores that position in the cache. While paused, the position
        // stays put even as the clock moves on.
        assertEquals(3000, cache.getProgress(URLS[0]));
        idle(2000);
        assertEquals(3000, audio.getCurrentPosition());

        play(0);
        assertTrue(audio.isPlaying());
        assertEquals(3000, audio.getCurrentPosition());

        // The lists ask for a reload: the track is opened again at the same place.
        send(audio.getPauseAction(), -1, -1);
        states();
        // A reload makes the service prepare again, so Preparing appears before Playing, and
        // playback resumes at 3000.
        audio.setReloadRequired(true);
        play(0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(3000, audio.getCurrentPosition());
    }

    @Test
    public void stops() {
        play(0);
        idle(4000);
        send(audio.getStopAction(), -1, -1);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasTrack());
        // After a stop the current item has an empty URL and position -1. The last STATE_CHANGED
        // still names the stopped track, and the cache keeps its 4000 ms.
        assertEquals("", audio.getCurrentItem().url);
        assertEquals(-1, audio.getCurrentPosition());
        assertEquals(PlayerState.Stopped, playlist.playerState);
        assertEquals(URLS[0], ((AudioItem) last("STATE_CHANGED").getParcelableExtra(C + "extra.CURRENT_ITEM")).url);
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
        assertEquals(CacheState.STOPPED, cache.getStatus(URLS[0]));
        assertEquals(4000, cache.getProgress(URLS[0]));
    }

    @Test
    public void goesToTheNextAndPreviousTrack() {
        play(0);
        send(audio.getNextAction(), -1, -1);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(C + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        // Moving to the next track marks the track that was left as STOPPED.
        assertEquals(CacheState.STOPPED, cache.getStatus(URLS[0]));

        send(audio.getPrevAction(), -1, -1);
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(C + "extra.TRACK_INDEX", -1));
        assertEquals(URLS[0], audio.getCurrentItem().url);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void seeks() {
        play(0);
        // Called on the service directly. idle(0) lets the seek finish and its POSITION_CHANGED go
        // out.
        audio.seekTo(5000);
        idle(0);
        assertEquals(5000, audio.getCurrentPosition());
        Intent position = last("POSITION_CHANGED");
        assertEquals(5000, position.getIntExtra(C + "extra.SEEK_POSITION", -1));
        assertEquals(URLS[0], position.getStringExtra(C + "extra.FILE"));
    }

    @Test
    public void goesOnAtATracksEndByRepeatMode() {
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // The track ends at 10000 ms. ONE_TRACK restarts it, so after 10500 ms it is 500 ms in.
        idle(10500);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals(500, audio.getCurrentPosition());

        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // 500 + 9500 reaches the end again. With OFF, playback moves on to index 2, and the
        // finished track's saved progress goes back to 0.
        idle(9500);
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(C + "extra.TRACK_INDEX", -1));
        assertEquals(0, cache.getProgress(URLS[1]));

        states();
        // Index 2 is the last track, so with OFF its end stops playback. The playlist stays on 2
        // and only "Stopped" is broadcast.
        idle(10000);
        assertTrue(audio.isStopped());
        assertEquals(List.of("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, cache.getProgress(URLS[2]));

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps around to index 0.
        play(2);
        idle(10000);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aTrackThePlayerCannotOpenEndsInError() {
        String url = "https://media.example/broken.mp3";
        // The shadow player throws when given this URL. The service stops, and the error message
        // includes the track title "Broken".
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
        playlist = new Playlist.PlaylistExpander("Podcast24228/test", "Test").addTracks(new String[] {url}, new String[] {"Broken"}, null, null).build();
        audio.setPlaylist(playlist);

        play(0);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasTrack());
        assertTrue(last("ERROR").getStringExtra(C + "extra.ERROR_MESSAGE").contains("Broken"));
    }

    @Test
    public void setRingtoneServiceMakesTheDownloadedTrackTheRingtone() throws IOException {
        String url = "https://media.example/tone.mp3";
        // The file is written where the cache maps the URL, which is where SetRingtoneService
        // reads a remote track from.
        File file = new File(new AudioCacheMap().makePath(url));
        file.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The shadow resolver gives the first insert the id 1. Registering this URI captures the
        // bytes that store writes through openOutputStream.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, stored);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(C + "SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Tone", "", AudioItem.StreamType.FILE));
        // The folder is used only for assets, so null is fine for this remote track.
        intent.putExtra(C + "SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra(C + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Called directly, onHandleIntent runs on the test thread. idle(0) then delivers the
        // result broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle(0);

        assertArrayEquals(bytes, stored.toByteArray());
        // The first insert is the media store row, flagged as a ringtone only.
        assertEquals(Boolean.TRUE, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The result is the latest broadcast received.
        assertEquals(C + "SetRingtoneService.RINGTONE_SET", received.get(received.size() - 1).getAction());
    }
}
