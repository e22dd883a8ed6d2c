/*
 * Shows one episode of a shared podcast playlist and drives its playback and offline caching.
 * onStart takes the playlist from Podcast24236_PlaylistManager, shows the track, binds the audio
 * service and the cache service, and registers three broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. Buttons and menus turn into direct calls on
 * a bound service or into intents sent with startService. The services reply with broadcasts,
 * which the receivers match against the displayed track's uri before they update the seek bar,
 * time and status texts, download bar and menu items. playlist, trackIndex, audioService and
 * audioCache are the shared state, and most methods null-check them because the service
 * connections arrive after onStart.
 */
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

/**
 * Holds one displayed track at a time, addressed by trackIndex into playlist. showTrack moves
 * trackIndex only to an index the playlist has an item for, and onCreate restores it from the
 * saved state. Nearly every playback, cache and menu decision compares the service's playlist and
 * current index against these two fields.
 */
public class Podcast24236_Episode extends AndromoActivity {
    // context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are used only by onCreateContextMenu, which adds them, and onContextItemSelected,
     * which switches on them. addMenuItemIfMissing looks an item up by id, so two constants
     * sharing a value would collapse into one entry.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP_PLAYBACK = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    // declare some member variables that we'll use
    int podcastId = -1;
    /**
     * -1 means no track is shown yet. onCreate, onStart and onNewIntent treat -1 as missing and
     * then fall back to the TRACK_INDEX extra of the launching intent.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu; when true,
     * the item is pinned to the toolbar with an icon.
     */
    private boolean  showShare  = false;

    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, which is why every update method checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View fields are looked up lazily with findViewById and cached. onStop drops statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /**
     * Gates the download entries of the context menu and the whole download, cancel and delete
     * block of onPrepareOptionsMenu. Being static, one value is shared by every instance of this
     * activity.
     */
    private static boolean downloadEnabled = false;

    /**
     * Default mode for the play button and the Play context entry. onStart replaces it with the
     * value stored by PodcastPreferences on each start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // helper classes
    private final Handler handler = new Handler();
    /**
     * Either the manager's current playlist or, after binding, the very instance the audio service
     * holds, so index and player state are shared. It stays null until onStart or onNewIntent
     * finds one.
     */
    private Playlist playlist;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Starting colour only. applyThemeColor replaces it with either the toolbar theme's colour or
     * the text colour that the toolbar swatch reports.
     */
    private int themeColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the controls panel and the episode
     * header.
     */
    private int toolbarColor;

    // receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per start and stop
     * cycle.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // services and connection
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bindService call
     * that has not been undone yet, so onStart and startAndBindService do not bind twice and
     * onStop knows to unbind.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Same scheme as the audio service. Note that audioCacheBound is set as soon as the connection
     * callback runs, even when the service reference turns out null.
     */
    private AudioCacheService audioCache;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;

    /**
     * Phase of the blinker: a tick shows the current time when true and hides it when false, and
     * then flips the phase.
     */
    private boolean blinkVisible;

    /**
     * Fills the seekBar field on first use. Callers that go on to use seekBar directly rely on
     * this call having filled the field.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        return this.seekBar;
    }

    /**
     * Hooks queried by the base activity: parent reachability through the shared helper with the
     * style key as given, and the detail-screen flag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Parent activity class names come from a string array resource instead of being hard-coded
     * here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One shared instance each for play and pause, so updatePlayPauseButtons can swap the buttons
     * container's listener without creating new objects.
     */
    private Podcast24236_Episode.PlayClickListener playClickListener = new Podcast24236_Episode.PlayClickListener();

    /**
     * Starts the shown track in the preferred mode and logs an analytics event. The event is
     * logged even when playTrack finds nothing to start, for example with no playlist.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24236");
        }

    }

    private Podcast24236_Episode.PauseClickListener pauseClickListener = new Podcast24236_Episode.PauseClickListener();

    /**
     * pausePlayback checks by itself that the service is on this track, so a stray tap on another
     * track does nothing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Connection callbacks run on the main thread after bindService. They are the first point at
     * which audioService is usable, so they redo the UI work that onStart could not do.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If it yields null, the callback does
            // nothing and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;

                // refresh the player UI
                refreshPlaybackUi();

                // With a playlist of our own: if the service holds the same playlist, its instance
                // is adopted; if it holds a different one that is not preparing, playing or
                // paused, ours replaces it; an active different playlist is left running. An
                // absent or empty service playlist is simply replaced by ours.
                if (playlist != null) {
                    // check if player is playing another playlist; we don't want to interrupt that
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        if (playlist.isSameAs(activePlaylist))	// same playlist?
                            playlist = activePlaylist;	// use the exact same playlist copy that the player is currently playing
                        else if (activePlaylist.playerState != AudioService.PlayerState.Preparing
                                && activePlaylist.playerState != AudioService.PlayerState.Playing
                                && activePlaylist.playerState != AudioService.PlayerState.Paused) {
                            // (re)set the playlist for this player type
                            audioService.setPlaylist(playlist);
                            // 2 is the player type this activity puts in every PLAY and START
                            // intent and the only type its STATE_CHANGED handler reacts to.
                            audioService.playerType = 2;
                        }
                    } else {
                        // (re)set the playlist for this player type
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Menu visibility depends on audioService, which was null until now, so the
                    // options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // check the player state and set the blinker
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlayerState.Paused) {
                        // Blinking resumes only when the service is paused on the displayed index
                        // and its current item is the same as the playlist's current item.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                } else {
                    // we are not playing a playlist from this activity, but let's
                    // check if the player is playing a playlist from this activity
                    Playlist activePlaylist = audioService.getPlaylist();
                    // Without a playlist of our own, the service's playlist is adopted only if it
                    // came from this player type and its className equals this class or its
                    // classSuffix occurs in this class name; the track the service is on is then
                    // shown.
                    if (activePlaylist != null && activePlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {
                        String className = Podcast24236_Episode.this.getClass().getName();
                        if (className.equals(activePlaylist.className)
                                || className.contains(activePlaylist.classSuffix)) {
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared. serviceBindRequested stays set, so onStart does not
            // bind a second time and onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect, asks for this podcast's cache file and then restores the cache status, the
     * stored position and the download menu for the displayed track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            if (audioCache != null) {
                // The LOADED broadcast that carries this same file name later makes
                // AudioCacheServiceReceiver refresh the download menu items.
                audioCache.requestFile("Podcast24236_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // refresh the caching status
                        refreshCacheStatus(item.url);

                        // restore the current progress
                        if (audioService != null) {
                            // The stored position is restored only when the player is not on this
                            // very track; otherwise the live position from refreshPlaybackUi and
                            // progressUpdater takes precedence.
                            boolean onThisTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!onThisTrack)
                                restoreCachedProgress(item.url);
                        } else
                            restoreCachedProgress(item.url);
                    }

                    // update the download menu items
                    updateDownloadMenuItems();
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    // toggles the visibility of the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until currentTimeText has been looked up by one of the time setters.
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                // The phase flips after it is applied, so successive ticks alternate between
                // visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One-second poll of the player position. It re-posts itself only while the service is
     * playing, so a pause or stop ends the loop and refreshPlaybackUi starts it again. While the
     * service plays another track the loop keeps running but leaves the bar alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying()
                    || audioService.isPaused())) {
                // we have to check if the player is currently playing this playlist and item
                boolean onThisTrack = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (onThisTrack) {
                    // update the progress bar
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Rescheduling goes through the seek bar's own message queue, so the loop stops
                // when onStop drops the bar reference and the next check finds seekBar null.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Reads the bar position, which holds the same position values the player reports and the
     * cache stores. It is used as the SEEK_TO start point of play requests and is 0 when the bar
     * is absent.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ?
                seekBar.getProgress() : 0;
    }

    /**
     * Takes the cache's state for the uri and falls back to defaultStatus when the cache service
     * is not bound or reports NONE. Example: a streamed track unknown to the cache shows PLAYING
     * while it plays.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE)
            status = defaultStatus;
        return status;
    }

    /**
     * startService delivers the intent's action to the service. Binding is added only when not
     * bound yet, and serviceBindRequested is set first so onStop's unbind stays balanced.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);

        // When already bound, no new onServiceConnected will follow, so the UI is refreshed here
        // instead.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshPlaybackUi();
    }

    /**
     * Looks the id up in the menu being built and adds the entry only if it is absent, so no id is
     * added twice to one menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int itemTextId)
    {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, itemTextId);
    }

    /**
     * Shows free text such as buffering, download progress or an error message, unlike
     * setStatusText, which maps a cache state to its label.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its label. Example:
     * DOWNLOADED shows its label, while STOPPED leaves the line empty.
     */
    private void setStatusText(CacheItem.CacheState statusState) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
        {
            if (statusState == CacheItem.CacheState.STOPPED || statusState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(statusState.getLabel(this));
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Returns the uri of the displayed track, or "" when there is no playlist or no track shown.
     * isCurrentFile and the receivers reject empty strings, so "" never matches a broadcast.
     */
    private String getCurrentUri() {
        return (playlist != null && playlist.getItem(trackIndex) != null) ?
                playlist.getItem(trackIndex).url : "";
    }

    /**
     * Swaps which button is visible and retargets the whole buttons container, so a tap anywhere
     * on it pauses while playing and plays otherwise. The listeners that onCreate sets on the
     * buttons themselves do not change.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // The container's listener follows the flag, so a tap on the container pauses while
        // playing and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Only progress above zero is applied. A stored 0 leaves whatever the bar shows, which is why
     * showTrack calls resetProgress first.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            // getSeekBar fills the seekBar field that the next line uses.
            if (progress > 0
                    && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.formatTime(progress));
            }
        }
    }

    /**
     * Leaves the status line untouched while the cache service is not bound.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(uri));
        }
    }

    /**
     * Puts the bar at 0 and the current time at 0:00, for example when the player stops or
     * switches to another audio.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the position from one of two sources: the live player values when the player is
     * prepared and on this track, or else the cache's stored progress. It also installs the seek
     * listener and sets the buttons. Nothing happens until audioService is bound.
     */
    private void refreshPlaybackUi()
    {
        // The lookup is always repeated, since onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Everything below, including installing the seek listener, needs the bound service.
        if (seekBar != null && audioService != null) {
            boolean onThisTrack = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;

            // Update the duration, current time and current progress
            // (we simply read the values from the audio player)
            if (audioService.isPrepared() && onThisTrack) {
                // we are playing this playlist and this item
                seekBar.setMax(audioService.getDuration());

                // update the progress bar
                int position = audioService.getCurrentPosition();
                if ( position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime( position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of 0 or less shows 0:00 as the total time.
                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTimeText(TimeFormat.formatTime(duration));
                else
                    setTotalTimeText("0:00");

                // Starts progressUpdater, which then reschedules itself for as long as the player
                // plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // we are not playing this playlist or not this item yet
                AudioItem item = (playlist != null) ?
                        playlist.getItem(trackIndex) : null;
                // Off the active track, the bar shows the position stored in the cache for this
                // uri, so a track reopened later resumes where it was left.
                if (audioCache != null && item != null) {
                    int fileProgress = audioCache.getProgress(item.url);
                    if (fileProgress > 0) {
                        // update the progress bar and current time (from the cache)
                        seekBar.setProgress(fileProgress);
                        setCurrentTimeText(TimeFormat.formatTime(fileProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // Check if we are handling the correct playlist and item and don't mix
            // up different podcast players.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // setProgress calls made by this code also arrive here with fromUser false and are
                // ignored, so only drags by the user act.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // we only care if we have user interaction
                    if (!fromUser || audioService == null)
                        return;

                    // check if the current playlist is our playlist
                    boolean onThisTrack = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    // The player is sought only on its active track. On any other track a drag
                    // just moves the stored start point, which playTrack later sends as SEEK_TO.
                    if (onThisTrack)
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormat.formatTime(progress));
                    // The dragged position is stored under the displayed track's uri in both
                    // cases.
                    if (audioCache != null)
                        audioCache.setProgress(getCurrentUri(), progress);
                }
            });
            // The pause button shows only while the player is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && onThisTrack);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the time is forced visible so it does not stay hidden mid-blink. Nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null
                && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this playlist, whatever track or state it is on.
     * isCurrentTrackActive also requires the same track.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without the cache service. Otherwise true unless the file is queued, downloading,
     * downloaded or playing; for example a STREAMING, ERROR or CANCELLED state still allows a
     * download.
     */
    private boolean canDownload(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheState status = audioCache.getStatus(uri);
            if (status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING)
                result = true;
        }

        return result;
    }

    /**
     * Decides whether a cancel entry makes sense; false while the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheItem.CacheState status = audioCache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING)
                result = true;
        }

        return result;
    }

    /**
     * Compares index as well as playlist, so a paused or playing player on another episode of the
     * same podcast does not count.
     */
    private boolean isCurrentTrackActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
        }

        return result;
    }

    private boolean isCurrentFile(String file) {
        // the music service sends the file String to each receiver, so that each
        // active activity can check if the file is the current file to react
        // upon the events
        return file != null
                && file.length() > 0
                && file.equals(getCurrentUri());
    }

    /**
     * The item is visible only when the service plays our playlist on a different track than the
     * displayed one, so the item leads back to it. The menu is invalidated only when the
     * visibility actually flipped.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean modified = false;

            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null
                    && trackIndex != -1
                    && isPlayingPlaylist() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                modified = true;
            }

            if (modified)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Menu visibility is recomputed from the cache state, and invalidation happens only when some
     * item actually flipped. The download and cancel items only apply to remote files that are
     * not cached yet, the delete item to cached ones.
     */
    private void updateDownloadMenuItems() {
        boolean modified = false;

        if (audioCache != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Worked example: a remote item that the cache reports as not downloaded and QUEUED
            // hides download (canDownload is false) and cancel (only DOWNLOADING shows it here),
            // and also hides delete.
            boolean isRemoteNotDownloaded = item != null && item.isRemoteFile() && !audioCache.isDownloaded(currentUri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isRemoteNotDownloaded && canDownload(currentUri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    modified = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isRemoteNotDownloaded
                        && audioCache != null
                        && audioCache.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING;
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    modified = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete depends only on a cached copy existing, not on whether the item is
                // remote.
                boolean isVisible = audioCache.isDownloaded(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    modified = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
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

        if (modified)
            supportInvalidateOptionsMenu();
    }

    /**
     * Acts only on the track the service is on. The cache entry is marked PAUSED before the PAUSE
     * action goes out, and the buttons and blinker change later, when the STATE_CHANGED broadcast
     * arrives.
     */
    private void pausePlayback()
    {
        if (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex)	// current playing or paused item?
        {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(),
                        CacheItem.CacheState.PAUSED);
            }

            // send intent
            Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            // PAUSE goes as a start command to the already running service rather than as a direct
            // call on the binder.
            startService(serviceIntent);
        }
    }

    /**
     * Chooses how to start the shown track. Local files and assets play directly. Remote non-live
     * files play from the cache if downloaded, otherwise stream in STREAM mode, otherwise are
     * downloaded with autoplay. Live remote streams and items that are none of these start
     * nothing.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is installed on the bound service first, so the TRACK_INDEX sent
                // below points into this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.streamType.isLive() && item.isRemoteFile()) {
                        if (audioCache != null) {
                            if (audioCache.isDownloaded(item.url)) {
                                // the file is in the cache: play it
                                Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", seekPosition);
                                audioCache.setProgress(item.url, seekPosition);
                                // The bar position becomes the start point and is stored in the
                                // cache as well. If the player is already streaming this same
                                // file, the label stays STREAMING even though a cached copy now
                                // exists.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isStreaming())
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                else
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                startAndBindService(serviceIntent);
                            } else if (playMode == PlayMode.STREAM) {
                                // stream the file
                                Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", seekPosition);
                                audioCache.setProgress(item.url, seekPosition);
                                // The reverse case: if the player is already playing this file
                                // from a local copy, the label stays PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isPlayingLocal())
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                else
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                startAndBindService(serviceIntent);
                            } else if (canDownload(item.url)) {
                                // download the file and play it afterwards
                                String uri = item.url;
                                // Nothing plays yet. The third startDownload argument corresponds
                                // to the AUTOPLAY extra of the service-intent path, and an
                                // autoplay DOWNLOADED broadcast is turned into a PLAY request by
                                // AudioCacheServiceReceiver.
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        audioCache.setProgress(item.url, getSeekPosition());
                                        // A false result means the download did not start, which
                                        // is reported by a toast.
                                        if (!audioCache.startDownload(uri, false, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                }
                            }
                        } else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // local file: play it directly
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Local and asset items skip the cache checks; the cache, if bound, only
                    // records the start position.
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                        audioCache.setProgress(item.url, seekPosition);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(serviceIntent);
                }
            }
        }
    }

    // ##### BroadcastReceiver for receiving music service feedback
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts; every branch filters by player type, track index
         * or file so that several players do not mix their state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals(action)) {
                // the service broadcasts its state
                String stateExtra = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.CURRENT_ITEM");
                // Reacts only when the broadcast comes from this player type, the playlist's
                // current index is the displayed track, and the broadcast item matches it. Any
                // other state broadcast resets the controls, because the player is busy with some
                // other audio.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be an exact PlayerState name, since Enum.valueOf throws
                    // for any other string.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        // While playing, the cache's own state, such as STREAMING or DOWNLOADED,
                        // is shown if it has one, and PLAYING otherwise.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();

                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        // On stop, the cache's state is shown if it has one. With none the status
                        // line is emptied, because STOPPED maps to no text.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering text is shown only for remote files without a cached copy.
                            if (item != null
                                    && item.isRemoteFile()) {
                                if (audioCache == null || !audioCache.isDownloaded(item.url))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto item is recomputed once playback runs. Here the playlist's current
                    // index equals the displayed track, so the item comes out hidden.
                    if (AudioService.PlayerState.valueOf(stateExtra) == AudioService.PlayerState.Playing)
                        updateGotoMenuItem();
                } else {
                    // if we are playing another audio, we reset the controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED".equals(action)) {
                // the service reports the playback position of a file
                String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");
                // A reported position is applied only for the displayed file, and the cache's
                // stored progress is kept in step, so reopening the track later resumes there.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText( TimeFormat.formatTime(seekPosition));
                    }
                    // The cache service's stored progress for this file follows each reported
                    // position.
                    if (audioCache != null)
                        audioCache.setProgress(file,  seekPosition);
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED".equals(action)) {
                // the player switched to another track
                int currentTrackIndex = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", -1);
                // Follows the player when it advances on this playlist; this changes trackIndex and
                // redraws the whole episode view.
                if (currentTrackIndex != trackIndex && isPlayingPlaylist())
                    showTrack(currentTrackIndex);
            } else if ("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the service is bound. The broadcast is
                // matched to no file, so the error shows on whichever track is displayed.
                if(audioService == null){
                    return;
                }
                setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    // ##### BroadcastReceiver for receiving file downloader service feedback
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every downloader branch ignores broadcasts for any uri other than the displayed
            // track's.
            if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // the download progress info is only shown if the file that is being downloaded
                // is the current file
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows an x of y text and the bar is updated.
                    // Without a total only the byte count is shown and the bar keeps its last
                    // state.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts go through TimeFormat.toProgress before they reach the
                        // int-based ProgressBar max and progress.
                        int progress = TimeFormat.toProgress(progressBytes);
                        int total = TimeFormat.toProgress(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total, so a finished
                            // download leaves no empty bar on screen.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusMessage( TimeFormat.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
                    // A non-empty error text from the broadcast is shown in full; otherwise the
                    // generic ERROR label is used.
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadMenuItems();
                }
            }
        }
    }

    // ##### BroadcastReceiver for receiving caching service feedback
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the download bar, refresh
            // the menus, then either play at once or record the file as downloaded.
            if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // the caching service downloaded the file (or it was already cached)
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadMenuItems();

                    // Autoplay is set by the download-and-play paths (startDownload with true, or
                    // the AUTOPLAY extra). The cache entry is marked PLAYING, PLAY is sent with
                    // this track and player type, and the service is bound if it is not bound yet.
                    boolean autoPlay = intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // autoplay: send intent
                        Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (audioCache != null && playlist != null) {
                            // -1 stands for no bound service here and selects setStatus instead of
                            // setStatusWithProgress; a position from the service is stored
                            // together with the state.
                            int position = (audioService != null) ?
                                    audioService.getCurrentPosition() : -1;
                            if (position != -1)
                                audioCache.setStatusWithProgress(fromUri, position, CacheItem.CacheState.PLAYING);
                            else
                                audioCache.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                        }
                        serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

                        startAndBindService(serviceIntent);
                    } else {
                        // Without autoplay, the file is only recorded as DOWNLOADED, with the
                        // player position when the service is bound.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCache != null && playlist != null) {
                            int position = (audioService != null) ?
                                    audioService.getCurrentPosition() : -1;
                            if (position != -1)
                                audioCache.setStatusWithProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");
                if (file != null
                        && file.length() > 0
                        && file.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATUS");
                    if (status != null) {
                        // The status extra must be a CacheState name; it is shown directly and the
                        // download menus are recomputed.
                        setStatusText(CacheItem.CacheState.valueOf(status));
                        updateDownloadMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    // A deleted message is shown first and replaced after 4.5 seconds by the
                    // current state. A playing or paused player takes precedence, and otherwise
                    // the cache's state for whichever track is displayed at that moment is used.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCache != null)
                                        setStatusText(audioCache.getStatus(getCurrentUri()));
                                } else if (audioCache != null)
                                    setStatusText(audioCache.getStatus(getCurrentUri()));
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    Toast.makeText(Podcast24236_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED".equals(action)) {
                // loaded cache successfully
                String fileName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
                // Only the load of this podcast's own cache file refreshes the menus; other file
                // names are ignored.
                if (fileName != null && fileName.equals("Podcast24236_cache.dat")) {
                    updateDownloadMenuItems();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Returns true for every id handled here; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_STREAM:
                playTrack(PlayMode.STREAM);

                // ANALYTICS EVENT
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24236");
                break;
            case CONTEXT_PLAY:
                playTrack(playMode);

                // ANALYTICS EVENT
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24236");
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                // With the cache bound, the download starts directly. Otherwise a DOWNLOAD intent
                // carrying the uri and AUTOPLAY true reaches the cache service as a start command.
                if (audioCache != null)
                    audioCache.startDownload( getCurrentUri(), false, true);
                else {
                    // use service to download the current file
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                // ANALYTICS EVENT
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24236");
                break;
            case CONTEXT_DOWNLOAD:
                if (audioCache != null)
                    audioCache.startDownload( getCurrentUri(), false, false);
                else {
                    // use service to download the current file
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (audioCache != null)
                    audioCache.cancelDownload( getCurrentUri());
                break;
            case CONTEXT_PAUSE:
                // Pause is passed on only when the service is on the displayed track.
                if (isCurrentTrackActive())
                    pausePlayback();
                break;
            case CONTEXT_STOP_PLAYBACK:
                if (isPlayingPlaylist()) {
                    // send intent
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Rewind seeks the player to 0 whenever it holds this playlist, even on another track,
            // and clears the stored progress of the playlist's current item. The bar is reset only
            // when that item is the one displayed.
            case CONTEXT_REWIND:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null)
                            audioCache.setProgress(activeItem.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTimeText( "0:00");
                    }
                }
                break;
            case CONTEXT_DELETE:
                // Like downloads, deletion works with or without the bound cache service; the
                // DELETED broadcast then updates the status and menus.
                if (audioCache != null)
                    audioCache.deleteCachedFile(getCurrentUri());
                else {
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24236_activity_title);

        // setup the player buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // setup the buttons container
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // the receivers will be registered in the OnStart event method

        if (this.podcastId == -1)
            this.podcastId = ContentCatalog.findPlaylistIndex(this, "cloud.lornevia.quranghassanshorbajy.Podcast24236");

        // restore the current track index; if no savedInstanceState is available, we'll use the intent below as a fallback
        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex, and onStart shows it once the playlist has
            // been fetched from the manager.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // if the playlist is still available, but the track index has not been restored, we use the intent that
        // was passed to this activity
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24236_PlaylistManager.getCurrentPlaylist();
                showTrack(currentTrackIndex);
            }
        }

        // set up the ad layout
        LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad layout of this screen.
        AdManager.loadBanner(this, adlayout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AREA COLOR STYLERS
        applyThemeColor(-1);
    }

    /**
     * -1 means the colour is derived from the toolbar theme attribute; any other value is taken as
     * the colour itself. The result tints both buttons with SRC_IN, which keeps each icon's shape
     * and replaces its colour, and colours the time, status, track and date texts.
     */
    private void applyThemeColor(int themeColor) {

        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, themeColor keeps its previous value.
            if (toolbarTheme != 0) {
                // retrieve theme and then parse the colour
                this.themeColor = ThemeUtils.getColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else
            this.themeColor = themeColor;

        // ##### BUTTONS COLOR
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        // ##### PAUSE BUTTON COLOR
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView timer = (TextView)findViewById(R.id.time_current);
        if (timer != null)
            timer.setTextColor(this.themeColor);

        // ##### STATUS TEXT COLOR
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(this.themeColor);

        TextView endTime = (TextView)findViewById(R.id.time_total);
        if (endTime != null)
            endTime.setTextColor(this.themeColor);

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(this.themeColor);

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(this.themeColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built each time it opens, from the cache and player state at that moment.
        // Nothing besides the header is added unless both the cache service and a playlist are
        // present.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Remote files without a cached copy get download, cancel, stream, pause and stop
                // entries as their states allow. Every other item gets Play, Pause and Stop from
                // the player state.
                if (item != null
                        && item.isRemoteFile()
                        && !audioCache.isDownloaded(getCurrentUri())) {
                    // Download entries need downloadEnabled as well as a state that lets a
                    // download start.
                    if(downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri()))
                        addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState status = audioCache != null ?
                            audioCache.getStatus(getCurrentUri()) : CacheItem.CacheState.NONE;
                    // Stream is offered unless the cache reports the track as streaming,
                    // downloading, downloaded, playing or paused. Example: an ERROR or CANCELLED
                    // state offers Stream.
                    boolean canStream = audioCache != null
                            && status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                    if (canStream)
                        addMenuItemIfMissing(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);

                    // isCurrentTrackActive is false without a service, so audioService is non-null
                    // by the time isPlaying is called.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, CONTEXT_STOP_PLAYBACK, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    // Play shows unless this exact track is already playing, so a paused or
                    // stopped track, or a player on another track, offers Play.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, CONTEXT_STOP_PLAYBACK, R.string.audio_context_menu_stop);
                } else {
                    // Here audioService is null, so isCurrentTrackActive is false, the negation
                    // short-circuits and Play is added without isPlaying being called.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }


                // only add the "Rewind" item if the rewind is relevant
                if (seekBar != null
                        && seekBar.getProgress() > 0)
                    addMenuItemIfMissing(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
                // Delete appears only when a cached copy of the displayed track exists.
                if (audioCache.isDownloaded(getCurrentUri()))
                    addMenuItemIfMissing(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the fixed item set; visibility is then decided in onPrepareOptionsMenu and in
        // the update methods.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // populate the member menu items; we use the member references further on (see onPrepareOptionsMenu)
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // The references are kept so updateGotoMenuItem and updateDownloadMenuItems can flip
        // visibility without a menu argument.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // always show the share action with its icon
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The result goes through the base activity's overload, which receives the inflater and
        // the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused instance gets a new request. The intent is stored so onStart can later fall
        // back to it, and the manager's current playlist replaces ours if the manager has one.
        if (intent != null) {
            // use the passed intent for later (re)usage (for example at restoring)
            setIntent(intent);

            Playlist activePlaylist = Podcast24236_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null)
                playlist = activePlaylist;

            // A valid index is shown at once; -1 leaves the display unchanged.
            int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentIndex != -1)
                showTrack(currentIndex);
        }
    }

    /**
     * Returns true for every id handled here; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                // The play mode chosen on that screen is read back in onStart, so it takes effect
                // when this screen starts again.
                startActivity(new Intent(this, PodcastPreferences.class));

                break;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, whichever track it is
                // on.
                if (isPlayingPlaylist()) {
                    // send intent
                    Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }

                break;
            case R.id.share:
                // The shared text is title, then the artist, album and date that are present in
                // parentheses, then the url. Example: title T, artist A, album B, no date gives "T
                // (A, B) " followed by the url. Without a playlist, the activity title is shared
                // instead.
                String what = "";

                // retrieve the name of this podcast
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // A date that DateParser cannot parse is left out, but its separator logic
                        // still holds for the remaining parts.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            name += " (";
                            if (hasArtist) {
                                name += artist;
                                if (hasAlbum)
                                    name += ", " + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateString = DateUtils.formatDateTime(Podcast24236_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        name += ", " + dateString;
                                    }
                                }
                            } else if (hasAlbum) {
                                name += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateString = DateUtils.formatDateTime(Podcast24236_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        name += ", " + dateString;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    String dateString = DateUtils.formatDateTime(Podcast24236_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    name += dateString;
                                }
                            }
                            name += ")";
                        }
                        name += " ";
                        name += audioItem.url;
                        what = name;
                    }
                } else
                    what = subject;

                // Plain-text ACTION_SEND lets the user pick any app that accepts text. This branch
                // returns directly rather than breaking.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
                startActivity(sharingIntent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. -1 means the playlist has no current
                // track, which is reported by a toast, as is a missing playlist.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;
            case R.id.download:
                // Same two paths as the context menu's Download entry, with autoplay off.
                if (audioCache != null)
                    audioCache.startDownload( getCurrentUri(), false, false);
                else {
                    // use service to download the current file
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                break;
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; the resulting CANCELLED broadcast
                // updates the status and menus.
                if (audioCache != null)
                    audioCache.cancelDownload( getCurrentUri());

                break;
            case R.id.rewind:
                // Same behaviour as the context menu's Rewind: the player seeks to 0 on whatever
                // track of this playlist it is on.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null)
                            audioCache.setProgress(activeItem.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTimeText( "0:00");
                    }
                }

                break;
            case R.id.delete:
                // Delete uses the bound cache service if present, else a DELETE start command
                // carrying the uri.
                if (audioCache != null)
                    audioCache.deleteCachedFile(getCurrentUri());
                else {
                    Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The menu is recomputed each time it is shown, in addition to the incremental updates
     * elsewhere. Here the download items also need downloadEnabled, and cancel covers QUEUED as
     * well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: service on our playlist at index 3 while track 5 is shown makes the
                // item visible; showing track 3, or a current index of -1, hides it.
                gotoTrackItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else
                gotoTrackItem.setVisible(false);
        }
        // Without downloadEnabled, a bound cache service or a playlist, the else branch hides all
        // three download items.
        if (downloadEnabled && audioCache != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteNotDownloaded = item != null
                    && item.isRemoteFile()
                    && !audioCache.isDownloaded(currentUri);

            if (downloadItem != null)
                downloadItem.setVisible(isRemoteNotDownloaded && canDownload(currentUri));
            // Unlike updateDownloadMenuItems, which shows cancel only while DOWNLOADING, this also
            // shows it for a queued download.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isRemoteNotDownloaded && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible(audioCache.isDownloaded(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // -1 is saved when no track is shown, and onCreate restores it unchanged.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist is fetched from the manager only when none is held, so an instance adopted
        // from the service is kept.
        if (playlist == null){
            playlist = Podcast24236_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast24236_PlaylistManager.getCurrentPlaylist();
        }

        // An index already held, whether restored or shown before, is used first; otherwise the
        // launching intent's TRACK_INDEX is used, and -1 there shows nothing.
        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                }
            }
        }

        // The preference is read again on every start, so a change made on the preferences screen
        // applies when the user comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // bind the audio player service if required
        if (!serviceBound && !serviceBindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed. The flag is set first
            // so that a second onStart before the connection arrives does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            // Same guarded bind for the cache service, whose connection callback then requests
            // this podcast's cache file.
            audioCacheBindRequested = true;

            Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioSvcFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
            audioSvcFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioSvcFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED");
            audioSvcFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED");
            audioSvcFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR");
            // Category DEFAULT is added to every filter, so broadcasts carrying that category
            // still match.
            audioSvcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioSvcFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, dlFilter);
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
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, cacheFilter);
        }

        // This only acts once audioService is set; onServiceConnected runs it again after binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // The cache is saved first, through the bound cache service or else a SAVE_CACHE start
        // command with the same file name that the connection callback requested.
        super.onStop();

        // save the cache
        if (audioCache != null)
            audioCache.saveCache("Podcast24236_cache.dat");
        else {
            // use service to save the cache
            Intent serviceIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.SAVE_CACHE", null, getApplicationContext(),
                    AudioCacheService.class);
            serviceIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", "Podcast24236_cache.dat");
            startService(serviceIntent);
        }

        // A bind still pending is undone too. The flags are reset together with the unbind, so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding happens on every stop, so the next onStart and its connection callbacks
            // rebuild the player state from scratch.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCache = null;
        }

        // Receivers are unregistered so no broadcast reaches a stopped activity; onStart registers
        // new ones.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // reset the references to these UI controls; they are looked up again when needed
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 as background means no swatch colour: the panels keep their colour, but the text
        // colour is still applied below.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsPanel != null)
                controlsPanel.setBackgroundColor(toolbarColor);

            LinearLayout headerPanel = (LinearLayout)findViewById(R.id.episode_header);
            if (headerPanel != null)
                headerPanel.setBackgroundColor(toolbarColor);
        }

        // The swatch's text colour becomes the theme colour for the buttons and texts.
        applyThemeColor(textColor);
    }

    /**
     * Does nothing when the playlist has no item at the index, so trackIndex only moves to an
     * existing item here.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            // trackIndex changes before any lookup below, since getCurrentUri and the menu updates
            // read it.
            if (item != null) {
                trackIndex = index;
                String name = item.title;
                String description = item.description;
                String formattedDate;
                // A date that parses is shown relative to now, with abbreviated units and month;
                // one that does not parse is shown as stored, and an empty date hides the date
                // line.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (parsedDate != null)
                        formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        formattedDate = item.date;
                } else
                    formattedDate = "";

                // set the title
                TextView nameText = (TextView)findViewById(R.id.title_text);
                if (nameText != null)
                    nameText.setText(name);

                // set the track info
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 0 in a 12-item playlist reads as 1 of
                    // 12 through the x_of_y string.
                    String text = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null)
                    trackText.setVisibility(View.GONE);

                TextView dateText = (TextView)findViewById(R.id.date_text);
                // The date line is hidden rather than left showing the previous track's date when
                // there is nothing to show.
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(formattedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null)
                    dateText.setVisibility(View.GONE);

                TextView descText = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text instead of leaving the previous
                // track's description on screen.
                if (descText != null) {
                    if (description != null)
                        descText.setText(description);
                    else
                        descText.setText(getString(R.string.no_description));
                }

                String artist = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The cache status and stored progress (0 when none is stored) are applied before
                // the player state below, which may overwrite them for the active track.
                refreshCacheStatus(item.url);
                resetProgress();
                restoreCachedProgress(item.url);

                // Example: an item duration of 90 shows formatDuration(90) as the total and gives
                // the bar a maximum of 90000.
                if (item.duration > 0) {
                    setTotalTimeText( TimeFormat.formatDuration( item.duration));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoMenuItem();
                updateDownloadMenuItems();

                // The player's state is then applied on top of the cached values. For Playing,
                // refreshPlaybackUi checks whether the player is on this track before it
                // overwrites the bar.
                if (audioService != null) {
                    updatePlayPauseButtons( audioService.isPlaying());

                    // The status for each state is chosen here the same way the STATE_CHANGED
                    // handler chooses it.
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null
                                    && currentItem.isRemoteFile()) {
                                if (audioCache == null || !audioCache.isDownloaded(currentItem.url))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // ANALYTICS EVENT
                Analytics.logEvent("Podcast (" + ContentCatalog.getName( this, podcastId) + ")", "Show Track", name);
            }
        }
    }
}
