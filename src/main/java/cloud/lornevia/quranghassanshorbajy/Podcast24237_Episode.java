package cloud.lornevia.quranghassanshorbajy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast24237_Episode extends AndromoActivity {
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * This field is private and never assigned, so it stays false. The context menu never adds
	 * items 11 and 12, and onPrepareOptionsMenu always hides the download, cancel and delete
	 * items.
	 */
	private static boolean downloadsEnabled = false;

    // Instance variables
    int podcastId = -1;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * -1 means no track is shown. Only showTrack changes the value, and only for an index the
     * playlist resolves. The value is saved under "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * This field is private and never assigned, so onCreateOptionsMenu always removes the share
     * item.
     */
    private boolean shareEnabled = false;
    private int toolbarSwatch;
    /**
     * The default is STREAM until onStart reads the preference. The play button and context item
     * 15 use this mode, while item 14 always streams.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    // Services and service connections
    private AudioService audioService;
    /**
     * serviceBound becomes true only when a non-null service arrives. serviceBinding marks a
     * bindService call still in flight so that onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCache;
    /**
     * Same pairing as the audio service flags. Here cacheBound is set on connection even if the
     * cache reference is null.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;

    // Selected playlist
    private Playlist playlist;

    // Handler used to restore the status text after a file was deleted
    private final Handler handler = new Handler();

    // Views
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View buttonsView;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // View properties
    private int tintColor = -536870913;

    // Flag used to get current blink state
    private boolean blinkVisible;

    // View on click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single listener instances let setPlayControls swap buttonsView's click between play and
     * pause.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference from the binder yields null, the connection is ignored and
            // serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;

                syncPlaybackUi();

                // With a playlist of its own, the screen reconciles it with the service's playlist
                // in three ways. An empty service receives this playlist. An equal playlist is
                // adopted as the service's own object. A different playlist replaces the service's
                // one only when that playlist is not Preparing, Playing or Paused. Opening an
                // episode therefore never interrupts another playlist that is still playing.
                if (playlist != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    // The service has no playlist yet, give it this one
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 tags the playlist as one driven by this screen.
                        // STATE_CHANGED handling and the reconnect branch below react only to type
                        // 2, so every handoff to the service must set it.
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSameAs(oldPlaylist)) {
                        // Always update the playlist reference even if
                        // the data could be the same but not the object
                        // references
                        playlist = oldPlaylist;
                    }
                    // The playlist is different from the one the
                    // service was playing; only replace it if the service is idle
                    else if (oldPlaylist.playerState != AudioService.PlayerState.Preparing
                            && oldPlaylist.playerState != AudioService.PlayerState.Playing
                            && oldPlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // goto-track visibility depends on audioService, which has only now become
                    // available.
                    supportInvalidateOptionsMenu();

                    // If the audio service is paused on this track, blink the current time
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem activeTrack = playlist.getCurrentItem();
                        if (activeTrack != null 
                                && activeTrack.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
                else {
                    // Keep track of the most recently played Podcast24237 playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This branch runs when the screen has no playlist, for example after a
                    // restart with nothing loaded. It adopts the service's playlist only if that
                    // playlist is type 2 and its owner matches this class, either by full class
                    // name or by containing the owner tag. It then shows the track the service is
                    // on.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classSuffix)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered after a disconnect, and Android calls
            // onServiceConnected again when the service comes back. serviceBinding is left set so
            // that onStart does not issue a second bindService meanwhile.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before the null check so that onStop still unbinds the connection
            // even when the reference yields null.
            cacheBound = true;
            if (audioCache != null) {
                // This loads this screen's own cache file. onStop saves under the same name and
                // the LOADED broadcast is matched against it, so the three names must stay equal.
                audioCache.requestFile("Podcast24237_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshCacheStatus(track.url);
                        if (audioService != null) {
                            // The saved position is restored only when the service is not already
                            // playing this exact track. Otherwise the stale saved value would
                            // overwrite the live position that syncPlaybackUi and progressUpdater
                            // show.
                            boolean onThisTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                            if (!onThisTrack) {
                                restoreSavedPosition(track.url);
                            }
                        }
                        else {
                            restoreSavedPosition(track.url);
                        }
                    }
                    // The download menu items depend on the cache, which may not have been bound
                    // yet when showTrack ran.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    // Blinker for the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick ever hides the time and the next one
            // shows it. stopBlinking forces the view visible so a stop in mid-cycle never leaves
            // it hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24237_activity_title);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the button strip opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);    
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The id is resolved once and used only for the analytics label in showTrack.
        if (podcastId == -1) {
            podcastId = ContentCatalog.findPlaylistIndex(this, "cloud.lornevia.quranghassanshorbajy.Podcast24237");
        }
        // Only the index is kept when the playlist is not loaded yet. onStart shows that index
        // once the playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // The TRACK_INDEX extra is consulted only when no index was restored from saved state.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24237_PlaylistManager.getPlaylist();
                showTrack(idx);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means the tint is taken from the toolbar theme. onToolbarSwatchReady may replace it
        // later.
        applyTint(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24237_PlaylistManager.getPlaylist();

            playlist = Podcast24237_PlaylistManager.getPlaylist();
        }
        // A restored index wins over the launch intent, and an extra of -1 leaves nothing shown.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        showTrack(idx);
                    }
                }
            }
        }

        // The mode is read on every start so that a change made on the PodcastPreferences screen
        // applies on return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver the
            // START action; the intent only identifies the service and player type 2.
            Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (audioReceiver == null) {
            // The null guards stop double registration across repeated starts. onStop unregisters
            // each receiver and nulls it so the next start registers again.
            IntentFilter audioFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register for intents from the file downloader
        if (fileDownloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR");

            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                registerReceiver(fileDownloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Update the UI according to the current service state
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Tell the cache service to save the cache now that we are not active
        if (audioCache != null) {
            // The cache is saved to the same file requested on connect. Without a binding, a
            // SAVE_CACHE intent starts the service so the save still happens.
            audioCache.saveCache("Podcast24237_cache.dat");
        }
        else {
            Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", "Podcast24237_cache.dat");

            startService(intent);
        }

        // Unbind from the audio service if it is bound
        if (serviceBound || serviceBinding) {
            // Unbinding also undoes a bind whose connection has not arrived or was lost. All flags
            // and the reference are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Unbind from the audio cache service if it is bound or a bind is still pending
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        //Stop receiving messages
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        //Stop receiving messages about completed file downloads.
        if (fileDownloadReceiver != null) {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        //Stop receiving messages about completed cache file downloads.
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These view references are dropped so that showCacheStatus, getSeekBar and syncPlaybackUi
        // look the views up again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        // The context menu is rebuilt on every long press. Its ids 11–19 must match the cases in
        // onContextItemSelected, and addMenuItem skips ids already present.
        if (menu != null) {
            // Set the menu header text
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without both a bound cache and a playlist, the menu shows only its header.
            if (audioCache != null && playlist != null) {
                // Get the current track
                AudioItem track = playlist.getItem(trackIndex);

                // If the current track is a remote file that has not been downloaded
                if (track != null && track.isRemoteFile() && !audioCache.isDownloaded(getCurrentFile())) {

                    // Offer the download options if downloads are enabled
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        // Selecting this button will download and play the file
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        // Selecting this button will download the file
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Selecting this button will cancel a file download
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Offer streaming if the file is not already streaming, downloading,
                    // downloaded, playing or paused
                    boolean streamingNotActive = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getStatus(getCurrentFile());
                        // Streaming is offered only when the file is in no active or finished
                        // state, such as NONE, QUEUED, CANCELLED or ERROR.
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING &&
                                state != CacheItem.CacheState.PAUSED) {
                            streamingNotActive = true;
                        }
                    }

                    if (streamingNotActive) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // If the current track is playing, offer to pause it
                    if (isCurrentTrackActive()) {
                        // isCurrentTrackActive() is true only when audioService is non-null, so
                        // these dereferences are guarded.
                        if (audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // The track is local, already downloaded or not remote
                else {
                    // If the audio service available
                    if (audioService != null) {
                        //If the current track is not playing, add the play menu item
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            // Play is offered when this track is not the active one, or when it is
                            // active but paused or stopped.
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        // If the current track is playing
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive()) {
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                    // Otherwise just add the play menu item
                    else {
                        // audioService is null in this branch, so isCurrentTrackActive() returns
                        // false. The || short-circuits before audioService is dereferenced, and
                        // play is always added.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Check the status of the current seekbar and add a rewind option if greater than 0
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Offer the delete option for downloaded files
                if (audioCache.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId()) {
            // Download and then play the file as soon as it is downloaded
            case 11: {
                if (audioCache != null) {
                    // The third argument asks for playback after the download. The intent fallback
                    // sets AUTOPLAY to true to match.
                    audioCache.startDownload(getCurrentFile(), false, true);
                }
                else {
                    // The intent fallback is used when the cache is not bound. Starting the
                    // service with DOWNLOAD keeps the request from being lost.
                    intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", true);
                    startService(intent);
                }
                Analytics.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast24237");

                handled = true;
                break;
            }
            // Clicking this will download the file
            case 12: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, false);
                }
                else {
                    intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);

                    startService(intent);
                }

                // No need to handle the return value, the download will start asynchronously
                handled = true;
                break;
            }
            // Clicking this will cancel a file download
            case 13: {
                // Cancelling works only through the bound cache. Without it, the item only marks
                // the event handled.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }

                // No need to handle the return value, the download will be cancelled asynchronously
                handled = true;
                break;
            }
            // Clicking this will delete a file download
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                // No need to handle the return value, the download will be deleted asynchronously
                handled = true;
                break;
            }

            // Rewind requires only that the service plays this playlist. The saved progress reset
            // applies to the playlist's current item, while the seek bar is reset only when the
            // displayed track is the active one.
            case 18: {
                if (isPlayingThisPlaylist()) {
                    // Rewind the audio service
                    audioService.seekTo(0);

                    // Reset the saved position of the current track
                    if (audioCache != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCache.setProgress(track.url, 0);
                        }
                    }

                    // If this is the current active playlist
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            }
            case 17: {
                // Stop audio
                if (isPlayingThisPlaylist()) {
                    // Stop goes through an intent rather than a direct call. The resulting
                    // STATE_CHANGED broadcast then updates the controls.
                    startService(new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", 
                            null, getApplicationContext(), AudioService.class));
                }

                handled = true;
                break;
            }
            // Item 15 uses the preferred mode, while item 14 always streams.
            case 15: {
                startPlayback(playbackMode);

                Analytics.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast24237");

                handled = true;
                break;
            }
            case 14: {
                startPlayback(PlayMode.STREAM);

                Analytics.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast24237");

                handled = true;
                break;
            }
            // Clicking this will pause the current audio feed
            case 16: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                handled = true;
                break;
            }
            default:
            {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept for later visibility toggles and are null until the menu exists, so
        // every later use checks for null.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                // The item is visible when the service plays this playlist, the playlist has a
                // current index, and that index differs from the displayed track.
                gotoTrackItem.setVisible(samePlaylist && curTrack != -1 && curTrack != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // These items are shown only when downloads are enabled and both the cache and a playlist
        // are present. Otherwise all three are hidden.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String currentTrackFile = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isRemoteNotDownloaded = (track != null && track.isRemoteFile() && !audioCache.isDownloaded(currentTrackFile));

            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteNotDownloaded && canDownload(currentTrackFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteNotDownloaded && isQueuedOrDownloading(currentTrackFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isDownloaded(getCurrentFile()));
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Display the current playing or last played track
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track yet, so a
                    // toast is shown instead.
                    if (current != -1) {
                        showTrack(current);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            // Clicking this will download the file
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, false);
                }
                else {
                    Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);

                    startService(intent);
                }

                // No need to handle the return value, the download will start asynchronously
                handled = true;
                break;
            }
            // Clicking this will cancel a file download
            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }

                // No need to handle the return value, the download will be cancelled asynchronously
                handled = true;
                break;
            }
            // Clicking this will delete a file download
            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                // No need to handle the return value, the download will be deleted asynchronously
                handled = true;
                break;
            }

            case R.id.rewind: {
                if (isPlayingThisPlaylist()) {
                    // Rewind the audio service
                    audioService.seekTo(0);

                    // Reset the saved position of the current track
                    if (audioCache != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCache.setProgress(track.url, 0);
                        }
                    }

                    // If this is the current active playlist
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop audio
                if (isPlayingThisPlaylist()) {
                    startService(new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", 
                            null, getApplicationContext(), AudioService.class));
                }

                handled = true;
                break;
            }
            case R.id.share: {
                // Get the title of the stream
                String streamSubject = "";

                //Get the name of the app as the default if required
                String appTitle = getTitle().toString();

                // Try to get the link to the current track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String publishDate = track.date;

                        // Flags to track the metadata that is available
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean havePublishDate = publishDate != null && publishDate.length() > 0;

                        // If the subtitles are available, add them
                        if (haveArtist || haveAlbum || havePublishDate) {
                            String subtitle = trackTitle + " ("; //$NON-NLS-1$

                            if (haveArtist) {
                                subtitle += artist;
                                if (haveAlbum) {
                                    subtitle += ", " + album; //$NON-NLS-1$
                                }
                                if (havePublishDate) {
                                    Date pd = DateParser.parse(publishDate);
                                    if (pd != null) {
                                        subtitle += ", " + DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //$NON-NLS-1$
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                subtitle += album;
                                if (havePublishDate) {
                                    Date pd = DateParser.parse(publishDate);
                                    if (pd != null) {
                                        subtitle += ", " + DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //$NON-NLS-1$
                                    }
                                }
                            }
                            else if (havePublishDate) {
                                Date pd = DateParser.parse(publishDate);
                                if (pd != null) {
                                    subtitle += DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle = subtitle + ")";
                        }

                        // Prepare the text to share
                        streamSubject = trackTitle + " ";
                        streamSubject += track.url;
                    }
                }
                else {
                    streamSubject = appTitle;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, streamSubject));
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));

                handled = true;
                break;
            }

            default:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Finish the current activity
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current track
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one so that a later getIntent in onStart reads the
            // new extras. The playlist is replaced only if the manager returns one, and -1 keeps
            // the current track.
            setIntent(intent);

            Playlist newList = Podcast24237_PlaylistManager.getPlaylist();

            if (newList != null) {
                playlist = newList;
            }

            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if(idx != -1) {
                showTrack(idx);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // -1 means no swatch, so the backgrounds keep their colour but the tint is still applied.
        if (color != -1) {
            toolbarSwatch = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
            LinearLayout episode = (LinearLayout)findViewById(R.id.episode_header);
            if (episode != null) {
                episode.setBackgroundColor(toolbarSwatch);
            }
        }
        applyTint(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Creates an onClick listener on the start button to play the current audio track
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);

            Analytics.logEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast24237");
        }
    }

    /**
     * Creates an onClick listener on the pause button to pause the current audio track
     */
    private final class PauseClickListener implements View.OnClickListener  {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    private void startPlayback(PlayMode mode) {
        // An invalid index or a missing playlist makes the call do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent so that the
                // TRACK_INDEX extra indexes into this playlist. Without a binding, the handoff
                // happens later in onServiceConnected.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                // If this is a local track, launch the audio service to play it
                if (track.isLocalFile() || track.isAsset()) {
                    Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", 
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                    int lastPosition = getSeekPosition();
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", lastPosition);

                    if (audioCache != null)
                        audioCache.setProgress(track.url, lastPosition);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                }

                // Otherwise this remote file may be already downloaded.
                else if (!track.streamType.isLive()) {
                    if (track.isRemoteFile()) {
                        if (audioCache != null) {
                            if (audioCache.isDownloaded(track.url)) {
                                // Play the downloaded file
                                Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", 
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                                int lastPosition = getSeekPosition();
                                intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", lastPosition);

                                audioCache.setProgress(track.url, lastPosition);
                                // The status reads STREAMING if the service is already streaming
                                // this very file. Otherwise it reads PLAYING.
                                if (audioService != null && 
                                        isCurrentFile(audioService.getCurrentItem().url) && 
                                        audioService.isStreaming()) {
                                    showCacheStatus(CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                }
                                startAndBindService(intent);
                            }
                            else {
                                if (mode == PlayMode.STREAM) {
                                    // This remote file is not downloaded, stream it
                                    Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", 
                                            null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                                    int lastPosition = getSeekPosition();
                                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", lastPosition);

                                    audioCache.setProgress(track.url, lastPosition);
                                    // The mirror of the case above: if the service is already
                                    // playing this file locally, the status says PLAYING rather
                                    // than STREAMING.
                                    if (audioService != null && 
                                            isCurrentFile(audioService.getCurrentItem().url) && 
                                            audioService.isPlayingLocal()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else {
                                        showCacheStatus(CacheItem.CacheState.STREAMING);
                                    }
                                    startAndBindService(intent);
                                }
                                else if (canDownload(track.url)) {
                                    String fileUrl = track.url;

                                    if (fileUrl != null && fileUrl.length() > 0) {
                                        // The download needs external storage. Without it only a
                                        // toast is shown and the saved progress is left untouched.
                                        if (StorageUtils.isStorageAvailable()) {
                                            // Start downloading the file to the cache
                                            audioCache.setProgress(track.url, getSeekPosition());
                                            // A false return means the cache could not start the
                                            // download.
                                            if (!audioCache.startDownload(fileUrl, false, true)) {
                                                // The download process could not be started
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            // External storage is not present
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // For a remote file without a bound cache, nothing plays, not even in
                            // STREAM mode. Only the toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the UI according to the playing state
     * 
     * @param playing
     *            Whether the audio is playing or not
     */
    private void setPlayControls(boolean playing) {
        // Exactly one of play and pause is visible. The button strip's click follows whichever
        // action is hidden behind the visible one.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Show the Play button if the audio is not playing
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Determines whether a file can be downloaded based on its cache status
     * 
     * @param path
     *            The path of the file
     * 
     * @return true if the file is not queued, being downloaded, downloaded
     *         or playing
     */
    private boolean canDownload(String path) {
        // Without a bound cache, nothing counts as downloadable. A paused, streaming, cancelled or
        // failed file still counts as downloadable.
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(path);
            if (state != CacheItem.CacheState.QUEUED && 
                    state != CacheItem.CacheState.DOWNLOADING && 
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Display the specified track's data
     * 
     * @param index The index of the track to display
     */
    private void showTrack(int index) {
        // Ignore the new track index if there is no playlist
        if (playlist != null) {
            // Get the track information using the passed index
            AudioItem track = playlist.getItem(index);
            // An index the playlist does not resolve, such as -1, is ignored. The displayed track
            // and trackIndex stay unchanged.
            if (track != null) {
                trackIndex = index;

                // Save the properties of this track
                String title = track.title;
                String description = track.description;
                String publishDate = "";

                // Convert the publish date to a relative time in the past
                if(track.date != null && track.date.length() > 0) {
                    Date d = DateParser.parse(track.date);
                    Date now = new Date();

                    if(d != null) {
                        // The time is shown relative to now at minute resolution. A date that
                        // cannot be parsed is shown as raw text.
                        publishDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        //Cannot parse the date, set the publish date to the raw text
                        publishDate = track.date;
                    }
                }

                // Update the UI

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                // Try to get a pointer to the track text view.
                TextView trackTextView = (TextView)findViewById(R.id.track_text);

                // Show the position of the track in the playlist
                if (trackIndex != -1 && playlist != null) {
                    // Show the track as x of y.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);

                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Since this is not part of a playlist, hide the
                    // corresponding text view.
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // Try to get a pointer to the publish date text view.
                TextView dateTextView = (TextView)findViewById(R.id.date_text);

                // Show the publish date if there is one
                if(publishDate != null && publishDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(publishDate);

                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No publish date, hide the corresponding text view.
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Try to get a pointer to the description text view.
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

                if (descriptionTextView != null) {
                    // Assign the description to the text area.
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                // Show the artist text view
                String artist = "";
                int length = artist.length();

                // Try to get a pointer to the artist text view.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                // Assign the artist name to the text area.
                if (length > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);

                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The cache status is shown first. The state-based updates below then override it
                // for a service that is playing, paused, stopped or preparing, using the same
                // rules as AudioServiceReceiver.
                refreshCacheStatus(track.url);

                // Restore the saved seek position, or start at 0 when none is saved
                resetSeekBar();
                restoreSavedPosition(track.url);

                // Show the track duration if it is known
                if (track.duration > 0) {
                    setTotalTime(TimeFormat.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        // track.duration is in seconds, but the seek bar works in milliseconds,
                        // the same unit as SEEK_TO and formatTime. For example, 95 s gives a max
                        // of 95000.
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // Toggle the display of the goto track item on the options menu
                updateGotoTrackItem();

                // Enable / disable the download options
                updateDownloadMenuItems();

                // Adjust the audio UI based on the state
                if (audioService != null) {
                    setPlayControls(audioService.isPlaying());

                    AudioService.PlayerState state = audioService.getState();

                    if (state == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();

                        showCacheStatus(
                                resolveCacheStatus(
                                        getCurrentFile(), 
                                        CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();

                        // Set the cache status to paused
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        // Set the cache status to stopped
                        showCacheStatus(
                                resolveCacheStatus(
                                        getCurrentFile(), 
                                        CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        // If this is not a local file, and the file is most-likely being buffered.
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                if (currentTrack.isRemoteFile() && 
                                        (audioCache == null || 
                                        !audioCache.isDownloaded(currentTrack.url))) {
                                    // Show a buffering status message.
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // The category includes the podcast's catalog title resolved from podcastId.
                Analytics.logEvent("Podcast (" + ContentCatalog.getName(this, podcastId) + ")",
                        "Show Track", title);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private int getSeekPosition() {
        // The position is in milliseconds, and 0 is returned when the seek bar cannot be found.
        int result = 0;

        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Check whether the current track is being played by the service
     */
    private boolean isCurrentTrackActive() {
        // This compares the service's own track index with the displayed track, not the playlist's
        // current index.
        return (audioService != null && 
                playlist != null && 
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Get the current file being played
     */
    private String getCurrentFile() {
        // With no playlist or no track shown the result is an empty name, and the receivers check
        // the length before comparing names.
        return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).url: "";
    }

    /**
     * Checks whether the specified filename is the current file
     * 
     * @param filename The filename to check
     */
    private boolean isCurrentFile(String filename) {
        // Null or empty names never match, even if the current file name is empty too.
        return ((filename != null && filename.length() > 0) && 
                (filename.equals(getCurrentFile())));
    }

    /**
     * Check whether the current playlist is being played by the service
     */
    private boolean isPlayingThisPlaylist() {
        // This is true for any track of this playlist, unlike isCurrentTrackActive.
        return (audioService != null && 
                playlist != null && 
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Determines whether a remote file has a status of queued or downloading
     * 
     * @param path The path to test
     * 
     * @return true if the status indicates that the file is currently queued or being downloaded
     */
    private boolean isQueuedOrDownloading(String path) {
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(path);

            // Only QUEUED and DOWNLOADING count, and the result is false without a bound cache.
            if (state == CacheItem.CacheState.QUEUED || 
                    state == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Launches a service and binds to it.
     * 
     * @param intent The Intent used to start the service
     */
    private void startAndBindService(Intent intent) {
        // startService keeps the service running after this screen unbinds in onStop. Binding
        // happens only when not bound yet. When already bound, onServiceConnected will not fire
        // again, so the UI is refreshed here instead.
        startService(intent);

        // Bind to the audio service if necessary
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Update the track information and UI
            syncPlaybackUi();
        }
    }

    /**
     * Updates the display of the goto track menu item
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // This item will only be visible when this playlist is playing and the
            // playing track is different from the track currently being displayed
            boolean prevVisible = gotoTrackItem.isVisible();

            boolean isVisible = audioService != null && 
            trackIndex != -1 &&
            isPlayingThisPlaylist() &&
            !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            // The menu is invalidated only on a real change, avoiding a rebuild on every call.
            if (prevVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Adds a menu item to a context menu if it does not already exist anywhere in the
     * menu hierarchy.
     * 
     * @param menu      The menu to add the item to.
     * @param id        The ID of the item to add.
     * @param titleId   The ID of the title of the item to add.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // findItem also searches submenus, so an id offered by two branches appears only once.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Updates the playing state UI
     */
    private void syncPlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean onThisTrack = (playlist != null && 
                                   playlist.isSameAs(audioService.getPlaylist()) && 
                                   audioService.currentTrackIndex == trackIndex);

            // The service's position is trusted only when the service is prepared and on this
            // exact track. Otherwise the seek bar shows the progress saved in the cache for the
            // displayed track.
            if (audioService.isPrepared() && onThisTrack) {
                seekBar.setMax(audioService.getDuration());

                // Finally update the position
                int lastPosition = audioService.getCurrentPosition();
                if (lastPosition > 0) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormat.formatTime(lastPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if(totalTime > 0) {
                    setTotalTime(TimeFormat.formatTime(totalTime));
                }
                else {
                    setTotalTime("0:00");
                }

                // Start updating the position while playing
                if (audioService.isPlaying()) {
                    // This starts the one-second position poll. progressUpdater keeps rescheduling
                    // itself for as long as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // Set the default progress
                AudioItem currentTrack = null;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                }

                // Restore the progress saved in the cache
                if (audioCache != null && currentTrack != null) {
                    int lastPosition = audioCache.getProgress(currentTrack.url);
                    if (lastPosition > 0) {
                        seekBar.setProgress(lastPosition);
                        setCurrentTime(TimeFormat.formatTime(lastPosition));
                    }
                    else {
                        // Default the progress to 0.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Default the progress to 0.
                    seekBar.setProgress(0);
                }
            }

            // If the user adjusts the SeekBar manually, update the audio position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Save the progress to the cache if a file is currently available
                    if (fromUser && audioService != null) {
                        // Only allow the user to change the seek position when the service
                        // is playing the correct audio source
                        boolean onThisTrack = (playlist != null && 
                                               playlist.isSameAs(audioService.getPlaylist()) && 
                                               audioService.currentTrackIndex == trackIndex);

                        if (onThisTrack) {
                            // The service seeks only when it is playing this displayed track. For
                            // any other track only the saved cache progress changes, and the next
                            // PLAY intent picks it up through SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatTime(progress));

                        // Update the cache if possible
                        if (audioCache != null) {
                            // The dragged position is saved even when the service is elsewhere, so
                            // the next play of this track starts there.
                            audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // onThisTrack here is the value computed above for this track. A service that is
            // playing a different track still shows the play button.
            boolean paused = !audioService.isPlaying() || !onThisTrack;

            setPlayControls(!paused);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only once currentTimeView has been looked up, and the view is then forced
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void pausePlayback() {
        // Only pause if we have a service and this is the playlist currently playing and this is
        // the track currently playing
        boolean onThisTrack = (audioService != null && 
                               playlist != null && 
                               playlist.isSameAs(audioService.getPlaylist()) && 
                               audioService.currentTrackIndex == trackIndex);

        // A pause is sent only when the service is on this exact track. The cache is marked PAUSED
        // first, and the state broadcast then updates the controls.
        if (onThisTrack) {
            // Show the paused status in the cache
            if (audioCache != null) {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            // The AudioServiceReceiver will update the UI accordingly
            startService(new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PAUSE", 
                    null, getApplicationContext(), AudioService.class));
        }
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if(statusText == null) {
            statusText =(TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line, and every other state shows its display
            // text.
            if (status != CacheItem.CacheState.STOPPED &&
                    status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    private void showStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void updateDownloadMenuItems() {
        // Only items whose visibility changes are touched, and the menu is invalidated once at the
        // end.
        boolean modified = false;

        if (audioCache != null && playlist != null) {
            // Get the status for the current track
            String currentTrackFile = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isRemoteNotDownloaded = track != null && track.isRemoteFile() && !audioCache.isDownloaded(currentTrackFile);

            if (downloadItem != null) {
                boolean prevVisible = downloadItem.isVisible();

                boolean isVisible = isRemoteNotDownloaded && canDownload(currentTrackFile);

                if (prevVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    modified = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean prevVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel is shown here only for DOWNLOADING and not
                // for QUEUED.
                boolean isVisible = isRemoteNotDownloaded && (audioCache != null && audioCache.getStatus(currentTrackFile) == CacheItem.CacheState.DOWNLOADING);

                if (prevVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    modified = true;
                }
            }

            if (deleteItem != null) {
                boolean prevVisible = deleteItem.isVisible();
                boolean isVisible = audioCache.isDownloaded(getCurrentFile());

                if (prevVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    modified = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                modified = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                modified = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                modified = true;
            }
        }

        if (modified) {
            supportInvalidateOptionsMenu();
        }
    }

    private void applyTint(int tintColor) {
        // -1 asks for the toolbar theme's tint. If the theme attribute is missing (resId 0), the
        // previous tintColor is kept.
        if (tintColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // Take the tint from the toolbar theme
                this.tintColor = ThemeUtils.getColor(ThemeUtils.obtainTheme(this, resId));
            }
        }
        else {
            this.tintColor = tintColor;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the tint colour within the icon's own alpha, so the icon's shape is
            // kept.
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time;

        time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.tintColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.tintColor);
        }

        time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(this.tintColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(this.tintColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(this.tintColor);
        }
    }

    private CacheItem.CacheState resolveCacheStatus(String from, CacheItem.CacheState status) {
        // The cache's status wins, and the fallback is used only when there is no cache or the
        // status is NONE. For example, a DOWNLOADED file shows DOWNLOADED even while the service
        // reports Playing.
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (audioCache != null) {
            result = audioCache.getStatus(from);
        }

        if (result == CacheItem.CacheState.NONE) {
            result = status;
        }

        return result;
    }

    private void refreshCacheStatus(String from) {
        if (audioCache != null) {
            showCacheStatus(audioCache.getStatus(from));
        }
    }

    private void resetSeekBar() {
        // Redefine the view.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void restoreSavedPosition(String from) {
        if (audioCache != null) {
            int lastPosition = audioCache.getProgress(from);
            // Only positive positions are restored, so a saved 0 leaves the seek bar as it is.
            if (lastPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormat.formatTime(lastPosition));
                }
            }
        }
    }

    private SeekBar getSeekBar() {
        // Redefine the view.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }
    /**
     * Runnable used to periodically update the track's progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater refreshes while playing or paused, but only for this exact track.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean onThisTrack = (playlist != null && 
                                       playlist.isSameAs(audioService.getPlaylist()) && 
                                       audioService.currentTrackIndex == trackIndex);

                if (onThisTrack) {
                    // Update the position
                    int lastPosition = audioService.getCurrentPosition();
                    if (lastPosition > 0) {
                        seekBar.setProgress(lastPosition);
                        setCurrentTime(TimeFormat.formatTime(lastPosition));
                    }
                    else {
                        // Default the progress to 0.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Keep updating every second
                if (audioService.isPlaying()) {
                    // The updater reposts only while playing. Pausing or stopping ends the
                    // one-second chain, and syncPlaybackUi starts it again when the state returns
                    // to Playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles Audio Service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Default constructor
         */
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 0);
                AudioItem extraTrack = intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.CURRENT_ITEM");

                // Only attempt to update the UI based on state change events if the track concerns
                // this playlist
                if (playerType == 2 &&
                        playlist != null && 
                        extraTrack != null && 
                        playlist.getCurrentIndex() == trackIndex &&
                        extraTrack.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf needs the STATE extra to be the exact name of a PlayerState
                    // constant. A null or unknown name throws instead of being ignored.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    setPlayControls(state == AudioService.PlayerState.Playing);

                    // Update the status and track
                    if (state == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();

                        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    // If the audio is paused
                    else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();

                        // Set the cache status to paused
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    // If the audio is stopped
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        // Set the cache status to stopped
                        showCacheStatus(
                                resolveCacheStatus(
                                        getCurrentFile(), 
                                        CacheItem.CacheState.STOPPED));
                    }
                    // If the audio is Preparing
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        // If this is not a local file, and the file is most-likely being buffered.
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                if (currentTrack.isRemoteFile() && 
                                    (audioCache == null || 
                                    !audioCache.isDownloaded(currentTrack.url))) {
                                    // Show a buffering status message.
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only on Playing, since that is when the service's
                    // current index settles.
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // This reset also runs for state changes about other playlists or tracks.
                    resetSeekBar();
                    setPlayControls(false);
                    stopBlinking();
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED".equals(action)) {
                // If both files are the same, update the progress
                String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");
                // Only the displayed file is followed. Its position in milliseconds is saved so
                // that playback can later resume from it.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    }

                    // Update the cache progress so that we can un-pause later if necessary
                    if (audioCache != null) {
                        audioCache.setProgress(file, position);
                    }
                }
            }
            // The now playing text changes are ignored
            else if ("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            // Check whether the current track has changed
            else if ("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track when the service plays this
                // screen's playlist. showTrack ignores -1 or any index outside the playlist.
                int newTrackIndex = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    // Update the controls to display the new track
                    showTrack(newTrackIndex);
                }
            }
            // Check whether an error occurred
            else if ("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while bound to the service.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles file downloader messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Default constructor
         */
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                // Download events for any file other than the displayed one are ignored.
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // Download progress
                    long currentProgress = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.PROGRESS_BYTES", 0L);
                    long totalProgress = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.TOTAL_BYTES", 0L);
                    // When the total is unknown (0 or less), only the byte count so far is shown
                    // and the progress bar is left alone.
                    if (totalProgress > 0) {
                        showStatusText(TimeFormat.formatProgress(context, 
                                currentProgress, 
                                totalProgress,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // ProgressBar takes ints, so both byte counts pass through the same
                        // toProgress conversion.
                        int currentSize = TimeFormat.toProgress(currentProgress);
                        int totalSize = TimeFormat.toProgress(totalProgress);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(currentSize);
                            // The bar hides itself once the current size reaches the total.
                            downloadProgress.setVisibility(currentSize < totalSize ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatusText(TimeFormat.formatSize(context, 
                                currentProgress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            }
            // Download file download cancelled
            else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
            // Download file download was error'd
            else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");

                    // A message from the downloader is shown as-is. Without one, the generic ERROR
                    // state text is used.
                    if (error != null && error.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    // Hide the download progress
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles audio cache downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Default constructor
         */
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
                // Only this screen's own cache file triggers the update.
                if (filename != null && filename.equals("Podcast24237_cache.dat")) {
                    // Update the download menu now that the cache is available
                    updateDownloadMenuItems();
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get the filename from the message
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get the filename from the message
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // Hide the download progress
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();

                    // If this file is meant to be played automatically
                    if (intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false)) {
                        Intent i = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", 
                                null, getApplicationContext(), AudioService.class);

                        // Mark this file as playing in the cache
                        showCacheStatus(CacheItem.CacheState.PLAYING);

                        if (audioCache != null && playlist != null) {
                            // Get the current progress
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getCurrentPosition();
                            }

                            // Save the current position with the file
                            if(currentPosition != -1) {
                                audioCache.setStatusWithProgress(from, currentPosition, CacheItem.CacheState.PLAYING);
                            }
                            else {
                                audioCache.setStatus(from, CacheItem.CacheState.PLAYING);
                            }
                        }

                        // Type 2 and the displayed index make the service play this track of this
                        // screen's playlist.
                        i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                        startAndBindService(i);
                    }

                    // Otherwise just mark the file as downloaded
                    else {
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (audioCache != null && playlist != null) {
                            // Get the current progress
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getCurrentPosition();
                            }

                            // Save the current position with the file, and mark it as the correct status
                            if(currentPosition != -1) {
                                audioCache.setStatusWithProgress(from, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                audioCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED".equals(action)) {
                // Get the filename from the message
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // The current file has been deleted
                    showStatusText(context.getString(R.string.status_deleted));

                    // wait 4.5 seconds and then restore the status
                    if (handler != null) {
                        // The deleted notice stays for 4.5 s. The status then comes from the
                        // service if it is playing or paused, otherwise from the cache.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCache != null) {
                                        showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCache != null) {
                                    showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast24237_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get the filename from the message
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                // A cancel for another file changes nothing on this screen.
                if(from != null && from.length() > 0) {
                    if(from.equals(getCurrentFile())) {
                        // Set the status to cancelled
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            // The file download was error'd
            else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the filename from the message
                String from = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    //Get the error message
                    String error = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");
                // Status changes for any file other than the displayed one are ignored.
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATUS");
                    if (status != null) {
                        // CacheState.valueOf throws on a name that is not a CacheState constant.
                        // The STATUS extra must therefore carry an exact constant name.
                        showCacheStatus(CacheItem.CacheState.valueOf(status));
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
